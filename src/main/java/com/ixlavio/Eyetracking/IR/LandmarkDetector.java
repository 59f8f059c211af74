/*
 * Detects landmark points inside a frame rectangle and releases the detector's resources.
 */
package com.ixlavio.Eyetracking.IR;

import android.graphics.Rect;

import com.ixlavio.Eyetracking.FrameBuffer;

public interface LandmarkDetector {
    float[][] detect(FrameBuffer image, Rect bounds);
    void  release();

}
