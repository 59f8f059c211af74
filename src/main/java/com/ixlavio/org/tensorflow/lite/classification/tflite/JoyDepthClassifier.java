/*
 * Runs a TensorFlow Lite model on the CPU with a fixed thread count. It prefers a delegate from
 * XnnpackThreadFix and falls back to the interpreter's built-in XNNPACK when that delegate cannot
 * be created. The constructor calls loadModel, which resolves the model file through
 * ResourceUtils, builds the interpreter and sizes the direct buffers from tensor 0; isNhwcInput
 * then records the input layout. recognizeImage_uint8 passes caller-prepared bytes directly to the
 * interpreter and returns the shared output buffer, and close shuts the interpreter before
 * destroying the delegate it was built with.
 */
package com.ixlavio.org.tensorflow.lite.classification.tflite;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.tensorflow.lite.DataType;
import org.tensorflow.lite.Delegate;
import org.tensorflow.lite.Interpreter;

import telviro.ResourceUtils;

public final class JoyDepthClassifier extends Classifier {
    private static final String MODEL_FILE       = "model_opt.tflite";
    private static final int INPUT_SIZE = 256;        // 模型輸入大小 (256x256)
    private ByteBuffer inputBuffer;
    private ByteBuffer outputBuffer;

    private float inputScale  = 0.0f;
    private int inputZeroPoint = 0;

    private DataType outputType;
    private float outputScale;
    private int outputZeroPoint;

    // TFLite：Interpreter 與 Options
    private Interpreter interpreter;
    private Interpreter.Options options;
    /**
     * Kept so close can destroy the delegate; null when creation failed or after a failed
     * interpreter build.
     */
    private Delegate xnnDelegate;

    private static final int NUM_THREADS = 4;

    private Context context;

    // 共用的 buffer 配置（輸入 quantized，輸出依張量型別）
    private void allocateBuffers() {

        // 取得輸入張量資訊
        int[] inputShape = interpreter.getInputTensor(0).shape();
        DataType inputType = interpreter.getInputTensor(0).dataType();
        inputScale = interpreter.getInputTensor(0).quantizationParams().getScale();
        inputZeroPoint = interpreter.getInputTensor(0).quantizationParams().getZeroPoint();
        Log.i(TAG, "=== Input: " + Arrays.toString(inputShape)
                + ", " + inputType
                + ", scale=" + inputScale
                + ", zp=" + inputZeroPoint);
        inputBuffer = ByteBuffer.allocateDirect(1 * INPUT_SIZE * INPUT_SIZE * 3);
        inputBuffer.order(ByteOrder.nativeOrder());

        // 取得輸出張量資訊
        int[] outputShape = interpreter.getOutputTensor(0).shape();
        outputType = interpreter.getOutputTensor(0).dataType();
        outputScale = interpreter.getOutputTensor(0).quantizationParams().getScale();
        outputZeroPoint = interpreter.getOutputTensor(0).quantizationParams().getZeroPoint();
        Log.i(TAG, "=== Output: " + Arrays.toString(outputShape)
                + ", " + outputType
                + ", scale=" + outputScale
                + ", zp=" + outputZeroPoint);

        // 計算輸出張量的元素數量
        int elementCount = 1;
        // Element count is the product of the output dimensions. FLOAT32 outputs need four bytes
        // per element and other types one, so [1, 256, 256, 1] gives 262144 or 65536 bytes.
        for (int dim : outputShape) {
            elementCount *= dim;
        }

        // 根據輸出類型決定緩衝區大小
        if (outputType == org.tensorflow.lite.DataType.FLOAT32) {
            // 已經是float，直接使用
            outputBuffer = ByteBuffer.allocateDirect(1 * elementCount * 4);
            Log.i(TAG, "→ float32, 不需反量化");
        } else {
            // 量化類型，需要反量化
            outputBuffer = ByteBuffer.allocateDirect(1 * elementCount);
            Log.i(TAG, "→ " + outputType + ", 反量化: y = (q - " + outputZeroPoint + ") * " + outputScale);
        }
        outputBuffer.order(ByteOrder.nativeOrder());
        Log.i(TAG, "Allocated output: " + (outputType == org.tensorflow.lite.DataType.FLOAT32 ? elementCount * 4 : elementCount) + " bytes");
    }

    /** 建立 Interpreter 並配置緩衝區 */
    private void loadModel(int numThreads) {
        // Resolves the model through ResourceUtils using the resource name without the .tflite
        // extension together with the full file name.
        File model = ResourceUtils.getFileFromRaw(
                context,
                MODEL_FILE.replace(".tflite",""),
                MODEL_FILE
        );

        // 先嘗試建立自建 XNNPACK delegate
        Delegate xnn = XnnpackThreadFix.createDelegate(numThreads);
        xnnDelegate = xnn;

        options = new Interpreter.Options();
        options.setNumThreads(numThreads);

        // With the custom delegate, the built-in XNNPACK is switched off so only one XNNPACK path
        // is applied; without it, the built-in one is enabled instead.
        if (xnn != null) {
            // 1. 關掉 Java 版 auto XNNPACK
            options.setUseXNNPACK(false);
            options.addDelegate(xnn);
            Log.i(TAG, "使用自建 XNNPACK delegate（" + numThreads + " 緒）");
        } else {
            options.setUseXNNPACK(true);
            Log.i(TAG, "⚠️ delegate 建立失敗，退回 Java 版 XNNPACK（會比較慢，但輸出應相同）");
        }

        // If the interpreter cannot be built, the delegate is destroyed and the field cleared
        // before rethrowing, so no native delegate is left behind. The exception then leaves the
        // constructor and isOK stays unset.
        try {
            interpreter = new Interpreter(model, options);
        } catch (RuntimeException e) {
            if (xnn != null) {
                XnnpackThreadFix.destroyDelegate(xnn);
                xnnDelegate = null;
            }
            throw e;
        }
        // Buffers are sized only after the interpreter exists, and isOK is set only when every
        // step above succeeded.
        allocateBuffers();
        isOK = true;
    }

    /**判斷輸入是否為 NHWC 佈局*/
    public boolean isNhwcInput(Interpreter interpreter) {
        // Accepts [n, 3, 256, 256] as NCHW (false) and [n, 256, 256, 3] as NHWC (true). The batch
        // dimension is not checked, and every other shape or a rank other than 4 throws
        // IllegalStateException.
        int[] shape = interpreter.getInputTensor(0).shape();

        if (shape.length != 4) {
            throw new IllegalStateException("輸入不是 4 維：" + Arrays.toString(shape));
        }

        // 兩種常見模型：
        // 1) NCHW: [1, 3, 256, 256]
        if (shape[1] == 3 && shape[2] == 256 && shape[3] == 256) {
            return false;
        }

        // 2) NHWC: [1, 256, 256, 3]
        if (shape[1] == 256 && shape[2] == 256 && shape[3] == 3) {
            return true;
        }

        throw new IllegalStateException("認不得的輸入形狀：" + Arrays.toString(shape));
    }


    public JoyDepthClassifier(Context context) {
        this.context = context;
        // 初始化：呼叫 loadModel(4)
        loadModel(NUM_THREADS);

        // Must follow loadModel because it reads the interpreter's input tensor.
        nhwc = isNhwcInput(interpreter);
        Log.e(TAG, "NHWC:" + nhwc);
    }

    @Override
    public void close() {
        // The interpreter is closed before the delegate is destroyed, since a TensorFlow Lite
        // delegate has to outlive the interpreter that uses it.
        if (interpreter != null) {
            interpreter.close();
            interpreter = null;
        }
        if (xnnDelegate != null) {
            XnnpackThreadFix.destroyDelegate(xnnDelegate);
            xnnDelegate = null;
        }
        Log.i(TAG, "JoyDepthClassifier closed");
    }


    /**
     * Output quantization from allocateBuffers, which callers use to turn a raw output byte q into
     * the value (q - zp) * scale.
     */
    @Override
    public float outputScale() { return outputScale; }
    @Override
    public int   outputZeroPoint() { return outputZeroPoint; }

    // -----------------------------↓↓↓--------量化模型--------↓↓↓----------------------------------------

    @Override
    public ByteBuffer recognizeImage_uint8(Buffer imgData) {
        // 直接把量化好的 bytes 丟進去
        interpreter.run(imgData, outputBuffer.rewind());
        // Returns the same rewound buffer on every call, so callers must read or copy it before
        // the next inference.
        return (ByteBuffer) outputBuffer.rewind();
    }
}
