/*
 * Holds an image as a flat float array with interleaved channels, where pixel (x, y) starts at (y
 * * width + x) * channels. cropAndNormalize fills it from a frame rectangle through a native
 * helper, and toBitmap turns it back into an ARGB bitmap for viewing.
 */
package com.ixlavio.Eyetracking;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bellemex.eyez.internal.JNI_tool;

public final class FloatImage {
    public float[] data;
    private int channels = 3;
    private int width, height;

    public FloatImage(int width, int height) {
        this.data = new float[width * height * 3];
        this.width = width;
        this.height = height;
        this.channels = 3;
    }

    /**
     * One 250,000-pixel buffer is shared by every instance, so a crop's rectWidth x rectHeight
     * must not exceed it and instances must not crop concurrently.
     */
    private static int[] cropPixels = new int[500 * 500];

    public void cropAndNormalize(FrameBuffer frameBuffer, int top, int bottom, int rectWidth, int rectHeight) {
        JNI_tool.crop_rect(frameBuffer.getPixels(), frameBuffer.getHeight(), frameBuffer.getWidth(),
                top, bottom, rectWidth, rectHeight, cropPixels);
        JNI_tool.load_bitmap_normize_datas(cropPixels, rectWidth, rectHeight, this.width, this.height, this.data);
    }

    public FloatImage(int width, int height, int channels) {
        this.data = new float[width * height * channels];
        this.channels = channels;
        this.width = width;
        this.height = height;
    }

    /**
     * Needs at least three channels, and with exactly three the alpha is 255. Values are scaled by
     * 255, truncated and clamped: 0.5 gives 127, 1.2 gives 255 and -0.1 gives 0.
     */
    public Bitmap toBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[this.width * this.height];
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                // 計算RGB值
                int startPos;
                startPos = (y * this.width + x) * this.channels;
                // 將值從0.0-1.0轉換為0-255

                float r1 = data[startPos];
                float g1 = data[startPos + 1];
                float b1 = data[startPos + 2];
                float a1 = 1f;
                if (this.channels == 4) a1 = data[startPos + 3];

                int r = Math.min(255, Math.max(0, (int) (r1 * 255.0f)));
                int g = Math.min(255, Math.max(0, (int) (g1 * 255.0f)));
                int b = Math.min(255, Math.max(0, (int) (b1 * 255.0f)));
                int a = Math.min(255, Math.max(0, (int) (a1 * 255.0f)));

                // 設置像素顏色
                pixels[y * this.width + x] = Color.argb(a, r, g, b);
            }
        }
        bitmap.setPixels(pixels, 0, this.width, 0, 0, this.width, this.height);
        return bitmap;
    }
}
