/*
 * Locates both pupils in one model run by batching two 64x64 grayscale eye crops. It uses only a
 * QNN interpreter and throws at construction if that cannot be created. detectPupils crops both
 * eyes and packs them, left then right, into one input buffer. It then runs the model and maps the
 * first output point of each eye back into frame coordinates.
 */
package com.ixlavio.Eyetracking.IR;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;

import com.ixlavio.Eyetracking.FrameBuffer;
import com.ixlavio.org.tensorflow.lite.classification.tflite.InterpreterFactory;
import com.ixlavio.org.tensorflow.lite.classification.tflite.InterpreterHolder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.tensorflow.lite.Interpreter;

import com.bellemex.eyez.internal.JNI_tool;

public final class PupilBatchDetector {

    private Interpreter interpreter;
    private InterpreterHolder model;
    private ByteBuffer inputBuffer, outputBuffer;
    private float[] outputFloats;

    private static final int CROP_SIZE = 64;
    private static final int IMAGE_BYTES = CROP_SIZE * CROP_SIZE;   // 4096
    /**
     * Ten points over the whole batch, five per eye, read as 20 floats.
     */
    private static final int POINT_COUNT = 10;                     // 10 x y pairs
    private byte [] leftCrop,
            rightCrop;
    private Context context;


    public PupilBatchDetector(Context context) {
        this.context = context;
        model = InterpreterFactory.createQnnInterpreter(this.context, "pupil_int8in_floatout_batch2.tflite", "Eyetracking");

        if (model == null) {
            throw new RuntimeException("Pupil_detect_batch2: QNN init failed for pupil_int8in_floatout_batch2.tflite");
        }
        interpreter = model.interpreter;

        // 4096 bytes per crop, and two crops make 8192 bytes.
        inputBuffer = ByteBuffer.allocateDirect(IMAGE_BYTES * 2);
        inputBuffer.order(ByteOrder.nativeOrder());
        inputBuffer.rewind();

        outputBuffer = ByteBuffer.allocateDirect(POINT_COUNT * 2 * 4);
        outputBuffer.order(ByteOrder.nativeOrder());
        outputBuffer.rewind();

        outputFloats = new float[POINT_COUNT * 2];
        leftCrop = new byte[IMAGE_BYTES];
        rightCrop = new byte[IMAGE_BYTES];
        Log.i("Eyetracking", "Pupil_detect_batch2 init OK: pupil_int8in_floatout_batch2.tflite");

    }

    public PointF[] detectPupils(FrameBuffer frameBuffer,
                                 int leftTop, int leftBottom, int leftRight, int leftLeft,
                                 int rightTop, int rightBottom, int rightRight, int rightLeft) {
        JNI_tool.cropAndLoadGrayint8(frameBuffer.getPixels(), frameBuffer.getHeight(), frameBuffer.getWidth(),
                leftTop, leftBottom, leftRight, leftLeft,
                CROP_SIZE, CROP_SIZE, leftCrop);
        JNI_tool.cropAndLoadGrayint8(frameBuffer.getPixels(), frameBuffer.getHeight(), frameBuffer.getWidth(),
                rightTop, rightBottom, rightRight, rightLeft,
                CROP_SIZE, CROP_SIZE, rightCrop);
        inputBuffer.rewind();
        JNI_tool.write_buffer_uint8(inputBuffer, leftCrop, 0, leftCrop.length);
        // The right crop goes in at offset 4096, directly after the left crop's bytes.
        JNI_tool.write_buffer_uint8(inputBuffer, rightCrop, leftCrop.length, rightCrop.length);


        interpreter.run(inputBuffer, outputBuffer);
        outputBuffer.rewind();
        // Floats 0 to 9 belong to the left eye and 10 to 19 to the right; only the first x, y pair
        // of each is used.
        JNI_tool.byte_buffer_to_float(outputBuffer, outputFloats, outputFloats.length);

        // 輸出為相對於裁切區域的比例座標
        PointF leftPoint = new PointF(outputFloats[0] * leftRight + leftTop,
                outputFloats[1] * leftLeft + leftBottom
        );

        // Each x is the output times the third position argument plus the first, and each y is the
        // output times the fourth plus the second, so 0.5 x 40 + 100 = 120.
        PointF rightPoint = new PointF(outputFloats[10] * rightRight + rightTop,
                outputFloats[11] * rightLeft + rightBottom
        );

        return new PointF[]{leftPoint, rightPoint};

    }


    /**
     * Closes the model and clears both references, so detectPupils must not be called afterwards.
     */
    public void close() {
        if (model != null) {
            model.close();
            model = null;
        }
        interpreter = null;
    }
}
