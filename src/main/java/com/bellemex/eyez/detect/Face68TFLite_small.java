/*
 * Runs a TensorFlow Lite landmark model on a frame region and maps its 68 normalised points into
 * frame coordinates. It works on CPU threads only, because no delegate is ever added. The
 * constructor copies the model from a raw resource when the file is missing, builds the
 * interpreter and allocates reusable buffers. detect works in two native steps: it copies the
 * region out of the frame into an int array, then shrinks it to 112x112 grayscale bytes before
 * inference. The points array is shared across calls, so each detect overwrites the previous
 * result.
 */
package com.bellemex.eyez.detect;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;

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

public class Face68TFLite_small implements Face68TFLite_base {
    private Context context;
    private Interpreter Face68_Interpreter;

    private Interpreter.Options options;
    /**
     * Never assigned in this class, so it stays null and release skips it.
     */
    private GpuDelegate gpuDelegate = null;
    private int IMG_SIZE_FACE;
    /**
     * Receives the cropped region as ints; capacity is 640 * 640 = 409600, so roi width times
     * height must not exceed that (640x640 fits).
     */
    private int[] face_colors;
    private int zp;
    private float scale;
    private ByteBuffer inputFeature0;
    private byte[] pixels;
    private ByteBuffer result;
    private float[] float_results = new float[136];

    private int roi_w, roi_h;
    private float[][] points = new float[68][2];

    public Face68TFLite_small(Context context) {
        face_colors = new int[640 * 640];
        this.context = context;
        IMG_SIZE_FACE = 112;
        pixels = new byte[IMG_SIZE_FACE * IMG_SIZE_FACE];

        String model_path = context.getFilesDir().getAbsolutePath() + java.io.File.separator + "lamrks_1127.tflite";
        File model_file = new File(model_path);
        // Copies the model only when the stored file is absent.
        if (!model_file.exists()) {
            copy_file(context, model_file, R.raw.lamrks_1124);
        }

        options = new Interpreter.Options();
        // All cores but one, at least one thread.
        options.setNumThreads(Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
        Face68_Interpreter = new Interpreter(model_file, options);

        Tensor.QuantizationParams pre2 = Face68_Interpreter.getOutputTensor(0).quantizationParams();
        scale = pre2.getScale();
        zp = pre2.getZeroPoint();

        // 112 * 112 = 12544 bytes, one per grayscale pixel.
        inputFeature0 = ByteBuffer.allocateDirect(IMG_SIZE_FACE * IMG_SIZE_FACE);
        inputFeature0.order(ByteOrder.nativeOrder());
        inputFeature0.rewind();

        // 544 bytes for 136 four-byte floats.
        result = ByteBuffer.allocateDirect(68 * 2 * 4);
        result.order(ByteOrder.nativeOrder());
        result.rewind();
    }

    @Override
    public void release() {
        // Both fields are nulled, so repeated calls do nothing.
        if (gpuDelegate != null) {
            gpuDelegate.close();
            gpuDelegate = null;
        }
        if (Face68_Interpreter != null) {
            Face68_Interpreter.close();
            Face68_Interpreter = null;
        }
    }

    @Override
    public float[][] detect(FrameData frame_data, Rect roi) {
        roi_w = roi.width();
        roi_h = roi.height();

        // First step copies the roi pixels out of the current frame into face_colors.
        JNI_tool.crop_rect(frame_data.getCurrentBuffer(), frame_data.getCurrentWidth(), frame_data.getCurrentHeight(), roi.left, roi.top, roi_w, roi_h, face_colors);
        // Second step resizes the roi_w x roi_h crop to 112x112 grayscale bytes.
        JNI_tool.load_bitmap_normize_datas_gray_uint8(face_colors, roi_w, roi_h, IMG_SIZE_FACE, IMG_SIZE_FACE, pixels);

        JNI_tool.write_buffer_uint8(inputFeature0, pixels, pixels.length);
        Face68_Interpreter.run(inputFeature0, result);
        // Rewinds so the conversion reads the output from its start.
        result.rewind();
        JNI_tool.byte_buffer_to_float(result, float_results, float_results.length);

        // Each output is a fraction of the region; y = 0.25 with roi_h = 80 and top = 10 gives
        // 0.25 * 80 + 10 = 30.
        for (int i = 0; i < 68; i++) {
            points[i][0] = float_results[i * 2] * roi_w + roi.left;
            points[i][1] = float_results[i * 2 + 1] * roi_h + roi.top;
        }
        return points;
    }

    private void copy_file(Context context, File file_pt, int resID) {
        try (InputStream ins = context.getResources().openRawResource(resID);
             FileOutputStream fos = new FileOutputStream(file_pt)) {

            byte[] buffer = new byte[1024];
            int read;
            // The loop stops when read returns -1 at end of stream.
            while ((read = ins.read(buffer)) > 0) {

                fos.write(buffer, 0, read);
            }
        } catch (Exception e) {
            // A failed copy is logged and any partial file removed; the constructor still tries to load the file.
            Log.e("IR_Face_detect", "Failed to copy model file", e);
            file_pt.delete();
        }
    }
}
