package com.bellemex.eyez.internal;

import android.os.Build;
import android.util.Log;

import java.util.Arrays;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.Tensor;

/**
 * The support checks only compare API levels and do not probe the device hardware.
 */
public class TF_helper {

    /**
     * 检查当前设备是否应该支持 GPU 加速。
     * 这个检查基于 Android 版本。在实际应用中，可能需要更复杂的检查来确定设备是否支持 OpenGL ES 3.1。
     * @return 如果设备可能支持 GPU 加速，则返回 true，否则返回 false。
     */
    public static boolean isGpuSupported() {
        // Android 8.1 (Oreo MR1) 开始对 OpenGL ES 3.1 有更广泛的支持
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
    }

    /**
     * 检查当前设备是否应该支持 NNAPI。
     * NNAPI 是在 Android 8.1 (Oreo MR1, API 级别 27) 中引入的。
     * @return 如果设备可能支持 NNAPI，则返回 true，否则返回 false。
     */
    public static boolean isNnApiSupported() {
        // Android 8.1 (Oreo MR1) 开始支持 NNAPI
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
    }

    /**
     * Logs the index, name, shape and type of every input and output tensor under tag "TTT",
     * whatever SDK_Settings.show_log says.
     */
    public static void show_tf_info(Interpreter tflite){
        for (int i = 0; i < tflite.getInputTensorCount(); i++) {
            Tensor inputTensor = tflite.getInputTensor(i);
            Log.e("TTT","index:"+i+",Name: "+inputTensor.name() + ",Shape: "+ Arrays.toString(inputTensor.shape())+",type: " + inputTensor.dataType());
        }
        for (int i = 0; i < tflite.getOutputTensorCount(); i++) {
            Tensor inputTensor = tflite.getOutputTensor(i);
            Log.e("TTT","Index: " + i + ",Name: " + inputTensor.name() + ",Shape: "+Arrays.toString(inputTensor.shape())+",type:"+ inputTensor.dataType());
        }
    }

}
