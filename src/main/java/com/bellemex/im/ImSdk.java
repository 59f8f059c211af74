/*
 * Holds one process-wide ImClient in a volatile field: setup() and init() create it under the
 * class lock, and the other methods read the field once into a local, so each call works on a
 * single instance. client() and events() throw until a client exists.
 */
package com.bellemex.im;

import android.content.Context;

import com.bellemex.im.core.ConnectionState;
import com.bellemex.im.event.ImEvents;

public final class ImSdk {
    private static volatile ImClient client;

    private ImSdk() {
    }

    /**
     * 初始化 SDK。只传服务器地址，自动构建所有连接参数。
     * @param host 服务器地址，如 "im.example.com"
     * @param appId 应用标识
     */
    public static synchronized void setup(Context context, String host, String appId) {
        // Later setup() calls are ignored, even with another host.
        if (client == null) {
            client = new ImClient(context, new ImConfig.Builder()
                    .host(host).appId(appId).build());
        }
    }

    public static synchronized void init(Context context, ImConfig config) {
        // A client in any state other than DISCONNECTED or IDLE is kept and the new config is
        // dropped; a client being replaced is released first.
        if (client == null || client.connectionState() == ConnectionState.DISCONNECTED
                || client.connectionState() == ConnectionState.IDLE) {
            if (client != null) client.releaseForReplacement();
            client = new ImClient(context, config);
        }
    }

    /** 尝试恢复会话。未初始化时返回 false。 */
    public static boolean restoreSession(Context context) {
        ImClient c = client;
        if (c == null) return false;
        return c.restoreSession();
    }

    public static boolean isInitialized() {
        return client != null;
    }

    public static boolean isConnected() {
        ImClient c = client;
        return c != null && c.connectionState() == ConnectionState.CONNECTED;
    }

    public static ImClient client() {
        ImClient current = client;
        if (current == null) {
            throw new IllegalStateException("ImSdk.setup() 尚未调用");
        }
        return current;
    }

    public static ImEvents events() {
        return client().events();
    }
}
