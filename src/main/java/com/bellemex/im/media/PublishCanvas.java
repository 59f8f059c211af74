/*
 * Fixes the publish resolution from the first frame's size and rotation. Width and height are
 * swapped for 90 and 270, and each is rounded down to an even value of at least 2. fit scales a
 * frame up to cover the canvas and centres it, so the overflow falls outside the canvas edges.
 */
package com.bellemex.im.media;

/**
 * 发布画布：按首帧尺寸与方向锁定发布分辨率。
 *
 * <p>{@link #lockFrom} 由首帧实测尺寸锁定画布；{@link #fit} 给出一帧在画布中的居中绘制矩形。</p>
 */
public final class PublishCanvas {
    /** 无效尺寸时的兜底画布（竖屏 720p）。 */
    private static final int FALLBACK_W = 720, FALLBACK_H = 1280;

    /** 锁定后画布宽（偶数）。 */
    public final int width;
    /** 锁定后画布高（偶数）。 */
    public final int height;

    private PublishCanvas(int w, int h) { width = w; height = h; }

    /**
     * 由首帧实测尺寸 + 方向角锁定发布画布。
     * 角度 90/270 时交换宽高。无效尺寸兜底成竖屏 720p。
     */
    public static PublishCanvas lockFrom(int frameW, int frameH, int rotation) {
        if (frameW <= 0 || frameH <= 0) return new PublishCanvas(FALLBACK_W, FALLBACK_H);
        boolean portrait = rotation == 90 || rotation == 270;
        // Example: a 1281×721 frame at rotation 90 becomes 721×1281, and even() turns it into
        // 720×1280.
        int cw = portrait ? frameH : frameW;
        int ch = portrait ? frameW : frameH;
        return new PublishCanvas(even(cw), even(ch));
    }

    /** 向下取偶，最小为 2。 */
    private static int even(int v) { int e = v - (v % 2); return e < 2 ? 2 : e; }

    /** 画布是否有效（长宽 &gt; 0）。 */
    public boolean isValid() { return width > 0 && height > 0; }

    /**
     * 把一帧等比缩放到铺满画布，溢出部分居中裁出，返回居中矩形。
     * 任一尺寸无效则退回整画布（不除零）。
     */
    public Viewport fit(int frameW, int frameH) {
        if (frameW <= 0 || frameH <= 0) return new Viewport(0, 0, width, height);
        // Taking the larger ratio makes the frame cover the canvas. For canvas 720×1280 and frame
        // 1280×720, s ≈ 1.778, giving 2276×1280 at x = −778, y = 0; the negative x crops the
        // sides.
        float s = Math.max(width / (float) frameW, height / (float) frameH);
        int vw = Math.round(frameW * s), vh = Math.round(frameH * s);
        return new Viewport((width - vw) / 2, (height - vh) / 2, vw, vh);
    }

    @Override public String toString() { return "PublishCanvas{" + width + "x" + height + "}"; }

    /** 渲染矩形。 */
    public static final class Viewport {
        public final int x, y, width, height;
        Viewport(int x, int y, int width, int height) {
            this.x = x; this.y = y; this.width = width; this.height = height;
        }
    }
}
