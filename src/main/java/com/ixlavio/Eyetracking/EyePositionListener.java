package com.ixlavio.Eyetracking;

import android.graphics.PointF;

/**
 * Receives the eye positions a tracker found in a frame (frame pixels).
 */
public interface EyePositionListener {
    void onEyePositions(PointF left, PointF right);
}
