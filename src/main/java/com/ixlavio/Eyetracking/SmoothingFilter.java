package com.ixlavio.Eyetracking;

//===================================================================================
// 預測式平滑濾波器
// 每個座標軸各建立一個實例，例如：
// leftEye.x = filterX.filter(leftEye.x);
//===================================================================================
public final class SmoothingFilter {
    public float rate = 10.0f;
    public float cutoff = 0.2f;
    /**
     * Starts at -1, so the first derivative is measured from -1.
     */
    float lastRaw = -1;
    float lastDerivative = 0.0f;
    float lastPrediction = 0.0f;
    float lastSpeed = 0.0f;
    float lastResult = 0.0f;
    public boolean enabled = true;
    public SmoothingFilter() {
    }
    /**
     * 過濾函數
     */
    public float filter(float rawValue) {
        if (!enabled)
            return rawValue;
        // Calculate raw derivative
        final var rawDerivative = (rawValue - lastRaw) * rate;
        // Clamp derivative to previous derivate +/- cutoff
        final var derivative = clamp(rawDerivative, lastDerivative - cutoff, lastDerivative + cutoff);
        // Calculate prediction
        final var prediction = rawValue + derivative;
        final var speed = prediction - lastPrediction;
        // If the prediction changes direction, keep the last
        var result = prediction;
        // The output holds for a frame only on a strict sign flip. A zero speed passes through.
        if (lastSpeed * speed < 0) result = lastResult;
        // Save values for next pass
        lastDerivative = derivative;
        lastRaw = rawValue;
        lastSpeed = speed;
        lastPrediction = prediction;
        lastResult = result;
        return result;
    }
    /**
     * 限制值在範圍內
     */
    public static float clamp(float t, float min, float max) {
        return Math.max(min, Math.min(t, max));
    }
}
