// Stand-in for MediaPipe's face detector result (com.google.mediapipe:tasks-vision, not served here).
package com.google.mediapipe.tasks.vision.facedetector;

import com.google.mediapipe.tasks.components.containers.Detection;

import java.util.List;

/** The faces found in one image. */
public class FaceDetectorResult {
    private final List<Detection> detections;
    private final long timestampMs;

    FaceDetectorResult(List<Detection> detections, long timestampMs) {
        this.detections = detections;
        this.timestampMs = timestampMs;
    }

    public List<Detection> detections() { return detections; }

    public long timestampMs() { return timestampMs; }
}
