/*
 * Turns two small RGBA probe images read back from the GPU into per-frame constants that other
 * code reads from the public fields. The stats probe fills three 256-bin histograms, then sets the
 * variance threshold, the noise term, the blemish band and the skin ratio from them. The color
 * probe takes an alpha-weighted mean color and runs it through Colors.srgbToLab. The warmth of
 * that color caps the strength. Fields keep their defaults until the first update that passes the
 * length check, and the blemish band keeps its previous values whenever too few skin pixels are
 * found. Variance and byte values convert through byteToVar and varToByte.
 */
package com.bellemex.beauty.internal;

/**
 * 把探针读回的 RGBA 统计小图变成逐帧常量（theta、噪声方差、瑕疵带、暖度强度上限）。
 */
public final class FrameStats {

    /** 方差与字节互换时的标准差放大倍数 */
    public static final float VAR_SCALE = 5.0f;
    /** √(π/2)/6：Immerkær 噪声估计系数 */
    static final float IMMERKAER_K = (float) (Math.sqrt(Math.PI / 2.0) / 6.0);

    private static final int MIN_SKIN_PIXELS = 256;   // 肤色像素少于此数时退回全图统计

    public boolean valid;                 // 任一次统计探针更新成功后才为 true
    public float theta = 0.0003f;         // 方差阈值
    public float blemishLo = 0.35f;       // 瑕疵检测带边界
    public float blemishHi = 0.62f;
    public float noiseVar3 = 1e-5f;       // 3σ²
    public float skinRatio;               // 肤色像素占比
    public float warmGain = 1f;           // ≤1 的逐帧强度上限

    public void updateFromStatsProbe(byte[] rgba) {
        if (rgba == null || rgba.length < 4) return;
        int n = rgba.length / 4;
        int[] skinRHist = new int[256];   // 肤色像素的通道 0 直方图
        int[] skinGHist = new int[256];   // 肤色像素的通道 1 直方图
        int[] all = new int[256];         // 全部像素的通道 0 直方图
        long sumA = 0;
        int skin = 0;
        // Any trailing bytes beyond a whole group of four are ignored, since n rounds down.
        for (int i = 0; i < n; i++) {
            int j = i * 4;
            int r = rgba[j] & 0xFF, g = rgba[j + 1] & 0xFF, b = rgba[j + 2] & 0xFF;
            all[r]++;
            sumA += rgba[j + 3] & 0xFF;
            // 通道 2 > 128 视为肤色像素
            if (b > 128) {
                skinRHist[r]++;
                skinGHist[g]++;
                skin++;
            }
        }

        // theta：通道 0 的 55% 分位（肤色像素足够时只看肤色）
        float lvl = byteToVar(percentile(skin >= MIN_SKIN_PIXELS ? skinRHist : all,
                skin >= MIN_SKIN_PIXELS ? skin : n, 0.55f));
        // The lower bound keeps theta positive when the percentile bin is 0.
        theta = Math.max(lvl, 1e-6f);

        // noiseVar3：通道 3 均值 × Immerkær 系数 → σ，再取 3σ²
        float sigmaIn = sumA / (float) n / 255f * IMMERKAER_K;
        // Example: if every channel-3 byte is 255, σ = IMMERKAER_K ≈ 0.209 and noiseVar3 ≈ 3 ×
        // 0.0436 ≈ 0.131.
        noiseVar3 = Math.max(3f * sigmaIn * sigmaIn, 1e-8f);

        // 瑕疵检测带：肤色像素通道 1 的分位数；过窄时兜底
        if (skin >= MIN_SKIN_PIXELS) {
            float lo = percentile(skinGHist, skin, 0.03f) / 255f;
            float hi = percentile(skinGHist, skin, 0.55f) / 255f;
            // Widens a band narrower than 0.02 from the low edge, so blemishHi always ends at
            // least 0.02 above blemishLo.
            if (hi - lo < 0.02f) hi = lo + 0.02f;
            blemishLo = lo;
            blemishHi = hi;
        }
        // Set on every valid call, even when the band and theta fell back to whole-image
        // statistics.
        skinRatio = skin / (float) n;
        valid = true;
    }

    /**
     * 按 alpha 加权求平均色，转 Lab 后由暖度得出强度上限。
     */
    public void updateFromColorProbe(byte[] rgba) {
        if (rgba == null || rgba.length < 4) return;
        double sr = 0, sg = 0, sb = 0;
        double sw = 0;   // 累积 alpha 权重
        int n = rgba.length / 4;
        for (int i = 0; i < n; i++) {
            int c = i * 4;
            float w = (rgba[c + 3] & 0xFF) / 255f;   // alpha 做权重
            if (w <= 0f) continue;
            sr += (rgba[c] & 0xFF) / 255.0 * w;
            sg += (rgba[c + 1] & 0xFF) / 255.0 * w;
            sb += (rgba[c + 2] & 0xFF) / 255.0 * w;
            sw += w;
        }
        // A total weight below 1 means less than one fully opaque pixel's worth of data. That also
        // covers a probe with all alpha at zero, which would otherwise divide by zero.
        if (sw < 1.0) {   // 权重不足：不限制强度
            warmGain = 1f;
            return;
        }
        float[] lab = Colors.srgbToLab((float) (sr / sw), (float) (sg / sw), (float) (sb / sw));
        warmGain = warmGainFor(lab[1], lab[2]);
    }

    /**
     * 暖度取 max((a-8)/8, (b-10)/10)，越暖强度上限越低，结果钳在 [0.45, 1]。
     */
    static float warmGainFor(float a, float b) {
        // Example: a = 16 and b = 15 give w = max(1, 0.5) = 1 and a gain of 0.45. Any color with a
        // ≤ 8 and b ≤ 10 makes w ≤ 0, so the gain clamps to 1.
        float w = Math.max((a - 8f) / 8f, (b - 10f) / 10f);
        return clamp(1f - w * 0.55f, 0.45f, 1f);
    }

    // ── 方差与字节的互换 ───────────────

    /** 方差 → 字节（标准差 × VAR_SCALE × 255，钳在 0..255） */
    static int varToByte(float v) {
        float std255 = (float) Math.sqrt(v) * VAR_SCALE * 255f;
        return Math.max(0, Math.min(255, Math.round(std255)));
    }

    static int percentile(int[] hist, int total, float q) {
        if (total <= 0) return 0;
        // Returns the first bin whose running count exceeds q × (total − 1). Example: total 1000
        // and q 0.55 give target 549. The loop falls through to the last bin only if the histogram
        // holds fewer counts than total.
        int target = (int) (q * (total - 1)), acc = 0;
        for (int i = 0; i < hist.length; i++) {
            acc += hist[i];
            if (acc > target) return i;
        }
        return hist.length - 1;
    }

    /** 字节 → 方差（varToByte 的逆） */
    static float byteToVar(int b) {
        // Example: byte 51 gives 51/255 = 0.2, then std = 0.04 and variance 0.0016.
        float std = b / 255f / VAR_SCALE;
        return std * std;
    }

    static float clamp(float x, float lo, float hi) {
        return x < lo ? lo : Math.min(x, hi);
    }
}
