package com.ixlavio.Eyetracking.mediapipe;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.List;

/**
 * A data class representing a detected face from the MediaPipe face detector.
 * Contains the bounding box coordinates and confidence score.
 */
public final class FaceDetection2 {
    // Bounding box coordinates of the detected face
    public RectF boundingBox;
    // Confidence score of the face detection (0.0 to 1.0)
    public float score;
    // keypoints
    public List<PointF> keypoints;
}
