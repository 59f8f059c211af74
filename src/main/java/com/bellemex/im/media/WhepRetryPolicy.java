/*
 * Answers the retry and restart questions of a WHEP playback client as pure functions. It gives
 * the wait before a retry or a session restart and says whether to retry or restart at all. It
 * also says which roles retry, which HTTP codes are fatal or mean the stream is not ready, and
 * whether a play URL is live. Live sessions get growing restart delays and unlimited restarts;
 * others get a fixed short delay and a cap.
 */
package com.bellemex.im.media;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * WHEP 拉流的重试与会话重启策略。纯逻辑，无 Android 依赖，便于单测。
 * <p>
 * 404 / 406 视为"流尚未就绪"，400 / 401 / 403 视为致命错误。
 */
public final class WhepRetryPolicy {
    private WhepRetryPolicy() {}

    /** 旧的重试次数上限，已不参与判定，见 {@link #shouldRetry(int, long)}。 */
    @Deprecated
    public static final int MAX_ATTEMPTS = 4;
    public static final long DISCONNECT_GRACE_MS = 1_500;
    /** 重试延迟上限。 */
    public static final long MAX_RETRY_DELAY_MS = 1_000;
    /** 整体重试窗口：过线后不再重试。 */
    public static final long OVERALL_DEADLINE_MS = 90_000;
    /** 信令连接超时。 */
    public static final long SIGNALING_CONNECT_TIMEOUT_MS = 3_000;
    /** 信令调用超时。 */
    public static final long SIGNALING_CALL_TIMEOUT_MS = 12_000;
    /** 首帧超时。 */
    public static final long FIRST_FRAME_TIMEOUT_MS = 4_000;
    /** 非直播会话的最大重启次数。 */
    public static final int MAX_SESSION_RESTARTS = 2;
    public static final long SESSION_RESTART_DELAY_MS = 100;

    /** 直播会话重启退避，超出后钳在最后一档。 */
    private static final long[] LIVE_RESTART_DELAYS = { 200, 500, 1_000, 2_000, 5_000 };
    /** 重试退避，超出后取 MAX_RETRY_DELAY_MS。 */
    private static final long[] DELAYS = { 200, 400, 800 };

    /** 非直播会话固定 SESSION_RESTART_DELAY_MS。 */
    public static long sessionRestartDelayMs(int restartsSoFar, boolean isLive) {
        if (!isLive) return SESSION_RESTART_DELAY_MS;
        // Negative counts clamp to the first delay and counts past the table to the last: restart
        // 0 waits 200 ms, restart 7 waits 5000 ms.
        int idx = Math.max(0, restartsSoFar);
        if (idx >= LIVE_RESTART_DELAYS.length) {
            idx = LIVE_RESTART_DELAYS.length - 1;
        }
        return LIVE_RESTART_DELAYS[idx];
    }

    /** 第 attempt 次重试前的延迟（attempt 从 1 起）。 */
    public static long retryDelayMs(int attempt) {
        // Attempts below 1 count as the first: attempts 0 and 1 wait 200 ms, attempt 3 waits 800
        // ms, and attempt 4 and later wait 1000 ms.
        if (attempt < 1) {
            attempt = 1;
        }
        if (attempt > DELAYS.length) {
            return MAX_RETRY_DELAY_MS;
        }
        return DELAYS[attempt - 1];
    }

    /** 发布类角色（publish / screenPublish）不重试，其它角色重试。 */
    public static boolean retriesEnabledFor(String role) {
        // Every other role retries, null included.
        return !"publish".equals(role) && !"screenPublish".equals(role);
    }

    /** 直播会话总是重启；否则限 MAX_SESSION_RESTARTS 次。 */
    public static boolean shouldRestartSession(int restartsSoFar, boolean isLive) {
        return isLive || shouldRestartSession(restartsSoFar);
    }

    public static boolean shouldRestartSession(int restartsSoFar) {
        // Negative counts count as zero; with a cap of 2, restarts 0 and 1 are allowed and 2 is
        // refused.
        return Math.max(0, restartsSoFar) < MAX_SESSION_RESTARTS;
    }

    /** 是否重试：只看整体重试窗口是否已过。 */
    public static boolean shouldRetry(int attempt, long elapsedMs) {
        return elapsedMs < OVERALL_DEADLINE_MS;
    }

    /**
     * 是否为直播播放：标签含 {@code _demo_live_}，或 URL 的 {@code stream=} 以
     * {@code live_} / {@code smartaudio_} 开头。
     */
    public static boolean isLivePlayback(String playUrl, String selectedLiveLabel) {
        if (selectedLiveLabel != null && selectedLiveLabel.contains("_demo_live_")) return true;
        // The stream value comes from the play URL's query string, so a URL without '?' is live
        // only if the label matches.
        String stream = queryParam(playUrl, "stream");
        return stream != null && (stream.startsWith("live_") || stream.startsWith("smartaudio_"));
    }

    /**
     * 提取 query 值（按首个 = 切分键值、按 & 分段、忽略 # 之后的部分、UTF-8 解码）。
     */
    static String queryParam(String query, String key) {
        if (query == null || key == null) return null;
        // Only the text after the first '?' is scanned, so a bare query string without '?' yields
        // null.
        int q = query.indexOf('?');
        if (q < 0) return null;
        String qp = query.substring(q + 1);
        int hash = qp.indexOf('#');
        if (hash >= 0) {
            qp = qp.substring(0, hash);
        }
        for (String part : qp.split("&")) {
            int eq = part.indexOf('=');
            // A part with no '=' is a key with an empty value, and the first matching part wins.
            String k = eq < 0 ? part : part.substring(0, eq);
            if (k.equals(key)) {
                String v = eq < 0 ? "" : part.substring(eq + 1);
                try {
                    // URLDecoder also turns '+' into a space; for ...?stream=live_a%20b#x the
                    // result is live_a b.
                    v = URLDecoder.decode(v, "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
                    // fall back to the raw value
                }
                return v;
            }
        }
        return null;
    }

    /** 致命 HTTP 状态码，重试无意义。 */
    public static boolean isFatalHttp(int statusCode) {
        return statusCode == 400 || statusCode == 401 || statusCode == 403;
    }

    /** 流尚未就绪的 HTTP 状态码。 */
    public static boolean isStreamNotReady(int httpCode) {
        return httpCode == 404 || httpCode == 406;
    }
}
