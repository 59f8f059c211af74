/*
 * Bakes two 32×32×32 RGB8 color-grading tables on the CPU for upload as 3D LUTs. rebuildIfNeeded
 * compares the four parameters with those of the last build and calls build only when one has
 * changed. build samples every grid color through look, then styled when a style is active, and
 * stores that as the base table. It then runs whiten on the same graded color for the skin table.
 * The static evaluate helpers apply the same per-pixel formulas without any table.
 */
package com.bellemex.beauty.internal;

/**
 * 调色 3D LUT（32³ RGB8，两份：基础档 + 肤区美白档）。
 *
 * 逐像素公式（look / styled / whiten）在 CPU 上算好烘成表；参数不变时不重建。
 */
public final class GradeLut {
    public static final int SIZE = 32;
    /** 风格档索引顺序（参数见下方 STYLES） */
    public static final String[] STYLE_IDS = { "none", "cream", "cool", "film", "vivid" };
    /**
     * Rows follow STYLE_IDS order, and styled reads the columns by position s[0] to s[7] as named
     * in the header comment.
     */
    private static final float[][] STYLES = {
            // { gR, gB, contrast, curve, fadeLift, fadeGamma, shadowTint, hlTint }
            { 1.00f, 1.00f, 1.00f, 0.00f, 0.00f, 1.00f, 0.00f, 0.00f },   // none
            { 1.03f, 0.96f, 0.90f, 0.06f, 0.015f, 0.97f, 0.00f, 0.02f },  // cream 奶油
            { 0.97f, 1.05f, 0.84f, 0.10f, 0.00f, 0.96f, 0.00f, 0.00f },   // cool 冷调
            { 1.00f, 1.00f, 0.92f, 0.22f, 0.03f, 1.00f, 0.05f, 0.05f },   // film 胶片
            { 1.02f, 0.99f, 1.15f, 0.08f, 0.00f, 0.95f, 0.00f, 0.01f },   // vivid 鲜明
    };

    private final byte[] base = new byte[SIZE * SIZE * SIZE * 3];
    private final byte[] skin = new byte[SIZE * SIZE * SIZE * 3];
    /**
     * NaN never compares equal to anything, so the first rebuildIfNeeded call always fails the
     * equality test and builds.
     */
    private float builtWhite = Float.NaN;
    private float builtWarm = Float.NaN;   // NaN 首次哨兵：保证首次调用必重建
    private int builtStyle = -1;           // -1 首次哨兵
    private float builtStyleAmt = Float.NaN;

    public static int styleIndex(String id) {
        for (int i = 0; i < STYLE_IDS.length; i++) {
            if (STYLE_IDS[i].equals(id)) return i;
        }
        return 0;   // 未知 id 当作 none
    }

    /**
     * @return 本次是否实际重建了表
     */
    public boolean rebuildIfNeeded(float white, float warm, int style, float styleAmt) {
        // Folding the amount to 0 for style 0 means changing only the amount while no style is set
        // causes no rebuild.
        if (style <= 0) styleAmt = 0f;   // none 与强度无关，统一成 0 便于脏判
        // This is an exact float comparison, so any change in a parameter, however small, triggers
        // a full rebuild.
        if (white == builtWhite && warm == builtWarm
                && style == builtStyle && styleAmt == builtStyleAmt) return false;
        build(white, warm, style, styleAmt);
        builtWhite = white;
        builtWarm = warm;
        builtStyle = style;
        builtStyleAmt = styleAmt;
        return true;
    }

    private void build(float white, float warm, int style, float styleAmt) {
        int off = 0;
        // Red varies fastest, then green, then blue, so the offset is ((b × 32 + g) × 32 + r) × 3.
        // Example: r = 1 gives offset 3, and b = 1 gives offset 3072.
        for (int b = 0; b < SIZE; b++) {
            float bs = b / (float) (SIZE - 1);   // 蓝 = 最外层
            for (int gi = 0; gi < SIZE; gi++) {
                float gs = gi / (float) (SIZE - 1);
                for (int r = 0; r < SIZE; r++) {
                    float rs = r / (float) (SIZE - 1);
                    float[] g1 = look(rs, gs, bs, white);
                    // An amount of 0 skips styled entirely, which gives the same result as
                    // blending with weight 0.
                    if (style > 0 && styleAmt > 0f)
                        g1 = styled(g1[0], g1[1], g1[2], style, styleAmt);
                    base[off] = enc(g1[0]);
                    base[off + 1] = enc(g1[1]);
                    base[off + 2] = enc(g1[2]);
                    // The skin table starts from the styled color, so it carries the active style
                    // as well as the whitening.
                    float[] s = whiten(g1[0], g1[1], g1[2], white, warm);
                    skin[off] = enc(s[0]);
                    skin[off + 1] = enc(s[1]);
                    skin[off + 2] = enc(s[2]);
                    off += 3;
                }
            }
        }
    }

    /**
     * 基础调色：逐通道 S 型对比，强度 = a × 0.18。
     */
    private static float[] look(float r, float g, float b, float a) {
        float s = a * 0.18f;
        return new float[]{ scurve(r, s), scurve(g, s), scurve(b, s) };
    }

    private static float scurve(float x, float a) {
        // The curve leaves 0, 0.5 and 1 fixed. Example: x = 0.25 with a = 0.18 adds 0.18 × 0.25 ×
        // 0.75 × (−0.5) ≈ −0.017, giving about 0.233. Values below 0.5 get darker and values above
        // get brighter.
        return clamp01(x + a * x * (1f - x) * (2f * x - 1f));
    }

    /**
     * 风格调色：
     * 1) R/B 通道增益；2) 绕灰度的对比，再做 S 曲线与淡色曲线；
     * 3) 按灰度给暗部/亮部加色偏；最后按 amt 与原色混合。
     */
    private static float[] styled(float r, float g, float b, int preset, float amt) {
        float[] s = STYLES[preset];
        // Only red and blue get gains; green passes through unscaled.
        float gr = r * s[0], gbb = b * s[1];
        float l1 = gr * 0.299f + g * 0.587f + gbb * 0.114f;
        float con = s[2];
        float r1 = scurve(l1 + (gr - l1) * con, s[3]), r2 = fade(r1, s[4], s[5]);
        float g1 = scurve(l1 + (g - l1) * con, s[3]), g2 = fade(g1, s[4], s[5]);
        float b1 = scurve(l1 + (gbb - l1) * con, s[3]), b2 = fade(b1, s[4], s[5]);
        float gray = 0.299f * r2 + 0.587f * g2 + 0.114f * b2;
        float dark = 1f - gray;
        // A pixel with gray 0 gets the full shadowTint toward blue, and a pixel with gray 1 gets
        // the full hlTint toward red.
        r2 = r2 - dark * s[6] + gray * s[7];   // 暗部按 shadowTint、亮部按 hlTint 在红蓝之间偏移
        b2 = b2 + dark * s[6] - gray * s[7];
        r2 = clamp01(r2); g2 = clamp01(g2); b2 = clamp01(b2);
        // The blend uses the unclamped input color, so amt = 1 returns the styled color and amt =
        // 0 returns the input.
        return new float[]{
                r + (r2 - r) * amt,
                g + (g2 - g) * amt,
                b + (b2 - b) * amt };
    }

    /** 淡色曲线：lift 抬黑；gamma ≠ 1 时再取幂 */
    private static float fade(float x, float lift, float gamma) {
        // Example: lift 0.03 maps 0 to 0.03 and leaves 1 at 1. A gamma below 1 then raises the
        // midtones.
        float v = lift + (1f - lift) * x;
        return gamma == 1f ? v : (float) Math.pow(v, gamma);
    }

    /** 肤区美白：gamma 提亮 + 高光柔光，warm>0 时提红压蓝，最后按 white 提饱和 */
    private static float[] whiten(float r, float g, float b, float white, float warm) {
        // An exponent below 1 brightens. Example: white = 1 gives p = 0.52, which lifts 0.25 to
        // about 0.49. white = 0 gives p = 1, and then glow and the saturation step leave the color
        // unchanged.
        float p = 1f - 0.48f * white;
        float r1 = glow((float) Math.pow(r, p), white);
        float g1 = glow((float) Math.pow(g, p), white);
        float b1 = glow((float) Math.pow(b, p), white);
        // Both terms vanish at 0 and 1, so pure black and pure white keep their red and blue
        // values.
        if (warm > 0f) {
            r1 += (1f - r1) * r1 * warm * 2f;
            b1 -= (1f - b1) * b1 * warm * 1.6f;
        }
        float lm = 0.299f * r1 + 0.587f * g1 + 0.114f * b1;
        // Scales each channel's distance from luma; white = 1 gives a factor of 1.25.
        float whiteSat = 1f + 0.25f * white;
        return new float[]{
                clamp01(lm + (r1 - lm) * whiteSat),
                clamp01(lm + (g1 - lm) * whiteSat),
                clamp01(lm + (b1 - lm) * whiteSat) };
    }

    /**
     * 亮面柔光提亮：在 smoothstep(0.45, 0.85, raw) 范围内向 1 抬升，暗区基本不动。
     */
    private static float glow(float raw, float whiteAmt) {
        // Example: raw = 0.65 gives ms = 0.5 and hiMask = 0.5, so it adds 0.08 × white × 0.5 ×
        // 0.35 = 0.014 × white.
        float ms = clamp01((raw - 0.45f) / 0.40f);
        float hiMask = ms * ms * (3f - 2f * ms);
        return clamp01(raw + 0.08f * whiteAmt * hiMask * (1f - raw));
    }

    private static byte enc(float v) {
        // Values from 128 to 255 become negative Java bytes, but the stored bit pattern is the
        // unsigned level.
        return (byte) Math.round(clamp01(v) * 255f);
    }

    /**
     * Returns the internal array itself; each rebuild overwrites it in place.
     */
    public byte[] baseData() { return base; }

    public byte[] skinData() { return skin; }

    /**
     * 不经 LUT 直接计算肤区档（look + whiten，不含风格）。
     */
    public static float[] evaluate(float r, float g, float b, float white, float warm) {
        // Matches the skin table only when no style is active, since build applies styled before
        // whiten.
        float[] g1 = look(r, g, b, white);
        return whiten(g1[0], g1[1], g1[2], white, warm);
    }

    /** 不经 LUT 直接计算基础档（仅 look） */
    public static float[] evaluateBase(float r, float g, float b, float white) {
        return look(r, g, b, white);
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }
}
