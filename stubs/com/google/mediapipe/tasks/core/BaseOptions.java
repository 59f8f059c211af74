// Stand-in for MediaPipe's task base options (com.google.mediapipe:tasks-vision, not served here).
package com.google.mediapipe.tasks.core;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/** Where a task's model comes from (an asset path or a buffer) and which delegate runs it. */
public class BaseOptions {
    private final String modelAssetPath;
    private final ByteBuffer modelAssetBuffer;
    private final Delegate delegate;

    private BaseOptions(Builder b) {
        modelAssetPath = b.modelAssetPath;
        modelAssetBuffer = b.modelAssetBuffer;
        delegate = b.delegate;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String modelAssetPath() { return modelAssetPath; }

    public ByteBuffer modelAssetBuffer() { return modelAssetBuffer; }

    public Delegate delegate() { return delegate; }

    /**
     * Checks that the model can be had, as a task does when it is created: a non-empty buffer, or
     * an asset that opens. Throws IllegalArgumentException otherwise.
     */
    public void requireModel(Context context) {
        if (modelAssetBuffer != null && modelAssetBuffer.remaining() > 0) return;
        if (modelAssetPath == null) throw new IllegalArgumentException("no model asset set");
        try (InputStream in = context.getAssets().open(modelAssetPath)) {
            if (in.read() < 0) throw new IllegalArgumentException("empty model " + modelAssetPath);
        } catch (IOException e) {
            throw new IllegalArgumentException("model not found: " + modelAssetPath, e);
        }
    }

    public static class Builder {
        private String modelAssetPath;
        private ByteBuffer modelAssetBuffer;
        private Delegate delegate = Delegate.CPU;

        public Builder setModelAssetPath(String path) { modelAssetPath = path; return this; }

        public Builder setModelAssetBuffer(ByteBuffer buffer) { modelAssetBuffer = buffer; return this; }

        public Builder setDelegate(Delegate d) { delegate = d; return this; }

        public BaseOptions build() { return new BaseOptions(this); }
    }
}
