package com.ixlavio.Eyetracking;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

import com.ixlavio.Eyetracking.IR.PupilBatchDetector;

/**
 * Infrared (gray) frames: FaceTracker2 (face detection + 68 landmarks) gives both eye boxes, the
 * batched pupil model finds each pupil inside its box.
 */
public final class IrTracker extends EyeTrackerBase {

    private final Context context;
    private FaceTracker2 faceTracker;
    private PupilBatchDetector pupilDetector;

    public IrTracker(Context context) {
        this.context = context;
    }

    @Override
    public void create() {
        try {
            faceTracker = new FaceTracker2(context);
            pupilDetector = new PupilBatchDetector(context);
        } catch (RuntimeException e) {
            // A model that cannot be loaded leaves the tracker without detections.
            Log.e("TTT", "IR tracker: " + e);
        }
    }

    @Override
    public boolean detect(FrameBuffer frame) {
        if (faceTracker == null || pupilDetector == null || !faceTracker.track(frame)) {
            return false;
        }
        // FaceTracker2 leaves the right-eye box in faceRect and the left-eye box in eyeRect.
        Rect left = faceTracker.eyeRect;
        Rect right = faceTracker.faceRect;
        PointF[] pupils = pupilDetector.detectPupils(frame,
                left.left, left.top, left.width(), left.height(),
                right.left, right.top, right.width(), right.height());
        report(pupils[0], pupils[1]);
        return true;
    }

    @Override
    public void release() {
        if (faceTracker != null) faceTracker.release2();
        if (pupilDetector != null) pupilDetector.close();
        faceTracker = null;
        pupilDetector = null;
    }
}
