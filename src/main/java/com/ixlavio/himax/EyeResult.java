/*
 * Holds one gaze result from GazeCalculator: both eye positions in normalized screen coordinates,
 * a view offset, a face flag and the calculator that made it.
 */
package com.ixlavio.himax;

import android.graphics.PointF;

public final class EyeResult {
    final GazeCalculator calculator;
    public PointF leftEye;
    public PointF rightEye;
    public float viewOffset;
    public boolean faceFound;

    public EyeResult(GazeCalculator c) {
        calculator = c;
    }
}
