/*
 * Runs the same model through a QNN NPU delegate set up by NpuModelLoader, and falls back to CPU
 * XNNPACK whenever an NPU step fails. initNpu loads the model into a mapped buffer, checks that
 * the app's native library directory has files, and asks the loader for an interpreter with
 * QNN_NPU as the only accelerator choice. Each failure point calls fallbackToCpu, which rebuilds
 * the options and the interpreter from the model file. Both paths end in allocateBuffers, which
 * sizes the reusable output buffer and records the output quantization. The constructor then sets
 * the inherited nhwc flag from the input shape.
 */
package com.ixlavio.org.tensorflow.lite.classification.tflite;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.util.Arrays;
import java.util.Map;

import org.tensorflow.lite.DataType;
import org.tensorflow.lite.Delegate;
import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.Tensor;

import telviro.ResourceUtils;

public final class NpuClassifier extends Classifier {
    private static final String MODEL_FILE_NAME = "model_opt.tflite";
    private static final int INPUT_SIZE = 256;
    private Interpreter interpreter;
    private Interpreter.Options options;
    /**
     * Set only when the CPU fallback created a custom XNNPACK delegate; close destroys it through
     * XnnpackThreadFix.
     */
    private Delegate cpuDelegate;
    /**
     * Delegates returned by the loader, keyed by accelerator, and kept so close can release each
     * of them after the interpreter.
     */
    private Map<AcceleratorType, Delegate> npuDelegates;
    private ByteBuffer inputBuffer;
    private ByteBuffer outputBuffer;
    private float inputQuantScale=0.0f;
    private int inputQuantZeroPoint=0;
    private float outputQuantScale;
    private int outputQuantZeroPoint;
    private Context context;
    private DataType outputDataType ;

    /**
     * Reads tensor 0 metadata from whichever interpreter initNpu or fallbackToCpu built, so it
     * must run only after that interpreter is final.
     */
    private void allocateBuffers() {
        int[] inputShape = interpreter.getInputTensor(0).shape();  // 例如 [1,256,256,3]
        DataType inputType = interpreter.getInputTensor(0).dataType();
        inputQuantScale = interpreter.getInputTensor(0).quantizationParams().getScale();
        inputQuantZeroPoint = interpreter.getInputTensor(0).quantizationParams().getZeroPoint();
        Log.i(TAG, "=== NPU Input: " + Arrays.toString(inputShape) +
                ", " + inputType + ", scale=" + inputQuantScale + ", zp=" + inputQuantZeroPoint);
        inputBuffer = ByteBuffer.allocateDirect(INPUT_SIZE * INPUT_SIZE * 3);
        inputBuffer.order(ByteOrder.nativeOrder());
        Tensor outputTensor = interpreter.getOutputTensor(0);
        int[] outputShape = outputTensor.shape();   // 例如 [1,256,256,1]
        outputDataType = outputTensor.dataType();  // INT8 或 UINT8 或 FLOAT32
        outputQuantScale = outputTensor.quantizationParams().getScale();
        outputQuantZeroPoint = outputTensor.quantizationParams().getZeroPoint();
        Log.i(TAG, "=== NPU Output: " + Arrays.toString(outputShape) +
                ", " + outputDataType + ", scale=" + outputQuantScale + ", zp=" + outputQuantZeroPoint);
        //--- 配置輸出 buffer ----
        int numElements = 1;
        // The element count is the product of dims, e.g. [1,256,256,1] gives 65536; that is 262144
        // bytes with FLOAT32 and 65536 bytes otherwise.
        for (int dim : outputShape) {
            numElements *= dim;
        }
        int bytesPerElement;
        if (outputDataType == DataType.FLOAT32) {
            // FLOAT32 直接輸出原始值
            bytesPerElement = 4;
            Log.i(TAG, "→ float32, 不需反量化");
        } else {
            bytesPerElement = 1; // INT8 / UINT8
            Log.i(TAG, "→ " + outputDataType + ", 反量化: y = (q - " +
                    outputQuantZeroPoint + ") * " + outputQuantScale);
        }
        int outputBufferSize = numElements * bytesPerElement;
        outputBuffer = ByteBuffer.allocateDirect(outputBufferSize);
        outputBuffer.order(ByteOrder.nativeOrder());
        Log.i(TAG, "NPU Allocated output: " + outputBufferSize + " bytes");

    }
    /**
     * Accepts only [N,3,256,256], which returns false, and [N,256,256,3], which returns true; any
     * other rank-4 shape, or a rank other than 4, throws IllegalStateException.
     */
    public boolean isNhwcLayout(Interpreter interpreter) {
        Tensor inputTensor = interpreter.getInputTensor(0);
        int[] inputShape = inputTensor.shape();

        if (inputShape.length != 4) {
            throw new IllegalStateException("輸入不是 4 維：" + Arrays.toString(inputShape));
        }

        int dim1 = inputShape[1];
        int dim2 = inputShape[2];
        int dim3 = inputShape[3];

        // NCHW: [N, 3, H, W]
        if (dim1 == 3 && dim2 == 256 && dim3 == 256) {
            return false; // is_nhwc = false
        }
        // NHWC: [N, H, W, 3]
        else if (dim1 == 256 && dim2 == 256 && dim3 == 3) {
            return true;  // is_nhwc = true
        }

        throw new IllegalStateException("認不得的輸入形狀：" + Arrays.toString(inputShape));
    }
    /**
     * Every branch of initNpu leaves interpreter set, through the NPU or the fallback, unless
     * fallbackToCpu itself throws; the layout check depends on it.
     */
    public NpuClassifier(Context activity) {
        super();
        context = activity;
        initNpu();

        nhwc = isNhwcLayout(interpreter );
        Log.e(TAG,"NPU NHWC: "+nhwc );

    }

    /**
     * Rebuilds everything with 4 threads, using the custom XNNPACK delegate when createDelegate
     * returns non-null and the built-in XNNPACK otherwise. Exceptions here are not caught and
     * leave the constructor.
     */
    private void fallbackToCpu() {
        // NPU 初始化失敗，降級到 CPU XNNPACK 模式
        Log.w(TAG, "NPU 不可用，降級使用 CPU");
        File outputFile=ResourceUtils.getFileFromRaw(context, MODEL_FILE_NAME.replace(".tflite",""), MODEL_FILE_NAME);
        options= new Interpreter.Options();
        options.setNumThreads(4);
        Delegate xnnpackDelegate = XnnpackThreadFix.createDelegate(4);
        if (xnnpackDelegate != null) {
            // Stored so close can destroy it; with the built-in XNNPACK, cpuDelegate stays null.
            cpuDelegate = xnnpackDelegate;
            // The built-in XNNPACK is switched off so only the custom delegate applies.
            options.setUseXNNPACK(false);
            options.addDelegate(xnnpackDelegate);
            Log.i(TAG, "降級使用自建 XNNPACK delegate（4 緒）");
        } else {
            options.setUseXNNPACK(true);
            Log.i(TAG, "降級使用預設 XNNPACK");
        }

        interpreter = new Interpreter(outputFile, options);
        allocateBuffers();

    }
    private void initNpu() {
        // 1. 載入模型
        File outputFile=ResourceUtils.getFileFromRaw(context, MODEL_FILE_NAME.replace(".tflite",""), MODEL_FILE_NAME);

        // first is the mapped model bytes; second is passed as the last argument of
        // createInterpreter.
        Pair<MappedByteBuffer, String> modelLoaded;
        try {
            modelLoaded = NpuModelLoader.loadModel(outputFile);
        } catch (Exception e) {
            Log.e(TAG, "NPU 模型載入失敗: " + e.getMessage());
            fallbackToCpu();
            return;
        }

        // 2. 列出 native library 目錄下的檔案
        String nativeLibDir = context.getApplicationInfo().nativeLibraryDir;
        File libDir = new File(nativeLibDir);
        File[] files = libDir.listFiles();

        // listFiles returns null when the path is not a readable directory, and both null and an
        // empty listing skip the NPU.
        if (files == null || files.length == 0) {
            Log.e(TAG, "QNN libraries not found in: " + nativeLibDir);
            fallbackToCpu();
            return;
        }

        // 3. 配置加速器：QNN_NPU
        AcceleratorType[] acceleratorPriority = {AcceleratorType.QNN_NPU};
        AcceleratorType[][] acceleratorPriorities = new AcceleratorType[][]{
                acceleratorPriority
        };

        try {
            Pair<Interpreter, Map<AcceleratorType, org.tensorflow.lite.Delegate>> result =
                    NpuModelLoader.createInterpreter(
                            modelLoaded.first,
                            acceleratorPriorities,
                            1,
                            context.getApplicationInfo().nativeLibraryDir,
                            context.getCacheDir().getAbsolutePath(),
                            modelLoaded.second
                    );

            // A null pair or a null interpreter counts as NPU failure.
            if (result == null || result.first == null) {
                Log.e(TAG, "NPU 初始化失敗: 解釋器創建返回 null");
                fallbackToCpu();
                return;
            }
            interpreter = result.first;
            Map<AcceleratorType, org.tensorflow.lite.Delegate> createdDelegateMap = result.second;
            npuDelegates = createdDelegateMap;
            // An interpreter without any NPU delegate is closed and discarded, so the CPU path
            // builds its own; npuDelegates still holds the empty map, which close iterates over
            // without effect.
            if (createdDelegateMap.isEmpty()) {
                Log.e(TAG, "NO NPU: 未找到 NPU delegate");
                interpreter.close();
                interpreter = null;
                fallbackToCpu();
                return;
            }
            Log.i(TAG, "NPU Delegate 建立成功: " + createdDelegateMap.toString());

            // Buffers are sized only once the interpreter is final; in this class isOK is set only
            // on this NPU success path.
            allocateBuffers();
            this.isOK = true;
        } catch (Exception e) {
            Log.e(TAG, "NPU 初始化異常: " + e.getMessage());
            fallbackToCpu();
        }
    }

    /**
     * The interpreter is closed first, then the CPU delegate, then every NPU delegate, so no
     * delegate is released while the interpreter still uses it; the fields are nulled so a
     * repeated close does nothing.
     */
    @Override
    public void close() {
        // 1. 关闭TFLite解释器（NPU/CPU通用）
        if (interpreter != null) {
            interpreter.close();
            interpreter = null;
        }
        if (cpuDelegate != null) {
            XnnpackThreadFix.destroyDelegate(cpuDelegate);
            cpuDelegate = null;
        }
        if (npuDelegates != null) {
            for (Delegate d : npuDelegates.values()) {
                d.close();
            }
            npuDelegates = null;
        }
        Log.i(TAG, "OldDepthClassifierNPU closed");
    }

    /**
     * Valid only after allocateBuffers has run; a raw byte q dequantizes as (q - zeroPoint) *
     * scale, e.g. q=138, zp=128, scale=0.05 gives 0.5.
     */
    @Override
    public float outputScale() {
        return outputQuantScale;
    }
    @Override
    public int outputZeroPoint() {
        return outputQuantZeroPoint;
    }
    /**
     * One output buffer is reused: it is rewound before run so writing starts at 0, and rewound
     * after so the caller reads from 0. The next call changes its contents, so copy them out first
     * if they must be kept.
     */
    @Override
    public ByteBuffer recognizeImage_uint8(
            Buffer inputImage) {
        interpreter.run(inputImage, outputBuffer.rewind());
        return (ByteBuffer) outputBuffer.rewind();
    }
}
