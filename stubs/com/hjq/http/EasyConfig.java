// Stand-in for EasyHttp's global configuration (com.hjq.http.EasyConfig): OkHttp client, server base
// address and the response handler, set once at application start.
package com.hjq.http;

import com.hjq.http.config.IRequestHandler;

import okhttp3.OkHttpClient;

/**
 * Holds one global config: into() publishes it only once a handler is set, and getInstance()
 * throws until then.
 */
public final class EasyConfig {

    private static EasyConfig sConfig;

    private final OkHttpClient client;
    private String server = "";
    private IRequestHandler handler;

    private EasyConfig(OkHttpClient client) {
        this.client = client;
    }

    public static EasyConfig with(OkHttpClient client) {
        return new EasyConfig(client);
    }

    public static EasyConfig getInstance() {
        if (sConfig == null) {
            throw new IllegalStateException("EasyConfig.with(...).into() has not run");
        }
        return sConfig;
    }

    public EasyConfig setServer(String server) {
        this.server = server;
        return this;
    }

    public EasyConfig setHandler(IRequestHandler handler) {
        this.handler = handler;
        return this;
    }

    public void into() {
        if (handler == null) {
            throw new IllegalArgumentException("a request handler is required");
        }
        sConfig = this;
    }

    public OkHttpClient getClient() {
        return client;
    }

    public String getServer() {
        return server;
    }

    public IRequestHandler getHandler() {
        return handler;
    }
}
