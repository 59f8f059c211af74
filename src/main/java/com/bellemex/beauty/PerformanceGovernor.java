package com.bellemex.beauty;

import java.util.Arrays;

/**
 * Keeps the pipeline inside a frame budget by degrading whole features as a
 * single graded knob.
 *
 * Each tier is a point on the quality/cost curve. A tier is reversible: quality
 * climbs back once the frame fits again.
 *
 * Hysteresis is asymmetric: degrade fast, recover slowly, to avoid oscillating
 * on a borderline device. The engine asks this class for per-feature enables
 * ({@link #tier}).
 */
public final class PerformanceGovernor {

    /**
     * Ordered by cost, most-shedding last. The ordinal is the degradation level.
     */
    public enum Tier {
        FULL,            // everything on
        LOWER_STATS,     // statistics computed at /8 instead of /4
        /**
         * Still a step on the ladder: down() and up() pass through it like any other tier.
         */
        @Deprecated SLOWER_TRACKER,
        NO_SHARPEN,
        NO_MAKEUP,
        NO_RESHAPE,
        PASSTHROUGH;

        /** Shedding may reach but never pass the performance floor. */
        static final Tier PERF_FLOOR = NO_RESHAPE;

        /**
         * Steps one tier cheaper but stops at NO_RESHAPE. Automatic degradation therefore never
         * reaches PASSTHROUGH; only forceTier sets it.
         */
        public Tier down() {
            Tier[] all = values();
            Tier next = all[Math.min(ordinal() + 1, all.length - 1)];
            // Never step below the performance floor.
            return next.ordinal() > PERF_FLOOR.ordinal() ? PERF_FLOOR : next;
        }
        public Tier up() { return values()[Math.max(ordinal() - 1, 0)]; }
    }

    /** Degrade when the p90 work time exceeds this fraction of the budget. */
    private static final float SLOW_RATIO = 1.15f;
    /** Recover when the p90 work time is below this fraction of the budget. */
    private static final float FAST_RATIO = 0.72f;
    /** Frames to observe before the first verdict (ignore startup transients). */
    private static final int WARMUP_FRAMES = 20;
    /** Consecutive slow/fast evaluations required before a tier change. */
    private static final int DOWN_STRIKES = 2, UP_STRIKES = 8;
    private static final int WINDOW = 30;

    private final float budgetMs;
    private int downStrikes, upStrikes;
    private final float[] window = new float[WINDOW];
    private int cursor, count;
    /** Frame arrival intervals. */
    private final float[] arrival = new float[WINDOW];
    private int aCursor, aCount;
    private long lastNanos;

    private Tier tier = Tier.FULL;
    private int frames;
    /** Frames that missed the budget by a lot, counted for diagnostics only. */
    private long dropped;

    public PerformanceGovernor(int targetFps) {
        // Max guards against zero or negative fps. At 30 fps the budget is 33.3 ms, so degrade
        // above a 38.3 ms p90, recover below 24.0 ms, and count a drop above 50 ms.
        budgetMs = 1000f / Math.max(1, targetFps);
    }

    /**
     * Record that a camera frame arrived at presentTimeNanos, independent of how
     * long it took to process.
     */
    public void onFrame(long presentTimeNanos) {
        // The first timestamp only seeds lastNanos. A timestamp of 0 is taken to mean there is no
        // previous frame.
        if (lastNanos != 0) {
            float interval = (presentTimeNanos - lastNanos) / 1_000_000f;
            arrival[aCursor] = interval;
            aCursor = (aCursor + 1) % WINDOW;
            if (aCount < WINDOW) aCount++;
            // An interval over 1.5x the budget counts as a dropped frame.
            if (interval > budgetMs * 1.5f) dropped++;
        }
        lastNanos = presentTimeNanos;
        frames++;
    }

    /** 90th percentile of arrival intervals; 0 until the window is full. */
    public float frameIntervalMs() {
        // Arrival samples are never cleared by tier changes, unlike the work window.
        return aCount < WINDOW ? 0f : percentile(arrival, aCount, 0.9f);
    }

    /**
     * Record one frame's processing cost and re-evaluate the tier.
     */
    public void onWork(float workMs) {
        window[cursor] = workMs;
        cursor = (cursor + 1) % WINDOW;
        if (count < WINDOW) count++;
        evaluate();
    }

    private void evaluate() {
        // A verdict needs both the warmup count and a full 30-sample work window.
        if (frames < WARMUP_FRAMES || count < WINDOW) return;
        float p90 = percentile(window, count, 0.9f);
        if (p90 > budgetMs * SLOW_RATIO) {
            upStrikes = 0;
            // Each onWork is one evaluation, so two slow frames in a row with a full window
            // trigger the step down.
            if (++downStrikes >= DOWN_STRIKES && tier != Tier.PASSTHROUGH) {
                tier = tier.down();
                downStrikes = 0;
                resetWindow();
            }
        } else if (p90 < budgetMs * FAST_RATIO) {
            downStrikes = 0;
            // Recovery needs eight fast evaluations in a row against two slow ones for degrading.
            if (++upStrikes >= UP_STRIKES && tier != Tier.FULL) {
                tier = tier.up();
                upStrikes = 0;
                resetWindow();
            }
        } else {
            // In the deadband: neither degrade nor recover, and forget streaks.
            downStrikes = 0;
            upStrikes = 0;
        }
    }

    /** Start a fresh window after a tier change so the verdict reflects the new cost. */
    private void resetWindow() {
        count = 0;
        // Restarting at slot 0 keeps fresh samples in the first count slots, which percentile
        // reads.
        cursor = 0;
        // Skips a repeat of the warmup. Only the 30-sample window has to refill before the next
        // verdict.
        frames = WARMUP_FRAMES;
    }

    private static float percentile(float[] buf, int n, float q) {
        if (n <= 0) return 0f;
        float[] a = new float[n];
        System.arraycopy(buf, 0, a, 0, n);
        Arrays.sort(a);
        // For n = 30 and q = 0.9, round(26.1) = 26, which is the 27th smallest sample.
        return a[Math.min(n - 1, Math.max(0, Math.round(q * (n - 1))))];
    }

    // ---- read-only outlook for the engine ---------------------------------

    public Tier tier() { return tier; }
    public long droppedFrames() { return dropped; }
    public float workMs() { return count < WINDOW ? 0f : percentile(window, count, 0.9f); }

    public boolean sharpenEnabled() { return tier.ordinal() < Tier.NO_SHARPEN.ordinal(); }
    public boolean makeupEnabled()  { return tier.ordinal() < Tier.NO_MAKEUP.ordinal(); }
    public boolean reshapeEnabled() { return tier.ordinal() < Tier.NO_RESHAPE.ordinal(); }
    /** Statistics downscale factor: 8 from LOWER_STATS on, else 4. */
    public int statsDownscale() {
        // This covers every tier from LOWER_STATS on, including PASSTHROUGH.
        return tier.ordinal() >= Tier.LOWER_STATS.ordinal() ? 8 : 4;
    }
    /**
     * Blemish removal is shed together with reshape, at NO_RESHAPE.
     */
    public boolean blemishEnabled()  { return reshapeEnabled(); }
    public boolean passthrough()    { return tier == Tier.PASSTHROUGH; }

    /** Camera-analysis cadence (Hz); fixed, not a governor tier. */
    public int trackerFps() { return 15; }

    /** Force a tier and restart the measurement window. */
    public void forceTier(Tier t) {
        tier = t;
        upStrikes = downStrikes = 0;
        resetWindow();
    }
}
