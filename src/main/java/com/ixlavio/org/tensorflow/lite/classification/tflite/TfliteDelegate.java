/*
 * Holds a native delegate handle given at construction and returns it unchanged through the TFLite
 * Delegate interface.
 */
package com.ixlavio.org.tensorflow.lite.classification.tflite;

import org.tensorflow.lite.Delegate;

/** Wraps a native TFLite delegate handle. */
public final class TfliteDelegate implements Delegate {
    final long nativeHandle;
    public TfliteDelegate(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    public long getNativeHandle() {
        return nativeHandle;
    }
}
