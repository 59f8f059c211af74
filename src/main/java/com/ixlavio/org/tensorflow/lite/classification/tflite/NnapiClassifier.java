/*
 * Runs a TensorFlow Lite model through the NNAPI delegate, and switches to a CPU XNNPACK delegate
 * when the NNAPI delegate cannot be created or added. The constructor loads the model file,
 * configures the delegate, builds the interpreter, and then reads the tensor metadata. From that
 * metadata it sizes a reusable direct output buffer and records the output quantization scale and
 * zero point. It then checks the input shape to set the inherited nhwc flag. Each inference call
 * writes into that same output buffer and returns it, and close releases the interpreter before
 * the delegates it used.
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
import org.tensorflow.lite.Tensor;
import org.tensorflow.lite.nnapi.NnApiDelegate;

import telviro.Realtime_2dto3d;
import telviro.ResourceUtils;

public final class NnapiClassifier extends Classifier {
    private static final String MODEL_FILE_NAME = "model_opt.tflite";
    /**
     * Input side length; the input buffer is sized from it as 256*256*3 = 196608 bytes, while the
     * layout check compares against the literal 256.
     */
    private static final int INPUT_SIZE = 256;
    private Interpreter interpreter;
    private Interpreter.Options options;
    private ByteBuffer inputBuffer;
    private ByteBuffer outputBuffer;
    /**
     * Filled by allocateBuffers from input tensor 0's quantization parameters.
     */
    private float inputQuantScale=0.0f;
    private int inputQuantZeroPoint=0;
    /**
     * Output quantization, exposed through outputScale and outputZeroPoint so callers can turn a
     * raw byte q into (q - zeroPoint) * scale.
     */
    private float outputQuantScale;
    private int outputQuantZeroPoint;
    /**
     * close releases whichever of these is non-null, so each must stay referenced here for as long
     * as the interpreter uses it.
     */
    private NnApiDelegate nnApiDelegate = null;
    private Delegate xnnpackDelegate = null;
    private Context context;
    private DataType outputDataType ;

    /**
     * Must run after the interpreter exists; it sizes the buffers from the loaded model's tensor
     * metadata rather than fixed values.
     */
    private void allocateBuffers() {
        int[] inputShape = interpreter.getInputTensor(0).shape();  // 例如 [1,256,256,3]
        DataType inputType = interpreter.getInputTensor(0).dataType();
        inputQuantScale = interpreter.getInputTensor(0).quantizationParams().getScale();
        inputQuantZeroPoint = interpreter.getInputTensor(0).quantizationParams().getZeroPoint();
        Log.i(TAG, "=== NNAPI Input: " + Arrays.toString(inputShape) +
                ", " + inputType + ", scale=" + inputQuantScale + ", zp=" + inputQuantZeroPoint);
        inputBuffer = ByteBuffer.allocateDirect(INPUT_SIZE * INPUT_SIZE * 3);
        inputBuffer.order(ByteOrder.nativeOrder());
        Tensor outputTensor = interpreter.getOutputTensor(0);
        int[] outputShape = outputTensor.shape();   // 例如 [1,256,256,1]
        outputDataType = outputTensor.dataType();  // INT8 或 UINT8 或 FLOAT32
        outputQuantScale = outputTensor.quantizationParams().getScale();
        outputQuantZeroPoint = outputTensor.quantizationParams().getZeroPoint();
        Log.i(TAG, "=== NNAPI Output: " + Arrays.toString(outputShape) +
                ", " + outputDataType + ", scale=" + outputQuantScale + ", zp=" + outputQuantZeroPoint);
        //--- 配置輸出 buffer ----
        int numElements = 1;
        // The element count is the product of all dims, e.g. [1,256,256,1] gives 1*256*256*1 =
        // 65536.
        for (int dim : outputShape) {
            numElements *= dim;
        }
        int bytesPerElement;
        // FLOAT32 takes 4 bytes per element, so 65536 elements need 262144 bytes; every other type
        // is given 1 byte, matching INT8 and UINT8.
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
        // The same buffer is reused by every inference call, so it is allocated once here.
        outputBuffer = ByteBuffer.allocateDirect(outputBufferSize);
        outputBuffer.order(ByteOrder.nativeOrder());
        Log.i(TAG, "NNAPI Allocated output: " + outputBufferSize + " bytes");

    }
    /**
     * Accepts only two rank-4 input shapes: [N,3,256,256] returns false and [N,256,256,3] returns
     * true, with the batch dim unchecked; e.g. [1,224,224,3] or [1,256,256] throws
     * IllegalStateException.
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
     * initInterpreter must run first because the layout check reads the interpreter; exceptions
     * from model loading, interpreter creation or the layout check leave the constructor.
     */
    public NnapiClassifier(Context activity) {
        super();
        context = activity;
        initInterpreter();

        nhwc = isNhwcLayout(interpreter );
        Log.e(TAG,"NNAPI NHWC: "+nhwc );

    }

    /**
     * Builds options with 4 threads and tries NNAPI; any exception while creating or adding that
     * delegate switches to the CPU path before the interpreter is created.
     */
    private void initInterpreter() {
        //--- 載入模型並創建 Interpreter ---
        File outputFile=ResourceUtils.getFileFromRaw(context, MODEL_FILE_NAME.replace(".tflite",""), MODEL_FILE_NAME);
        options= new Interpreter.Options();
        options.setNumThreads(4);

        // 建立 NNAPI delegate
        try {
            // create an instance of NnApi Delegate for inference acceleration
            NnApiDelegate.Options nnApiOptions = new NnApiDelegate.Options();
            // With nnapi_basic set, the delegate uses default options; otherwise the accelerator
            // name, cache dir and model token are each applied only when non-null, so an unset
            // value keeps the NNAPI default.
            if (Realtime_2dto3d.nnapi_basic) {
                nnApiDelegate = new NnApiDelegate(nnApiOptions);
            } else {
                if(Realtime_2dto3d.AcceleratorName!=null)
                    nnApiOptions.setAcceleratorName(Realtime_2dto3d.AcceleratorName);
                if(Realtime_2dto3d.get_catch_dir()!=null)
                    nnApiOptions.setCacheDir(Realtime_2dto3d.get_catch_dir());
                if(Realtime_2dto3d.model_token!=null)
                    nnApiOptions.setModelToken(Realtime_2dto3d.model_token);

                nnApiDelegate = new NnApiDelegate(nnApiOptions);
            }
            options.addDelegate(nnApiDelegate);
            Log.i(TAG, "使用 NNAPI Delegate");

        } catch (Exception e) {
            // 建立失敗，嘗試回退到 CPU 模式
            Log.e(TAG, "NNAPI Delegate 建立失敗，降級使用 CPU: " + e.getMessage());
            options.setNumThreads(4);
            // 嘗試自建 XNNPACK delegate（帶線程數）
            xnnpackDelegate = XnnpackThreadFix.createDelegate(4);
            if (xnnpackDelegate != null) {
                // The built-in XNNPACK is turned off while the custom delegate is added, so only
                // the custom one applies.
                options.setUseXNNPACK(false);  // 禁用預設
                options.addDelegate(xnnpackDelegate);
                Log.i(TAG, "降級使用自建 XNNPACK delegate（4 緒）");
            } else {
                options.setUseXNNPACK(true);   // 回退到預設
                Log.i(TAG, "降級使用預設 XNNPACK");
            }
        }

        // This line is outside the try, so a failure here propagates to the constructor;
        // allocateBuffers has to follow because it reads this interpreter's tensors.
        interpreter = new Interpreter(outputFile, options);
        allocateBuffers();
        this.isOK = true;
    }

    /**
     * The interpreter is closed before its delegates, since a delegate must outlive any
     * interpreter bound to it; each field is nulled, so a second close does nothing.
     */
    @Override
    public void close() {
        // 1. 关闭TFLite解释器
        if (interpreter != null) {
            interpreter.close();
            interpreter = null;
        }

        // 2. 关闭NNAPI委托
        if (nnApiDelegate != null) {
            nnApiDelegate.close();
            nnApiDelegate = null;
        }

        // 3. 关闭XNNPACK委托
        if (xnnpackDelegate != null) {
            XnnpackThreadFix.destroyDelegate(xnnpackDelegate);
            xnnpackDelegate = null;
        }

            Log.i(TAG, "OldDepthClassifierNNAPI closed");
    }
    @Override
    public float outputScale() {
        return outputQuantScale;
    }
    @Override
    public int outputZeroPoint() {
        return outputQuantZeroPoint;
    }
    /**
     * outputBuffer is rewound before run so the interpreter writes from position 0, and rewound
     * again so the caller reads from the start. The same buffer is returned on every call, so the
     * next inference overwrites it. inputImage must match the size and type of the model's input
     * tensor.
     */
    @Override
    public ByteBuffer recognizeImage_uint8(
            Buffer inputImage) {
        interpreter.run(inputImage, outputBuffer.rewind());
        return (ByteBuffer) outputBuffer.rewind();
    }
}
