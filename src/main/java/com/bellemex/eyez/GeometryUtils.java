/*
 * Turns facial landmark coordinates into integer rectangles clipped to a W by H image: a square
 * face box around all 68 points for tracking, and a square box around six points for each eye.
 * Both paths take min and max extents, form a center and the longer side, round the corners and
 * pass them to clampBox, which returns null when nothing of the box is left. validBox then screens
 * eye boxes by minimum size and image bounds. The eye path writes into static scratch arrays
 * shared by every call.
 */
package com.bellemex.eyez;

import android.graphics.Rect;

public class GeometryUtils {

    //眼睛最小宽度
    private static int min_eye_width=10;

    /**
     * Six landmark indices per eye, 36 to 41 here and 42 to 47 below, matching the length of xs
     * and ys.
     */
    private static int[] EYE_R = {36, 37, 38, 39, 40, 41};
    private static int[] EYE_L = {42, 43, 44, 45, 46, 47};

    /**
     * Scratch buffers for one eye's coordinates, reused by every getEyeRoiFromLandmarks call;
     * their length must equal the eye index arrays so getMin and getMax see only the current
     * points.
     */
    private static float[] xs = new float[6];
    private static float[] ys = new float[6];

    //上一帧的关键点到下一帧的box
    public static Rect estimateBboxFromLandmarks(float[][] pts, float scale, int W, int H) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;

        // Reads exactly points 0 to 67, so pts needs at least 68 rows of at least two values each.
        for (int i = 0; i < 68; i++) {
            float x = pts[i][0], y = pts[i][1];
            if (x < minX) minX = x;
            if (y < minY) minY = y;
            if (x > maxX) maxX = x;
            if (y > maxY) maxY = y;
        }

        // The raw spread goes to expandSquareBbox, which keeps only the longer side; e.g. a
        // 100x140 spread with scale 1.2 becomes a 168-pixel square on the center.
        float w = maxX - minX, h = maxY - minY;
        float cx = (minX + maxX) / 2f;
        float cy = (minY + maxY) / 2f;

        return expandSquareBbox(cx, cy, w, h, scale, W, H);
    }

    /**
     * Returns false for null so callers can pass clampBox output straight in; the edge limits
     * match the ranges clampBox produces.
     */
    public static boolean validBox(Rect box, int W,int H) {
        if (box == null) return false;
        int bw = box.width();
        int bh = box.height();
        return bw >=min_eye_width && bh >= min_eye_width &&
                box.left >= 0 && box.top >= 0 && box.right <= W && box.bottom <= H;
    }

    /**
     * 根据68个landmark，生成左右眼 ROI 矩形框（Rect）。
     *
     * @param lms      landmarks 列表，格式 [[x0,y0], [x1,y1], ..., [x67,y67]]
     * @param isRight  是否为右眼，false 表示左眼
     * @param margin   ROI 比眼睛大出的比例，比如 0.1 = 扩大 10%
     * @return ROI 框（左上角 + 右下角），无效时为 null
     */
    public static Rect getEyeRoiFromLandmarks(float[][] lms, boolean isRight, float margin, int W, int H) {
        int[] eyeIdx = isRight ? EYE_R : EYE_L;

        // 提取点
        for (int i = 0; i < eyeIdx.length; i++) {
            xs[i] = lms[eyeIdx[i]][0];
            ys[i] = lms[eyeIdx[i]][1];
        }

        float xmin = getMin(xs);
        float ymin = getMin(ys);
        float xmax = getMax(xs);
        float ymax = getMax(ys);

        // ROI 扩展区域
        float cx = (xmin + xmax) / 2f;
        float cy = (ymin + ymax) / 2f;
        float w = xmax - xmin;
        float h = ymax - ymin;

        // 保持正方形
        float side = Math.max(w, h) * (1f + margin);
        float half = side / 2f;

        // 计算 ROI 右下角、左上角坐标（整数）
        int x1 = Math.round(cx - half);
        int y1 = Math.round(cy - half);
        int x2 = Math.round(cx + half);
        int y2 = Math.round(cy + half);

        Rect box= clampBox(x1,y1,x2,y2,W,H);
        if(box==null) return null;
        return box;
    }

    private static float getMin(float[] a) {
        float min = Float.MAX_VALUE;
        for (float v : a) if (v < min) min = v;
        return min;
    }

    private static float getMax(float[] a) {
        float max = -Float.MAX_VALUE;
        for (float v : a) if (v > max) max = v;
        return max;
    }

    public static Rect expandSquareBbox(float cx, float cy, float w, float h, float scale, int W, int H) {
        // side is half the final edge: w=100, h=80, scale=1.1 gives 55, so a 110-pixel square
        // centered on (cx, cy) before clamping.
        float side = Math.max(w, h) * scale / 2f;

        int left   = Math.round(cx - side);
        int top    = Math.round(cy - side);
        int right  = Math.round(cx + side);
        int bottom = Math.round(cy + side);

        return clampBox(left, top, right, bottom, W, H);
    }

    //剪切框到正常
    public static Rect clampBox(int left, int top, int right, int bottom, int W, int H) {
        // clamp：确保矩形在图像范围内

        left   = Math.max(0, Math.min(W - 1, left));
        right  = Math.max(0, Math.min(W, right));
        top    = Math.max(0, Math.min(H - 1, top));
        bottom = Math.max(0, Math.min(H, bottom));

        // 合法检查：至少宽度和高度要大于 0
        if (right <= left || bottom <= top) {
            return null;
        }
        return new Rect(left, top, right, bottom);
    }


}
