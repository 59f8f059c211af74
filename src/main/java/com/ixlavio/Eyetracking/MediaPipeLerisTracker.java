/*
 * Eye tracker that finds both iris centres with the face landmarker and hands them to the base
 * class locate, which runs the Leris model on square crops around them and reports the pupils.
 * create loads the two models independently, so if either fails its field stays null and detect
 * simply returns false. release closes both and clears the fields, after which detect also returns
 * false until create runs again.
 */
package com.ixlavio.Eyetracking;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;

import com.ixlavio.Eyetracking.mediapipe.FaceLandmarkerHelper;

import java.io.IOException;

/**
 * The mediapipe face landmarker gives both iris centres; the Leris model then locates the pupils
 * in crops around them.
 */
public final class MediaPipeLerisTracker extends EyeTrackerBase {

    private final Context context;
    private FaceLandmarkerHelper landmarker;
    private EyeTracker eyeTracker;

    public MediaPipeLerisTracker(Context context) {
        this.context = context;
    }

    @Override
    public void create() {
        try {
            // A landmarker that cannot load leaves the field null; the Leris model is still loaded
            // below.
            landmarker = new FaceLandmarkerHelper(context);
        } catch (IOException e) {
            Log.e("TTT", "face landmarker: " + e.getMessage());
        }
        try {
            eyeTracker = new EyeTracker(context);
        } catch (RuntimeException e) {
            // A model that cannot be loaded leaves the tracker without detections.
            Log.e("TTT", "Leris tracker: " + e);
        }
    }

    @Override
    public boolean detect(FrameBuffer frame) {
        // The null checks come first so no frame is sent to a missing model; processBitmap
        // returning false means no face landmarks this frame.
        if (landmarker == null || eyeTracker == null || !landmarker.processBitmap(frame.getBitmap())) {
            return false;
        }
        // Each iris array holds x at index 0 and y at index 1; locate treats them as pixel
        // positions in the frame when it cuts its crops.
        return locate(eyeTracker, frame,
                new PointF(landmarker.leftIrisPosition[0], landmarker.leftIrisPosition[1]),
                new PointF(landmarker.rightIrisPosition[0], landmarker.rightIrisPosition[1]));
    }

    @Override
    public void release() {
        // Fields are nulled after closing so a second release or a later detect does not touch
        // closed models.
        if (landmarker != null) landmarker.close();
        if (eyeTracker != null) eyeTracker.release();
        landmarker = null;
        eyeTracker = null;
    }
}
