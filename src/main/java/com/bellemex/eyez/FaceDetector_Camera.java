/*
 * Turns camera Images into ARGB int buffers and runs IR eye detection on them in a worker thread.
 * onFrame converts each image's planes through JNI_tool into one of three FrameData slots, scaling
 * down when update_size decided so, and offers the slot to a one-element queue. The worker takes
 * it, may boost its brightness, rotates it by rotate_flag, runs Detect_IR and reports results
 * through listeners and Camera_helper statics. current_index and process_index keep the camera
 * thread from writing into the slot the worker may hold. Frames are consumed only between
 * startDetection and stopDetection; stopDetection interrupts and joins the worker before releasing
 * the detector.
 */
package com.bellemex.eyez;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;

import com.bellemex.eyez.internal.DeltaTime_tool;
import com.bellemex.eyez.internal.EyezLog;
import com.bellemex.eyez.internal.EyezPrefs;
import com.bellemex.eyez.internal.JNI_tool;
import com.bellemex.eyez.internal.LogUtil;
import com.bellemex.eyez.internal.SDK_Settings;
import com.bellemex.eyez.internal.ScreenOrientationHelper;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Camera-based detector: converts camera frames to ARGB buffers and runs IR eye detection on a worker thread.
 */
class FaceDetector_Camera extends FaceDetectorBase {

    /**
     * True when reset_image chose a size different from the camera size, which makes onFrame use
     * the scaling conversions.
     */
    private boolean is_scaling=false;

    /**
     * Size of the allocated FrameData slots and bitmaps; -1 until update_size first runs, so that
     * first call never matches the converted size and always allocates.
     */
    private int width = -1;
    private int height = -1;
    /**
     * Slot onFrame writes into, always 0..2; process_index is the slot last handed to the queue,
     * which the worker may still be reading.
     */
    public int current_index = 0;
    public int process_index =0;
    private Image.Plane[] planes;
    private FrameData[] frameDatas;
    private int[] rgb;
    private int yRowStride;
    private int uvRowStride;
    private int uvPixelStride;
    /**
     * bitmap is width x height for rotations 0 and 2, bitmap_90 is height x width for 1 and 3;
     * both are published to FrameData's statics.
     */
    private Bitmap bitmap=null;
    private Bitmap bitmap_90=null;
    private DeltaTime_tool deltaTime_tool=new DeltaTime_tool();
    private long time_count=0;
    private int fps_count=0;
    private boolean face_found=false;
    private Bitmap process_bitmap;
    private float current_bright;
    private Paint paint = new Paint();
    private Paint paint2;

    /**
     * Landscape and reverse landscape read the preferred camera size with false, all other
     * orientations with true; the same size then sizes the buffers and the camera input.
     */
    FaceDetector_Camera(Context context) {
        super(context);
        paint.setColor(Color.YELLOW);
        paint2=new Paint();
        paint2.setColor(Color.RED);
        int[] camera_size;
        if (ScreenOrientationHelper.isLandscape(context)||ScreenOrientationHelper.isReverseLandscape(context)) {
            camera_size = EyezPrefs.cameraSize(context, false);
        }else{
            camera_size = EyezPrefs.cameraSize(context, true);
        }
        update_size(camera_size[0], camera_size[1]);
        cameraInput.set_camera_size(camera_size[0], camera_size[1]);
        libraryType=4;
    }


    private int convert_width;
    private int convert_height;
    private int current_width;
    private int current_height;
    // Scales frames larger than 640x480 pixels down to that pixel count, keeping the aspect ratio
    private void reset_image(){
        is_scaling=false;
        int width=current_width;
        int height=current_height;
        float scale=1f;
         if(width*height>640f*480f){
            // Example: 1280x720 is 921600 pixels, above 307200, so scale is sqrt(1/3) ≈ 0.577,
            // giving 739x416.
            scale=(float)Math.sqrt(640f*480f/(float)(width*height));
            width= Math.round(current_width *scale);
            height= Math.round(current_height *scale);
             convert_width = Math.max(width, 1);
             convert_height = Math.max(height, 1);
         }else{
             convert_width = width;
             convert_height = height;
         }
        // Compares the locals, which in the unscaled branch still equal the camera size, so
        // is_scaling is false there.
        if(width !=current_width || height !=current_height)is_scaling=true;

    }
    /**
     * Steps through 0, 1, 2 cyclically and skips process_index; with current 2 and process 0 the
     * result is 1. Three slots guarantee a free one.
     */
    public void update_buffer_index(){
        do {
            if (++current_index == 3) current_index = 0;
        }while (current_index ==process_index);
    }
    /**
     * Records the camera size and recomputes the converted size, but rebuilds the three slots and
     * both bitmaps only when the converted size changed.
     */
    public void update_size(int current_width,int current_height){
        this.current_width = current_width;
        this.current_height = current_height;
        reset_image();
        if (width == convert_width && height == convert_height) return;
        width = convert_width;
        height = convert_height;
        frameDatas = new FrameData[3];
        for (int i = 0; i < 3; i++) {
            frameDatas[i] = new FrameData(width, height);
        }
        Bitmap temp = bitmap;
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The old bitmap is recycled only after its replacement exists, so bitmap is never left
        // pointing at a recycled one.
        if(temp!=null &&! temp.isRecycled())temp.recycle();

        temp = bitmap_90;
        bitmap_90 = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
        if(temp!=null &&! temp.isRecycled())temp.recycle();

        // Static, so all three slots render into the same pair of bitmaps.
        FrameData.bitmap = bitmap;
        FrameData.bitmap_90 = bitmap_90;
    }
    /**
     * Slots are recreated only by update_size, and only when the converted size differs from width
     * and height.
     */
    public void release_frame(){
        frameDatas=null;
        if(bitmap!=null){
            bitmap.recycle();
            bitmap=null;
        }
        if(bitmap_90!=null){
            bitmap_90.recycle();
            bitmap_90=null;
        }
    }
    @Override
    public void onInit(int width,int height,int format) {
        // Resizes first so the base class receives the converted size, not the camera size.
        update_size(width,height);
        super.onInit(convert_width, convert_height, format);
        // Only YUV layouts with a luma plane pass; others throw after the resize has already
        // happened.
        switch (format) {
            case ImageFormat.NV16:
            case ImageFormat.NV21:
            case ImageFormat.YUV_420_888:
            case ImageFormat.YV12:
            case ImageFormat.YUV_422_888:
            case ImageFormat.YUV_444_888:
                break;
            default:
                throw new IllegalStateException("Can only use formats with luma plane");
        }
    }
    @Override
    void setPreviewRotation() {
        if (ScreenOrientationHelper.isLandscape(context)) {
            rotate_flag = 0;
        } else if (ScreenOrientationHelper.isPortrait(context)) {
            rotate_flag = 1;
        } else if (ScreenOrientationHelper.isReverseLandscape(context)) {
            rotate_flag = 2;
        } else if (ScreenOrientationHelper.isReversePortrait(context)) {
            rotate_flag = 3;
        }
        // Example: portrait gives 1; with base_rotation 3 the sum 4 wraps to 0. If no orientation
        // check matches, the previous rotate_flag is used as the base.
        rotate_flag+=base_rotation;
        rotate_flag%=4;

        if(EyezLog.level>=1)Log.e("TTT","camera rotat flag "+rotate_flag);
        // Static, so every FrameData slot rotates the same way.
        FrameData.rotate_flag=rotate_flag;
        reset_image();
    }
    @Override
    public void release() {
        super.release();
        // The worker is stopped and joined before the slots and bitmaps it reads are recycled.
        if (is_doing) stopDetection();
        release_frame();
        rgb=null;
        System.gc();
    }

    @Override
    boolean isOperational() {
        return true;
    }

    private FrameData frameData=null;
    @Override
    public void onFrame(Image image, int rotation, long time) {
        try {

            // Strides are read from every image because the JNI conversions need them to walk each
            // plane.
            planes = image.getPlanes();
            yRowStride = planes[0].getRowStride();
            uvRowStride = planes[1].getRowStride();
            uvPixelStride = planes[1].getPixelStride();

            // A new slot is chosen before writing, so the buffer the worker may be processing is
            // never overwritten.
            update_buffer_index();
            frameData=frameDatas[current_index];
            frameData.timestamp=time;
            rgb =frameData.buffer;

            if (Camera_helper.is_gray_image) {
                // Without scaling, the gray path reads only the Y plane; the scaled gray path also
                // receives the U and V buffers.
                if(is_scaling)
                    JNI_tool.convertY_420ToGray_scale_buffer(planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer(), rgb,
                            current_width, current_height, yRowStride,  convert_width, convert_height);
                else
                    JNI_tool.convertY_To_ARGB8888_buffer(planes[0].getBuffer(), rgb, yRowStride, current_width,current_height);

            }else{
                if(is_scaling)
                    JNI_tool.convertYUV420ToARGB8888_scale_buffer(planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer(), rgb,
                            current_width, current_height, yRowStride, uvRowStride, uvPixelStride,convert_width,convert_height);
                else
                    JNI_tool.convertYUV420ToARGB8888_buffer(planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer(), rgb,
                            current_width, current_height, yRowStride, uvRowStride, uvPixelStride);
            }
            // process_index is set only after a successful offer, so the next onFrame picks another slot.
            // The queue holds one frame. If the worker has not taken the previous frame, this one
            // is dropped and its slot is reused by the next frame.
            if (frameQueue.offer(frameData)) process_index=current_index;
            else current_index=process_index;
        }catch (Exception e){Log.e("TTT", e.getMessage());}
        finally {
            // Closing the Image lets the camera deliver the next frame, also after a failed
            // conversion.
            image.close();
        }
    }
    private Thread thread;
    private boolean is_doing=false;
    /**
     * Processes one queued frame per loop pass until is_doing is cleared or the thread is
     * interrupted.
     */
    private Runnable runnable=new Runnable() {
        @Override
        public void run() {
            while (is_doing) {
                try {
                    // Blocks until onFrame offers a frame.
                    FrameData frameData = frameQueue.take();
                    float applied_scale = 1f;

                    if(SDK_Settings.show_log)LogUtil.e("TTT","Get frame");
                    // bright_scale was chosen from an earlier frame; boosting before update_rotate
                    // means both detection and the captured bitmap see the brighter pixels.
                    if (bright_scale != 1f && Camera_helper.enable_auto_brightness) {
                        applied_scale = bright_scale;
                        frameData.set_brgiht(applied_scale);
                    }

                    frameData.update_rotate();

                    face_found = detectEye.detect(frameData);
                    if(SDK_Settings.show_log)LogUtil.e("TTT","Eye detection ended");
                    setFaceFound(face_found);

                    capture_flag = true;

                    if (fpsListener != null) {
                        // Frames are counted only while an fps listener is set; once the summed
                        // deltas reach 1000 the count is reported and both counters reset.
                        fps_count++;
                        time_count += deltaTime_tool.getDeltaTime();
                        if (time_count >= 1000) {
                            fpsListener.onUpdate(fps_count);
                            time_count = 0;
                            fps_count = 0;
                        }
                    }

                    // Brightness is re-evaluated only while no face is found, so the current boost
                    // stays while eyes are tracked.
                    if (!face_found && Camera_helper.enable_auto_brightness) {
                        // Dividing out the applied boost estimates the camera's own level, so the
                        // decision is made on the unboosted frame rather than its own output.
                        current_bright = frameData.get_bright() / applied_scale;
                        if (current_bright < 0.3f) {
                            bright_scale = 2f;
                        } else {
                            bright_scale = 1f;
                        }
                        if(eyeNotfound_bright!=null){
                            eyeNotfound_bright.get_bright(current_bright);
                        }
                    }
                    if (get_image != null) {
                        process_bitmap=frameData.getBitmap();
                        Camera_helper.face_found=face_found;
                        get_image.capture_frame(process_bitmap);
                    }
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    Log.e("TTT", e.getMessage());
                }
            }
        }
    };
    private Canvas canvas;
    /**
     * Capacity one: at most one frame waits, and onFrame drops frames while it is full.
     */
    private BlockingQueue<FrameData> frameQueue=new ArrayBlockingQueue<>(1);

    private BaseEyeDetector detectEye;

    private Handler mainHandler = new Handler(Looper.getMainLooper());


    @Override
    void startDetection(SurfaceHolder holder) {
        // A second call while running is ignored, so only one worker thread and detector exist.
        if (is_doing) return;
        detectEye = new Detect_IR(context);
            if(EyezLog.level>=1) Log.e("TTT","KYLE_IR");

        detectEye.setEyeDetectionListener(new BaseEyeDetector.EyeDetectionListener() {
            @Override
            public void onEyeDetected(PointF leftEye, PointF rightEye) {
                // Eye coordinates are copied into Camera_helper only when an image consumer is
                // set; onEyesDetected is called either way, right eye first.
                if(get_image!=null){
                    Camera_helper.left_x=leftEye.x;
                    Camera_helper.left_y=leftEye.y;
                    Camera_helper.right_x=rightEye.x;
                    Camera_helper.right_y=rightEye.y;
                }
                onEyesDetected(rightEye, leftEye);
            }
        });
        detectEye.create();
        thread = new Thread(runnable);
        // Set before start so the worker's loop condition holds on its first check.
        is_doing = true;
        thread.start();
        super.startDetection(holder);
    }


    @Override
    public void stopDetection() {
        is_doing = false;
        // The worker may be blocked in frameQueue.take(); interrupting it ends the wait.
        if (thread != null) thread.interrupt();
        try {
            if (thread != null && thread.isAlive()) {
                // Waits for any detection in progress to finish, since the worker uses detectEye,
                // which is released next. Failures while joining are ignored.
                thread.join();
            }
        }catch (Exception e){}
        if(detectEye!=null){
            detectEye.release();
            detectEye=null;
        }
        super.stopDetection();
    }
}
