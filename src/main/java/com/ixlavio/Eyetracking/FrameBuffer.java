/*
 * Holds one frame's packed color pixels plus a rotated copy, and exposes them as a Bitmap.
 * rotate() fills the rotated copy according to the shared static rotation and marks the bitmap
 * stale. getBitmap() then copies the matching pixels into one of two shared static bitmaps, which
 * must already be allocated at portrait and landscape sizes.
 */
package com.ixlavio.Eyetracking;

import android.graphics.Bitmap;

import com.bellemex.eyez.internal.JNI_tool;

public final class FrameBuffer {

    public static Bitmap bitmapPortrait;
    public static Bitmap bitmapLandscape;
    public static Bitmap currentBitmap;
    public static int rotation;

    public long timestamp;

    public Bitmap getBitmap() {
        if (!bitmapReady) {
            // Rotations 1 and 3 swap dimensions, so the landscape bitmap is filled as height wide
            // by width tall, with a row stride of height.
            if (rotation != 0 && rotation != 2) {
                currentBitmap = bitmapLandscape;
                currentBitmap.setPixels(this.getPixels(), 0, this.height, 0, 0, this.height, this.width);
            } else {
                currentBitmap = bitmapPortrait;
                currentBitmap.setPixels(this.getPixels(), 0, this.width, 0, 0, this.width, this.height);
            }
            // The bitmap stays cached until rotate() runs again, so later pixel writes appear only
            // after another rotate() call.
            bitmapReady = true;
        }
        return currentBitmap;
    }

    private int width;

    private int height;

    private boolean bitmapReady = false;
    private boolean dataDirty = false;

    public FrameBuffer(int width, int height) {
        this.width = width;
        this.height = height;

        this.pixels = new int[this.width * this.height];
        this.rotatedPixels = new int[this.width * this.height];
    }

    public int[] pixels;
    public int[] rotatedPixels;

    public int[] getPixels() {
        // Any nonzero rotation reads the rotated array, so rotate() must run after new pixels
        // arrive; rotation 0 leaves rotatedPixels unused.
        return rotation == 0 ? pixels : rotatedPixels;
    }

    public int getWidth() {
        return rotation == 1 || rotation == 3 ? width : height;
    }

    public int getHeight() {
        return rotation == 1 || rotation == 3 ? height : width;
    }

    public float getAverageBrightness() {
        return JNI_tool.averageBright2(pixels);
    }

    public void rotate() {
        if (rotation == 1) {
            JNI_tool.rotateRGBData90(pixels, rotatedPixels, this.width, this.height);
        } else if (rotation == 2) {
            JNI_tool.rotateRGBData180(pixels, rotatedPixels, this.width, this.height);
        } else if (rotation == 3) {
            JNI_tool.rotateRGBData270(pixels, rotatedPixels, this.width, this.height);
        }
        bitmapReady = false;
        dataDirty = false;
    }

    public void setBrightness(float brightRatio){
       JNI_tool.setBright(pixels,brightRatio);
    }
}
