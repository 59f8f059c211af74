// Stand-in for MediaPipe's face landmarker result (com.google.mediapipe:tasks-vision, not served here).
package com.google.mediapipe.tasks.vision.facelandmarker;

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;

import java.util.List;

/** Landmarks of each face found, normalised to the image. */
public class FaceLandmarkerResult {
    private final List<List<NormalizedLandmark>> faceLandmarks;
    private final long timestampMs;

    FaceLandmarkerResult(List<List<NormalizedLandmark>> faceLandmarks, long timestampMs) {
        this.faceLandmarks = faceLandmarks;
        this.timestampMs = timestampMs;
    }

    public List<List<NormalizedLandmark>> faceLandmarks() { return faceLandmarks; }

    public long timestampMs() { return timestampMs; }
}
