package com.ixlavio.Eyetracking;

/**
 * Fitted per-ms slopes of position (px, py) and velocity (vx, vy); valid once fitted.
 */
final class FitParams {
    float px, py, vx, vy;
    boolean valid;

    /** Starts empty; a source copies its values. */
    FitParams(FitParams source) {
        if (source != null) {
            px = source.px;
            py = source.py;
            vx = source.vx;
            vy = source.vy;
            valid = source.valid;
        }
    }
}
