/*
 * Holds one detected face as interleaved x,y landmark coordinates plus a confidence. It has
 * helpers that read points, pick subsets, measure extents and produce translated or scaled copies.
 * scaled always allocates a new array, but a zero shift returns the same instance sharing pts. The
 * static center and extent helpers work on raw interleaved arrays such as those returned by
 * subset.
 */
package com.bellemex.beauty.face;

/**
 * 检测到的一张人脸：2D 关键点，按 [x, y, x, y, ...] 成对存放。
 */
public final class Face {

    public final float[] pts;
    public final float confidence;

    public Face(float[] pts, float confidence) {
        this.pts = pts;
        this.confidence = confidence;
    }

    public int count() {
        return pts.length / 2;
    }

    public boolean hasIris() {
        // Treats 478 or more points as a mesh that includes iris landmarks.
        return count() >= 478;
    }

    public float x(int i) {
        return pts[2 * i];
    }

    public float y(int i) {
        return pts[2 * i + 1];
    }

    /** 提取给定下标的关键点子集为新数组（下标不小于 count() 的被跳过）。 */
    public float[] subset(int[] idx) {
        int n = 0;
        // Works in two passes. The first counts in-range indices to size the output exactly, and
        // the second copies them in the given order. For example, idx {5, 900, 2} on a 478-point
        // face yields the pairs for points 5 and 2.
        for (int i : idx) if (i < count()) n++;
        float[] out = new float[n * 2];
        int k = 0;
        for (int i : idx) {
            if (i < count()) {
                out[k++] = pts[2 * i];
                out[k++] = pts[2 * i + 1];
            }
        }
        return out;
    }

    /** 轴对齐包围盒 [minX, minY, maxX, maxY]。 */
    public float[] bbox() {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        // With no points the loop never runs, and the result is {MAX_VALUE, MAX_VALUE, -MAX_VALUE,
        // -MAX_VALUE}.
        for (int i = 0; i < count(); i++) {
            minX = Math.min(minX, pts[2 * i]);
            minY = Math.min(minY, pts[2 * i + 1]);
            maxX = Math.max(maxX, pts[2 * i]);
            maxY = Math.max(maxY, pts[2 * i + 1]);
        }
        return new float[] {minX, minY, maxX, maxY};
    }

    /** 人脸尺度：两轴中较大的包围盒边。 */
    public float size() {
        float[] b = bbox();
        // For example, box {10, 20, 110, 80} has width 100 and height 60, so size is 100.
        return Math.max(b[2] - b[0], b[3] - b[1]);
    }

    /** 返回平移后的副本；无平移时返回自身。 */
    public Face shifted(float dx, float dy) {
        if (dx == 0 && dy == 0) return this;
        float[] out = new float[pts.length];
        for (int i = 0; i < count(); i++) {
            out[2 * i] = pts[2 * i] + dx;
            out[2 * i + 1] = pts[2 * i + 1] + dy;
        }
        return new Face(out, confidence);
    }

    /** 返回按各轴缩放后的副本。 */
    public Face scaled(float sx, float sy) {
        float[] out = new float[pts.length];
        for (int i = 0; i < count(); i++) {
            out[2 * i] = pts[2 * i] * sx;
            out[2 * i + 1] = pts[2 * i + 1] * sy;
        }
        return new Face(out, confidence);
    }

    /** 关键点数组的质心。 */
    static float[] center(float[] a) {
        int n = a.length / 2;
        float sx = 0, sy = 0;
        for (int i = 0; i < n; i++) { sx += a[2 * i]; sy += a[2 * i + 1]; }
        // An empty array gives n = 0, so both coordinates come out NaN.
        return new float[] {sx / n, sy / n};
    }

    /** 轴对齐包围盒 [minX, minY, maxX, maxY]。 */
    static float[] extent(float[] a) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < a.length / 2; i++) {
            minX = Math.min(minX, a[2 * i]); minY = Math.min(minY, a[2 * i + 1]);
            maxX = Math.max(maxX, a[2 * i]); maxY = Math.max(maxY, a[2 * i + 1]);
        }
        return new float[] {minX, minY, maxX, maxY};
    }
}
