// Stand-in for MediaPipe's landmark container (com.google.mediapipe:tasks-vision, not served here).
package com.google.mediapipe.tasks.components.containers;

/** A landmark with x and y normalised to 0..1 of the image. */
public class NormalizedLandmark {
    private final float x, y, z;

    public NormalizedLandmark(float x, float y, float z) {
        this.x = x; this.y = y; this.z = z;
    }

    public static NormalizedLandmark create(float x, float y, float z) {
        return new NormalizedLandmark(x, y, z);
    }

    public float x() { return x; }

    public float y() { return y; }

    public float z() { return z; }
}
