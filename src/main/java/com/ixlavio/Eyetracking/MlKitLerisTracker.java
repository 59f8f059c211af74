package com.ixlavio.Eyetracking;

import android.content.Context;
import android.util.Log;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceLandmark;

/**
 * ML Kit finds the face and its eye landmarks; the Leris model then locates both pupils in crops
 * around them (half the eye distance square).
 */
public final class MlKitLerisTracker extends EyeTrackerBase {

    private final Context context;
    private FaceLocator faceLocator;
    private EyeTracker eyeTracker;

    public MlKitLerisTracker(Context context) {
        this.context = context;
    }

    @Override
    public void create() {
        faceLocator = new FaceLocator();
        try {
            eyeTracker = new EyeTracker(context);
        } catch (RuntimeException e) {
            // A model that cannot be loaded leaves the tracker without detections.
            Log.e("TTT", "Leris tracker: " + e);
        }
    }

    @Override
    public boolean detect(FrameBuffer frame) {
        if (eyeTracker == null) {
            return false;
        }
        Face face = faceLocator.detect(InputImage.fromBitmap(frame.getBitmap(), 0));
        if (face == null) {
            return false;
        }
        FaceLandmark leftMark = face.getLandmark(FaceLandmark.LEFT_EYE);
        FaceLandmark rightMark = face.getLandmark(FaceLandmark.RIGHT_EYE);
        if (leftMark == null || rightMark == null) {
            return false;
        }
        return locate(eyeTracker, frame, leftMark.getPosition(), rightMark.getPosition());
    }

    @Override
    public void release() {
        if (faceLocator != null) faceLocator.close();
        if (eyeTracker != null) eyeTracker.release();
        faceLocator = null;
        eyeTracker = null;
    }
}
