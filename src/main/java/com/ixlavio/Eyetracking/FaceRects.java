/*
 * Computes face and eye regions of interest in pixel coordinates from a 68-point landmark array,
 * and checks that a region is usable. Every builder ends in clampRect, so each returned Rect lies
 * inside the image or is null when clamping leaves no area. eyeRect reuses two static six-element
 * buffers, so calls to it must not overlap across threads.
 */
package com.ixlavio.Eyetracking;

import android.graphics.Rect;

/**
 * Utility class for face/eye ROI calculation and validation.
 */
public final class FaceRects {

    /**
     * Indices 36–41 and 42–47 of the 68-point layout; eyeRect picks one set by its isLeft flag.
     */
    private static int[] leftEyeIndices = new int[]{36, 37, 38, 39, 40, 41};
    private static int[] rightEyeIndices = new int[]{42, 43, 44, 45, 46, 47};

    /**
     * Scratch storage for the six eye points, overwritten on every eyeRect call.
     */
    private static float[] xBuffer = new float[6];
    private static float[] yBuffer = new float[6];

    /**
     * Minimum width and height in pixels that isValidRect accepts.
     */
    private static int minFaceSize = 10;

    /**
     * Clamps coordinates to image bounds and returns a Rect, or null if zero area.
     */
    public static Rect clampRect(int left, int top, int right, int bottom, int imageWidth, int imageHeight) {
        // Left and top are clamped to the last pixel index, while right and bottom may equal the
        // size because Rect's right and bottom edges are exclusive; e.g. on a 100x80 image, (-5,
        // 10, 120, 90) becomes (0, 10, 100, 80).
        int l = Math.max(0, Math.min(imageWidth - 1, left));
        int r = Math.max(0, Math.min(imageWidth, right));
        int t = Math.max(0, Math.min(imageHeight - 1, top));
        int b = Math.max(0, Math.min(imageHeight, bottom));
        // A box lying wholly outside the image collapses to zero width or height here and yields
        // null.
        if (r <= l || b <= t) return null;
        return new Rect(l, t, r, b);
    }

    /**
     * Builds a square ROI around the 68 face landmarks, scaled by cropScale.
     */
    public static Rect faceBoundingBox(float[][] landmarks, float cropScale, int imageWidth, int imageHeight) {
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        // Reads exactly the first 68 entries, so the array must hold at least 68 points of at
        // least two coordinates each.
        for (int i = 0; i < 68; ++i) {
            float x = landmarks[i][0];
            float y = landmarks[i][1];
            if (x < minX) minX = x;
            if (y < minY) minY = y;
            if (x > maxX) maxX = x;
            if (y > maxY) maxY = y;
        }
        float centerX = (minX + maxX) / 2.0f;
        float centerY = (minY + maxY) / 2.0f;
        float w = maxX - minX;
        float h = maxY - minY;
        return centeredRect(centerX, centerY, w, h, cropScale, imageWidth, imageHeight);
    }

    /**
     * Builds a square centered ROI with scale factor.
     */
    public static Rect centeredRect(float cx, float cy, float w, float h, float scale, int imageWidth, int imageHeight) {
        // The longer side times scale sets the square; e.g. w=20, h=30, scale 1.1 gives side 33,
        // and around (50, 40) it rounds to (34, 24, 67, 57) before clamping.
        float side = Math.max(w, h) * scale;
        float half = side / 2.0f;
        return clampRect(Math.round(cx - half), Math.round(cy - half),
                Math.round(cx + half), Math.round(cy + half), imageWidth, imageHeight);
    }

    /**
     * Calculates a square eye box from the six eye landmarks.
     * scale=0 gives a tight square; larger values enlarge its side by (scale + 1).
     */
    public static Rect eyeRect(float[][] landmarks, boolean isLeft, float scale, int imageWidth, int imageHeight) {
        int[] idx = isLeft ? leftEyeIndices : rightEyeIndices;
        for (int i = 0; i < idx.length; ++i) {
            float[] point = landmarks[idx[i]];
            xBuffer[i] = point[0];
            yBuffer[i] = point[1];
        }
        float xMin = minOf(xBuffer);
        float yMin = minOf(yBuffer);
        float xMax = maxOf(xBuffer);
        float yMax = maxOf(yBuffer);
        float w = xMax - xMin;
        float h = yMax - yMin;
        float cx = (xMin + xMax) / 2.0f;
        float cy = (yMin + yMax) / 2.0f;
        float side = Math.max(w, h);
        // Half-side of the enlarged square: a 20 px eye span with scale 0.5 gives s=15, a 30 px
        // square.
        float s = side * (scale + 1.0f) * 0.5f;
        Rect rect = clampRect(Math.round(cx - s), Math.round(cy - s),
                Math.round(cx + s), Math.round(cy + s), imageWidth, imageHeight);
        if (rect == null) return null;
        return rect;
    }

    /**
     * Returns Float.MAX_VALUE for an empty array; here it always receives the six filled buffer
     * entries.
     */
    private static float minOf(float[] values) {
        float min = Float.MAX_VALUE;
        for (float v : values) {
            if (v < min) min = v;
        }
        return min;
    }

    private static float maxOf(float[] values) {
        float max = -Float.MAX_VALUE;
        for (float v : values) {
            if (v > max) max = v;
        }
        return max;
    }

    /**
     * Requires both sides to be at least minFaceSize and the box to lie inside the image; null is
     * rejected.
     */
    public static boolean isValidRect(Rect rect, int imageWidth, int imageHeight) {
        if (rect == null) return false;
        int w = rect.width();
        int h = rect.height();
        return w >= minFaceSize && h >= minFaceSize && rect.left >= 0 && rect.top >= 0
                && rect.right <= imageWidth && rect.bottom <= imageHeight;
    }
}
