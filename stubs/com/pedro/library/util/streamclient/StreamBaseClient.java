// Stand-in for RootEncoder's StreamBaseClient (com.pedro.library.util.streamclient), which no
// registry serves: the retry budget of a stream's connection. reTry spends one retry and says
// whether the client still reconnects.
package com.pedro.library.util.streamclient;

public class StreamBaseClient {
    private int reTries;

    public void setReTries(int reTries) {
        this.reTries = reTries;
    }

    public boolean reTry(long delay, String reason) {
        if (reTries <= 0) return false;
        reTries--;
        return true;
    }
}
