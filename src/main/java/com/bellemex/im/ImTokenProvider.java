/*
 * Asynchronous token source: fetchToken hands a token, a user id and a WebSocket URL to its
 * Callback.
 */
package com.bellemex.im;

public interface ImTokenProvider {
    void fetchToken(Callback callback);

    interface Callback {
        void onToken(String token, String uid, String wsUrl);
    }
}
