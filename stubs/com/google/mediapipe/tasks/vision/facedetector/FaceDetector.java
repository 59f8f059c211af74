// Stand-in for MediaPipe's FaceDetector (com.google.mediapipe:tasks-vision, not served here).
// The real task runs a native graph; there is none on this host, so this stand-in checks its
// options and model the way the task does and then finds no face in any image.
package com.google.mediapipe.tasks.vision.facedetector;

import android.content.Context;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.util.Collections;

/**
 * Checks the model when created, then checks on every call that the detector is open and in the
 * matching running mode, rejects VIDEO timestamps that do not increase, and returns empty results.
 */
public class FaceDetector {
    private final FaceDetectorOptions options;
    private long lastTimestampMs = Long.MIN_VALUE;
    private boolean closed;

    private FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public static FaceDetector createFromOptions(Context context, FaceDetectorOptions options) {
        options.baseOptions.requireModel(context);
        return new FaceDetector(options);
    }

    public FaceDetectorResult detect(MPImage image) {
        check(RunningMode.IMAGE);
        return new FaceDetectorResult(Collections.emptyList(), 0L);
    }

    /** VIDEO mode: timestamps must increase from call to call. */
    public FaceDetectorResult detectForVideo(MPImage image, long timestampMs) {
        check(RunningMode.VIDEO);
        if (timestampMs <= lastTimestampMs) {
            throw new IllegalArgumentException("timestamp must be monotonically increasing");
        }
        lastTimestampMs = timestampMs;
        return new FaceDetectorResult(Collections.emptyList(), timestampMs);
    }

    private void check(RunningMode mode) {
        if (closed) throw new IllegalStateException("detector is closed");
        if (options.runningMode != mode) {
            throw new IllegalArgumentException("task is not in " + mode + " mode");
        }
    }

    public void close() {
        closed = true;
    }

    public static class FaceDetectorOptions {
        final BaseOptions baseOptions;
        final RunningMode runningMode;

        private FaceDetectorOptions(Builder b) {
            baseOptions = b.baseOptions;
            runningMode = b.runningMode;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private BaseOptions baseOptions;
            private RunningMode runningMode = RunningMode.IMAGE;
            /**
             * MediaPipe filters detections by these two thresholds, but here both stay in the
             * builder and never reach the options.
             */
            private float minDetectionConfidence = 0.5f;
            private float minSuppressionThreshold = 0.3f;

            public Builder setBaseOptions(BaseOptions o) { baseOptions = o; return this; }

            public Builder setRunningMode(RunningMode m) { runningMode = m; return this; }

            public Builder setMinDetectionConfidence(float v) { minDetectionConfidence = v; return this; }

            public Builder setMinSuppressionThreshold(float v) { minSuppressionThreshold = v; return this; }

            public FaceDetectorOptions build() {
                if (baseOptions == null) throw new IllegalArgumentException("base options not set");
                return new FaceDetectorOptions(this);
            }
        }
    }
}
