/*
 * Runs a depth model through TensorFlow Lite with an NNAPI delegate. When the NPU model file is
 * missing or NNAPI setup throws, it rebuilds on the CPU with a separate per-tensor model file and
 * an XNNPACK delegate. The constructor calls initNnapi, which either succeeds or hands off to
 * fallbackToCpu; both successful paths call allocateBuffers only after their interpreter exists,
 * and usingNnapi records which path was taken. recognizeImage_uint8 feeds caller bytes directly
 * for NHWC models or first has JNI_tool fill inputBuffer for NCHW models, and close releases the
 * interpreter before either delegate.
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
import org.tensorflow.lite.nnapi.NnApiDelegate;

import com.bellemex.eyez.internal.JNI_tool;
import telviro.ResourceUtils;

public final class NnapiDepthClassifier extends Classifier {
    private static final String NPU_MODEL_FILE = "edge_npu_npu_perchannel.tflite";
    private static final String CPU_MODEL_FILE = "edge_npu_cpu_pertensor.tflite";
    private static final int INPUT_SIZE = 256;        // 模型輸入大小 (256x256)
    private ByteBuffer inputBuffer;
    private ByteBuffer outputBuffer;

    private float inputScale  = 0.0f;
    private int inputZeroPoint = 0;

    private DataType outputType;
    private float outputScale;
    private int outputZeroPoint;

    // ---- NNAPI 相關物件 ----
    private Interpreter interpreter;
    private Interpreter.Options options;

    private static final int NUM_THREADS = 4;
    // NNAPI 模式才需要
    private NnApiDelegate nnapiDelegate;
    // CPU 降級模式的自建 XNNPACK delegate
    private Delegate xnnDelegate;

    /**
     * Set true only after the NNAPI interpreter is built, and reset to false on entering
     * fallbackToCpu.
     */
    private boolean usingNnapi = false; //是否有用到NNAPI的標記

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
        // 256*256*3 = 196608 bytes; on NCHW models this is the buffer actually handed to the
        // interpreter after JNI_tool fills it.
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
        // Output element count; with FLOAT32 the buffer takes four bytes per element and otherwise
        // one, so [1, 256, 256, 1] would need 262144 or 65536 bytes.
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

    /**判斷輸入是否為 NHWC 佈局*/
    public boolean isNhwcInput(Interpreter interpreter) {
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

    public NnapiDepthClassifier(Context context) {
        this.context = context;
        initNnapi();
        nhwc = isNhwcInput(interpreter);
        Log.e(TAG, "NHWC: " + nhwc + ", Using NNAPI: " + usingNnapi);
    }

    private void fallbackToCpu() {
        Log.w(TAG, "⚠️ NNAPI 不可用，降級使用 CPU");
        // The flag is reset first, so isUsingNnapi reports false on every fallback, including the
        // early return below.
        usingNnapi = false;
        File model = ResourceUtils.getFileFromRaw(
                context,
                CPU_MODEL_FILE.replace(".tflite",""),
                CPU_MODEL_FILE
        );

        // If the CPU model cannot be resolved either, the method logs and returns with no
        // interpreter built and no buffers allocated.
        if (model == null) {
            Log.e(TAG, "CPU Model NOT FOUND: " + CPU_MODEL_FILE);
            return;
        }

        options = new Interpreter.Options();
        options.setNumThreads(NUM_THREADS);

        // A custom XNNPACK delegate is used, with the built-in XNNPACK turned off, when
        // XnnpackThreadFix can create one; otherwise the built-in XNNPACK is enabled. The delegate
        // is stored so close can destroy it.
        Delegate xnn = XnnpackThreadFix.createDelegate(NUM_THREADS);
        xnnDelegate = xnn;

        if (xnn != null) {
            // 1. 關掉 Java 版 auto XNNPACK
            options.setUseXNNPACK(false);
            options.addDelegate(xnn);
            Log.i(TAG, "降級使用自建 XNNPACK delegate（" + NUM_THREADS + " 緒）模型: " + CPU_MODEL_FILE );
        } else {
            options.setUseXNNPACK(true);
            Log.i(TAG, "降級使用預設 XNNPACK 模型: " + CPU_MODEL_FILE );
        }

        interpreter = new Interpreter(model, options);
        allocateBuffers();
    }

    private void initNnapi() {

        File model = ResourceUtils.getFileFromRaw(
                context,
                NPU_MODEL_FILE.replace(".tflite",""),
                NPU_MODEL_FILE
        );

        if (model == null) {
            Log.e(TAG, "Model NOT FOUND: " + NPU_MODEL_FILE);
            fallbackToCpu();
            return;
        }

        options = new Interpreter.Options();
        try {
            // 配置NNAPI
            NnApiDelegate.Options nnapiOptions = new NnApiDelegate.Options();

            // The delegate is stored in the field before the interpreter is built so the catch
            // block can close it if construction throws.
            nnapiDelegate = new NnApiDelegate(nnapiOptions);
            options.addDelegate(nnapiDelegate);

            interpreter = new Interpreter(model, options);
            // usingNnapi and isOK are set only once the interpreter has been built with the
            // delegate attached.
            usingNnapi = true;
            Log.i(TAG, "✅ NNAPI 初始化成功，使用模型: " + NPU_MODEL_FILE);

            isOK = true;
        } catch (Exception e) {
            Log.e(TAG, "❌ NNAPI 初始化失敗: " + e.getMessage());
            // Closes any delegate already created and clears the field so close does not release
            // it a second time, then rebuilds on the CPU.
            if (nnapiDelegate != null) {
                nnapiDelegate.close();
            }
            nnapiDelegate = null;
            fallbackToCpu();
            return;
        }

        // Reached only on NNAPI success; fallbackToCpu allocates its own buffers, which is why
        // both early returns skip this line.
        allocateBuffers();
    }

    @Override
    public void close() {
        // The interpreter goes first because each delegate must outlive the interpreter that uses
        // it. At most one delegate is set on the paths above, but both are checked.
        if (interpreter != null) {
            interpreter.close();
            interpreter = null;
        }
        // 釋放 NNAPI
        if (nnapiDelegate != null) {
            nnapiDelegate.close();
            nnapiDelegate = null;
        }
        if (xnnDelegate != null) {
            XnnpackThreadFix.destroyDelegate(xnnDelegate);
            xnnDelegate = null;
        }
        Log.i(TAG, "JoyDepthClassifierNNAPI closed");
    }

    public boolean isUsingNnapi() {
        return usingNnapi;
    }

    /**
     * Output quantization read in allocateBuffers; callers dequantize a raw byte q as (q - zp) *
     * scale, so q = 140, zp = 128 and scale 0.25 give 3.0.
     */
    @Override
    public float outputScale() {
        return outputScale;
    }

    @Override
    public int outputZeroPoint() {
        return outputZeroPoint;
    }


    // -----------------------------↓↓↓--------量化模型--------↓↓↓----------------------------------------

    // 推論：輸入 quantized bytes，回傳輸出張量的原始資料
    @Override
    public ByteBuffer recognizeImage_uint8(Buffer imgData) {
        if (!nhwc) {
            // For NCHW models, JNI_tool writes into inputBuffer from imgData using the input
            // tensor's scale and zero point, and that buffer, not imgData, is run.
            JNI_tool.preprocessNCHW256(imgData, inputBuffer, inputScale, inputZeroPoint);
            interpreter.run(inputBuffer, outputBuffer.rewind());
        } else {
            // For NHWC models, imgData must already hold the input tensor's bytes.
            interpreter.run(imgData, outputBuffer.rewind());
        }
        return (ByteBuffer) outputBuffer.rewind();
    }
}
