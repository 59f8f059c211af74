/*
 * Turns camera frames into pixel buffers and runs an eye tracker on them on a background thread.
 * onFrame picks one of three FrameBuffers, converts the image planes into it (gray or color,
 * downscaled when the preview exceeds 307200 pixels) and offers it to a one-slot queue. The
 * detection loop polls that queue, optionally boosts brightness, rotates the frame and calls the
 * tracker. On a miss it counts failures, may make onFrame drop frames, and on one device model
 * asks a GazePredictor for eye positions. Positions reach onEyesDetected from the tracker listener
 * or from EyePoints.notifyRunnable posted to the main looper.
 */
package com.ixlavio.qas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.Image;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import com.ixlavio.Eyetracking.GazePredictor;
import com.ixlavio.Eyetracking.PredictionResult;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import com.bellemex.eyez.internal.JNI_tool;
import telviro.SDK_Settings;
import telviro.ScreenOrientationHelper;

public class EyeTrackingDetector extends FaceDetectorBase {


    private Thread detectionThread;
    private com.ixlavio.Eyetracking.EyeTrackerBase tracker;


    private Image.Plane[] planes;
    private int previewWidth;
    private int previewHeight;
    private int scaledWidth;
    private int scaledHeight;

    /**
     * Read again from each image in onFrame and handed to the native converters with the preview
     * size.
     */
    private int yRowStride;
    private int uvRowStride;
    private int uvPixelStride;

    /**
     * Set by updateScale; selects the downscaling converters in onFrame.
     */
    private boolean needsScaling = false;

    /**
     * Start at -1 so the first setPreviewSize call sees a size change and allocates the buffers
     * and bitmaps.
     */
    private int lastScaledWidth  = -1;
    private int lastScaledHeight = -1;

    /**
     * Three buffers cycled by nextBufferIndex: one being filled, one waiting in the queue and one
     * held by the detection thread.
     */
    private com.ixlavio.Eyetracking.FrameBuffer[] frameBuffers;

    public int bufferIndex       = 0;
    public int lastBufferIndex = 0;
    private Bitmap scaledBitmap = null;
    private Bitmap rotatedBitmap = null;


    private telviro.ElapsedTimer fpsCounter = new telviro.ElapsedTimer();
    private long elapsedMillis = 0L;
    private int frameCount = 0;
    private int[] pixelBuffer;
    private Bitmap frameBitmap;
    private Canvas canvas;
    private Paint yellowPaint;
    private Paint redPaint;
    private boolean faceFound = false;
    private com.ixlavio.Eyetracking.FrameBuffer currentFrame = null;
    private float brightness;
    /**
     * noFaceCount counts consecutive misses and stops at 201. skipFrames is set by the detection
     * loop and counted down by onFrame, which drops one camera frame per decrement.
     */
    private int noFaceCount = 0;
    private int skipFrames = 0;
    /**
     * With capacity one, offer in onFrame fails while a frame is still waiting. The new frame is
     * dropped instead of blocking the camera callback, and its buffer is not recorded, so it is
     * reused next time.
     */
    private BlockingQueue<com.ixlavio.Eyetracking.FrameBuffer> frameQueue = new ArrayBlockingQueue<>(1);
    /**
     * Static, so once the constructor sees the matching model, prediction stays enabled for every
     * later instance.
     */
    public static boolean isSpecialDevice = false;
    private final GazePredictor predictor = new GazePredictor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the predicted eye positions. leftEye and rightEye are passed to predictor.predict
     * while the instance is locked. notifyRunnable copies them under the same lock on the main
     * thread, so it never reads a pair mid-update.
     */
    public class EyePoints{
        public PointF leftEye = new PointF();
        public PointF rightEye = new PointF();
        public final Runnable notifyRunnable = new Runnable() {
            @Override
            public void run() {
                PointF left;
                PointF right;
                synchronized (EyePoints.this) {
                    left = new PointF(leftEye.x, leftEye.y);
                    right = new PointF(rightEye.x, rightEye.y);
                }
                // Mirrors the copied positions into Camera_helper only when a frame consumer is
                // set, as the tracker listener does. The right eye is passed first in both paths.
                if (get_image != null) {
                    Camera_helper.left_x = left.x;
                    Camera_helper.left_y = left.y;
                    Camera_helper.right_x = right.x;
                    Camera_helper.right_y = right.y;
                }
                onEyesDetected(right, left);
            }
        };

        private EyePoints() {}
    }
    private EyePoints eyePoints = new EyePoints() ;

    /**
     * Steps through 0..2 but skips lastBufferIndex, the buffer most recently queued, and
     * prevBufferIndex, the one queued before it, so a frame waiting for or held by the detection
     * thread is not overwritten. Example: lastBufferIndex 2, prevBufferIndex 1 gives 0.
     */
    public void nextBufferIndex() {
        do {
            bufferIndex = (bufferIndex + 1) % 3;
        } while (bufferIndex == lastBufferIndex || bufferIndex == prevBufferIndex);
    }

    /**
     * Both indexes start at 0, so the first nextBufferIndex call yields 1.
     */
    private int prevBufferIndex = 0;

    /**
     * Set true in startDetection only after the tracker exists, and set false in stopDetection.
     * The loop rechecks it every iteration to exit.
     */
    private boolean running = false;



    /**
     * Waits up to 100 ms at a time for onFrame to queue a frame, so running is rechecked even when
     * no frame arrives.
     */
    private Runnable detectionLoop = new Runnable() {
        public void run() {
            // Cleared on each start so misses from an earlier run do not trigger frame skipping.
            noFaceCount = 0;
            skipFrames = 0;
            while (running) {
                try
                {
                    currentFrame = frameQueue.poll(100, TimeUnit.MILLISECONDS);
                    if (currentFrame == null) {
                        continue;
                    }

                    if (SDK_Settings.show_log){
                        telviro.DebugLog.logWithTimestamp(SDK_Settings.TAG, "人眼追踪算法开始运行时的系统时间");
                    }

                    // Kept so the measured brightness can be divided back to its unboosted level.
                    // Example: scale 2.0 and a measured average of 0.5 give 0.25, which is below
                    // 0.3, so the boost stays at 2.0.
                    float appliedScale = 1.0f;
                    if (bright_scale != 1.0f && Camera_helper.enable_auto_brightness) {
                        appliedScale = bright_scale;
                        currentFrame.setBrightness(appliedScale);
                    }

                    // Rotation is applied before detection so the tracker sees the frame in screen
                    // orientation set by FrameBuffer.rotation.
                    currentFrame.rotate();

                    if (SDK_Settings.show_log){
                        long startTime1 = System.nanoTime();
                        faceFound = tracker.detect(currentFrame);
                        long endTime1 = System.nanoTime();
                        telviro.DebugLog.logWithTimestamp(SDK_Settings.TAG,
                                "手机前置摄像头追踪到人眼并获取人眼空间坐标的系统时间");
                    }else {
                        faceFound = tracker.detect(currentFrame);
                    }

                    setFaceFound(faceFound);
                    capture_flag = true;

                    // Sums lap times and reports the frame count once 1000 ms has accumulated.
                    // Example: 30 laps of 34 ms reach 1020 ms, so 30 is reported and both counters
                    // restart.
                    final int duration = 1000;
                    if (fpsListener != null) {
                        frameCount++;
                        elapsedMillis += fpsCounter.lap();
                        if (elapsedMillis >= duration) {
                            fpsListener.onUpdate(frameCount);
                            elapsedMillis = 0;
                            frameCount = 0;
                        }
                    }

                    // After more than 120 consecutive misses, each further miss sets skipFrames to
                    // 30. onFrame then drops the next 30 camera frames.
                    if (!faceFound) {
                        if (noFaceCount <= 200) {
                            noFaceCount++;
                        }
                        if (noFaceCount > 120) {
                            skipFrames = 30;
                        }

                        if (Camera_helper.enable_auto_brightness){
                            // Brightness below 0.3 requests a 2.0 boost for the next frame;
                            // anything else resets the boost to 1.0.
                            brightness = currentFrame.getAverageBrightness() / appliedScale;
                            if (brightness < 0.3f) {
                                bright_scale = 2.0f;
                            } else bright_scale=1.0f;

                            if (eyeNotfound_bright != null){
                                eyeNotfound_bright.get_bright(brightness);
                            }
                        }

                        predictor.onMissedFrame();

                        // Predicts only after the predictor reports lost frames. Removing the
                        // pending callback before posting keeps at most one notification queued on
                        // the main thread.
                        if (isSpecialDevice && predictor.hasLostFrames()) {
                            PredictionResult result;
                            synchronized (eyePoints) {
                                result = predictor.predict(
                                        16.0f,
                                        eyePoints.leftEye,
                                        eyePoints.rightEye
                                );
                            }

                            if (result == PredictionResult.PREDICTED) {
                                // 发送预测数据
                                mainHandler.removeCallbacks(eyePoints.notifyRunnable);
                                mainHandler.postDelayed(eyePoints.notifyRunnable, 16);
                            }
                        }

                    } else {
                        // Any hit resets the miss counter, so skipping needs more than 120 misses
                        // in a row.
                        noFaceCount= 0;
                    }

                    // Hands the processed frame bitmap and the detection result to the consumer
                    // after detection.
                    if (get_image!=null){
                        frameBitmap = currentFrame.getBitmap();
                        Camera_helper.face_found = faceFound;
                        get_image.capture_frame(frameBitmap);
                    }

                } catch (Exception ex){
                    // Every exception is logged and the loop goes on while running is true,
                    // including an interrupt during poll.
                    Log.e("TTT", String.valueOf(ex.getMessage()), ex);
                }

            }
        }
    };


    /**
     * Caps the working frame at 307200 pixels and scales both sides by one factor to keep the
     * aspect ratio. Example: 1280x960 is 1228800 pixels, giving a scale of sqrt(0.25) = 0.5 and a
     * size of 640x480. A 640x480 preview is left unscaled. The result and rotate_flag are
     * published to Camera_helper.
     */
    private void updateScale() {

        int newWidth = previewWidth, newHeight = previewHeight;
        float pixels = previewWidth * previewHeight;

        if(pixels > 307200.0f) {
            float scale = (float)Math.sqrt(307200.0f / pixels);
            newWidth  = Math.round(previewWidth  * scale);
            newHeight = Math.round(previewHeight * scale);


            scaledWidth = Math.max(newWidth, 1);
            scaledHeight = Math.max(newHeight, 1);

        }else{
            scaledWidth = previewWidth;
            scaledHeight = previewHeight;
        }

        needsScaling  = (newWidth != previewWidth) || (newHeight != previewHeight);

        Camera_helper.rotate = rotate_flag;
        Camera_helper.current_camera_width = scaledWidth;
        Camera_helper.current_camera_height = scaledHeight;
    }

    /**
     * Drops the frame buffers and recycles both shared bitmaps, nulling each field so a repeated
     * call leaves them alone.
     */
    public void releaseBitmaps() {

        frameBuffers = null;

        if (scaledBitmap != null) {
            scaledBitmap.recycle();
            scaledBitmap = null;
        }

        if (rotatedBitmap != null) {
            rotatedBitmap.recycle();
            rotatedBitmap = null;
        }
    }

    /**
     * Reallocates only when the scaled size changes. Each new bitmap is created before its
     * predecessor is recycled, and rotatedBitmap has width and height swapped. Both are then
     * stored in the static FrameBuffer fields that all buffers share.
     */
    public void setPreviewSize(int width, int height) {

        previewWidth = width;
        previewHeight = height;

        updateScale();

        if(    lastScaledWidth != scaledWidth
                || lastScaledHeight != scaledHeight) {

            Bitmap tmp1 = scaledBitmap;
            Bitmap tmp2 = rotatedBitmap;

            lastScaledWidth  = scaledWidth;
            lastScaledHeight = scaledHeight;

            frameBuffers = new com.ixlavio.Eyetracking.FrameBuffer[3];
            for(int i = 0; i < 3; ++i) {
                frameBuffers[i] = new com.ixlavio.Eyetracking.FrameBuffer(lastScaledWidth, lastScaledHeight);
            }

            scaledBitmap   = Bitmap.createBitmap(lastScaledWidth, lastScaledHeight, Bitmap.Config.ARGB_8888);
            if(tmp1 != null && !tmp1.isRecycled()) tmp1.recycle();


            rotatedBitmap = Bitmap.createBitmap(lastScaledHeight, lastScaledWidth, Bitmap.Config.ARGB_8888);
            if(tmp2 != null && !tmp2.isRecycled()) tmp2.recycle();


            com.ixlavio.Eyetracking.FrameBuffer.bitmapPortrait  = scaledBitmap;
            com.ixlavio.Eyetracking.FrameBuffer.bitmapLandscape = rotatedBitmap;

        }

    }


    /**
     * Reads the stored camera size for the current orientation: get_camera_size(false) in
     * landscape or reverse landscape, and true otherwise. It sizes the buffers from that and
     * passes the unscaled preview size to cameraInput.
     */
    public EyeTrackingDetector(Context context) {
        super(context);

        String strMode = Build.MODEL;
        if (strMode.equals("BKQ-AN00")) {
            isSpecialDevice = true;
        }

        if ((ScreenOrientationHelper.isLandscape(context)||ScreenOrientationHelper.isReverseLandscape(context))) {
            ASSettings settings = new ASSettings(context);
            int[] temp = settings.get_camera_size(false);
            setPreviewSize(temp[0], temp[1]);
            cameraInput.setPreviewSize(previewWidth,  previewHeight);
        }else {
            ASSettings settings = new ASSettings(context);
            int[] temp = settings.get_camera_size(true);
            setPreviewSize(temp[0], temp[1]);
            cameraInput.setPreviewSize(previewWidth,  previewHeight);
        }

        yellowPaint = new Paint();
        yellowPaint.setColor(Color.YELLOW);

        redPaint = new Paint();
        redPaint.setColor(Color.RED);

        FaceDetectorBase.libraryType = 4;

    }

    @Override
    public boolean isOperational() {
        return true;
    }

    @Override
    public void onFrame(Image image, int imageSource, long timestampNanos) {

        // While skipFrames is positive, each call uses up one skip and returns before reading the
        // image.
        if (skipFrames > 0) {
            skipFrames--;
            return;
        }

        try {

            planes = image.getPlanes();

            yRowStride = planes[0].getRowStride();
            uvRowStride = planes[1].getRowStride();
            uvPixelStride = planes[1].getPixelStride();


            // Picks a buffer that is neither waiting in the queue nor held by the detection
            // thread.
            nextBufferIndex();
            com.ixlavio.Eyetracking.FrameBuffer frame = frameBuffers[bufferIndex];
            frame.timestamp = timestampNanos;
            pixelBuffer = frame.pixels;


            // Four native paths: gray or color, each with or without downscaling to scaledWidth x
            // scaledHeight. The unscaled gray path reads only the Y plane.
            if (Camera_helper.is_gray_image) {

                if (needsScaling) {
                    JNI_tool.convertY_420ToGray_scale_buffer(
                            planes[0].getBuffer(),
                            planes[1].getBuffer(),
                            planes[2].getBuffer(),
                            pixelBuffer,
                            previewWidth, previewHeight, yRowStride,
                            scaledWidth, scaledHeight
                    );
                } else {
                    JNI_tool.convertY_To_ARGB8888_buffer(
                            planes[0].getBuffer(),
                            pixelBuffer,
                            yRowStride, previewWidth, previewHeight
                    );
                }

            } else {
                if (needsScaling) {
                    JNI_tool.convertYUV420ToARGB8888_scale_buffer(
                            planes[0].getBuffer(),
                            planes[1].getBuffer(),
                            planes[2].getBuffer(),
                            pixelBuffer,
                            previewWidth, previewHeight,
                            yRowStride, uvRowStride, uvPixelStride,
                            scaledWidth, scaledHeight
                    );
                } else {
                    JNI_tool.convertYUV420ToARGB8888_buffer(
                            planes[0].getBuffer(),
                            planes[1].getBuffer(),
                            planes[2].getBuffer(),
                            pixelBuffer,
                            previewWidth, previewHeight,
                            yRowStride, uvRowStride, uvPixelStride
                    );
                }
            }

            // Recorded only once queued, so the next nextBufferIndex() avoids this buffer.
            if (frameQueue.offer(frame)) {
                prevBufferIndex = lastBufferIndex;
                lastBufferIndex = bufferIndex;
            }
            // The pixels have been copied into the buffer by now, so the image is closed whether
            // or not the frame was queued.
            image.close();

        } catch (Exception ex){
            Log.e("TTT", String.valueOf(ex.getMessage()), ex);
        }
    }



    /**
     * Sizes the buffers for the delivered resolution and gives the base class the scaled size, not
     * the camera size. The format check runs after the base init and throws for formats outside
     * the listed YUV and NV ones.
     */
    @Override
    public void onInit(int width, int height, int format) {
        setPreviewSize(width, height);
        super.onInit(scaledWidth, scaledHeight, format);

        if (format != ImageFormat.NV16 && format != ImageFormat.NV21 && format != ImageFormat.YV12 && format != ImageFormat.YUV_420_888 && format != ImageFormat.YUV_422_888 && format != ImageFormat.YUV_444_888) {
            throw new IllegalStateException("Can only use formats with luma plane");
        }
    }

    @Override
    public void release() {
        super.release();

        // Joins the detection thread before the buffers it reads are released.
        if (running) {
            stopDetection();
        }

        releaseBitmaps();

        pixelBuffer = null;

        System.gc();
    }

    /**
     * Maps landscape, portrait, reverse landscape and reverse portrait to 0 to 3, then adds
     * base_rotation modulo 4. Example: reverse landscape 2 with base_rotation 3 gives 5 % 4 = 1.
     * If no orientation matches, the previous rotate_flag is used. updateScale then republishes
     * the flag to Camera_helper.
     */
    @Override
    public void setPreviewRotation() {
        if ((ScreenOrientationHelper.isLandscape(context))) {
            rotate_flag = 0;
        } else if ((ScreenOrientationHelper.isPortrait(context))) {
            rotate_flag = 1;
        } else if ((ScreenOrientationHelper.isReverseLandscape(context))) {
            rotate_flag = 2;
        } else if ((ScreenOrientationHelper.isReversePortrait(context))) {
            rotate_flag = 3;
        }

        rotate_flag = (rotate_flag + base_rotation) % 4;

        if (Qas3DEngineManage.logger_type >= 1) Log.e("TTT", "camera rotat flag " + rotate_flag);
        com.ixlavio.Eyetracking.FrameBuffer.rotation = rotate_flag;

        updateScale();
    }

    /**
     * Does nothing while already running. It creates the tracker for Camera_helper.currentType,
     * and the IR type also gets a fresh one-slot queue. The tracker is created before running is
     * set and the thread is started, because the loop calls tracker.detect.
     */
    @Override
    public void startDetection(SurfaceHolder surfaceHolder) {


        if (running) {
            return;
        }

        if (Camera_helper.currentType == Camera_helper.DetectionType.MLKIT_AND_LERIS){
            tracker = new com.ixlavio.Eyetracking.MlKitLerisTracker(context);
            if (Qas3DEngineManage.logger_type >= 1)Log.e("TTT","MLKIT_AND_LERIS");
        }
        else if (Camera_helper.currentType == Camera_helper.DetectionType.MEDIAPIPE_AND_LERIS){
            tracker = new com.ixlavio.Eyetracking.MediaPipeLerisTracker(context);
            if (Qas3DEngineManage.logger_type >= 1)Log.e("TTT","MEDIAPIPE_AND_LERIS");
        }
        else if (Camera_helper.currentType == Camera_helper.DetectionType.KYLE_IR){
            tracker = new com.ixlavio.Eyetracking.IrTracker(context);
            frameQueue = new ArrayBlockingQueue<>(1);
            if (Qas3DEngineManage.logger_type >= 1)Log.e("TTT","IR");
        }
        tracker.setListener(new com.ixlavio.Eyetracking.EyePositionListener() {
            @Override
            public void onEyePositions(PointF lp, PointF rp) {

                // Each observation is stamped with uptime. On the special device a predicted point
                // is posted 15 ms later, while the measured point is delivered right away below.
                long currentTime = SystemClock.uptimeMillis();

                // 记录帧数据
                predictor.addObservation(lp, rp, currentTime);

                if (isSpecialDevice) {
                    PredictionResult result;
                    synchronized (eyePoints) {
                        result = predictor.predict(
                                16.0f,
                                eyePoints.leftEye,
                                eyePoints.rightEye
                        );
                    }

                    if (result == PredictionResult.PREDICTED) {
                        // 发送预测数据
                        mainHandler.removeCallbacks(eyePoints.notifyRunnable);
                        mainHandler.postDelayed(eyePoints.notifyRunnable, 15);
                    }

                }
                if (get_image!=null){
                    Camera_helper.left_x = lp.x;
                    Camera_helper.left_y = lp.y;
                    Camera_helper.right_x = rp.x;
                    Camera_helper.right_y = rp.y;
                }
                onEyesDetected(rp, lp);
            }
        });
        tracker.create();
        running = true;
        detectionThread = new Thread(detectionLoop);
        detectionThread.start();
        super.startDetection(surfaceHolder);
    }



    /**
     * The tracker is released only after the detection thread has joined, so detect is never
     * called on a released tracker. Exceptions from join are ignored.
     */
    @Override
    public void stopDetection() {

        // State changes
        running = false;

        // Wake any thread waiting on this object
        synchronized(this) {
            this.notify();
        }

        // Wait for the detection thread to stop
        try {
            if(detectionThread != null && detectionThread.isAlive()) {
                detectionThread.join();
            }
        } catch(Exception ex) {

        }

        if(tracker != null) {
            tracker.release();
            tracker = null;
        }

        super.stopDetection();

    }

}
