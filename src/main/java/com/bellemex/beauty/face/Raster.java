/*
 * Rasterizes and filters masks held as row-major float images, where pixel (x, y) sits at index
 * y*w+x and its center at (x+0.5, y+0.5). Shape routines (fillPolygon, convexHull for its input,
 * fillCircle) stamp a constant value into a caller's buffer. Blur, dilate and open rewrite that
 * buffer in place, floodFromSeed grows a region into a separate output, and percentile summarizes
 * masked values. Every routine allocates its own scratch arrays, so calls share no state and can
 * run in any order.
 */
package com.bellemex.beauty.face;

import java.util.Arrays;

/**
 * 人脸蒙版所需的软光栅原语（行优先 float 数组）。
 */
final class Raster {

    private Raster() {}

    /** 扫描线填充多边形 → 写 value，even-odd 规则。 */
    static void fillPolygon(float[] out, int w, int h, float[] pts, float value) {
        int n = pts.length / 2;
        // Fewer than three vertices enclose no area, so nothing is written.
        if (n < 3) return;
        float yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            float y = pts[i * 2 + 1];
            yMin = Math.min(yMin, y);
            yMax = Math.max(yMax, y);
        }
        // Rows are clipped to the image, so an off-screen polygon only touches visible rows, or
        // none.
        int y0 = Math.max(0, (int) Math.floor(yMin));
        int y1 = Math.min(h - 1, (int) Math.ceil(yMax));
        // A scanline crosses at most n edges, so n slots suffice; the array is reused for every
        // row.
        float[] xs = new float[n];
        for (int y = y0; y <= y1; y++) {
            float sy = y + 0.5f;
            int cnt = 0;
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                float yi = pts[i * 2 + 1], yj = pts[j * 2 + 1];
                // Half-open test: one end at or below sy, the other strictly above. A vertex
                // exactly on the scanline is counted once, and horizontal edges are skipped, which
                // also keeps yj - yi nonzero in the division below.
                if ((yi <= sy && yj > sy) || (yj <= sy && yi > sy)) {
                    float t = (sy - yi) / (yj - yi);
                    xs[cnt++] = pts[i * 2] + t * (pts[j * 2] - pts[i * 2]);
                }
            }
            Arrays.sort(xs, 0, cnt);
            // Sorted crossings pair up as inside spans under even-odd. A pixel is filled when its
            // center lies within a span; for crossings 2.3 and 5.8, xs0 = ceil(1.8) = 2 and xs1 =
            // floor(5.3) = 5, so pixels 2..5 are filled.
            for (int k = 0; k + 1 < cnt; k += 2) {
                int xs0 = Math.max(0, (int) Math.ceil(xs[k] - 0.5f));
                int xs1 = Math.min(w - 1, (int) Math.floor(xs[k + 1] - 0.5f));
                for (int x = xs0; x <= xs1; x++) out[y * w + x] = value;
            }
        }
    }

    /**
     * 凸包 (Andrew monotone chain)，结果可直接喂 fillPolygon。
     * 点数 < 3 返回原样副本。
     */
    static float[] convexHull(float[] pts) {
        int n = pts.length / 2;
        // A copy is returned, so callers may always modify the result.
        if (n < 3) return pts.clone();
        Integer[] idx = new Integer[n];
        for (int i = 0; i < n; i++) idx[i] = i;
        // 按 x 升序、x 同则 y 升序
        Arrays.sort(idx, (p, q) -> {
            int c = Float.compare(pts[p * 2], pts[q * 2]);
            return c != 0 ? c : Float.compare(pts[p * 2 + 1], pts[q * 2 + 1]);
        });
        int[] r = new int[n * 2];
        int k = 0;
        // 下半 (叉积 ≤ 0 的点出栈)
        for (int i = 0; i < n; i++) {
            int iCurrent = idx[i];
            while (k >= 2 && cross(pts, r[k - 2], r[k - 1], iCurrent) <= 0f) k--;
            r[k++] = iCurrent;
        }
        // 上半
        int lower = k + 1;
        // Starts at n-2 because the rightmost point already ends the lower chain.
        for (int i = n - 2; i >= 0; i--) {
            int iCurrent = idx[i];
            while (k >= lower && cross(pts, r[k - 2], r[k - 1], iCurrent) <= 0f) k--;
            r[k++] = iCurrent;
        }
        // For the unit square, the lower chain is (0,0),(1,0),(1,1) and the upper chain adds
        // (0,1),(0,0), giving k = 5. Dropping the repeated start leaves 4 hull points.
        k--; // 末尾与首点重复
        float[] hull = new float[k * 2];
        for (int i = 0; i < k; i++) {
            hull[i * 2] = pts[r[i] * 2];
            hull[i * 2 + 1] = pts[r[i] * 2 + 1];
        }
        return hull;
    }

    /** 叉积 (b-a)×(c-a)：>0 左转，≤0 出栈。 */
    private static float cross(float[] pts, int a, int b, int c) {
        return (pts[b * 2] - pts[a * 2]) * (pts[c * 2 + 1] - pts[a * 2 + 1])
                - (pts[b * 2 + 1] - pts[a * 2 + 1]) * (pts[c * 2] - pts[a * 2]);
    }

    /** 填圆盘 → 写 value。 */
    static void fillCircle(float[] out, int w, int h, float cx, float cy, float r, float value) {
        // Bounds are truncated toward zero and widened by one pixel on the high side. Pixels whose
        // centers lie within r are still covered, then everything is clipped to the image.
        int x0 = Math.max(0, (int) (cx - r));
        int x1 = Math.min(w - 1, (int) (cx + r) + 1);
        int y0 = Math.max(0, (int) (cy - r));
        int y1 = Math.min(h - 1, (int) (cy + r) + 1);
        float r2 = r * r;
        for (int y = y0; y <= y1; y++) {
            float dy = y + 0.5f - cy;
            for (int x = x0; x <= x1; x++) {
                float dx = x + 0.5f - cx;
                if (dx * dx + dy * dy <= r2) out[y * w + x] = value;
            }
        }
    }

    /**
     * 3-pass box blur 近似高斯（每趟水平 + 垂直滑动和）。
     * radius≤0.3 no-op。
     */
    static void blur(float[] img, int w, int h, float radius) {
        if (radius <= 0.3f) return;
        // Box radius is about 0.9 of the requested radius, with a minimum of 1. For radius 2.5,
        // round(2.25) = 2 gives a 5-tap box.
        int r = Math.max(1, Math.round(radius * 0.9f));
        // boxH writes into tmp and boxV writes back into img, so each pass leaves its result in
        // img.
        float[] tmp = new float[img.length];
        for (int pass = 0; pass < 3; pass++) {
            boxH(img, tmp, w, h, r);
            boxV(tmp, img, w, h, r);
        }
    }

    /**
     * 只在非 0 区域的包围盒（外扩余量）内做 3-pass box blur：裁剪到小缓冲 → 模糊 → 写回。
     * 包围盒覆盖全图时退化为 blur。
     */
    static void blurLocal(float[] img, int w, int h, float radius) {
        if (radius <= 0.3f) return;
        int r = Math.max(1, Math.round(radius * 0.9f));
        // Sentinel bounds: if no non-zero pixel is found, x1 stays -1.
        int x0 = w, y0 = h, x1 = -1, y1 = -1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                if (img[row + x] != 0f) {
                    if (x < x0) x0 = x;
                    if (x > x1) x1 = x;
                    if (y < y0) y0 = y;
                    if (y > y1) y1 = y;
                }
            }
        }
        // An all-zero image blurs to zeros, so there is nothing to do.
        if (x1 < 0) return;
        // 有效区 + 3·r（3-pass box 扩散）+1 余量，越界 clamp。
        int pad = r * 3 + 1;
        x0 = Math.max(0, x0 - pad);
        y0 = Math.max(0, y0 - pad);
        x1 = Math.min(w - 1, x1 + pad);
        y1 = Math.min(h - 1, y1 + pad);
        int cw = x1 - x0 + 1, ch = y1 - y0 + 1;
        if (cw >= w && ch >= h) { // 已是全图，直接走全图
            blur(img, w, h, radius);
            return;
        }
        float[] crop = new float[cw * ch];
        for (int y = 0; y < ch; y++) {
            System.arraycopy(img, (y0 + y) * w + x0, crop, y * cw, cw);
        }
        float[] tmp = new float[cw * ch];
        for (int pass = 0; pass < 3; pass++) {
            boxH(crop, tmp, cw, ch, r);
            boxV(tmp, crop, cw, ch, r);
        }
        // The whole crop, padding included, is written back over the same rectangle.
        for (int y = 0; y < ch; y++) {
            System.arraycopy(crop, y * cw, img, (y0 + y) * w + x0, cw);
        }
    }

    /** 水平 box 滑动均值 src→dst（radius=r），边缘 clamp 采样。 */
    private static void boxH(float[] src, float[] dst, int w, int h, int r) {
        // The window always holds 2r+1 samples, because clamped taps repeat the edge pixel.
        float inv = 1f / (2 * r + 1);
        for (int y = 0; y < h; y++) {
            int row = y * w;
            float acc = 0f;
            for (int k = -r; k <= r; k++) acc += src[row + clamp(k, 0, w - 1)];
            for (int x = 0; x < w; x++) {
                dst[row + x] = acc * inv;
                // The window slides by dropping tap x-r and adding tap x+r+1, so each row costs
                // O(w) regardless of r. For r = 1 at x = 0, the window is clamped indices 0,0,1.
                acc = acc - src[row + clamp(x - r, 0, w - 1)] + src[row + clamp(x + r + 1, 0, w - 1)];
            }
        }
    }

    /** 垂直 box 滑动均值 src→dst（radius=r），边缘 clamp 采样。 */
    private static void boxV(float[] src, float[] dst, int w, int h, int r) {
        // Same sliding window as boxH, applied down each column.
        float inv = 1f / (2 * r + 1);
        for (int x = 0; x < w; x++) {
            float acc = 0f;
            for (int k = -r; k <= r; k++) acc += src[clamp(k, 0, h - 1) * w + x];
            for (int y = 0; y < h; y++) {
                dst[y * w + x] = acc * inv;
                acc = acc - src[clamp(y - r, 0, h - 1) * w + x] + src[clamp(y + r + 1, 0, h - 1) * w + x];
            }
        }
    }

    /** 方形膨胀（(2r+1)² 极大值核，r≥1），in-place，边缘 clamp 采样。 */
    static void dilate(float[] img, int w, int h, int r) {
        if (r < 1) return;
        float[] tmp = new float[img.length];
        // The separable pass runs a horizontal max into tmp, then a vertical max back into img,
        // which equals a square (2r+1)² maximum.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Starting at 0 means no output is below 0.
                float m = 0f;
                for (int k = -r; k <= r; k++) m = Math.max(m, img[y * w + clamp(x + k, 0, w - 1)]);
                tmp[y * w + x] = m;
            }
        }
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                float m = 0f;
                for (int k = -r; k <= r; k++) m = Math.max(m, tmp[clamp(y + k, 0, h - 1) * w + x]);
                img[y * w + x] = m;
            }
        }
    }

    /**
     * 开运算 = 腐蚀(2r+1) 再膨胀(2r+1)，去孤立噪点与边界尖刺。
     */
    static void open(float[] img, int w, int h, int r) {
        // Erosion removes specks narrower than the kernel, and dilation restores the extent of
        // regions that survive. For r ≥ 1, erode caps values at 1 and dilate floors them at 0, so
        // the result lies in [0,1].
        erode(img, w, h, r);
        dilate(img, w, h, r);
    }

    /** 腐蚀 （(2r+1)² 极小值核），边缘 clamp 采样。 */
    private static void erode(float[] img, int w, int h, int r) {
        float[] tmp = new float[img.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Starting at 1 means no output exceeds 1; with r = 0 this pass only caps values.
                float m = 1f;
                for (int k = -r; k <= r; k++) m = Math.min(m, img[y * w + clamp(x + k, 0, w - 1)]);
                tmp[y * w + x] = m;
            }
        }
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                float m = 1f;
                for (int k = -r; k <= r; k++) m = Math.min(m, tmp[clamp(y + k, 0, h - 1) * w + x]);
                img[y * w + x] = m;
            }
        }
    }

    /**
     * 从 seed（>0.5 且 passable>0.5）的像素出发做 4 连通洪水填充，只在 passable>0.5 的像素上扩张，
     * 到达的像素写入 out（=1.0f），其余不动。
     */
    static void floodFromSeed(float[] passable, float[] seed, float[] out, int w, int h) {
        int total = w * h;
        // Each pixel is pushed at most once because of seen, so a stack of w*h entries cannot
        // overflow.
        int[] stack = new int[total];
        boolean[] seen = new boolean[total];
        int sp = 0;
        for (int i = 0; i < total; i++) {
            // Seeds are all pushed before expansion and marked seen, so overlapping seeds never
            // enter the stack twice.
            if (seed[i] > 0.5f && passable[i] > 0.5f && !seen[i]) {
                seen[i] = true;
                stack[sp++] = i;
            }
        }
        while (sp > 0) {
            int in = stack[--sp];
            out[in] = 1f;
            // x and y drive the bounds checks below, which keep horizontal neighbors from wrapping
            // to an adjacent row.
            int x = in % w, y = in / w;
            if (x > 0) sp = push(passable, seen, stack, sp, in - 1);
            if (x < w - 1) sp = push(passable, seen, stack, sp, in + 1);
            if (y > 0) sp = push(passable, seen, stack, sp, in - w);
            if (y < h - 1) sp = push(passable, seen, stack, sp, in + w);
        }
    }

    /** flood 辅助：未访问且 passable 才入栈，返回新栈深。 */
    private static int push(float[] passable, boolean[] seen, int[] stack, int sp, int idx) {
        if (!seen[idx] && passable[idx] > 0.5f) {
            seen[idx] = true;
            stack[sp] = idx;
            return sp + 1;
        }
        return sp;
    }

    /** masked 像素（mask 为 null 或 mask>minMask）值的排序百分位；无像素时返回 0。 */
    static float percentile(float[] data, float[] mask, float minMask, float pct) {
        int n = 0;
        // A first counting pass sizes the value array exactly.
        for (int i = 0; i < data.length; i++) if (mask == null || mask[i] > minMask) n++;
        if (n == 0) return 0f;
        float[] v = new float[n];
        int k = 0;
        for (int i = 0; i < data.length; i++) if (mask == null || mask[i] > minMask) v[k++] = data[i];
        Arrays.sort(v);
        // Index is round(pct*(n-1)), clamped to [0, n-1], so a pct outside [0,1] returns the
        // minimum or maximum. For n = 5, pct 0.5 gives index 2 (the median) and pct 0.9 gives
        // round(3.6) = 4 (the largest value).
        return v[Math.min(n - 1, Math.max(0, Math.round(pct * (n - 1))))];
    }

    static int clamp(int v, int lo, int hi) { return v < lo ? lo : (v > hi ? hi : v); }
    static float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }
}
