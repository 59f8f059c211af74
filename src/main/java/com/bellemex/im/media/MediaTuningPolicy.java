/*
 * Maps a publish scenario to a weak-network degradation preference and to start, minimum and
 * maximum bitrates. Every method treats a null scenario as DEFAULT_SCENARIO. The bitrate methods
 * build on each other: the start rate is capped by the maximum, and the minimum is capped by the
 * start rate, so minimum ≤ start ≤ maximum holds for every scenario.
 */
package com.bellemex.im.media;

import java.util.Locale;

/**
 * 推流媒体策略：按场景给出弱网降级偏好与码率范围。
 */
public final class MediaTuningPolicy {
    public static final int MIN_BITRATE_BPS = 800_000;

    private static final int BITRATE_CAMERA_BPS = 2_500_000;
    private static final int BITRATE_STEREO_BPS = 4_500_000;
    private static final int BITRATE_SCREEN_BPS = 3_000_000;
    private static final int START_BITRATE_BPS = 1_500_000;
    private static final int START_BITRATE_STEREO_BPS = 2_000_000;

    private MediaTuningPolicy() {
    }

    /**
     * 场景决定弱网时优先保什么输出。
     *
     * <ul>
     *   <li>{@link #CALL}：保帧率。</li>
     *   <li>{@link #LIVE}：均衡。</li>
     *   <li>{@link #MEETING}：保清晰度。</li>
     *   <li>{@link #SCREEN_SHARE}：保清晰度。</li>
     * </ul>
     */
    public enum Scenario {
        CALL,
        LIVE,
        MEETING,
        SCREEN_SHARE,
    }

    public enum Degradation {
        MAINTAIN_FRAMERATE,
        MAINTAIN_RESOLUTION,
        BALANCED,
    }

    public static Degradation degradationFor(Scenario scenario) {
        // DEFAULT_SCENARIO is MEETING, so a null scenario gets MAINTAIN_RESOLUTION.
        Scenario s = scenario == null ? DEFAULT_SCENARIO : scenario;
        switch (s) {
            case CALL:
                return Degradation.MAINTAIN_FRAMERATE;
            case LIVE:
                return Degradation.BALANCED;
            case MEETING:
            case SCREEN_SHARE:
            default:
                return Degradation.MAINTAIN_RESOLUTION;
        }
    }

    /** 缺省场景。 */
    public static final Scenario DEFAULT_SCENARIO = Scenario.MEETING;

    public static Degradation parseDegradation(String value) {
        if (value == null) return null;
        // Null, blank or unknown text all return null instead of throwing. Matching ignores case
        // after trimming, so " balanced " gives BALANCED.
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return null;
        try {
            // Locale.ROOT keeps the upper-casing the same whatever the device locale is.
            return Degradation.valueOf(trimmed.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public static int maxBitrateBpsFor(Scenario scenario) {
        return maxBitrateBpsFor(scenario, false);
    }

    public static int maxBitrateBpsFor(Scenario scenario, boolean stereo) {
        Scenario s = scenario == null ? DEFAULT_SCENARIO : scenario;
        // SCREEN_SHARE ignores stereo and always gets 3,000,000. Any other scenario gets 4,500,000
        // with stereo and 2,500,000 without.
        if (s == Scenario.SCREEN_SHARE) return BITRATE_SCREEN_BPS;
        return stereo ? BITRATE_STEREO_BPS : BITRATE_CAMERA_BPS;
    }

    public static int startBitrateBpsFor(Scenario scenario, boolean stereo) {
        Scenario s = scenario == null ? DEFAULT_SCENARIO : scenario;
        // Stereo raises the start rate only outside SCREEN_SHARE. SCREEN_SHARE with stereo starts
        // at 1,500,000 under its 3,000,000 cap; CALL with stereo starts at 2,000,000 under
        // 4,500,000.
        int initial = (stereo && s != Scenario.SCREEN_SHARE) ? START_BITRATE_STEREO_BPS : START_BITRATE_BPS;
        return Math.min(initial, maxBitrateBpsFor(s, stereo));
    }

    public static int minBitrateBpsFor(Scenario scenario, boolean stereo) {
        // With these constants every start rate is at least 1,500,000, so this returns 800,000.
        // The min() only keeps the floor from rising above the start rate.
        return Math.min(MIN_BITRATE_BPS, startBitrateBpsFor(scenario, stereo));
    }
}
