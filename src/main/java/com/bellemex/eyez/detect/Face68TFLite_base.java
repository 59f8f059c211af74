/*
 * Contract for detectors that return a point array for a frame region and can free their
 * resources.
 */
package com.bellemex.eyez.detect;

import android.graphics.Rect;

import com.bellemex.eyez.FrameData;

public interface Face68TFLite_base {
    public float[][] detect(FrameData frame_data, Rect roi);

    public void release();
}
