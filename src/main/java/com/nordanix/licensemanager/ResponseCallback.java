/*
 * Bridges an OkHttp GET call to a ResponseListener: 2xx replies pass their body to onSuccess,
 * other replies pass "code: body" to error, and network failures pass the exception message.
 */
package com.nordanix.licensemanager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * OkHttp Callback for GET requests that forwards string body to a ResponseListener.
 */
public final class ResponseCallback implements Callback {
    final HttpGetClient client;
    final ResponseListener listener;

    public ResponseCallback(HttpGetClient client, ResponseListener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        if (listener != null) {
            String msg = e.getMessage();
            // IOException messages can be null, so a fixed text stands in for them.
            listener.error(msg == null ? "Network error" : msg);
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            if (listener != null) {
                if (response.isSuccessful()) {
                    String body = response.body() != null ? response.body().string() : "";
                    listener.onSuccess(body);
                } else {
                    String body = response.body() != null ? response.body().string() : "";
                    // A 404 with body "gone" is reported as "404: gone"; a missing body gives
                    // "404: ".
                    listener.error(response.code() + ": " + body);
                }
            }
        } finally {
            // Closing in finally releases the connection even when the listener throws.
            response.close();
        }
    }
}
