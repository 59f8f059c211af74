/*
 * Runs a camera-driven mirror calibration as a state machine advanced one frame at a time.
 * CameraSession converts each camera image into a FrameBuffer slot and wakes a worker thread. The
 * worker passes the frame as a bitmap to the processor lambda, which dispatches on currentState.
 * The order is Init, then FindEdge, then V_PITCH_ADJUST, then H_PITCH_ADJUST, then caliFinish;
 * onHalt sends the flow back to V_PITCH_ADJUST. Each stage's detector writes shift, horizontal and
 * vertical errors into ASAdjustmentView, while the remote EyeController can also adjust them or
 * force the finish.
 */
package com.ixlavio.qas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.Image;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.ixlavio.mirror_test.FrameTracker;
import com.ixlavio.mirror_test.MirrorTracker;
import com.ixlavio.mirror_test.RectCallback;
import com.ixlavio.mirror_test.RegionDetector;
import com.ixlavio.mirror_test.ScanListener;
import com.ixlavio.mirror_test.TrackerListener;

import telviro.Activity_tool;
import telviro.ConnectionManager2;
import telviro.Eye;
import telviro.EyeController;
import com.bellemex.eyez.internal.JNI_tool;
import telviro.NotificationSound;
import telviro.ScreenOrientationHelper;

public final class MirrorCalibrationS0 {
    private static String logTag = "qas.mrc";
    Context mContext = null;
    private CameraSession cameraSession;
    private ASAdjustmentView adjusmentView;
    /**
     * Stays null until CameraSession.onInit creates it, and is replaced whenever onInit runs
     * again. The camera callback writes into it and the worker thread reads from it.
     */
    FrameBuffer frameBuffer;
    private Bitmap currentBitmap;
    private RegionDetector edgeFinder;
    private FrameTracker hPitchAdjuster;
    private MirrorTracker vPitchAdjuster;
    private RectF previewRect;
    /**
     * Read and changed from the processor lambda, from detector listeners and from
     * EyeController.finish; the next frame acts on whatever value it holds.
     */
    private CalibrationState currentState;
    private float mirrorCalibDist = 31;
    /**
     * These three errors are kept in step with the view: each change is followed by the matching
     * set_all_*_error call.
     */
    private float shiftError;
    private float hError;
    private float vError;
    /**
     * Both start at the centre; placeEyes moves them apart horizontally by the view's reference
     * left-right distance.
     */
    private PointF eyeLeft = new PointF(0.5f, 0.5f);
    private PointF eyeRight = new PointF(0.5f, 0.5f);
    private IFinishMirrorCalibrationListener finishCallback = null;
    private int lastKeyCode;
    /**
     * These flags defer eye switching to the frame loop; processing a frame applies the pending
     * eye and clears its flag.
     */
    private boolean rightEyePending = false;
    private boolean leftEyePending = false;
    /**
     * Set by EyeController.reset; the next processed frame sends one diagnostic bitmap and clears
     * the flag.
     */
    private boolean logRequested = false;
    /**
     * When true, frames are rotated 90 degrees, the edge detector gets swapped dimensions and the
     * finish uses the portrait adjust call.
     */
    private boolean rotated = false;

    public MirrorCalibrationS0(Context context, ASAdjustmentView adjustView) {
        mContext = context;
        cameraSession = new CameraSession(context);
        adjusmentView = adjustView;
        adjustView.setEnhanced3DMode(true);
        adjustView.init_adjust();
        Activity_tool.setScreenBrightness(Activity_tool.getActivity(adjustView), 1f);

        // A default reference distance is set only if none is stored (zero or negative). Landscape
        // means neither portrait nor reverse portrait and uses the landscape setter; otherwise the
        // portrait setter is used.
        if (adjustView.getRefLRDistLength() <= 0) {
            if (!ScreenOrientationHelper.isPortrait(context)
                    && !ScreenOrientationHelper.isReversePortrait(context))
                adjustView.setRefLRDistLength(0.157105f);
            else
                adjustView.setRefLRDistLength_port(0.22f);
        }
        // Installed as a shared static on ConnectionManager2, so remote commands reach this
        // instance; each constructed instance replaces the previous controller.
        ConnectionManager2.eyeController = new EyeController() {
            @Override
            public void setEye(Eye eye) {
                // Any eye value other than LEFT or RIGHT is ignored.
                switch (eye) {
                    case LEFT:
                        applyLeftEye();
                        break;
                    case RIGHT:
                        applyRightEye();
                        break;
                }
            }

            @Override
            public void setMirrorDistance(float mirrorDistance) {
                adjusmentView.onViewOffset(0, mirrorDistance);
            }

            @Override
            public void setRefLrDistLength(float refLrDistLength) {
                adjusmentView.setRefLRDistLength(refLrDistLength);
                // The eyes are recentred for the new distance, and the right eye is shown again on
                // the next processed frame rather than immediately.
                placeEyes(0.5f, 0.5f);
                rightEyePending = true;
            }

            @Override
            public void reset() {
                logRequested = true;
            }

            @Override
            public void finish() {
                new ASSettings(context).set_Calibrate_flag(true);
                currentState = CalibrationState.caliFinish;
            }

            @Override
            public void setShift(float shift) {
                // Shifts accumulate. The reply maps the total as 50 + (shift / 0.0625) * 2, so a
                // total of 0.125 sends "54.0" and a total of -0.0625 sends "48.0".
                shiftError += shift;
                adjusmentView.set_all_shift_error(shiftError);
                ConnectionManager2.sendMessage("" + (50.0f + ((shiftError / 0.0625f) * 2)));
            }

            @Override
            public void setVPitch(float value) {
                vError += value;
                adjusmentView.set_all_v3_error(vError);
            }

            @Override
            public void setHPitch(float value) {
                hError += value;
                adjusmentView.set_all_h3_error(hError);
            }
        };

        currentState = CalibrationState.Init;

        // Register frame processing
        cameraSession.processor = (bitmap, width, height) -> {
            // lastKeyCode becomes -5 only through MirrorTracker.onReset. The listener then gets -5
            // and capture stops, but the current frame is still dispatched below.
            if (lastKeyCode == -5) {
                if (finishCallback != null)
                    cameraSession.notifyFinished(finishCallback, lastKeyCode);
                cameraSession.stopCapture();
            }
            currentBitmap = bitmap;
            // Init does no image work: the first frame only sets up edge finding, and detection
            // starts on the next frame.
            if (currentState == CalibrationState.Init)
                startFindEdge();
            else if (currentState == CalibrationState.FindEdge)
                edgeFinder.processFrame(bitmap);
            else if (currentState == CalibrationState.V_PITCH_ADJUST)
                vPitchAdjuster.processFrame(bitmap);
            else if (currentState == CalibrationState.H_PITCH_ADJUST)
                hPitchAdjuster.processFrame(bitmap);
            else if (currentState == CalibrationState.caliFinish) {
                // The state changes before notifyFinished reads it, so the listener receives 1
                // here. Moving to caliFinishCallback also stops this branch from running on a
                // later frame.
                currentState =CalibrationState.caliFinishCallback;
                if (rotated)
                    adjusmentView.set_best_adjust_port(10);
                else
                    adjusmentView.set_best_adjust(10);
                ConnectionManager2.sendMessage("set adjust");
                if (finishCallback != null)
                    cameraSession.notifyFinished(finishCallback, currentState == CalibrationState.caliFinishCallback ? 1 : lastKeyCode);
                cameraSession.stopCapture();
                System.gc();
                NotificationSound.playNotification(adjusmentView.getContext());
            }
            // Pending eyes are applied after the state dispatch. If both flags are set, the left
            // eye is applied last and stays visible.
            if (rightEyePending)
                applyRightEye();
            if (leftEyePending)
                applyLeftEye();
            if (logRequested) {
                logRequested = false;
                // The bitmap sent is the active stage's own rendering; in any other state the raw
                // frame is sent.
                Bitmap logBitmap = currentState == CalibrationState.FindEdge ? edgeFinder.renderOverlay()
                        : currentState == CalibrationState.V_PITCH_ADJUST ? vPitchAdjuster.getBitmap()
                        : currentState == CalibrationState.H_PITCH_ADJUST ? hPitchAdjuster.getFrameBitmap()
                        : currentBitmap;
                ConnectionManager2.sendBitmap(logBitmap);
            }

            // Returns 1 once finished, otherwise the last key code, which stays 0 unless a reset
            // set -5.
            return currentState == CalibrationState.caliFinishCallback ? 1 : lastKeyCode;
        };
    }

    public void rotation(boolean rotated) {
        this.rotated = rotated;
    }

    public void setOnFinishedListener(IFinishMirrorCalibrationListener listener) {
        finishCallback = listener;
    }

    /**
     * Returns false only when there is no view. If the camera is already running, no second
     * preview or worker thread is started.
     */
    public boolean start() {
        if (adjusmentView == null)
            return false;
        if (cameraSession.isCameraReady())
            return true;
        cameraSession.startPreviewNoSurface();
        return true;
    }

    public void stop() {
        if (cameraSession != null)
            cameraSession.stopCapture();
    }

    /**
     * Example: with a reference distance of 0.22, half is 0.11, so the left eye goes to (0.39,
     * 0.5) and the right eye to (0.61, 0.5).
     */
    private void placeEyes(float centerX, float centerY) {
        float half = adjusmentView.getRefLRDistLength() * 0.5f;
        eyeLeft.x = centerX;
        eyeLeft.y = centerY;
        eyeRight.x = centerX;
        eyeRight.y = centerY;
        eyeLeft.x -= half;
        eyeRight.x += half;
    }

    private void applyLeftEye() {
        adjusmentView.set_eye_position(eyeLeft);
        leftEyePending = false;
    }

    private void applyRightEye() {
        adjusmentView.set_eye_position(eyeRight);
        rightEyePending = false;
    }

    /**
     * Runs on the first processed frame. It loads the stored errors, centres the eyes, sets the
     * camera sensitivity, shows the right eye and arms the region detector.
     */
    private void startFindEdge() {
        vError = adjusmentView.getV3Error();
        hError = adjusmentView.getH3Error();
        shiftError = adjusmentView.getShiftError();

        placeEyes(0.5f, 0.5f);
        cameraSession.setCameraOption(300);
        applyRightEye();
        currentState = CalibrationState.FindEdge;
        adjusmentView.setMode(ASAdjustmentView.AdjustMode.EDGE);
        // Rotated frames are height by width, so the detector's size is swapped to match the
        // rotated bitmap.
        edgeFinder = rotated ? new RegionDetector(480, 640) : new RegionDetector(640, 480);
        edgeFinder.listener = new RectCallback() {
            @Override
            public void onRectDetected(RectF rect) {
                previewRect = rect;
                mirrorCalibDist = adjusmentView.getMirrorCalibDist();
                // A stored distance of exactly 0 is treated as unset; 33 is saved to the view so
                // later reads see it.
                if (mirrorCalibDist == 0) {
                    mirrorCalibDist = 33;
                    adjusmentView.setMirrorCalibDist(mirrorCalibDist);
                }
                adjusmentView.onViewOffset(0, mirrorCalibDist);
                adjusmentView.setMode(ASAdjustmentView.AdjustMode.Picture);
                // All three errors restart from zero for the pitch stages, which overrides the
                // values loaded in startFindEdge.
                shiftError = 0;
                hError = 0;
                vError = 0;
                adjusmentView.set_all_shift_error(shiftError);
                adjusmentView.set_all_h3_error(hError);
                adjusmentView.set_all_v3_error(vError);
                startVPitchAdjuster();
                currentState = CalibrationState.V_PITCH_ADJUST;
                edgeFinder.release();
            }
        };
    }

    private void startVPitchAdjuster() {
        // The detected rectangle is truncated to ints. previewRect must already be set, which
        // onRectDetected does before calling here.
        vPitchAdjuster = new MirrorTracker((int) previewRect.left, (int) previewRect.top, (int) previewRect.width(),
                (int) previewRect.height(), vError, hError);
        vPitchAdjuster.listener = new ScanListener() {
            @Override
            public void onReset() {
                lastKeyCode = -5;
            }

            @Override
            public void onAdvance(float v3Error) {
                // onAdvance feeds hError and onMove feeds vError, despite the shared parameter
                // name.
                hError = v3Error;
                adjusmentView.set_all_h3_error(hError);
            }

            @Override
            public void onMove(float v3Error) {
                vError = v3Error;
                adjusmentView.set_all_v3_error(vError);
            }

            @Override
            public void onLost() {
                // Losing the target ends the vertical stage; the horizontal tracker starts from
                // the hError and shiftError values current at this point.
                vPitchAdjuster.release();
                startHPitchAdjuster();
                currentState = CalibrationState.H_PITCH_ADJUST;
            }
        };
    }

    private void startHPitchAdjuster() {
        hPitchAdjuster = new FrameTracker(
                mContext, (int) previewRect.left, (int) previewRect.top,
                (int) previewRect.width(), (int) previewRect.height(), hError, shiftError);
        hPitchAdjuster.listener = new TrackerListener() {
            @Override
            public void onReset() {
                // Eye changes asked for by the tracker are only flagged here and are applied at
                // the end of the next processed frame.
                rightEyePending = true;
            }

            @Override
            public void onClear() {
                leftEyePending = true;
            }

            @Override
            public void onScanX(float xError) {
                hError = xError;
                adjusmentView.set_all_h3_error(hError);
            }

            @Override
            public void onScanY(float yError) {
                shiftError = yError;
                adjusmentView.set_all_shift_error(shiftError);
            }

            @Override
            public void onCapture() {
                hPitchAdjuster.release();
                currentState = CalibrationState.caliFinish;
            }

            @Override
            public void onHalt() {
                // A halt clears every error in the view and restarts the vertical stage with a new
                // MirrorTracker before this tracker is released.
                shiftError = 0;
                adjusmentView.set_all_shift_error(shiftError);
                hError = 0;
                vError = 0;
                adjusmentView.set_all_h3_error(hError);
                adjusmentView.set_all_v3_error(vError);
                startVPitchAdjuster();
                currentState = CalibrationState.V_PITCH_ADJUST;
                hPitchAdjuster.release();
            }
        };
    }

    /**
     * Only Init, FindEdge, V_PITCH_ADJUST, H_PITCH_ADJUST, caliFinish and caliFinishCallback are
     * assigned or tested in this class.
     */
    public enum CalibrationState {
        Init,
        V_PITCH_ADJUST,
        H_PITCH_ADJUST,
        FindEdge,
        caliFinishCallback,
        caliFinish,
        SHIFT_ADJUST, Test

    }

    /**
     * A three-slot ring of ARGB pixel arrays that lets the camera write a new frame while the
     * worker holds the last one published. Slot bitmaps are shared, so each toBitmap call
     * overwrites the previous result.
     */
    public class FrameBuffer {
        int width;
        int height;
        public int writeIndex = 0;
        public int readIndex = -1;
        private int[][] frames;
        private int[][] rotatedFrames;
        private Bitmap argbBitmap = null;
        private Bitmap rotatedBitmap = null;

        public FrameBuffer(int width, int height) {
            this.width = width;
            this.height = height;
            // Each slot holds width * height ARGB ints; rotatedFrames mirrors the slots for the
            // 90-degree output.
            frames = new int[3][width * height];    // N 帧循环
            rotatedFrames = new int[3][width * height];
        }

        /**
         * A size change rebuilds all slots and bitmaps. The loop then steps writeIndex modulo 3,
         * skipping readIndex: with writeIndex 0 and readIndex 1 it skips 1 and returns slot 2.
         * While readIndex is -1, no slot is skipped.
         */
        public int[] acquireBuffer(int width, int height) {
            if (this.width != width || this.height != height) {
                this.width = width;
                this.height = height;
                frames = new int[3][width * height];
                rotatedFrames = new int[3][width * height];
                if (argbBitmap != null)
                    argbBitmap.recycle();
                if (rotatedBitmap != null)
                    rotatedBitmap.recycle();
                argbBitmap = null;
                rotatedBitmap = null;
                argbBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                rotatedBitmap = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
            }
            // move to next frame
            while ((writeIndex = (writeIndex + 1) % 3) == readIndex) ;
            return frames[writeIndex];
        }

        /**
         * Bitmaps are created lazily when no size change has created them yet. The result is
         * reused and is valid only until the next call.
         */
        public Bitmap toBitmap(int index) {
            if (argbBitmap == null) {
                argbBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                rotatedBitmap = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
            }
            if (rotated) {
                // Native code rotates the width-by-height frame into a height-by-width array, so
                // the stride and row count passed to setPixels are swapped.
                JNI_tool.rotateRGBData90(frames[index], rotatedFrames[index], width, height);
                rotatedBitmap.setPixels(rotatedFrames[index], 0, height, 0, 0, height, width);
                return rotatedBitmap;
            }

            argbBitmap.setPixels(frames[index], 0, width, 0, 0, width, height);
            return argbBitmap;
        }
    }

    public interface IFinishMirrorCalibrationListener {
        void onCalibrateFinished(int keyCode);
    }

    public interface FrameProcessor {
        int process(Bitmap bitmap, int frameWidth, int frameHeight);
    }

    /**
     * Owns the camera and the worker thread. Frames reach the processor only through the
     * awaitingFrame handshake with onFrame, so the camera never blocks on processing.
     */
    public class CameraSession implements CameraSourceBase.FrameListener {
        public final static int WIDTH = 640;
        public final static int HEIGHT = 480;

        private String tag = "qas.mrcm";
        private final Context context;
        private final Handler handler;
        int frameWidth;
        int frameHeight;
        FrameProcessor processor = null;
        int frameFormat;
        private int[] argbPixels;
        private int yRowStride;
        private int uvRowStride;
        private int uvPixelStride;
        private Bitmap frameBitmap;
        private boolean running = false;
        private Thread worker;
        private final CameraSourceBase camera;
        private boolean awaitingFrame = true;
        /**
         * Exits at once if no processor is set. Otherwise it repeats wait for a frame, convert to
         * bitmap, process, until running is false or an exception, including an interrupt, ends
         * it.
         */
        private Runnable workerLoop = new Runnable() {
            @Override
            public void run() {
                try {
                    if (processor == null)
                        return;
                    awaitingFrame = true;
                    while (running) {
                        // Waits on the outer instance's monitor, the same lock onFrame notifies
                        // on. The while guard re-checks the flag after every wakeup.
                        synchronized (MirrorCalibrationS0.this) {
                            while (awaitingFrame)
                                MirrorCalibrationS0.this.wait();
                        }
                        frameBitmap = frameBuffer.toBitmap(frameBuffer.readIndex);
                        processor.process(frameBitmap, frameBitmap.getWidth(), frameBitmap.getHeight());
                        // Setting the flag again lets onFrame convert the next camera image; any
                        // frames arriving during processing are dropped.
                        awaitingFrame = true;
                    }
                } catch (Exception e) {
                }
            }
        };

        public CameraSession(Context context) {
            this.context = context;
            // A no-argument Handler binds to the constructing thread's Looper, so finish callbacks
            // are posted back to that thread.
            handler = new Handler();
            camera = new Camera2Controller(context);
            camera.setFrameListener(this);
            camera.autoExposure = false;
            camera.setPreviewSize(WIDTH, HEIGHT);
        }

        public void setCameraOption(int sensitivity) {
            camera.setSensitivity(sensitivity);
        }

        public void startPreviewNoSurface() {
            startPreview(null);
        }

        /**
         * Sets running before starting the worker so its loop condition holds on entry.
         */
        public void startPreview(SurfaceHolder holder) {
            running = true;
            camera.open(holder);
            worker = new Thread(workerLoop);
            worker.start();
        }

        public void notifyFinished(IFinishMirrorCalibrationListener callback, int key) {
            handler.post(() -> callback.onCalibrateFinished(key));
        }

        public boolean isCameraReady() {
            return camera == null ? false : camera.isRunning();
        }

        /**
         * Interrupting the worker wakes it from wait with an InterruptedException, which ends the
         * loop.
         */
        public void stopCapture() {
            running = false;
            camera.release();
            if (worker != null && worker.isAlive())
                worker.interrupt();
        }

        @Override
        public void onFrame(Image image, int format, long timestampNs) {
            // Frames are converted only while the worker is waiting for one; otherwise the image
            // is ignored.
            if (awaitingFrame) {
                Image.Plane[] planes = image.getPlanes();
                yRowStride = planes[0].getRowStride();
                uvRowStride = planes[1].getRowStride();
                uvPixelStride = planes[1].getPixelStride();
                argbPixels = frameBuffer.acquireBuffer(image.getWidth(), image.getHeight());
                JNI_tool.convertYUV420ToARGB8888_buffer(
                        planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer(),
                        argbPixels, image.getWidth(), image.getHeight(), yRowStride, uvRowStride, uvPixelStride);
                // Publishing the written slot as readIndex makes the next acquireBuffer skip it
                // while the worker reads it.
                frameBuffer.readIndex = frameBuffer.writeIndex;
                awaitingFrame = false;
                synchronized (MirrorCalibrationS0.this) {
                    MirrorCalibrationS0.this.notify();
                }
            }
        }

        @Override
        public void onInit(int width, int height, int formatName) {
            frameWidth = width;
            frameHeight = height;
            // A new FrameBuffer at the reported size; acquireBuffer reallocates again if actual
            // image sizes differ.
            frameBuffer = new FrameBuffer(width, height);
            frameFormat = formatName;
        }
    }
}
