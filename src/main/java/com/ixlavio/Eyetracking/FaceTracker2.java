/*
 * Finds a face in each frame and reports whether both eye boxes could be placed. When no landmarks
 * are kept from the previous frame, it runs the face detector and turns the best detection into a
 * square crop; otherwise it rebuilds the crop from the kept landmarks, so detection is skipped
 * while tracking holds. The crop is published through Camera_helper.face_bbox_for_this_frame, the
 * 68-point detector refines the landmarks inside it, and both eye boxes must be valid and
 * plausibly placed. Any failure clears the landmarks, which forces detection on the next call.
 */
package com.ixlavio.Eyetracking;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.ixlavio.Eyetracking.IR.Face68Detector;
import com.ixlavio.Eyetracking.IR.LandmarkDetector;
import com.ixlavio.Eyetracking.mediapipe.FaceDetection2;
import com.ixlavio.Eyetracking.mediapipe.FaceDetectorHelper;
import com.ixlavio.qas.Camera_helper;
import com.ixlavio.qas.Qas3DEngineManage;

import java.util.List;

public final class FaceTracker2 {
    private LandmarkDetector irTracker;

    private Paint paint;

    private boolean needsDetection;

    /**
     * Landmarks from the last successful frame; null means the next track call runs full
     * detection.
     */
    private float[][] landmarks;

    public Rect faceRect;

    public Rect eyeRect;

    /**
     * Scale applied to the landmark extent when landmarks are reused; cropScale applies to
     * detector boxes instead.
     */
    private float bboxScale = 1.2f;

    private float cropScale = 1.1f;

    private float eyeScale = 0.5f;

    /**
     * Upper bound on a reused crop, reset to 90% of the frame on each successful detection.
     */
    private int maxWidth = 1;
    private int maxHeight = 1;

    public boolean track(FrameBuffer frameBuffer) {
        Bitmap face = frameBuffer.getBitmap();

        // landmarks starts null, so the first call always detects and sets imageWidth and
        // imageHeight before the tracking branch reads them.
        needsDetection = landmarks == null;
        Camera_helper.face_bbox_for_this_frame = null;
        if (needsDetection) {
            detectFace(face);
        } else {
            Camera_helper.face_bbox_for_this_frame = FaceRects.faceBoundingBox(
                    landmarks, bboxScale, imageWidth, imageHeight);
            // A null box discards the landmarks; an oversized box only clears the box, and the
            // frame then fails through the shared cleanup at the end.
            if (Camera_helper.face_bbox_for_this_frame == null) landmarks = null;
            else if (Camera_helper.face_bbox_for_this_frame.width() > maxWidth || Camera_helper.face_bbox_for_this_frame.height() > maxHeight)
                Camera_helper.face_bbox_for_this_frame = null;
        }
        if (Camera_helper.face_bbox_for_this_frame != null) {
            // The result replaces the kept landmarks and is read directly by eyeRect, which
            // indexes points 36 to 47.
            landmarks = ((Face68Detector) irTracker).detect(frameBuffer, Camera_helper.face_bbox_for_this_frame);
            Rect re = FaceRects.eyeRect(landmarks, false, eyeScale, imageWidth, imageHeight);
            Rect le = FaceRects.eyeRect(landmarks, true, eyeScale, imageWidth, imageHeight);
            if (FaceRects.isValidRect(re, imageWidth, imageHeight) && FaceRects.isValidRect(le, imageWidth, imageHeight)) {
                float right_center_x = re.left + re.width()/2.0f;
                float left_center_x = le.left + le.width()/2.0f;
                float right_center_y = re.top + re.height()/2.0f;
                float left_center_y = le.top + le.height()/2.0f;
                // The 42–47 eye must sit to the right of the 36–41 eye in image coordinates, and
                // their vertical offset must stay below 10 px plus their horizontal gap; e.g.
                // centers 40 px apart horizontally pass only while they are less than 50 px apart
                // vertically.
                boolean eye_leftRight_verify1 = (right_center_x > left_center_x);
                float right_left_eye_dis_x = Math.abs(right_center_x - left_center_x);
                boolean eye_leftRight_verify2 = (Math.abs(right_center_y - left_center_y) < 10.0f + right_left_eye_dis_x );
                if (eye_leftRight_verify1 && eye_leftRight_verify2) {
                    // faceRect receives the 42–47 box and eyeRect the 36–41 box.
                    faceRect = re;
                    eyeRect = le;
                    return true;
                }
            }
        }
        // Reached on every failure path, so the next frame starts over with detection.
        landmarks = null;
        return false;
    }

    private int imageWidth;

    private int imageHeight;

    private RectF faceBox;

    private List<FaceDetection2> detections;

    private FaceDetection2 mainDetection;

    private float eyeCenterX;

    private float eyeCenterY;

    private boolean detectFace(Bitmap face) {

        // faceDetector is null when its construction failed, and then every detection attempt
        // fails.
        detections = faceDetector != null ? faceDetector.detect(face) : null;
        if (detections != null) {
            mainDetection = FaceDetectorHelper.selectBest(detections);
            if (mainDetection != null) {
                faceBox = mainDetection.boundingBox;
                imageWidth = face.getWidth();
                imageHeight = face.getHeight();
                // These hold the center of the detected face box.
                eyeCenterX = faceBox.left + faceBox.width() / 2.0f;
                eyeCenterY = faceBox.top + faceBox.height() / 2.0f;

                Camera_helper.face_bbox_for_this_frame = FaceRects.centeredRect(
                        eyeCenterX, eyeCenterY,
                        faceBox.width(), faceBox.height(),
                        cropScale,
                        imageWidth, imageHeight
                );
                if (Camera_helper.face_bbox_for_this_frame != null) {
                    // Caps later landmark-based crops at 90% of this frame's size.
                    maxWidth = (int) (face.getWidth() * 0.9f);
                    maxHeight = (int) (face.getHeight() * 0.9f);
                    return true;
                }
            }
        }
        return false;
    }

    public void release2() {
        if (irTracker != null) {
            ((Face68Detector) irTracker).release();
        }

        if (faceDetector != null) {
            faceDetector.close();
        }
    }

    private FaceDetectorHelper faceDetector;

    public FaceTracker2(Context context) {
        if (Qas3DEngineManage.logger_type >= 1) {
            Log.e("TTT", "dana small");
        }
        irTracker = new Face68Detector(context);
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setAntiAlias(true);
        // Any exception leaves faceDetector null instead of failing construction.
        try {
            faceDetector = new FaceDetectorHelper(context, false);
        } catch (Exception e) {
        }
    }
}
