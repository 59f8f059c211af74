/*
 * Wraps one TensorFlow Lite interpreter for a 3 x 256 x 256 image model loaded from a raw
 * resource. The constructor builds the interpreter with four threads, preferring the native
 * XNNPACK delegate from XnnpackThreadFix and falling back to the built-in XNNPACK. It then reads
 * tensor metadata to size reusable direct buffers, sets isOK, and inspects the input shape to
 * choose NCHW or NHWC. Every recognizeImage_uint8 call writes into one shared output buffer, and
 * close releases the interpreter and the native delegate.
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

import com.bellemex.eyez.internal.JNI_tool;
import telviro.ResourceUtils;

public final class EdgeNpuClassifier extends Classifier {
    private static final String MODEL_FILE = "edge_npu_cpu_pertensor.tflite";

    /**
     * Side length of the square input; the input buffer is 3 x 256 x 256 = 196608 bytes, while
     * isNhwc matches the literal 256.
     */
    private static final int INPUT_SIZE  = 256;

    private static final int BYTES_PER_FLOAT  = 4;
    private Interpreter interpreter;
    private Interpreter.Options interpreterOptions;
    /**
     * Output quantization read in prepareBuffers and exposed through outputScale and
     * outputZeroPoint, so callers can turn raw output bytes into real values.
     */
    private float outputQuantScale;
    private int outputQuantZeroPoint;
    // 這兩個 buffer 在 initInterpreter 裡跟著做好,
    // 由 recognizeImage_uint8 直接重用,不要每次呼叫都重新配置。
    private Context context ;
    private ByteBuffer inputBuffer;
    private ByteBuffer outputBuffer;
    private DataType outputType;
    /**
     * Kept so close can hand it back to XnnpackThreadFix; null when the built-in XNNPACK fallback
     * was used.
     */
    private Delegate cpuDelegate;

    /**
     * Needs a built interpreter; reads shape, type and quantization of tensor 0 on both sides and
     * allocates the direct buffers that every inference reuses.
     */
    private void prepareBuffers() {
        int[] inputShape  = interpreter.getInputTensor(0).shape();
        DataType inputType = interpreter.getInputTensor(0).dataType();
        inputScale = interpreter.getInputTensor(0).quantizationParams().getScale();
        inputZeroPoint = interpreter.getInputTensor(0).quantizationParams().getZeroPoint();

       Log.i(TAG, "=== Input: " + Arrays.toString(inputShape)
               + ", " + inputType + ", scale=" + inputScale + ", zp=" + inputZeroPoint);

        // ------- 輸入緩衝: 固定 3 x 256 x 256，每個元素 1 byte -------
        inputBuffer  = ByteBuffer.allocateDirect(3 * INPUT_SIZE * INPUT_SIZE);
        inputBuffer.order(ByteOrder.nativeOrder());

        // ------- 輸出緩衝: 動態依輸出 shape 算大小 -------
        int[] outputShape = interpreter.getOutputTensor(0).shape();
        outputType        = interpreter.getOutputTensor(0).dataType();
        outputQuantScale  = interpreter.getOutputTensor(0).quantizationParams().getScale();
        outputQuantZeroPoint = interpreter.getOutputTensor(0).quantizationParams().getZeroPoint();

        Log.i(TAG, "=== Output: " + Arrays.toString(outputShape)
                + ", " + outputType + ", scale=" + outputQuantScale + ", zp=" + outputQuantZeroPoint);

        // Product of all output dimensions, e.g. [1, 1000] gives 1000 elements, so float32 needs
        // 4000 bytes and a quantized type 1000.
        int numElements = 1;
        for (int s : outputShape) numElements *= s;

        int outBytes;
        if (outputType == DataType.FLOAT32) {
            outBytes = numElements * BYTES_PER_FLOAT;
            Log.i(TAG, "→ float32, 不需反量化");
        } else {
            outBytes = numElements * 1;   // uint8 / int8
            Log.i(TAG, "→ " + outputType + ", 反量化: y = (q - " + outputQuantZeroPoint + ") * " + outputQuantScale);
        }

        outputBuffer = ByteBuffer.allocateDirect(outBytes);
        outputBuffer.order(ByteOrder.nativeOrder());
        Log.i(TAG, "Allocated output: " + outBytes + " bytes");
    }


    private void initInterpreter(int num_threads) {
        File model = ResourceUtils.getFileFromRaw(this.context, MODEL_FILE.replace(".tflite", ""), MODEL_FILE);

        Delegate delegate_Cpu = XnnpackThreadFix.createDelegate(num_threads);
        cpuDelegate = delegate_Cpu;

        interpreterOptions = new Interpreter.Options();
        interpreterOptions.setNumThreads(num_threads);

        if (delegate_Cpu != null) {
            // 自建 XNNPACK 建立成功：關掉預設 XNNPACK 再掛上自建 delegate。
            interpreterOptions.setUseXNNPACK(false);
            interpreterOptions.addDelegate(delegate_Cpu);

            Log.i(TAG, "使用自建 XNNPACK delegate（" + num_threads + " 緒）");
        } else {
            // 自建建立失敗 → 退回預設 XNNPACK。
            interpreterOptions.setUseXNNPACK(true);
            Log.i(TAG, "\u26a0\ufe0f delegate 建立失敗，退回 Java 版 XNNPACK（會比較慢，但輸出應相同）");
        }
        // Throws if the model or delegate cannot be set up; the exception leaves the constructor
        // and isOK stays false.
        interpreter = new Interpreter(model, interpreterOptions);

        prepareBuffers();
        isOK = true;
    }

    /**
     * Only dimensions 1 to 3 are checked and the batch dimension is ignored: [1, 256, 256, 3]
     * gives true, [1, 3, 256, 256] false, and any other size throws.
     */
    public boolean isNhwc(Interpreter interpreter) {
        int[] shape = interpreter.getInputTensor(0).shape();
        if (shape.length != 4) {
            throw new IllegalStateException("輸入不是 4 維：" + Arrays.toString(shape));
        }

        int d1 = shape[1];
        int d2 = shape[2];
        int d3 = shape[3];

        // ========== 情況 1：NCHW ==========
        // shape = [1, 3, 256, 256]
        if (d1 == 3 && d2 == 256 && d3 == 256) {
            return false;   // NCHW
        }

        // ========== 情況 2：NHWC ==========
        // shape = [1, 256, 256, 3]
        // 最後一維才是 channel
        if (d1 == 256 && d2 == 256 && d3 == 3) {
            return true;    // NHWC
        }

        throw new IllegalStateException("認不得的輸入形狀：" + Arrays.toString(shape));
    }

    /**
     * isNhwc reads the interpreter that initInterpreter builds, so the two calls must stay in this
     * order.
     */
    public EdgeNpuClassifier(Context context) {
        this.context = context;
        initInterpreter(4);
        nhwc = isNhwc(interpreter);
        Log.e(TAG, "NHWC:" + nhwc);
    }

    @Override
    public void close() {
        // Fields are nulled so repeat calls do nothing; inference after close fails because
        // interpreter is null.
        if (interpreter != null) {
            interpreter.close();
            interpreter = null;
        }
        // The delegate is released only after the interpreter that used it has been closed.
        if (cpuDelegate != null) {
            XnnpackThreadFix.destroyDelegate(cpuDelegate);
            cpuDelegate = null;
        }
        Log.i(TAG, "JoyDepthClassifier closed");
    }

    @Override
    public float outputScale() {
        return outputQuantScale;
    }

    @Override
    public int outputZeroPoint() {
        return outputQuantZeroPoint;
    }

    private float inputScale = 0.0f;
    private int inputZeroPoint = 0;

    @Override
    public ByteBuffer recognizeImage_uint8(Buffer x) {
        // NCHW models get x converted by the native step into the shared inputBuffer, using the
        // input tensor's scale and zero point.
        if (!nhwc) {
            JNI_tool.preprocessNCHW256(x, inputBuffer, inputScale, inputZeroPoint);
            // Rewinding first lets the interpreter write the output from position 0.
            interpreter.run(inputBuffer, outputBuffer.rewind());
        } else {
            // NHWC input goes to the interpreter unchanged, as NnapiDepthClassifier passes it.
            interpreter.run(x, outputBuffer.rewind());
        }
        // The same buffer comes back on every call, rewound for reading, so the next call
        // overwrites it; the cast is needed because rewind is declared on Buffer.
        return (ByteBuffer) outputBuffer.rewind();
    }

}
