/*
 * Smooths and extrapolates a gaze point and its velocity from timestamped observations.
 * addObservation appends to a bounded history, restarting it after a long gap and cutting it back
 * to the latest sample when a new point breaks the recent trend; each accepted sample refits
 * weighted per-millisecond slopes. predict either repeats the latest sample or adds those slopes
 * times a caller scale, damped after jumps and misses and capped at 150 px. onMissedFrame counts
 * misses and drops the history once too many occur, and every public method is synchronized on the
 * instance.
 */
package com.ixlavio.Eyetracking;

import android.graphics.PointF;

import java.util.Arrays;
import java.util.LinkedList;

public final class GazePredictor {

    // Core constants
    private static final long MIN_DT_MS = 8;
    private static final long MAX_DT_MS = 200;
    private static final float MAX_STEP_PX = 80f;
    private static final int WARMUP_FRAMES = 2;
    private static final float RESET_JITTER = 0.04f;
    private static final int MAX_HISTORY = 10;
    private static final int RECENT_WINDOW = 4;
    private static final int MAX_LOST = 5;
    private static final float SPEED_EPS = 0.03f;
// Prediction limits
    private static final float MAX_PREDICT_STEP_PX = 150f;
    private static final float STEP_BUDGET_SCALE   = 2.0f;
    private static final float MAX_STEP_RATIO      = 0.5f;

    // Weight decay
    private static final int DECAY_START = 2;
    private static final float DECAY_MIN = 0.05f;

    /**
     * Indexed by the consecutive miss count and clamped to the last entry, so one miss gives 0.8
     * and four or more give 0.1.
     */
    private static final float[] DECAY_WEIGHTS = {
            1.0f, 0.8f, 0.5f, 0.25f, 0.1f
    };

    /**
     * Floor, in px per ms, for the step-clamping threshold in fitModel, so nearly still histories
     * do not clamp tiny steps.
     */
    private static final float SLOPE_EPS         = 0.15f;

    private static final float SPEED_FACTOR = 3.0f;

    /**
     * Fraction of maxStepPx that both the position error and the velocity error must exceed to
     * flag an outlier: 0.65 × 80 = 52 px by default.
     */
    private static final float TREND_RATIO_LOW  = 0.65f;

    // Peak speed allowance relative to the stability threshold
    private static final float STABILITY_MAD_K = 2.5f;

    /**
     * Oldest first; addSample keeps at most maxSamples entries.
     */
    private final LinkedList<GazeSample> samples = new LinkedList<>();
    private final int maxSamples, warmupFrames, recentWindow, maxLost;
    private final long minDtMs, maxDtMs;
    private final float maxStepPx, resetJitter;
    /**
     * Integer.MAX_VALUE means no jump since the last reset; otherwise it counts accepted
     * observations since the last jump, starting at 0.
     */
    private int stableCount   = Integer.MAX_VALUE;
    private int lostCount     = 0;
    /**
     * Index of the first sample recorded after the last jump; pairs that start before it are left
     * out of the fit, the stability check and the consistency test.
     */
    private int historyStart  = 0;

    /**
     * Fitted slopes written by fitModel and onMissedFrame and read by predict; valid false means
     * no usable fit.
     */
    private final FitParams params = new FitParams(null);

    // ── Stability cache ────────────────────────────────────────────────────
    private boolean cacheValid  = false;

    private void addSample(PointF pos, PointF vel, long timestamp) {
        samples.addLast(new GazeSample(
                timestamp, pos.x, pos.y, vel.x, vel.y));
        while (samples.size() > maxSamples) {
            // Dropping the oldest entry shifts every index down by one, so historyStart is
            // decremented to keep pointing at the same sample.
            samples.removeFirst();
            if (historyStart > 0) historyStart--;
        }
        if (historyStart > samples.size()) historyStart = samples.size();
    }

    /**
     * Returns the decay weight for the current consecutive loss count.
     */
    private float getWeight() {
        if (lostCount <= 0) return 1f;
        // e.g. lostCount 2 gives 0.5, and lostCount 5 uses the last entry, 0.1.
        int idx = Math.min(lostCount, DECAY_WEIGHTS.length - 1);
        return DECAY_WEIGHTS[idx];
    }

    /**
     * @param maxSamples     max sliding window size
     * @param minDtMs        min valid interval between samples (ms)
     * @param maxGapMs       max gap threshold (ms); a longer gap restarts the history
     * @param maxStepPx      max allowed deviation from the extrapolated sample (px)
     * @param warmupFrames   consecutive frames after a jump that return the latest sample
     * @param resetJitter    per-ms speed threshold below which the history counts as stable
     * @param recentWindow   window size for the stability check
     * @param maxLost        max consecutive misses before the history is dropped
     */
    public GazePredictor(int maxSamples, long minDtMs, long maxGapMs,
                         float maxStepPx, int warmupFrames, float resetJitter,
                         int recentWindow, int maxLost) {
        // Each argument is floored (at least 2 samples, a 16 ms gap, a window of 3, and so on), so
        // zero or negative arguments still give a working predictor.
        this.maxSamples   = Math.max(2, maxSamples);
        this.minDtMs      = Math.max(1, minDtMs);
        this.maxDtMs      = Math.max(16, maxGapMs);
        this.maxStepPx    = Math.max(1f, maxStepPx);
        this.warmupFrames = Math.max(0, warmupFrames);
        this.resetJitter  = Math.max(0f, resetJitter);
        this.recentWindow = Math.max(3, recentWindow);
        this.maxLost      = Math.max(1, maxLost);
    }

    public GazePredictor() {
        this(MAX_HISTORY, MIN_DT_MS, MAX_DT_MS, MAX_STEP_PX, WARMUP_FRAMES, RESET_JITTER, RECENT_WINDOW, MAX_LOST);
    }

    private boolean isConsistent(GazeSample last, GazeSample prev,
                                 PointF newPos, PointF newVel,
                                 long prevDt, long newDt) {
        // Rates are per millisecond; the caller passes prevDt and newDt of at least minDtMs, which
        // is at least 1, so the divisions are defined.
        float prevSlopeX = (last.x  - prev.x)  / prevDt;
        float prevSlopeY = (last.y  - prev.y)  / prevDt;
        float prevVelDX  = (last.vx - prev.vx) / prevDt;
        float prevVelDY  = (last.vy - prev.vy) / prevDt;

        float newSlopeX  = (newPos.x  - last.x)  / newDt;
        float newSlopeY  = (newPos.y  - last.y)  / newDt;
        float newVelDX   = (newVel.x  - last.vx) / newDt;
        float newVelDY   = (newVel.y  - last.vy) / newDt;

        // Where the point and velocity would be if the previous step's rate continued over newDt.
        float predPosX   = last.x  + prevSlopeX * newDt;
        float predPosY   = last.y  + prevSlopeY * newDt;
        float predVelX   = last.vx + prevVelDX  * newDt;
        float predVelY   = last.vy + prevVelDY  * newDt;

        float posErr = distance(newPos.x - predPosX, newPos.y - predPosY);
        float velErr = distance(newVel.x - predVelX, newVel.y - predVelY);

        // Position and velocity residuals are averaged per component before the length is taken,
        // so residuals pointing opposite ways partly cancel.
        float avgErr      = distance(((newPos.x - predPosX) + (newVel.x - predVelX)) * 0.5f,
                ((newPos.y - predPosY) + (newVel.y - predVelY)) * 0.5f);
        float combinedErr = avgErr;

        // With the default maxStepPx of 80, a point is flagged when the averaged error exceeds 80
        // px or both individual errors exceed 52 px.
        boolean posOutlier = combinedErr > maxStepPx
                || (posErr > maxStepPx * TREND_RATIO_LOW
                   && velErr > maxStepPx * TREND_RATIO_LOW);

        boolean posReversal = isReversing(prevSlopeX, prevSlopeY, newSlopeX, newSlopeY);
        boolean velReversal = isReversing(prevVelDX,  prevVelDY,  newVelDX,  newVelDY);
        // A trend break needs both the position step and the velocity change to turn by more than
        // 90 degrees.
        boolean trendBroke  = posReversal && velReversal;

        // True means the new observation breaks the trend, and addObservation treats it as a jump.
        return posOutlier || trendBroke;
    }

    public synchronized void addObservation(PointF pos, PointF vel, long ts) {
        if (pos == null || vel == null) return;
        if (!isFinitePoint(pos) || !isFinitePoint(vel)) return;

        // The first sample starts a history with no jump counted; fitModel needs two samples, so
        // params stays invalid.
        if (samples.isEmpty()) {
            addSample(pos, vel, ts);
            lostCount = 0;
            historyStart = 0;
            invalidateCache();
            fitModel();
            return;
        }

        GazeSample last = samples.peekLast();
        long dt = ts - last.timestamp;
        // Duplicate or out-of-order timestamps are dropped without touching the miss count.
        if (dt <= 0) return;

        // A gap longer than maxDtMs (200 ms by default) starts a fresh history that holds only the
        // new sample.
        if (dt > maxDtMs) {
            samples.clear();
            stableCount = Integer.MAX_VALUE;
            historyStart = 0;
            addSample(pos, vel, ts);
            lostCount = 0;
            invalidateCache();
            fitModel();
            return;
        }

        boolean posJump = false;

        if (samples.size() >= 2) {
            int tail = samples.size() - 2;
            // Skipped when the previous sample predates the last jump, so two post-jump samples
            // must exist before the next consistency test.
            if (tail >= historyStart) {
                GazeSample prev = samples.get(tail);
                long prevDt = last.timestamp - prev.timestamp;
                if (prevDt >= minDtMs && dt >= minDtMs) {
                    posJump = isConsistent(last, prev, pos, vel, prevDt, dt);
                }
            }
        }

        if (posJump) {
            // Only the latest pre-jump sample survives, as index 0, and historyStart=1 excludes
            // it; the observation appended below becomes the first post-jump sample.
            GazeSample fresh = samples.peekLast();
            samples.clear();
            if (fresh != null) samples.addLast(fresh);
            stableCount = 0;
            historyStart = samples.size();
        } else {
            // Once at Integer.MAX_VALUE it stays there, so the no-jump marker cannot overflow.
            if (stableCount < Integer.MAX_VALUE) stableCount++;
        }

        addSample(pos, vel, ts);

        lostCount = 0;
        invalidateCache();
        fitModel();
    }

    /** Euclidean distance helper. */
    private static float distance(float dx, float dy) {
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public synchronized int getMissCount() {
        return lostCount;
    }

    private boolean isReversing(
            float px, float py, float cx, float cy) {
        float lenP = distance(px, py);
        float lenC = distance(cx, cy);
        // Steps slower than 0.03 per ms are not judged, so jitter around rest never counts as a
        // reversal.
        if (lenP < SPEED_EPS || lenC < SPEED_EPS) return false;
        // A negative dot product means the two directions are more than 90 degrees apart.
        return px * cx + py * cy < 0;
    }

    private static boolean isFinitePoint(PointF p) {
        return Float.isFinite(p.x) && Float.isFinite(p.y);
    }

    /** Median (returns 0 if empty). */
    private static float median(float[] vals) {
        if (vals == null || vals.length == 0) return 0f;
        float[] c = vals.clone();
        Arrays.sort(c);
        int n = c.length;
        // An even count averages the middle two, e.g. {1, 3, 5, 7} gives 4.
        return n % 2 == 0 ? (c[n / 2 - 1] + c[n / 2]) * 0.5f : c[n / 2];
    }

    /**
     * Extrapolates the latest sample with the fitted per-ms slopes, scaled by {@code scale}.
     *
     * @return result (PREDICTED, LATEST, or NONE)
     */
    public synchronized PredictionResult predict(float scale, PointF outPos, PointF outVel) {
        if (samples.isEmpty()) return PredictionResult.NONE;
        GazeSample last = samples.peekLast();

        if (lostCount > maxLost) return PredictionResult.NONE;

        if (samples.size() < 2) {
            setLatestOutput(last, outPos, outVel);
            return PredictionResult.LATEST;
        }
        // With warmupFrames 2, the jump observation and the next two return the latest sample; the
        // two after that are predicted at half strength.
        if (stableCount != Integer.MAX_VALUE && stableCount <= warmupFrames) {
            setLatestOutput(last, outPos, outVel);
            return PredictionResult.LATEST;
        }
        if (!Float.isFinite(scale) || scale <= 0f) {
            setLatestOutput(last, outPos, outVel);
            return PredictionResult.LATEST;
        }

        // A history that has settled is returned as is instead of extrapolated.
        boolean result = computeStable();
        if (result) {
            setLatestOutput(last, outPos, outVel);
            return PredictionResult.LATEST;
        }
        if (!params.valid) {
            setLatestOutput(last, outPos, outVel);
            return PredictionResult.LATEST;
        }

        float s = 1f;
        if (stableCount != Integer.MAX_VALUE && stableCount <= warmupFrames + 2) s = 0.5f;
        s = Math.min(s, getWeight());
        if (s < DECAY_MIN) s = DECAY_MIN;
        // e.g. stableCount 3, two misses (weight 0.5) and scale 16 give s = 8, so a slope of 0.5
        // px/ms moves the point 4 px.
        s *= scale;

        float dx = s * params.px;
        float dy = s * params.py;
        float dvx = s * params.vx;
        float dvy = s * params.vy;

        final float maxPredPx = MAX_PREDICT_STEP_PX;

        final float maxPredVel = MAX_PREDICT_STEP_PX;

        float posStep = distance(dx, dy);
        // Position and velocity steps are capped separately: dx 120, dy 160 (length 200) scale by
        // 0.75 to 90 and 120.
        if (posStep > maxPredPx) {
            float ratio = maxPredPx / posStep;
            dx *= ratio;
            dy *= ratio;
        }

        float velStep = distance(dvx, dvy);
        if (velStep > maxPredVel) {
            float ratio = maxPredVel / velStep;
            dvx *= ratio;
            dvy *= ratio;
        }

        setOutput(
                last.x + dx,
                last.y + dy,
                last.vx + dvx,
                last.vy + dvy,
                outPos, outVel);

        return PredictionResult.PREDICTED;
    }

    /**
     * Outputs the latest observation directly.
     */
    private static void setLatestOutput(GazeSample s, PointF outPos, PointF outVel) {
        setOutput(s.x, s.y, s.vx, s.vy, outPos, outVel);
    }

    /**
     * Common output helper, writes to PointF if non-null.
     */
    private static void setOutput(float x, float y, float vx, float vy,
                                   PointF p, PointF v) {
        if (p != null) p.set(x, y);
        if (v != null) v.set(vx, vy);
    }

    /** Invalidates stability cache. */
    private void invalidateCache() {
        cacheValid  = false;
    }

    /**
     * Whether the recent per-ms position and velocity changes stay within {@code resetJitter}.
     */
    private boolean computeStable() {
        int n = samples.size();
        if (n < recentWindow) return false;
        // With n=10 and a window of 4, the loop judges pairs (6,7), (7,8) and (8,9).
        int wStart = n - Math.min(recentWindow, n) + 1;
        float lastSpeed = 0f, speedSum = 0f, maxSpeed = 0f;
        int count = 0;
        for (int i = wStart; i < n; i++) {
            int lo = i - 1;
            if (lo < historyStart) continue;
            GazeSample s1 = samples.get(lo), s2 = samples.get(i);
            long dt = s2.timestamp - s1.timestamp;
            if (dt <= 0) continue;
            float pdx = (s2.x  - s1.x) / dt, pdy = (s2.y - s1.y) / dt;
            float vdx = (s2.vx - s1.vx) / dt, vdy = (s2.vy - s1.vy) / dt;
            float dm = Math.max(distance(pdx, pdy), distance(vdx, vdy));
            lastSpeed = dm;
            speedSum += dm;
            ++count;
            if (dm > maxSpeed) maxSpeed = dm;
        }
        // Fewer than two usable steps, as just after a jump, never counts as stable.
        if (count < 2) return false;
        float threshold = resetJitter;
        // Blend the latest step speed with the mean speed
        float blended = lastSpeed * 0.65f + speedSum / count * (1f - 0.65f);
        // With the default threshold 0.04, the peak step must also stay at or below 0.1.
        return blended <= threshold
                && maxSpeed <= threshold * STABILITY_MAD_K;
    }

    /**
     * Fits per-ms position and velocity slopes over the samples since the last jump.
     * Steps faster than three times the median are clamped, and later samples weigh more.
     */
    private void fitModel() {
        params.px = 0f;
        params.py = 0f;
        params.vx = 0f;
        params.vy = 0f;
        params.valid = false;

        int n = samples.size();
        if (n < 2) return;

        // With historyStart 0, si=1 uses every pair; right after a jump there are two samples with
        // historyStart 1, so si=2 equals n and no fit is made.
        int si = Math.max(1, historyStart + 1);
        if (si >= n) return;

        int m = n - si;
        float[] pSteps = new float[m];
        float[] vSteps = new float[m];
        boolean[] valid = new boolean[m];
        int validCount = 0;

        for (int i = si; i < n; i++) {
            GazeSample last2 = samples.get(i - 1);
            GazeSample last1 = samples.get(i);
            long dt = last1.timestamp - last2.timestamp;
            if (dt <= 0) continue;

            float dx = last1.x - last2.x;
            float dy = last1.y - last2.y;
            float dvx = last1.vx - last2.vx;
            float dvy = last1.vy - last2.vy;

            float pMag = distance(dx / dt, dy / dt);
            float vMag = distance(dvx / dt, dvy / dt);

            int idx = i - si;
            pSteps[idx] = pMag;
            vSteps[idx] = vMag;
            valid[idx] = true;
            ++validCount;
        }
        if (validCount == 0) return;

        float[] pValid = new float[validCount];
        float[] vValid = new float[validCount];
        int vi = 0;
        for (int i = 0; i < m; i++) {
            if (valid[i]) {
                pValid[vi] = pSteps[i];
                vValid[vi] = vSteps[i];
                vi++;
            }
        }
        float pMed = median(pValid);
        float vMed = median(vValid);

        // A median step of 0.1 px/ms gives a cap of 0.3, so a 0.6 step is scaled by half before it
        // is summed.
        float pWarn = Math.max(SLOPE_EPS, pMed * SPEED_FACTOR);
        float vWarn = Math.max(SLOPE_EPS, vMed * SPEED_FACTOR);

        float totalW = 0f;
        for (int i = si; i < n; i++) {
            int idx = i - si;
            if (!valid[idx]) continue;

            GazeSample last2 = samples.get(i - 1);
            GazeSample last1 = samples.get(i);
            long dt = last1.timestamp - last2.timestamp;

            float px = (last1.x  - last2.x ) / dt;
            float py = (last1.y  - last2.y ) / dt;
            float vx = (last1.vx - last2.vx) / dt;
            float vy = (last1.vy - last2.vy) / dt;

            float pMag = pSteps[idx];
            float vMag = vSteps[idx];

            if (pMag > pWarn && pMag > 0f) {
                float s = pWarn / pMag;
                px *= s;
                py *= s;
            }
            if (vMag > vWarn && vMag > 0f) {
                float s = vWarn / vMag;
                vx *= s;
                vy *= s;
            }

            // The weight uses the absolute index: with n=5 and si=1 the pairs weigh 0.0625, 0.25,
            // 0.5625 and 1.
            float w = (float) Math.pow((float) i / (n - 1), 2);

            params.px += px * w;
            params.py += py * w;
            params.vx += vx * w;
            params.vy += vy * w;
            totalW += w;
        }

        // Every valid pair has i ≥ si ≥ 1 and so a positive weight, which means any fit with data
        // is marked valid.
        if (totalW > 0f) {
            params.px /= totalW;
            params.py /= totalW;
            params.vx /= totalW;
            params.vy /= totalW;
            params.valid = true;
        }
    }

    /** Returns true when there are tracking losses but data has not been reset. */
    public synchronized boolean hasLostFrames() {
        return lostCount > 0 && !samples.isEmpty();
    }

    /** Returns true when tracking is completely lost. */
    public synchronized boolean isTrackingLost() {
        return lostCount > maxLost || samples.isEmpty();
    }

    /** Whether the recent history has stabilized (lazy cached). */
    public synchronized boolean isStable() {
        // Each observation and each miss invalidates the cache, so a repeated call between them
        // reuses one computation.
        if (!cacheValid) {
            cachedStable = computeStable();
            cacheValid   = true;
        }
        return cachedStable;
    }

    private boolean cachedStable = false;

    /**
     * Call when the current frame yields no face detection.
     * Once more than maxLost consecutive misses occur, the sample history is cleared.
     */
    public synchronized void onMissedFrame() {
        lostCount++;
        invalidateCache();
        // With the default maxLost of 5, the sixth consecutive miss clears everything; lostCount
        // keeps counting until addObservation resets it to 0.
        if (lostCount > maxLost) {
            samples.clear();
            stableCount = Integer.MAX_VALUE;
            historyStart = 0;
            params.valid = false;
            params.px = 0f;
            params.py = 0f;
            params.vx = 0f;
            params.vy = 0f;
            invalidateCache();
        }
    }

    /**
     * Returns the predictor to its freshly constructed state.
     */
    public synchronized void reset() {
        samples.clear();
        stableCount = Integer.MAX_VALUE;
        lostCount = 0;
        historyStart = 0;
        params.px = 0f;
        params.py = 0f;
        params.vx = 0f;
        params.vy = 0f;
        params.valid = false;
        invalidateCache();
    }

    public synchronized int getSampleCount() {
        return samples.size();
    }
}
