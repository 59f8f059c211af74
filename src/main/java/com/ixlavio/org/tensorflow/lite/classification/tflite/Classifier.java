/*
 * Abstract base for image classifiers: subclasses set isOK when ready, choose the nhwc layout, run
 * raw input through recognizeImage_uint8 and report output quantization.
 */
package com.ixlavio.org.tensorflow.lite.classification.tflite;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class Classifier {

    public static String TAG = "CCC";

    public abstract void close();

    public boolean isOK = false;


    public enum Model {
        QUANTIZED_EFFICIENTNET,
        FLOAT_EFFICIENTNET;
    }

    protected boolean nhwc = true;

    public abstract float outputScale();

    public abstract int outputZeroPoint();

    public abstract ByteBuffer recognizeImage_uint8(Buffer x);
}
