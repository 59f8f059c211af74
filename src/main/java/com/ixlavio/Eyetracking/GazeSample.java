package com.ixlavio.Eyetracking;

/**
 * One observation of the gaze predictor: time, position and velocity.
 */
final class GazeSample {
    final long timestamp;
    final float x, y, vx, vy;

    GazeSample(long timestamp, float x, float y, float vx, float vy) {
        this.timestamp = timestamp;
        this.x = x;
        this.y = y;
        this.vx = vx;
        this.vy = vy;
    }
}
