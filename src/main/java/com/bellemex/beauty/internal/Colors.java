/*
 * Converts sRGB components in [0,1] to CIELAB under the D65 white point. The static initializer
 * fills two lookup tables once: one for the sRGB gamma curve and one for the Lab cube-root
 * companding. Each conversion then linearizes the three channels, mixes them into XYZ with a 3×3
 * matrix, compands each axis and forms L*, a* and b*. The only shared state is the two read-only
 * tables.
 */
package com.bellemex.beauty.internal;

/**
 * sRGB → CIELAB（D65）转换。这里只放数学、不放判定。
 *
 * 性能：预计算 256 档线性化 + 4096 档 cbrt 查表，常规输入只走查表和线性内插，
 * 不调 Math.pow/cbrt。
 */
public final class Colors {
    /**
     * D65 reference white: a white input (r=g=b=1) yields X, Y and Z of about XN, YN and ZN, so
     * each ratio is near 1 and L* is near 100.
     */
    private static final float XN = 0.950456f, YN = 1.0f, ZN = 1.088754f;
    // cbrt 查表域 [0, CBRT_MAX)：域内 4096 档线性内插；t ≥ CBRT_MAX 落到 Math.cbrt 精确分支
    private static final float CBRT_MAX = 1.25f;
    private static final int CBRT_N = 4096;
    /**
     * Entry 256 equals entry 255, because c is clamped to 1, so interpolation at the top edge
     * stays flat.
     */
    private static final float[] LINEARIZE = new float[257];  // 256+1 供内插取 i+1
    /**
     * Two spare slots keep CBRT[i + 1] in range when i reaches CBRT_N - 1.
     */
    private static final float[] CBRT = new float[CBRT_N + 2];

    static {
        for (int i = 0; i <= 256; i++) {
            float c = Math.min(1f, i / 255f);
            LINEARIZE[i] = (c <= 0.04045f) ? c / 12.92f
                    : (float) Math.pow((c + 0.055f) / 1.055f, 2.4f);
        }
        for (int i = 0; i <= CBRT_N + 1; i++) {
            // Slot i covers t = i × 1.25 / 4096; at or below 0.008856 it stores the CIELAB linear
            // segment instead of the cube root.
            float x = i * CBRT_MAX / CBRT_N;
            CBRT[i] = (x > 0.008856f) ? (float) Math.cbrt(x) : 7.787f * x + 0.13793103f;
        }
    }

    private Colors() {}

    /** @return new float[]{L*, a*, b*} */
    public static float[] srgbToLab(float rs, float gs, float bs) {
        float[] out = new float[3];
        srgbToLab(rs, gs, bs, out);
        return out;
    }

    /**
     * 非分配变体。rs/gs/bs ∈ [0,1]，out[3] = {L*, a*, b*}。
     * 线性化 → 3×3 → cbrtCompand → 116fy-16 / 500(fx-fy) / 200(fy-fz)
     */
    public static void srgbToLab(float rs, float gs, float bs, float[] out) {
        float r = linearize(rs), g = linearize(gs), b = linearize(bs);
        float fx = cbrtCompand((0.412453f * r + 0.357580f * g + 0.180423f * b) / XN);
        float fy = cbrtCompand((0.212671f * r + 0.715160f * g + 0.072169f * b) / YN);
        float fz = cbrtCompand((0.019334f * r + 0.119193f * g + 0.950227f * b) / ZN);
        out[0] = 116f * fy - 16f;
        out[1] = 500f * (fx - fy);
        out[2] = 200f * (fy - fz);
    }

    private static float linearize(float c) {
        if (c <= 0f) return 0f;
        if (c >= 1f) return 1f;   // 饱和约定：≥1 钳住取满档
        float f = c * 255f;
        int i = (int) f;
        // Example: c = 0.5 gives f = 127.5 and i = 127, so the result lies halfway between
        // LINEARIZE[127] and LINEARIZE[128].
        return LINEARIZE[i] + (LINEARIZE[i + 1] - LINEARIZE[i]) * (f - i);
    }

    private static float cbrtCompand(float t) {
        if (t < 0f) return 7.787f * t + 0.13793103f;   // 负域走线性段
        if (t >= CBRT_MAX) return (float) Math.cbrt(t);
        // Example: t = 0.5 gives f = 0.5 × 3276.8 = 1638.4, so the result interpolates slots 1638
        // and 1639.
        float f = t * (CBRT_N / CBRT_MAX);
        int i = (int) f;
        return CBRT[i] + (CBRT[i + 1] - CBRT[i]) * (f - i);
    }
}
