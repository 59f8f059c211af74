/*
 * Finds the largest red rectangle in each frame and reports it after 60 gated frames in a row that
 * each find one. processFrame copies the whole bitmap into pixels at most once per
 * EDGE_FRAME_TIME. findLargestRect seeds a rectangle at each red pixel not already inside one,
 * expandRect sizes it, and pickLargest keeps the biggest area. renderOverlay draws the latest
 * result over the last copied frame.
 */
package com.ixlavio.mirror_test;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import telviro.ElapsedTimer;

public final class RegionDetector {
    public RectCallback listener = null;
    private RectF currentRect = null;
    private Paint paint = new Paint();
    private long elapsedTime = 0;
    private int frameCount = 0;


    private List<RectF> redRects = new ArrayList<>();

    private ElapsedTimer timer = new ElapsedTimer();

    private int[] pixels;
    private int width, height;
    private Bitmap bitmap;

    /**
     * Incoming bitmaps must be at least width × height, or getPixels throws.
     */
    public RegionDetector(int width, int height) {
        paint.setStrokeWidth(2.0f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.LTGRAY);
        this.width = width;
        this.height = height;

        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        pixels = new int[width * height];

    }
    public Bitmap renderOverlay() {
        // Overwrites the overlay with the last copied pixels, then strokes the rectangle in light
        // gray at a width of 2.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        Canvas canvas = new Canvas(bitmap);
        if (currentRect != null) {
            canvas.drawRect(currentRect, paint);
        }
        return bitmap;
    }


    public void processFrame(Bitmap bitmap) {
        if (elapsedTime >= Mirror_Constant.EDGE_FRAME_TIME) {
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            currentRect = findLargestRect();
            if (currentRect == null) {
                frameCount = 0;
                return;
            }
            // The count must equal 60 exactly, so each streak reports once; a frame with no
            // rectangle restarts it.
            if (++frameCount == 60) {
                listener.onRectDetected(currentRect);
            }
            elapsedTime = 0;
        }
        elapsedTime += timer.lap();
    }

    private RectF findLargestRect() {
        redRects.clear();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Scans row by row and skips seeds inside a rectangle found earlier this frame.
                // RectF.contains treats the right and bottom edges as outside, so pixels there can
                // seed further rectangles.
                if (!ColorUtils.is_red(pixels[y * width + x])) continue;
                if (isCovered(x, y)) continue; // 已被识别的矩形覆盖，跳过该点
                RectF rect = expandRect(x, y);
                redRects.add(rect);
            }
        }

        return pickLargest();
    }

    private boolean isCovered(int x, int y) {
        for (RectF r : redRects) {
            if (r.contains(x, y)) return true;
        }
        return false;
    }

    private RectF pickLargest() {
        float maxArea = 0;
        // With maxArea starting at 0 and the test using >, zero-area rectangles never win, the
        // result is null when all of them are zero-area, and ties keep the earliest.
        if (redRects.isEmpty()) return null;
        RectF maxRect = null;
        float area, w, h;
        for (RectF r : redRects) {
                w = r.width();
                h = r.height();
                area = w * h;
                if (area > maxArea) {
                    maxArea = area;
                    maxRect = r;
                }

        }
        return maxRect;
    }

    /**
     * Probes only the seed's row and column, stepping back one pixel at the first non-red. Bounds
     * are inclusive pixel indices: a red row 10..20 gives a width of 10, and a lone red pixel
     * gives zero area.
     */
    private RectF expandRect(int sx, int sy) {
        int left = sx;
        while (left >= 0) {
            if (!ColorUtils.is_red(pixels[sy * width + left])) {
                left++;
                break;
            }
            left--;
        }
        int right = sx;
        while (right < width) {
            if (!ColorUtils.is_red(pixels[sy * width + right])) {
                right--;
                break;
            }
            right++;
        }
        int top = sy;
        while (top >= 0) {
            if (!ColorUtils.is_red(pixels[top * width + sx])) {
                top++;
                break;
            }

            top--;
        }
        int bottom = sy;
        while (bottom < height) {
            if (!ColorUtils.is_red(pixels[bottom * width + sx])) {
                bottom--;
                break;
            }
            bottom++;
        }

        return new RectF(left, top, right, bottom);
    }
    /**
     * The overlay bitmap is recycled, so renderOverlay must not run afterwards.
     */
    public void release(){
        redRects.clear();
        bitmap.recycle();
    }

}
