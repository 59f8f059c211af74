/*
 * Finds 68 facial landmarks inside a face rectangle with a TFLite model. The constructor picks a
 * QNN interpreter on Snapdragon devices and falls back to CPU, then loads a 256-entry byte lookup
 * table and allocates fixed buffers. detect crops the rectangle and reduces it to a 112x112
 * grayscale byte image. It remaps each byte through the table, runs the model and scales the 68
 * normalized points back into frame coordinates.
 */
package com.ixlavio.Eyetracking.IR;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;

import com.ixlavio.Eyetracking.FrameBuffer;
import com.ixlavio.org.tensorflow.lite.classification.tflite.InterpreterFactory;
import com.ixlavio.org.tensorflow.lite.classification.tflite.InterpreterHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.Tensor;

import com.bellemex.eyez.internal.JNI_tool;
import telviro.Realtime_2dto3d;
import telviro.ResourceUtils;

public final class Face68Detector implements LandmarkDetector {
    private Context context;
    private InterpreterHolder tfliteModel;
    private Interpreter interpreter;

    private float outputScale;
    private int outputZeroPoint, inputSize, rectWidth, rectHeight;
    private ByteBuffer inputBuffer, outputBuffer;
    private byte[] grayInput;
    /**
     * 136 floats: one x, y pair for each of the 68 points.
     */
    private float[] landmarkOutput = new float[136];
    /**
     * Returned by every detect call and overwritten by the next, so callers must copy any points
     * they keep.
     */
    private float[][] landmarks = new float[68][2];
    private byte[] lut;
    private String logTag = "Eyetracking";

    @Override
    public float[][] detect(FrameBuffer image, Rect bounds) {
        this.rectWidth = bounds.width();
        this.rectHeight = bounds.height();

        // cropPixels holds 409,600 pixels, so the bounds may cover at most that many.
        JNI_tool.crop_rect(image.getPixels(), image.getHeight(), image.getWidth(),
                bounds.left, bounds.top, rectWidth, rectHeight, cropPixels);
        //======load_bitmap_normize_datas_gray_uint8===================================================================
        JNI_tool.load_bitmap_normize_datas_gray_uint8(cropPixels, rectWidth, rectHeight, inputSize, inputSize, grayInput);
        //======LUT===================================================================
        for (int i = 0; i < grayInput.length; i++) {
            // & 0xFF turns the signed byte into an index from 0 to 255, so a byte of -1 reads
            // lut[255].
            grayInput[i] = lut[grayInput[i] & 0xFF];  // 轉無符號
        }

        //======write buffer===================================================================
        JNI_tool.write_buffer_uint8(inputBuffer, grayInput, 0, grayInput.length);

        interpreter.run(inputBuffer, outputBuffer);
        outputBuffer.rewind();

        JNI_tool.byte_buffer_to_float(outputBuffer, landmarkOutput, landmarkOutput.length);


        for (int i = 0; i < 68; i++) {
            int idx = i * 2;
            // Outputs are fractions of the crop: with left 100, width 200 and an output of 0.25, x
            // is 150.
            landmarks[i][0] = bounds.left + landmarkOutput[idx] * rectWidth;
            landmarks[i][1] = bounds.top + landmarkOutput[idx + 1] * rectHeight;
        }

        return landmarks;
    }

    /**
     * Each of up to 256 lines is one hexadecimal value, so "ff" stores 255, which the byte cast
     * keeps as -1. A short file leaves the later entries at 0, and a failed read only logs,
     * leaving the table as far as it was filled.
     */
    private void loadLut() {
        lut = new byte[256];
        try {
            File lutFile = ResourceUtils.getFileFromRaw(
                    this.context,
                    "face68_input_lut",               // raw 資源名稱
                    "face68_input_lut.txt"      // 存到 internal 目錄下的檔名
            );
            // 以 BufferedReader 讀取並解析
            try (BufferedReader reader = new BufferedReader(new FileReader(lutFile))) {
                String line;
                for (int i = 0; i < 256 && (line = reader.readLine()) != null; i++) {
                    // 用 Integer.parseInt(..., 16) 解析十六進位字串
                    lut[i] = (byte) Integer.parseInt(line.trim(), 16);
                }
            }

        } catch (Exception e) {
            Log.e(logTag, "LUT load failed", e);
        }
    }

    /**
     * If the QNN path yields no holder, the CPU interpreter loads the same model file.
     */
    public Face68Detector(Context context) {
        this.context = context;
        this.inputSize = 112;
        this.grayInput = new byte[this.inputSize * this.inputSize];
        if (Realtime_2dto3d.isSnapdragon()) {
            tfliteModel = InterpreterFactory.createQnnInterpreter(context, "face68_int8in_floatout_notconv.tflite", logTag);
        }
        if (tfliteModel == null)
            tfliteModel = InterpreterFactory.createCpuInterpreter(context, "face68_int8in_floatout_notconv.tflite", logTag);

        loadLut();

        interpreter = this.tfliteModel.interpreter;
        Tensor outputTensor = interpreter.getOutputTensor(0);
        Tensor.QuantizationParams outputParams = outputTensor.quantizationParams();
        this.outputScale = outputParams.getScale();
        this.outputZeroPoint = outputParams.getZeroPoint();


        // One byte per input pixel: 112 x 112 = 12,544 bytes.
        this.inputBuffer = ByteBuffer.allocateDirect(inputSize * inputSize);
        this.inputBuffer.order(ByteOrder.nativeOrder());
        this.inputBuffer.rewind();

        // 136 floats x 4 bytes = 544 bytes.
        this.outputBuffer = ByteBuffer.allocateDirect(136 * 4);
        this.outputBuffer.order(ByteOrder.nativeOrder());
        this.outputBuffer.rewind();

    }

    @Override
    public void release() {

        if (tfliteModel != null) {
            tfliteModel.close();
        }
    }

    private int[] cropPixels = new int[640 * 640];

}
