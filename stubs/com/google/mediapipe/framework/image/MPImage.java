// Stand-in for MediaPipe's framework image (com.google.mediapipe:tasks-vision, not served here).
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

/** An image handed to a MediaPipe task; this stand-in wraps a Bitmap. */
public class MPImage {
    private final Bitmap bitmap;

    MPImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getWidth() { return bitmap.getWidth(); }

    public int getHeight() { return bitmap.getHeight(); }

    public Bitmap bitmap() { return bitmap; }

    public void close() { }
}
