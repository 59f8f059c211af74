package com.bellemex.beauty.face;

/**
 * 关键点时域平滑(One-Euro 滤波)。
 *
 * <p>原理:人脸关键点逐帧检测本身有几像素噪声。One-Euro 滤波按"运动速度"自适应截止频率:
 * <ul>
 *   <li>低速:截止频率低 → 强平滑 → 噪声几乎不过,不抖;</li>
 *   <li>高速:截止频率自动升高 → 几乎不滞后。</li>
 * </ul>
 *
 * <p>状态每实例一份。
 */
public final class LandmarkSmoother {

    /** 速度截止频率(恒定,对速度估计再平滑)。 */
    private static final float D_CUTOFF = 2.0f;
    /** 最小截止频率——越小静止时越稳但静→动的起步滞后越大。 */
    private static final float MIN_CUTOFF = 1.2f;
    /** 速度→截止提升系数:运动越快截止越高。 */
    private static final float BETA = 5.0f;
    /** 超过这么久没数据 = 重新出现,清状态从当前点起步(别把间隔当速度尖峰)。 */
    private static final long GAP_RESET_MS = 300L;

    private float[] hat;    // 滤波后位置 (x,y 交错)
    private float[] dHat;   // 滤波后速度
    private long lastNanos;
    /** BETA 的倍率:灵敏模式 2.5,否则 1。 */
    private float betaScale = 1.0f;

    /**
     * 设"灵敏"模式:BETA 的倍率取 2.5f(否则 1.0f),运动时截止频率抬得更高,跟随更紧。
     */
    public void setAggressive(boolean aggressive) {
        betaScale = aggressive ? 2.5f : 1.0f;
    }

    /** 清状态:下一帧从当前点起步。 */
    public void reset() {
        hat = null;
        dHat = null;
        lastNanos = 0L;
    }

    /**
     * 对交错的 (x,y) 数组做滤波。返回长度相同的滤波后数组。
     * 速度估计前按 {@code rawScale}(大于 1 时)缩小位移。
     *
     * @param raw      像素坐标 (x,y 交错)
     * @param tNanos   该数据的时间戳
     * @param rawScale 速度缩放系数,大于 1 时速度除以它
     */
    public float[] filter(float[] raw, long tNanos, float rawScale) {
        if (raw == null || raw.length == 0) {
            reset();
            // Null or empty input clears the state and is returned as is.
            return raw;
        }
        // Restart on the first call, a length change, a gap over 300 ms, or a timestamp that does
        // not advance. The returned copy keeps callers from aliasing hat.
        if (hat == null || hat.length != raw.length
                || lastNanos == 0L
                || (tNanos - lastNanos) / 1_000_000L > GAP_RESET_MS
                || tNanos <= lastNanos) {
            hat = raw.clone();
            dHat = new float[raw.length];
            lastNanos = tNanos;
            return raw.clone();
        }
        // dt is floored at 1 ms.
        float dt = Math.max((tNanos - lastNanos) / 1_000_000_000.0f, 0.001f);
        lastNanos = tNanos;

        // rawScale only scales the speed estimate, never the position. Values ≤ 1 leave it
        // unchanged.
        float kinv = rawScale > 1.0f ? (1.0f / rawScale) : 1.0f;
        float ad = alpha(D_CUTOFF, dt);
        float boost = betaScale;
        float[] out = new float[raw.length];
        for (int i = 0; i < raw.length; i++) {
            float v = (raw[i] - hat[i]) * kinv / dt;      // 原始速度
            dHat[i] = dHat[i] + ad * (v - dHat[i]);       // 速度再平滑
            // For example, 10 px/s gives 1.2 + 5×10 = 51.2 Hz, or 1.2 + 125 = 126.2 Hz in
            // aggressive mode.
            float cutoff = MIN_CUTOFF + boost * BETA * Math.abs(dHat[i]);
            float aa = alpha(cutoff, dt);
            hat[i] = hat[i] + aa * (raw[i] - hat[i]);     // 位置平滑
            out[i] = hat[i];
        }
        return out;
    }

    /** 一阶低通系数:α = dt / (dt + τ),τ = 1/(2π·cutoff)。 */
    private static float alpha(float cutoff, float dt) {
        // For example, a 1.2 Hz cutoff gives τ ≈ 0.133 s, and at dt = 1/30 s α ≈ 0.20.
        float tau = (float) (1.0 / (2.0 * Math.PI * cutoff));
        return dt / (dt + tau);
    }
}
