/*
 * Decides whether both eyes appear in two crops of a frame and, if so, locates each pupil. The
 * constructor copies two TFLite models from raw resources into app storage and then builds
 * interpreters and fixed direct buffers from them, so the copy must come first. detectEyes
 * normalizes two 32x32 RGB crops and runs the anchor model on them as a batch of two. It accepts
 * the frame only if each eye's best score reaches THRESHOLD, and the pupil model then places both
 * points. release closes the native models.
 */
package com.ixlavio.Eyetracking;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;

import com.ixlavio.Eyetracking.IR.PupilDetector;
import com.ixlavio.qas.Qas3DEngineManage;
import com.ixlavio.qas.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.tensorflow.lite.Interpreter;

import com.bellemex.eyez.internal.JNI_tool;

/**
 * Per-frame state lives in fields, so one instance must not run detectEyes on two threads at once.
 * GRID_X and GRID_Y list a row-major 4x4 grid: entry i is column i % 4 and row i / 4, so entry 6
 * is (0.6, 0.4).
 */
public final class EyeTracker {
    // 4x4 anchor 網格的 x 座標
    private static final float GRID_X[] = {
            0.2f, 0.4f, 0.6f, 0.8f,
            0.2f, 0.4f, 0.6f, 0.8f,
            0.2f, 0.4f, 0.6f, 0.8f,
            0.2f, 0.4f, 0.6f, 0.8f
    };
    // 4x4 anchor 網格的 y 座標
    private static final float GRID_Y[] = {
            0.2f, 0.2f, 0.2f, 0.2f,
            0.4f, 0.4f, 0.4f, 0.4f,
            0.6f, 0.6f, 0.6f, 0.6f,
            0.8f, 0.8f, 0.8f, 0.8f
    };

    /**
     * Both eyes must reach this score; a frame with left 0.72 and right 0.55 is rejected.
     */
    private static final float THRESHOLD = 0.6f;
    // === Flags ===
    private boolean modelsReady = false;
    private boolean detected;

    // === Model files ===
    private File anchorModelFile, regModelFile = null;
    private Interpreter anchorInterpreter, regInterpreter;

    // === Buffers ===
    private ByteBuffer biasBuffer, concatBuffer, outputBuffer, scratchBuffer;
    /**
     * outputProbs takes the anchor model's 32 scores, 16 per eye, matching the 128-byte
     * outputBuffer.
     */
    private float[] floatScratch = new float[64], outputProbs = new float[32];
    private ByteBuffer[] inputBuffers = new ByteBuffer[2];

    // === Detection state ===
    private int scanIndex = 0;
    private float maxLeft = 0, maxRight = 0, scratchW, scratchX, scratchY, scratchZ;
    private int leftIndex = 0, rightIndex = 0;

    // === Auxiliary objects ===
    private FloatImage leftImage = new FloatImage(32, 32);
    private FloatImage rightImage = new FloatImage(32, 32);
    /**
     * Pupil positions in frame coordinates start at (-1, -1) and change only on accepted frames,
     * so a rejected frame leaves the last points in place.
     */
    public PointF leftEye = new PointF(-1f, -1f);
    public PointF rightEye = new PointF(-1f, -1f);
    private PupilDetector pupilDetector;

    private Context context;
    private Map<Integer, Object> cache = new HashMap<>();

    /**
     * Copies the raw resource in 1 KB chunks. Any exception is caught and the partial file removed,
     * so the result is only seen when the Interpreter opens the file.
     */
    private void copyAnchorModel(Context context, File destinationFile) {
        try (InputStream in = context.getResources().openRawResource(R.raw.anchor_0924dark_lite);
             FileOutputStream out = new FileOutputStream(destinationFile)) {
            byte[] buf = new byte[1024];
            int length;
            while ((length = in.read(buf)) > 0) {
                out.write(buf, 0, length);
            }
            out.close();
        } catch (Exception e) {
            destinationFile.delete();
        }
    }

    /**
     * Same copy as copyAnchorModel, for the regression model; a failed copy leaves no file, so a
     * later EyeTracker copies it again.
     */
    private void copyRegModel(Context context, File destinationFile) {
        try (InputStream in = context.getResources().openRawResource(R.raw.reg_0924dark_lite);
             FileOutputStream out = new FileOutputStream(destinationFile)) {
            byte[] buf = new byte[1024];
            int length;
            while ((length = in.read(buf)) > 0) {
                out.write(buf, 0, length);
            }
            out.close();
        } catch (Exception e) {
            destinationFile.delete();
        }
    }

    private void initInterpreters() {
        Interpreter.Options options = new Interpreter.Options();
        try {
            if (Qas3DEngineManage.logger_type >= 1)
                Log.e("TTT", "leris gpu");
        } catch (Exception e) {

            String errorMsg = e.getMessage();
            if (errorMsg != null) {
                Log.e("TTT", errorMsg);
            }
        }

        // One core is left free, with a floor of one thread: 8 cores give 7 threads, and a single
        // core gives 1.
        int numberThreads = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
        options.setNumThreads(numberThreads);


        // Both models take a batch of two 32x32 RGB images, left eye then right; the regression
        // model also takes a [2, 4, 4, 2] input.
        if (this.anchorInterpreter == null) {
            this.anchorInterpreter = new Interpreter(this.anchorModelFile, options);
            this.anchorInterpreter.resizeInput(0, new int[]{2, 32, 32, 3});
        }
        if (this.regInterpreter == null) {
            this.regInterpreter = new Interpreter(this.regModelFile, options);
            this.regInterpreter.resizeInput(0, new int[]{2, 32, 32, 3});
            this.regInterpreter.resizeInput(1, new int[]{2, 4, 4, 2});
        }

        //======================================================
        // 建立固定的 bias buffer
        this.biasBuffer = ByteBuffer.allocateDirect(4 * 1 * 64);
        this.biasBuffer.order(ByteOrder.nativeOrder());
        // Fills the 256-byte buffer with 64 floats of 1.0, then rewinds so reading starts at the
        // first value.
        for (int i = 0; i < 64; i++) {
            this.biasBuffer.putFloat(1.0f);
        }
        this.biasBuffer.rewind();


        // 2 images x 32 x 32 x 3 channels x 4 bytes = 24,576 bytes, the anchor model's batched
        // input.
        this.concatBuffer = ByteBuffer.allocateDirect(2 * 32 * 32 * 3 * 4);
        this.concatBuffer.order(ByteOrder.nativeOrder());
        this.concatBuffer.rewind();


        // 2 x 4 x 4 x 2 floats = 256 bytes, the size of the regression model's second input.
        this.scratchBuffer = ByteBuffer.allocateDirect(2 * 4 * 4 * 2 * 4);
        this.scratchBuffer.order(ByteOrder.nativeOrder());
        this.scratchBuffer.rewind();


        this.outputBuffer = ByteBuffer.allocateDirect(2 * 16 * 4);
        this.outputBuffer.order(ByteOrder.nativeOrder());
        this.outputBuffer.rewind();

        // 初始化瞳孔檢測器
        this.pupilDetector = new PupilDetector(this.context);
    }

    /**
     * An existing file is reused and never overwritten, so a changed raw resource is not recopied
     * while a file of that name exists. modelsReady is set even after a failed copy, so this
     * instance does not retry.
     */
    private void prepareModelFiles() {
        File cacheDir = this.context.getFilesDir();
        String anchorPath = cacheDir.getAbsolutePath() + File.separator + "anchor_0924dark_lite.tflite";
        String regPath = this.context.getFilesDir().getAbsolutePath() + File.separator + "reg_0924dark_lite.tflite";
        if (!this.modelsReady) {
            this.anchorModelFile = new File(anchorPath);
            this.regModelFile = new File(regPath);
            if (!this.anchorModelFile.exists()) {
                copyAnchorModel(this.context, this.anchorModelFile);
            }
            if (!this.regModelFile.exists()) {
                copyRegModel(this.context, this.regModelFile);
            }

            this.modelsReady = true;
        }
    }

    /**
     * Needs a constructed tracker that has not been released. top and bottom place the left-eye
     * crop and left and right place the right-eye crop, each rectWidth x rectHeight; leftEye and
     * rightEye change only when true is returned.
     */
    public boolean detectEyes(FrameBuffer frameBuffer,
                              int top, int bottom, int left, int right,
                              int rectWidth, int rectHeight) {
        boolean ok;
        // crop
        this.leftImage.cropAndNormalize(frameBuffer, top, bottom, rectWidth, rectHeight);
        this.rightImage.cropAndNormalize(frameBuffer, left, right, rectWidth, rectHeight);
        // Packs both images into the batch buffer, passing one image's float count, 32 x 32 x 3 =
        // 3072.
        JNI_tool.concatFloatArray2(concatBuffer, leftImage.data, rightImage.data, leftImage.data.length);

        this.anchorInterpreter.run(this.concatBuffer, this.outputBuffer);
        this.outputBuffer.rewind();

        JNI_tool.byte_buffer_to_float(this.outputBuffer, this.outputProbs, this.outputProbs.length);

        this.scanIndex = 0;
        this.maxLeft = 0.0f;
        this.maxRight = 0.0f;

        this.leftIndex = 0;
        this.rightIndex = 0;
        // 前 16 個為左眼 anchor 分數，後 16 個為右眼
        for (float f : this.outputProbs) {
            // Per-half argmax: >= lets a later equal score win, and a half with only negative
            // scores keeps index 0 and max 0, which fails THRESHOLD. A right-eye peak in slot 21
            // gives rightIndex 5.
            if (this.scanIndex < 16) {
                if (f >= this.maxLeft) {
                    this.maxLeft = f;
                    this.leftIndex = this.scanIndex;
                }
            } else if (f >= this.maxRight) {
                this.maxRight = f;
                this.rightIndex = this.scanIndex - 16;
            }
            this.scanIndex++;
        }

        this.detected = (maxLeft >= THRESHOLD && maxRight >= THRESHOLD);

        if (this.detected) {
            // Each pupil is found in its own crop, using the same position arguments as the image
            // crops above.
            this.leftEye = this.pupilDetector.detectPupil(frameBuffer, top, bottom, rectWidth, rectHeight);
            this.rightEye = this.pupilDetector.detectPupil(frameBuffer, left, right, rectWidth, rectHeight);
            ok = true;

        } else {
            ok = false;
        }
        return ok;
    }

    /**
     * Models are copied before the interpreters are built, since the interpreters open the copied
     * files.
     */
    public EyeTracker(Context context) {
        this.context = context;
        prepareModelFiles();
        initInterpreters();
    }

    /**
     * Closes all three models and clears the references; detectEyes must not run afterwards.
     */
    public void release() {
        if (pupilDetector != null) {
            pupilDetector.close();
            pupilDetector = null;
        }
        if (anchorInterpreter != null) {
            anchorInterpreter.close();
            anchorInterpreter = null;
        }
        if (regInterpreter != null) {
            regInterpreter.close();
            regInterpreter = null;
        }
    }
}
