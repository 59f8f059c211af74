// Stand-in for MediaPipe's framework image builder (com.google.mediapipe:tasks-vision, not served here).
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

/** Wraps a Bitmap as an {@link MPImage}. */
public class BitmapImageBuilder {
    private final Bitmap bitmap;

    public BitmapImageBuilder(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public MPImage build() {
        return new MPImage(bitmap);
    }
}
