/*
 * Tracks 2D points from a fixed grayscale reference image into later frames, estimating a pure
 * translation per point with pyramidal Lucas–Kanade. `toGray` turns RGBA into luminance.
 * `setReference` picks the pyramid depth from the image size and builds the reference pyramid.
 * `track` builds the current frame's pyramid at the same depth and refines each point's
 * displacement coarse to fine through `solveLevel`, which reads pixels via bilinear `sample`. Both
 * pyramids are indexed with the shared `pyrW`/`pyrH`, which each build rewrites, so current frames
 * must match the reference size. `trackability` scores a reference point, and
 * `promoteCurrentToReference` reuses the last current pyramid as the reference.
 */
package com.bellemex.beauty.face;

import java.util.Arrays;

/**
 * 关键点跟踪——<b>图像重定位 + 金字塔 Lucas–Kanade 光流</b>(纯算法,无 Android 依赖)。
 *
 * <p>{@link #setReference} 记一张参考图(同时预建它的金字塔),
 * {@link #track} 总是把"当前帧 → 同一张参考图"跟一遍(参考图不随帧更新,除非
 * 调 {@link #promoteCurrentToReference})。点跟不住时<b>不动</b>,原位返回。
 *
 * <p>每个点只求<b>平移</b>。
 */
public final class FlowTracker {

    /** 5-tap 高斯,核 1/16×[1 4 6 4 1]——降采样前防混叠。 */
    private static final float TAP_OUTER = 0.0625f;
    /**
     * Together with `TAP_OUTER` the weights sum to 1 (2×0.0625 + 2×0.25 + 0.375), so smoothing
     * keeps overall brightness.
     */
    private static final float TAP_INNER = 0.25f;
    private static final float TAP_CENTER = 0.375f;

    /**
     * At least 1; `usableLevels` may use fewer.
     */
    private final int levels;       // 金字塔层数上限
    /**
     * At least 2, giving a window of at least 5×5; the default of 7 gives 15×15.
     */
    private final int half;         // 窗口半径,窗口边长 2*half+1
    /**
     * Upper bound on Gauss–Newton steps per pyramid level.
     */
    private final int iterations;

    // ---- 参考图(setReference 填) ----
    private float[][] refPyr;
    /**
     * Level sizes shared by both pyramids and overwritten by every `buildPyramid` call.
     */
    private int[] pyrW;
    private int[] pyrH;
    /**
     * Set only by `setReference`; `buildPyramid` reads it, so the current frame gets the
     * reference's depth.
     */
    private int levelsUsed;
    // ---- 当前帧金字塔(track 临时填) ----
    private float[][] curPyr;

    public FlowTracker() {
        // Defaults: 3 levels, half-window 7, 10 iterations.
        this(3, 7, 10);
    }

    public FlowTracker(int levels, int halfWindow, int iterations) {
        this.levels = Math.max(1, levels);
        this.half = Math.max(2, halfWindow);
        this.iterations = Math.max(1, iterations);
    }

    // ===================================================================
    //  灰度
    // ===================================================================

    /** RGBA_8888 → 灰度(0.299R + 0.587G + 0.114B)。{@code dst} 长度对时复用。 */
    public static float[] toGray(byte[] rgba, int w, int h, float[] dst) {
        int n = w * h;
        // Reuses `dst` only when its length is exactly `w*h`.
        float[] g = dst != null && dst.length == n ? dst : new float[n];
        for (int i = 0; i < n; i++) {
            int p = i * 4;
            // `& 0xFF` turns signed bytes into 0..255; the alpha byte at `p+3` is not read.
            g[i] = (rgba[p] & 0xFF) * 0.299f
                    + (rgba[p + 1] & 0xFF) * 0.587f
                    + (rgba[p + 2] & 0xFF) * 0.114f;
        }
        return g;
    }

    // ===================================================================
    //  参考图:记图 + 预建它的金字塔
    // ===================================================================

    /**
     * 固定重定位的参考图;之后每帧跟它对齐。金字塔只在这里预建一次。
     */
    public void setReference(float[] gray, int w, int h) {
        // Must run before `buildPyramid`, which sizes the pyramid from `levelsUsed`.
        levelsUsed = usableLevels(w, h);
        refPyr = buildPyramid(gray, w, h);
    }

    /** 最顶层短边仍需不小于 4 倍窗口半径——停止建层的依据。 */
    private int usableLevels(int w, int h) {
        int minSide = Math.min(w, h);
        int levels = 1;
        // For 640×480 with half 7: 480>>1 = 240 ≥ 28 gives 2 levels, 480>>2 = 120 ≥ 28 gives 3,
        // and the loop then stops at the cap of 3.
        while (levels < this.levels && (minSide >> levels) >= half * 4) {
            levels++;
        }
        return levels;
    }

    /**
     * L0 参考图上该点窗口内结构张量的行列式(det G),作为 LK 可信度。
     * 纹理强处值大,平整/无纹理处值小。坐标落在边界返回 0。
     */
    public float trackability(float x, float y) {
        if (refPyr == null) {
            return 0f;
        }
        float[] I = refPyr[0];
        int W = pyrW[0];
        int H = pyrH[0];
        // Keeps the whole window inside the image, without relying on `sample`'s clamping.
        if (x < half || y < half || x >= W - half || y >= H - half) {
            return 0f;
        }
        float gxx = 0f, gxy = 0f, gyy = 0f;
        for (int wy = -half; wy <= half; wy++) {
            for (int wx = -half; wx <= half; wx++) {
                float px = x + wx;
                float py = y + wy;
                // Central difference: half the gap between the right and left neighbours.
                float Ix = (sample(I, W, H, px + 1f, py) - sample(I, W, H, px - 1f, py)) * 0.5f;
                float Iy = (sample(I, W, H, px, py + 1f) - sample(I, W, H, px, py - 1f)) * 0.5f;
                gxx += Ix * Ix;
                gxy += Ix * Iy;
                gyy += Iy * Iy;
            }
        }
        // Zero for a flat patch, and also for a straight edge whose gradients all point one way,
        // so it favours corners.
        return gxx * gyy - gxy * gxy; // det G
    }

    public boolean hasReference() {
        return refPyr != null;
    }

    /** 清掉参考图和当前帧金字塔。 */
    public void reset() {
        refPyr = null;
        // Level sizes and `levelsUsed` are kept, and only the pyramids are dropped, which makes
        // `hasReference` false.
        curPyr = null;
    }

    // ===================================================================
    //  跟踪:当前帧 → 参考图
    // ===================================================================

    /**
     * 参考→当前 的位移,带金字塔粗→细。坐标系是 {@code curGray} 的像素。
     *
     * @param points  交错 (x,y) 的参考点
     * @param tracked 交错 (x,y) 的输出点
     * @param found   每个点(尺寸 points.length/2)是否跟住了
     * @return 跟住的点数;{@code found} 为 {@code false} 的点 {@code tracked} 填原位。
     */
    public int track(float[] curGray, int w, int h, float[] points, float[] tracked, boolean[] found) {
        if (refPyr == null) {
            // With no reference, every point is returned in place and marked lost; `tracked` needs
            // `points.length` entries and `found` needs `points.length/2`.
            System.arraycopy(points, 0, tracked, 0, points.length);
            Arrays.fill(found, false);
            return 0;
        }
        // Built with the depth chosen by the last `setReference`.
        curPyr = buildPyramid(curGray, w, h);
        int ok = 0;
        int n = points.length / 2;
        for (int i = 0; i < n; i++) {
            float dx = 0f, dy = 0f;
            boolean lost = false;
            for (int L = levelsUsed - 1; L >= 0; L--) {
                // Scales level-0 coordinates to level L, for example at L=2 (s=0.25) the point
                // (100,80) becomes (25,20).
                float s = 1f / (1 << L);
                float rx = points[i * 2] * s;
                float ry = points[i * 2 + 1] * s;
                // At the top level the guess is still zero, and below it a 1.5 px result at level
                // 1 becomes a 3 px starting guess at level 0.
                dx *= 2f; // 粗层收敛的位移两倍传给下一层当初值
                dy *= 2f;
                float[] res = solveLevel(refPyr[L], curPyr[L], pyrW[L], pyrH[L], rx, ry, dx, dy);
                // Failing at any level discards the point's displacement entirely.
                if (res == null) {
                    lost = true;
                    break;
                }
                dx = res[0];
                dy = res[1];
            }
            if (lost) {
                tracked[i * 2] = points[i * 2];
                tracked[i * 2 + 1] = points[i * 2 + 1];
                found[i] = false;
            } else {
                // After level 0 the displacement is in full-resolution pixels.
                tracked[i * 2] = points[i * 2] + dx;
                tracked[i * 2 + 1] = points[i * 2 + 1] + dy;
                found[i] = true;
                ok++;
            }
        }
        return ok;
    }

    /**
     * 把当前帧金字塔提拔成下一次 track 的参考图——省掉一次 buildPyramid。
     */
    public void promoteCurrentToReference() {
        if (curPyr != null) {
            // `pyrW`/`pyrH` already describe this pyramid because the last build rewrote them. Its
            // level 0 is the caller's `curGray` array itself.
            refPyr = curPyr;
            curPyr = null;
        }
    }

    /**
     * 单层 LK 迭代:从初值 (dx,dy) 出发求参考窗口在当前图中的位移。
     * 窗口越界、结构张量近奇异或位移发散时返回 null。
     */
    private float[] solveLevel(float[] ref, float[] cur, int w, int h, float x, float y, float dx, float dy) {
        // Bounds are checked in this level's coordinates, so a point near the edge can fail at
        // coarse levels only.
        if (x < half || y < half || x >= w - half || y >= h - half) {
            return null;
        }
        int side = half * 2 + 1;
        int n = side * side;
        // Scratch buffers are allocated on every call, sized to the window.
        float[] gradX = new float[n];
        float[] gradY = new float[n];
        float[] patch = new float[n];
        float gxx = 0f, gyy = 0f, gxy = 0f;
        int k = 0;
        for (int wy = -half; wy <= half; wy++) {
            for (int wx = -half; wx <= half; wx++, k++) {
                float px = x + wx;
                float py = y + wy;
                // Gradients and the template come from the reference only and stay fixed across
                // iterations, so the matrix G is built once.
                float ix = sample(ref, w, h, px + 1f, py) - sample(ref, w, h, px - 1f, py);
                float iy = sample(ref, w, h, px, py + 1f) - sample(ref, w, h, px, py - 1f);
                gradX[k] = ix * 0.5f;
                gradY[k] = iy * 0.5f;
                patch[k] = sample(ref, w, h, px, py);
                float gx = gradX[k];
                gxx += gx * gx;
                float gy = gradY[k];
                gxy += gx * gy;
                gyy += gy * gy;
            }
        }
        float det = gxx * gyy - gxy * gxy;
        float sideF = side;
        // The threshold is 0.001×side², for example 0.225 for a 15×15 window.
        if (det < 0.001f * sideF * sideF) {
            return null; // 无纹理窗口,解不稳定
        }
        for (int it = 0; it < iterations; it++) {
            float bx = 0f;
            float by = 0f;
            k = 0;
            for (int wy = -half; wy <= half; wy++) {
                for (int wx = -half; wx <= half; wx++, k++) {
                    // Residual: the current image at the displaced window minus the reference
                    // template.
                    float diff = sample(cur, w, h, x + wx + dx, y + wy + dy) - patch[k];
                    bx -= gradX[k] * diff;
                    by -= gradY[k] * diff;
                }
            }
            // Solves G·u = b through the 2×2 inverse, [gyy −gxy; −gxy gxx] / det.
            float ux = (gyy * bx - gxy * by) / det;
            float uy = (gxx * by - bx * gxy) / det;
            dx += ux;
            dy += uy;
            // Converged once the step is under 0.02 px (0.0004 = 0.02²).
            if (ux * ux + uy * uy < 0.0004f) {
                break;
            }
            // A displacement larger than the level's size counts as divergence.
            if (Math.abs(dx) > w || Math.abs(dy) > h) {
                return null;
            }
        }
        // If iterations run out before convergence, the last estimate is still returned.
        return new float[]{dx, dy};
    }

    /** 双线性采样,坐标先夹到图内。 */
    private static float sample(float[] img, int w, int h, float x, float y) {
        if (x < 0f) {
            x = 0f;
        }
        if (y < 0f) {
            y = 0f;
        }
        // The 1.001 keeps `x0` at most w−2, so `x0+1` stays in the row; images need w, h ≥ 2.
        float maxX = w - 1.001f;
        if (x > maxX) {
            x = maxX;
        }
        float maxY = h - 1.001f;
        if (y > maxY) {
            y = maxY;
        }
        int x0 = (int) x;
        int y0 = (int) y;
        float fx = x - x0;
        float fy = y - y0;
        int i00 = y0 * w + x0;
        float p00 = img[i00];
        float p10 = img[i00 + 1];
        int i01 = i00 + w;
        float p01 = img[i01];
        // Expanded form of p00(1−fx)(1−fy) + p10·fx(1−fy) + p01(1−fx)fy + p11·fx·fy.
        return (p10 - p00) * fx + p00 + (p01 - p00) * fy + (p00 - p10 - p01 + img[i01 + 1]) * fx * fy;
    }

    /** 高斯金字塔:每层先竖向再横向 5-tap 滤波并隔点降采样。层尺寸写入 pyrW/pyrH。 */
    private float[][] buildPyramid(float[] base, int w, int h) {
        // Falls back to one level if `levelsUsed` is still 0.
        int n = Math.max(1, levelsUsed);
        float[][] pyr = new float[n][];
        // The size arrays are reallocated only when the level count changes.
        if (pyrW == null || pyrW.length != n) {
            pyrW = new int[n];
            pyrH = new int[n];
        }
        // Level 0 is the caller's array itself, not a copy, so later changes to it change the
        // pyramid.
        pyr[0] = base;
        pyrW[0] = w;
        pyrH[0] = h;
        for (int l = 1; l < n; l++) {
            int prev = l - 1;
            // Floor halving, for example 481 → 240, with a minimum of 1.
            int nw = Math.max(1, pyrW[prev] / 2);
            int nh = Math.max(1, pyrH[prev] / 2);
            float[] src = pyr[prev];
            int pw = pyrW[prev];
            int ph = pyrH[prev];
            float[] dst = new float[nw * nh];
            // After the vertical pass the buffer has full width and half height.
            float[] tmp = new float[pw * nh];
            for (int y = 0; y < nh; y++) {
                // Each output row is centred on an even source row.
                int sy = y * 2;
                for (int x = 0; x < pw; x++) {
                    tmp[y * pw + x] = src[clamp(sy - 2, ph) * pw + x] * TAP_OUTER
                            + src[clamp(sy - 1, ph) * pw + x] * TAP_INNER
                            + src[clamp(sy, ph) * pw + x] * TAP_CENTER
                            + src[clamp(sy + 1, ph) * pw + x] * TAP_INNER
                            + src[clamp(sy + 2, ph) * pw + x] * TAP_OUTER;
                }
            }
            for (int y = 0; y < nh; y++) {
                int row = y * pw;
                for (int x = 0; x < nw; x++) {
                    int sx = x * 2;
                    dst[y * nw + x] = tmp[clamp(sx - 2, pw) + row] * TAP_OUTER
                            + tmp[clamp(sx - 1, pw) + row] * TAP_INNER
                            + tmp[clamp(sx, pw) + row] * TAP_CENTER
                            + tmp[clamp(sx + 1, pw) + row] * TAP_INNER
                            + tmp[clamp(sx + 2, pw) + row] * TAP_OUTER;
                }
            }
            pyr[l] = dst;
            pyrW[l] = nw;
            pyrH[l] = nh;
        }
        return pyr;
    }

    /**
     * Indices outside the image repeat the edge pixel.
     */
    private static int clamp(int v, int size) {
        if (v < 0) {
            v = 0;
        } else if (v >= size) {
            v = size - 1;
        }
        return v;
    }
}
