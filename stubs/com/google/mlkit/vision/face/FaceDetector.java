// Stand-in for ML Kit's FaceDetector (com.google.mlkit:face-detection, not served here). The face model
// is not available on this host, so every image completes with no faces.
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.Collections;
import java.util.List;

public class FaceDetector {
    private final FaceDetectorOptions options;
    private boolean closed;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(InputImage image) {
        if (closed) return Tasks.forException(new IllegalStateException("detector is closed"));
        return Tasks.forResult(Collections.<Face>emptyList());
    }

    public void close() {
        closed = true;
    }
}
