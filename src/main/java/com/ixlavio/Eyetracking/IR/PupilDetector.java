/*
 * Locates one pupil in an eye region by running a TFLite model on a 64x64 grayscale crop,
 * preferring a QNN interpreter on Snapdragon devices and falling back to CPU. Input and output
 * buffers are allocated once and reused for every call.
 */
package com.ixlavio.Eyetracking.IR;

import android.content.Context;
import android.graphics.PointF;

import com.ixlavio.Eyetracking.FrameBuffer;
import com.ixlavio.org.tensorflow.lite.classification.tflite.InterpreterFactory;
import com.ixlavio.org.tensorflow.lite.classification.tflite.InterpreterHolder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.tensorflow.lite.Interpreter;

import com.bellemex.eyez.internal.JNI_tool;
import telviro.Realtime_2dto3d;

public final class PupilDetector {

    private Interpreter interpreter;
    private InterpreterHolder model;
    private ByteBuffer inputBuffer, outputBuffer;
    /**
     * The model writes 10 floats, matching the 40-byte outputBuffer, and only the first x, y pair
     * is returned.
     */
    private float[] outputFloats = new float[10];
    private final int cropSize = 64;

    private byte[] cropBytes;

    private Context context;

    /**
     * The result is the first output pair scaled by left and right and offset by top and bottom.
     * EyeTracker passes the crop width and height as left and right, so with top 200, width 60 and
     * an output of 0.25, x is 215.
     */
    public PointF detectPupil(
            FrameBuffer image, int top, int bottom, int left, int right) {

        JNI_tool.cropAndLoadGrayint8(
                image.getPixels(), image.getHeight(), image.getWidth(),
                top, bottom, left, right,
                cropSize, cropSize,
                cropBytes);


        JNI_tool.write_buffer_uint8(inputBuffer, cropBytes, 0, cropBytes.length);
        interpreter.run(inputBuffer, outputBuffer);
        outputBuffer.rewind();
        JNI_tool.byte_buffer_to_float(outputBuffer, outputFloats, outputFloats.length);

        // 輸出為相對於裁切區域的比例座標
        return new PointF(
                outputFloats[0] * left + top,
                outputFloats[1] * right + bottom
        );
    }


    /**
     * Closes the model but keeps the references, so detectPupil must not be called afterwards.
     */
    public void close() {
        if (this.model != null)
            this.model.close();
    }

    public PupilDetector(Context context) {
        this.context = context;

        if (Realtime_2dto3d.isSnapdragon())
            model = InterpreterFactory.createQnnInterpreter(context, "pupil_int8in_floatout.tflite", "Eyetracking");
        if (model == null)
            model = InterpreterFactory.createCpuInterpreter(context, "pupil_int8in_floatout.tflite", "Eyetracking");
        interpreter = model.interpreter;

        this.inputBuffer = ByteBuffer.allocateDirect(cropSize * cropSize);
        cropBytes = new byte[cropSize * cropSize];
        this.inputBuffer.order(ByteOrder.nativeOrder());
        this.inputBuffer.rewind();
        this.outputBuffer = ByteBuffer.allocateDirect(5 * 2 * 4);
        this.outputBuffer.order(ByteOrder.nativeOrder());
        this.outputBuffer.rewind();
    }

}
