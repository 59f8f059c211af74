package com.ixlavio.Eyetracking;

import android.graphics.PointF;

/**
 * A face and eye tracker run by the detection thread on each frame: create() once, detect() per
 * frame (true when both eyes were found, then reported to the listener), release() at the end.
 */
public abstract class EyeTrackerBase {

    private EyePositionListener listener;

    public void setListener(EyePositionListener listener) {
        this.listener = listener;
    }

    public abstract void create();

    public abstract boolean detect(FrameBuffer frame);

    public abstract void release();

    /**
     * Runs the Leris model on square crops (half the eye distance) centred on the two eye points
     * and reports the pupils it finds.
     */
    protected boolean locate(EyeTracker tracker, FrameBuffer frame, PointF left, PointF right) {
        int size = Math.max(2, Math.round((float) Math.hypot(right.x - left.x, right.y - left.y) * 0.5f));
        int half = size / 2;
        if (!tracker.detectEyes(frame, Math.round(left.x) - half, Math.round(left.y) - half,
                Math.round(right.x) - half, Math.round(right.y) - half, size, size)) {
            return false;
        }
        report(tracker.leftEye, tracker.rightEye);
        return true;
    }

    protected void report(PointF left, PointF right) {
        if (listener != null) {
            listener.onEyePositions(left, right);
        }
    }
}
