// Stand-in for MediaPipe's FaceLandmarker (com.google.mediapipe:tasks-vision, not served here).
// The real task runs a native graph; there is none on this host, so this stand-in checks its
// options and model the way the task does and then finds no face in any image.
package com.google.mediapipe.tasks.vision.facelandmarker;

import android.content.Context;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.util.Collections;

/**
 * Checks the model when created, then checks on every call that the landmarker is open and in the
 * matching running mode, rejects VIDEO timestamps that do not increase, and returns empty results.
 */
public class FaceLandmarker {
    private final FaceLandmarkerOptions options;
    private long lastTimestampMs = Long.MIN_VALUE;
    private boolean closed;

    private FaceLandmarker(FaceLandmarkerOptions options) {
        this.options = options;
    }

    public static FaceLandmarker createFromOptions(Context context, FaceLandmarkerOptions options) {
        options.baseOptions.requireModel(context);
        return new FaceLandmarker(options);
    }

    public FaceLandmarkerResult detect(MPImage image) {
        check(RunningMode.IMAGE);
        return new FaceLandmarkerResult(Collections.emptyList(), 0L);
    }

    /** VIDEO mode: timestamps must increase from call to call. */
    public FaceLandmarkerResult detectForVideo(MPImage image, long timestampMs) {
        check(RunningMode.VIDEO);
        if (timestampMs <= lastTimestampMs) {
            throw new IllegalArgumentException("timestamp must be monotonically increasing");
        }
        lastTimestampMs = timestampMs;
        return new FaceLandmarkerResult(Collections.emptyList(), timestampMs);
    }

    private void check(RunningMode mode) {
        if (closed) throw new IllegalStateException("landmarker is closed");
        if (options.runningMode != mode) {
            throw new IllegalArgumentException("task is not in " + mode + " mode");
        }
    }

    public void close() {
        closed = true;
    }

    public static class FaceLandmarkerOptions {
        final BaseOptions baseOptions;
        final RunningMode runningMode;
        final int numFaces;

        private FaceLandmarkerOptions(Builder b) {
            baseOptions = b.baseOptions;
            runningMode = b.runningMode;
            numFaces = b.numFaces;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private BaseOptions baseOptions;
            private RunningMode runningMode = RunningMode.IMAGE;
            /**
             * numFaces is copied into the options but nothing reads it, whereas MediaPipe returns
             * at most this many faces. The three confidence settings below never leave the
             * builder.
             */
            private int numFaces = 1;
            private float minFaceDetectionConfidence = 0.5f;
            private float minFacePresenceConfidence = 0.5f;
            private float minTrackingConfidence = 0.5f;

            public Builder setBaseOptions(BaseOptions o) { baseOptions = o; return this; }

            public Builder setRunningMode(RunningMode m) { runningMode = m; return this; }

            public Builder setNumFaces(int n) { numFaces = n; return this; }

            public Builder setMinFaceDetectionConfidence(float v) { minFaceDetectionConfidence = v; return this; }

            public Builder setMinFacePresenceConfidence(float v) { minFacePresenceConfidence = v; return this; }

            public Builder setMinTrackingConfidence(float v) { minTrackingConfidence = v; return this; }

            public FaceLandmarkerOptions build() {
                if (baseOptions == null) throw new IllegalArgumentException("base options not set");
                return new FaceLandmarkerOptions(this);
            }
        }
    }
}
