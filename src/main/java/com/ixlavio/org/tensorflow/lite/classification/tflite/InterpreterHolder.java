/*
 * Owns an interpreter and the delegates attached to it, so callers release everything with one
 * close or try-with-resources. close shuts the interpreter first, then each QNN delegate, then the
 * single delegate, logging and carrying on past any failure so the later resources are still
 * released.
 */
package com.ixlavio.org.tensorflow.lite.classification.tflite;

import android.util.Log;

import java.util.Map;

import org.tensorflow.lite.Delegate;
import org.tensorflow.lite.Interpreter;

public final class InterpreterHolder implements AutoCloseable {

    public Interpreter interpreter;
    public Delegate delegate;
    public Map<AcceleratorType, Delegate> qnnDelegates;

    @Override
    public void close() {
        try {
            if (interpreter != null) {
                interpreter.close();
                interpreter = null;
            }
        } catch (Throwable t) {
            Log.w("TTT", "close interpreter failed", t);
        }
        if (qnnDelegates != null) {
            for (Delegate d : qnnDelegates.values()) {
                if (d == null) continue;
                try {
                    d.close();
                } catch (Throwable t) {
                    Log.w("TTT", "close delegate failed: " + d, t);
                }
            }
            // Clearing the map keeps a repeated close from closing these delegates again.
            qnnDelegates.clear();
        }
        try {
            if (delegate != null) {
                delegate.close();
                XnnpackThreadFix.destroyDelegate(delegate);
                delegate = null;
            }
        } catch (Throwable t) {
            Log.w("TTT", "close Delegate failed", t);
        }
    }
}
