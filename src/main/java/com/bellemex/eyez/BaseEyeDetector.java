package com.bellemex.eyez;

import android.graphics.PointF;

/**
 * An eye detector run on one frame at a time: create, then detect per frame, then release.
 */
public interface BaseEyeDetector {

    interface EyeDetectionListener {
        void onEyeDetected(PointF left, PointF right);
    }

    void create();

    /** True when both eyes were found; the listener has then been called. */
    boolean detect(FrameData frame);

    void release();

    void setEyeDetectionListener(EyeDetectionListener listener);
}
