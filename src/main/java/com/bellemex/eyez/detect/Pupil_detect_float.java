/*
 * Locates a pupil inside an eye region of a frame with a TensorFlow Lite model. The region is
 * cropped and resized to 64x64 grayscale bytes and run through the model. The first two of its ten
 * outputs are taken as normalised x and y and mapped back to frame coordinates. The constructor
 * copies the model from a raw resource when the file is missing and adds a GPU delegate if
 * Camera_helper.use_gpu is set. It also allocates the input and output buffers that every detect
 * call reuses. release must come after the last detect.
 */
package com.bellemex.eyez.detect;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;

import com.bellemex.eyez.Camera_helper;
import com.bellemex.eyez.FrameData;
import com.bellemex.eyez.R;
import com.bellemex.eyez.internal.JNI_tool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.gpu.GpuDelegate;

public class Pupil_detect_float {
    private Interpreter pupil_blaze_Interpreter;
    private Context context;

    /**
     * Model input is 64x64, so each call feeds 4096 grayscale bytes.
     */
    private final int EYE_INPUT_SIZE = 64;
    private ByteBuffer inputFeature0;
    private ByteBuffer result;

    private byte[] tensor_datas;
    /**
     * Holds all ten model outputs; detect reads only indices 0 and 1.
     */
    private float[] result_array = new float[10];

    private GpuDelegate gpuDelegate = null;
    private int[] pixels = new int[640 * 640];

    public Pupil_detect_float(Context context) {
        this.context = context;

        String model_path = context.getFilesDir().getAbsolutePath() + java.io.File.separator + "pupil_cpu_extreme.tflite";
        File model_file = new File(model_path);
        if (!model_file.exists()) {
            copy_file(context, model_file, R.raw.pupil_cpu_extreme);
        }

        Interpreter.Options options = new Interpreter.Options();
        if (Camera_helper.use_gpu) {
            gpuDelegate = new GpuDelegate();
            options.addDelegate(gpuDelegate);   //是否开启GPU
        }
        // All cores but one, at least one thread.
        options.setNumThreads(Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
        pupil_blaze_Interpreter = new Interpreter(model_file, options);

        // 1 * 64 * 64 * 1 = 4096 bytes, one uint8 per pixel, matching tensor_datas.
        inputFeature0 = ByteBuffer.allocateDirect(1 * 64 * 64 * 1);
        tensor_datas = new byte[64 * 64];
        inputFeature0.order(ByteOrder.nativeOrder());
        inputFeature0.rewind();

        // 1 * 10 * 4 = 40 bytes, room for ten floats.
        result = ByteBuffer.allocateDirect(1 * 10 * 4);
        result.order(ByteOrder.nativeOrder());
        result.rewind();
    }

    /**
     * Returns a new PointF each call; for output x = 0.5, width = 40 and x = 100, the pupil x is
     * 0.5 * 40 + 100 = 120.
     */
    public PointF detect(FrameData frameData, int x, int y, int width, int height) {
        JNI_tool.cropAndLoadGrayUint8(frameData.getCurrentBuffer(), frameData.getCurrentWidth(), frameData.getCurrentHeight(),
                x, y, width, height, EYE_INPUT_SIZE, EYE_INPUT_SIZE, tensor_datas);

        JNI_tool.write_buffer_uint8(inputFeature0, tensor_datas, tensor_datas.length);
        pupil_blaze_Interpreter.run(inputFeature0, result);
        // Rewinds so the conversion reads from the first output byte.
        result.rewind();
        JNI_tool.byte_buffer_to_float(result, result_array, result_array.length);

        float mx = result_array[0] * width + x;
        float my = result_array[1] * height + y;

        return new PointF(mx, my);
    }

    /**
     * Closes the interpreter before its delegate and nulls both, so a second call does nothing.
     */
    public void release() {
        if (pupil_blaze_Interpreter != null) {
            pupil_blaze_Interpreter.close();
            pupil_blaze_Interpreter = null;
        }
        if (gpuDelegate != null) {
            gpuDelegate.close();
            gpuDelegate = null;
        }
    }

    private void copy_file(Context context, File file_pt, int resID) {
        // The resource stream is opened before the try, so a failure here reaches the constructor
        // instead of the catch.
        InputStream ins = context.getResources().openRawResource(resID);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file_pt);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = ins.read(buffer)) > 0) {

                fos.write(buffer, 0, read);
            }
            fos.close();
        } catch (Exception e) {
            // Logged, and the partial file is removed so the next start copies it again.
            Log.e("IR_Face_detect", "Failed to copy model file", e);
            file_pt.delete();
        } finally {
            try {
                ins.close();
            } catch (Exception ignored) {
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
