/*
 * Callback for handing a captured frame to a listener as a Bitmap.
 */
package com.bellemex.eyez;

import android.graphics.Bitmap;

public interface CaptureFrameListener {
    public void capture_frame(Bitmap bm);
}
