package com.e3d.e3dplayer.im;

final class E3DLiveReconnectPolicy {
    static final int MAX_ATTEMPTS = 720;
    static final long MAX_DELAY_MS = 5_000L;
    private int attempts;

    /** Returns ms until the next attempt, or -1 when no attempt remains. */
    long nextDelayMs() {
        if (attempts >= MAX_ATTEMPTS) return -1L;
        attempts++;
        if (attempts == 1) return 0L;
        // Attempt 1 waits 0, then 1 s, 2 s and 4 s; from attempt 5 on, 8 s is capped to 5 s.
        return Math.min(MAX_DELAY_MS, 1_000L << Math.min(attempts - 2, 3));
    }

    int attempts() {
        return attempts;
    }

    void reset() {
        attempts = 0;
    }
}
