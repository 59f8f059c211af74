/*
 * Runs a TensorFlow Lite landmark model on a grayscale crop of a frame region and maps 68
 * predicted points back into frame coordinates. The constructor copies the model from a raw
 * resource into app storage when it is missing. It then builds the interpreter, adding a GPU
 * delegate when Camera_helper.use_gpu is set, and allocates buffers that every detect call reuses.
 * detect crops and resizes the region to 112x112 uint8 pixels in native code, runs the model, and
 * scales the normalised outputs by the region size. The returned array is the same instance each
 * time, so the next detect overwrites it; release must be the last call.
 */
package com.bellemex.eyez.detect;

import android.content.Context;
import android.graphics.Rect;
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
import org.tensorflow.lite.Tensor;
import org.tensorflow.lite.gpu.GpuDelegate;

public class Face68TFLite_float implements Face68TFLite_base {
    private Context context;
    private Interpreter Face68_Interpreter;

    private Interpreter.Options options; //运行模型参数
    private GpuDelegate gpuDelegate = null;
    private int IMG_SIZE_FACE;
    private int[] face_colors;
    private int zp;
    private float scale;
    private ByteBuffer inputFeature0;
    private byte[] pixels;
    private ByteBuffer result;
    /**
     * Holds 136 values, 68 points times two, laid out as x0, y0, x1, y1 and so on.
     */
    private float[] float_results = new float[136];

    private int roi_w;
    private int roi_h;

    private float[][] points = new float[68][2];

    public Face68TFLite_float(Context context) {
        face_colors = new int[640 * 640];
        this.context = context;
        IMG_SIZE_FACE = 112;
        // One grayscale byte per model input pixel, 112 * 112 = 12544 bytes.
        pixels = new byte[IMG_SIZE_FACE * IMG_SIZE_FACE];

        String model_path = context.getFilesDir().getAbsolutePath() + java.io.File.separator + "face68_112x112_fp16.tflite";
        File model_file = new File(model_path);
        // The copy happens only when the file is absent, so later starts reuse the stored model.
        if (!model_file.exists()) {
            copy_file(context, model_file, R.raw.face68_112x112_fp16);
        }

        options = new Interpreter.Options();              //运行模型参数
        if (Camera_helper.use_gpu) {
            gpuDelegate = new GpuDelegate();
            options.addDelegate(gpuDelegate);   //是否开启GPU
        }
        // Uses all cores but one, and never fewer than one; 8 cores give 7 threads and 1 core
        // gives 1.
        options.setNumThreads(Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
        Face68_Interpreter = new Interpreter(model_file, options);

        Tensor.QuantizationParams pre2 = Face68_Interpreter.getOutputTensor(0).quantizationParams();
        scale = pre2.getScale();
        zp = pre2.getZeroPoint();

        // Sized to match pixels exactly, 12544 bytes with one uint8 per pixel.
        inputFeature0 = ByteBuffer.allocateDirect(IMG_SIZE_FACE * IMG_SIZE_FACE);
        inputFeature0.order(ByteOrder.nativeOrder());
        inputFeature0.rewind();

        // 68 * 2 * 4 = 544 bytes, room for 136 four-byte floats.
        result = ByteBuffer.allocateDirect(68 * 2 * 4);
        result.order(ByteOrder.nativeOrder());
        result.rewind();
    }

    @Override
    public void release() {
        if (Face68_Interpreter != null) {
            Face68_Interpreter.close();
            Face68_Interpreter = null;
        }
        if (gpuDelegate != null) {
            gpuDelegate.close();
            gpuDelegate = null;
        }
    }

    @Override
    public float[][] detect(FrameData frame_data, Rect roi) {
        roi_w = roi.width();
        roi_h = roi.height();

        // Crops roi from the current frame and resizes it to 112x112 grayscale bytes in one native
        // step, writing into pixels.
        JNI_tool.cropAndLoadGrayUint8(frame_data.getCurrentBuffer(), frame_data.getCurrentWidth(), frame_data.getCurrentHeight(),
                roi.left, roi.top, roi_w, roi_h, IMG_SIZE_FACE, IMG_SIZE_FACE, pixels);

        JNI_tool.write_buffer_uint8(inputFeature0, pixels, pixels.length);
        Face68_Interpreter.run(inputFeature0, result);
        // Rewinds so the float conversion reads from the first output byte.
        result.rewind();
        JNI_tool.byte_buffer_to_float(result, float_results, float_results.length);

        float w = roi.width();
        // Outputs are fractions of the region; for x = 0.5, a width of 100 and left = 20, the
        // result is 0.5 * 100 + 20 = 70.
        for (int i = 0; i < 68; i++) {
            points[i][0] = float_results[i * 2] * w + roi.left;
            points[i][1] = float_results[i * 2 + 1] * roi_h + roi.top;
        }
        return points;
    }

    /**
     * Streams the raw resource into the target file in 1024-byte chunks.
     */
    private void copy_file(Context context, File file_pt, int resID) {
        try (InputStream ins = context.getResources().openRawResource(resID);
             FileOutputStream fos = new FileOutputStream(file_pt)) {
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream, which ends the loop.
            while ((read = ins.read(buffer)) > 0) {

                fos.write(buffer, 0, read);
            }
            fos.close();
        } catch (Exception e) {
            // A failed copy is logged and the partial file removed so a later run copies it again.
            // The constructor still goes on to load model_file.
            Log.e("IR_Face_detect", "Failed to copy model file", e);
            file_pt.delete();
        }
    }
}
