/*
 * Supplies reconnect and liveness timing from one shared instance. A volatile foreground flag
 * picks the backoff cap, 5 s in foreground and 60 s in background, that backoffDelayMs applies.
 * isSilent checks whether inbound traffic has stopped for 62.5 s.
 */
package com.bellemex.im.wukong.message;

public final class WKConnectionPolicy {

    private static final WKConnectionPolicy INSTANCE = new WKConnectionPolicy();

    public static WKConnectionPolicy getInstance() {
        return INSTANCE;
    }

    public static final long HEARTBEAT_INTERVAL_MS = 25_000L;

    public static final long WATCHDOG_INTERVAL_MS = 25_000L;

    public static final long SILENT_TIMEOUT_MS = 62_500L;

    public static final long FOREGROUND_BACKOFF_CAP_MS = 5_000L;

    public static final long BACKGROUND_BACKOFF_CAP_MS = 60_000L;

    public static final long BASE_RECONNECT_DELAY_MS = 500L;
    private static final int MAX_SHIFT_ATTEMPT = 63;

    private volatile boolean foreground = true;

    private WKConnectionPolicy() {
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public boolean isForeground() {
        return foreground;
    }

    public long backoffCapMs() {
        return foreground ? FOREGROUND_BACKOFF_CAP_MS : BACKGROUND_BACKOFF_CAP_MS;
    }

    /**
     * Starts at 500 ms and doubles per attempt. Attempt 5 gives 8_000, capped to 5_000 in
     * foreground. In background, attempt 8 is capped to 60_000. Attempts below 1 count as 1.
     */
    public long backoffDelayMs(int attempt) {
        long cap = backoffCapMs();
        int safeAttempt = Math.max(1, attempt);
        // Returning early keeps the shift at 61 or less; the delay <= 0 test below rejects a
        // product that wrapped negative.
        if (safeAttempt >= MAX_SHIFT_ATTEMPT) {
            return cap;
        }
        long delay = BASE_RECONNECT_DELAY_MS * (1L << (safeAttempt - 1));
        if (delay <= 0L || delay > cap) {
            return cap;
        }
        return delay;
    }

    public boolean isSilent(long lastInboundActivityAtMs, long nowMs) {
        // A value of 0 or less means no inbound activity has been seen, and that is never treated
        // as silent.
        if (lastInboundActivityAtMs <= 0L) {
            return false;
        }
        return nowMs - lastInboundActivityAtMs >= SILENT_TIMEOUT_MS;
    }
}
