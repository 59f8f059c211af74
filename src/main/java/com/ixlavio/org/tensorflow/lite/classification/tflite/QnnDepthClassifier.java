/*
 * Runs a depth model through an interpreter from InterpreterFactory. It tries a QNN interpreter on
 * its own model file and falls back to a CPU interpreter on a per-tensor model when the QNN
 * factory returns null. The constructor sets the interpreter, then allocateBuffers sizes direct
 * buffers from tensor 0, then isNhwcInput records the layout. On each inference,
 * recognizeImage_uint8 quantizes the caller's interleaved image into inputBuffer with JNI_tool,
 * going through hwcScratch and hwcToChw first when the model expects planar channels, and returns
 * the shared output buffer; close hands release to the holder.
 */
package com.ixlavio.org.tensorflow.lite.classification.tflite;

import android.content.Context;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.tensorflow.lite.DataType;
import org.tensorflow.lite.Interpreter;

import com.bellemex.eyez.internal.JNI_tool;

public final class QnnDepthClassifier extends Classifier {

    private static final String QNN_MODEL_FILE = "edge_qnn_v2.tflite";
    private static final String CPU_MODEL_FILE = "edge_npu_cpu_pertensor.tflite";
    private static final int INPUT_SIZE = 256;        // 模型輸入大小 (256x256)
    private ByteBuffer inputBuffer;
    private ByteBuffer outputBuffer;
    /**
     * Allocated lazily on the first NCHW inference with inputBuffer's capacity and reused
     * afterwards; it stays null for NHWC models.
     */
    private ByteBuffer hwcScratch;                 // NCHW 模型用的交錯暫存區

    private float inputScale  = 0.0f;           //輸入張量的縮放參數
    private int   inputZeroPoint = 0;           //輸入張量的零點

    private DataType outputType;                  //輸出張量的型別與量化參數
    private float    outputScale;
    private int      outputZeroPoint;

    // ---- QNN 相關物件 ----
    private Interpreter interpreter;                //tflite parser

    // 統一的 interpreter handle
    private InterpreterHolder modelHandle;

    /**
     * True only when the QNN factory produced a handle.
     */
    private boolean usingQnn = false; //是否有用到QNN的標記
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

        // 256*256*3 = 196608 bytes, one per element; for both layouts this is the buffer the
        // interpreter actually reads.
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
        // Element count is the product of the output dimensions. For example, [1, 256, 256, 1]
        // gives 65536, allocated as 262144 bytes for FLOAT32 or 65536 bytes for other types.
        for (int dim : outputShape) {
            elementCount *= dim;
        }

        // 根據輸出類型決定緩衝區大小
        if (outputType == org.tensorflow.lite.DataType.FLOAT32) {
            // 已經是float，直接使用
            outputBuffer = ByteBuffer.allocateDirect(1 * elementCount * 4);
        } else {
            // 量化類型，需要反量化
            outputBuffer = ByteBuffer.allocateDirect(1 * elementCount);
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

    public QnnDepthClassifier(Context context) {
        this.context = context;

        // 使用 InterpreterFactory 建立 interpreter
        modelHandle = InterpreterFactory.createQnnInterpreter(context, QNN_MODEL_FILE, TAG);
        // isOK and usingQnn are set only on the QNN path; the CPU fallback leaves them untouched.
        if (modelHandle != null) {
            isOK = true;
            usingQnn = true;
        } else {
            // 如果 QNN 不可用，自動降級到 CPU
            modelHandle = InterpreterFactory.createCpuInterpreter(context, CPU_MODEL_FILE, TAG);
        }

        // The interpreter must be taken from the handle before allocateBuffers and isNhwcInput,
        // which both read it.
        interpreter = modelHandle.interpreter;

        allocateBuffers();

        nhwc = isNhwcInput(interpreter);
        Log.e(TAG, "NHWC: " + nhwc + ", Using QNN: " + usingQnn);
    }

    public boolean isUsingQnn() {
        return usingQnn;
    }

    @Override
    public void close() {
        // Only the holder is closed here; the interpreter field is not touched separately.
        if (modelHandle != null) {
            modelHandle.close();
        }
        Log.i(TAG, "JoyDepthClassifierQnn closed");
    }



    /**
     * Output quantization from allocateBuffers; a raw output byte q dequantizes to (q - zp) *
     * scale.
     */
    @Override
    public float outputScale() { return outputScale; }
    @Override
    public int   outputZeroPoint() { return outputZeroPoint; }

    // ----------------------------↓↓↓--------量化預處理--------↓↓↓----------------------------------------

    // 推論：輸入 quantized bytes，回傳輸出張量的原始資料
    @Override
    public ByteBuffer recognizeImage_uint8(Buffer imgData) {

        // imgData is interleaved HWC and is quantized with the input tensor's scale and zero
        // point; for NCHW models the quantized bytes are then reordered into planar CHW.
        if (!nhwc) {
            // ---------------- NCHW 模型 ----------------
            // Java buffer is Interleaved HWC
            if (hwcScratch == null) {
                hwcScratch = ByteBuffer.allocateDirect(inputBuffer.capacity());
                hwcScratch.order(ByteOrder.nativeOrder());
            }
            // The scratch buffer receives the quantized interleaved bytes, which hwcToChw then
            // rearranges into inputBuffer, so inputBuffer ends up in channel-planar order.
            JNI_tool.quantizeRgbNHWC(imgData, hwcScratch, inputScale, inputZeroPoint);
            hwcToChw(hwcScratch, inputBuffer);
            interpreter.run(inputBuffer, outputBuffer.rewind());
        } else {
            // ---------------- NHWC 模型 ----------------
            // Java buffer is Interleaved HWC
            // 直接使用
            JNI_tool.quantizeRgbNHWC(imgData, inputBuffer, inputScale, inputZeroPoint);
            interpreter.run(inputBuffer, outputBuffer.rewind());
        }

        // Rewound so the caller reads from position 0; this shared buffer is overwritten by the
        // next call.
        return (ByteBuffer) outputBuffer.rewind();
    }

    // 將交錯 HWC 位元組重排為平面 CHW
    private static void hwcToChw(ByteBuffer src, ByteBuffer dst) {
        // Each channel occupies one plane of 256*256 = 65536 bytes in dst.
        int plane = INPUT_SIZE * INPUT_SIZE;
        for (int i = 0; i < plane; i++) {
            for (int c = 0; c < 3; c++) {
                // Absolute get and put leave both buffer positions unchanged. For pixel i = 1 and
                // channel c = 2, source index 1*3+2 = 5 moves to 2*65536+1 = 131073.
                dst.put(c * plane + i, src.get(i * 3 + c));
            }
        }
    }


}
