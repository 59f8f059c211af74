package com.bellemex.im.media;

/**
 * 推流重连的纯决策（无 Android 依赖，可单测）。
 */
public final class PublishReconnectPolicy {
    /** 重连退避：立即 / 0.5s / 1s / 2s，超出用 {@link #MAX_DELAY_MS}。 */
    private static final long[] DELAYS = {0L, 500L, 1_000L, 2_000L};
    public static final long MAX_DELAY_MS = 4_000L;

    /** 断线宽限时长。 */
    public static final long DISCONNECT_GRACE_MS = 2_000L;

    /** 单次推流连接尝试超时。 */
    public static final long ATTEMPT_TIMEOUT_MS = 15_000L;

    private PublishReconnectPolicy() { }

    /** 第 {@code attempt} 次（从 0 起）的退避毫秒，超出给 {@link #MAX_DELAY_MS}。 */
    public static long delayMs(int attempt) {
        // Negative attempts count as 0. Attempt 3 gives 2000 ms, and attempt 4 or more gives 4000
        // ms.
        int a = Math.max(0, attempt);
        return a < DELAYS.length ? DELAYS[a] : MAX_DELAY_MS;
    }

    /** 希望推流保持且未取消时才重连。 */
    public static boolean shouldReconnect(boolean streamWanted, boolean cancelled) {
        return streamWanted && !cancelled;
    }

    /**
     * 400 / 401 / 403 这类 HTTP 错误重试也无济于事，视为致命错误。
     */
    public static boolean isFatalHttp(int code) {
        // Every other code, including 404 and 5xx, returns false and stays retryable under this
        // policy.
        return code == 400 || code == 401 || code == 403;
    }
}
