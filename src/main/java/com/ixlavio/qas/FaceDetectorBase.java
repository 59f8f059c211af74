/*
 * Base of the camera eye detectors. The constructor creates a Camera2 controller and registers
 * itself as its frame listener; onInit records the frame size, and subclasses pass eye points
 * found in frames to onEyesDetected and face presence to setFaceFound. onEyesDetected normalises
 * the points, derives a viewing distance from the measured coefficients or the shared coordinate
 * converter, and fans the result out to up to three listeners. startDetection, stopDetection and
 * release drive the camera, with the rotation refreshed before the camera opens.
 */
package com.ixlavio.qas;

import android.content.Context;
import android.graphics.PointF;
import android.view.SurfaceHolder;

import telviro.Eyetracking;

/**
 * Base of the camera eye detectors: owns the Camera2 source, receives its frames, and turns the
 * detected eye points into the listener callbacks (eye positions, viewing distance, face found/lost).
 */
public abstract class FaceDetectorBase implements CameraSourceBase.FrameListener {

    /**
     * Receives a horizontal offset (always 0 here) and the viewing distance as y.
     */
    public interface ViewOffsetListener {
        void onViewOffset(float x, float y);
    }

    public interface EyePositionListener {
        void onEyePosition(PointF left, PointF right);
    }

    public interface EyetrackingListener {
        void onEyePosition(PointF left, PointF right, float distance);
    }

    public interface FPSListener {
        void onUpdate(int fps);
    }

    /**
     * Listener for brightness reports when no eye is found; it is stored for subclasses to call.
     */
    public interface EyeNotfound_bright {
        void get_bright(float brightness);
    }

    /** Which detector library is in use (4 = EyeTrackingDetector). */
    public static int libraryType = 0;

    protected final Context context;
    protected final Camera2Controller cameraInput;
    /**
     * Parity picks the orientation: an odd value swaps frame width and height when normalising eye
     * points.
     */
    public int rotate_flag = 0;
    public int base_rotation = 0;
    /**
     * Public hooks read and set by the playback view and subclasses.
     */
    public ASPlaybackView.Capture_frame_listener get_image;
    public float bright_scale = 1.0f;
    public boolean capture_flag = false;
    protected FPSListener fpsListener;
    protected EyeNotfound_bright eyeNotfound_bright;
    private EyetrackingListener eyetrackingListener;
    private EyePositionListener eyePositionListener;
    private ViewOffsetListener offsetListener;
    private ASDetectionListener faceListener;
    /**
     * Last reported face state; starts false, so the first detection fires onFaceFound.
     */
    private boolean faceFound = false;
    /**
     * D1 at index 0 and D2 at index 1; D1 of 0 disables the measured formula.
     */
    private float[] distCoefDs = new float[2];
    private int measuredVersion;
    /**
     * Frame size from onInit; both stay 0 until the first onInit, which makes onEyesDetected
     * return early.
     */
    protected int frameWidth;
    protected int frameHeight;

    public FaceDetectorBase(Context context) {
        this.context = context;
        cameraInput = new Camera2Controller(context);
        // Registering here means onInit and frame callbacks reach this object as soon as the
        // camera opens.
        cameraInput.setFrameListener(this);
    }

    public abstract boolean isOperational();

    public abstract void setPreviewRotation();

    @Override
    public void onInit(int width, int height, int format) {
        frameWidth = width;
        frameHeight = height;
    }

    public void startDetection() {
        startDetection(null);
    }

    /** Opens the camera; frames then arrive in onFrame. */
    public void startDetection(SurfaceHolder surfaceHolder) {
        // Rotation is applied before opening so the first frames already use it.
        setPreviewRotation();
        // Clears the controller's released flag before open, which lets a detection start again
        // after release.
        cameraInput.setReleased(false);
        cameraInput.open(surfaceHolder);
    }

    /** Base camera rotation (0..3) added to the screen rotation. */
    public void set_base_rotation(int rotation) {
        // Stored before setPreviewRotation so the subclass combines the new base with the screen
        // rotation.
        base_rotation = rotation;
        setPreviewRotation();
    }

    /** Follows a screen rotation. */
    public void update() {
        setPreviewRotation();
    }

    public void stopDetection() {
        cameraInput.close();
        // Resets the capture request so a later start does not capture a frame straight away.
        capture_flag = false;
    }

    public void release() {
        cameraInput.release();
    }

    /**
     * Eye points come in pixels of the (rotated) frame and go to the listeners normalised (0..1).
     * The viewing distance in cm comes from the measured D1/D2 coefficients (D1 / eye span + D2)
     * when they are set, else from the camera model.
     */
    protected void onEyesDetected(PointF rightEye, PointF leftEye) {
        // With rotate_flag odd the frame is treated as turned a quarter, e.g. a 640x480 frame
        // gives w=480, h=640.
        float w = rotate_flag % 2 == 0 ? frameWidth : frameHeight;
        float h = rotate_flag % 2 == 0 ? frameHeight : frameWidth;
        // Guards division before onInit has set a size.
        if (w <= 0 || h <= 0) {
            return;
        }
        // E.g. w=480, h=640 and left eye at (120, 320) gives (0.25, 0.5); a right eye at (360,
        // 320) gives (0.75, 0.5).
        PointF left = new PointF(leftEye.x / w, leftEye.y / h);
        PointF right = new PointF(rightEye.x / w, rightEye.y / h);
        // Span is the normalised horizontal eye distance, 0.5 in the example above.
        float span = Math.abs(right.x - left.x);
        float distance = 0;
        // Measured coefficients take priority: D1=10, D2=5 and span 0.5 give 10 / 0.5 + 5 = 25. A
        // span of 0 leaves the distance at 0 on both paths.
        if (distCoefDs[0] != 0 && span > 0) {
            distance = distCoefDs[0] / span + distCoefDs[1];
        } else if (Eyetracking.eyeCoordinateConverter != null && span > 0) {
            // Without coefficients the converter's z is scaled by 0.1; without a converter the
            // distance stays 0.
            distance = Eyetracking.eyeCoordinateConverter.convert(left.x, left.y, right.x, right.y).z * 0.1f;
        }
        // Listeners are called in this order, each only if set, all with the same normalised
        // points.
        if (eyePositionListener != null) {
            eyePositionListener.onEyePosition(left, right);
        }
        if (offsetListener != null) {
            offsetListener.onViewOffset(0.0f, distance);
        }
        if (eyetrackingListener != null) {
            eyetrackingListener.onEyePosition(left, right, distance);
        }
    }

    /** Reports face found / lost on each change. */
    protected void setFaceFound(boolean found) {
        // Only transitions are reported, so repeated equal calls fire no callback.
        if (found == faceFound) {
            return;
        }
        faceFound = found;
        if (faceListener != null) {
            if (found) faceListener.onFaceFound();
            else faceListener.onFaceLost();
        }
    }

    public void setFPSListener(FPSListener listener) {
        fpsListener = listener;
    }

    public void setEyeNotfound_bright(EyeNotfound_bright listener) {
        eyeNotfound_bright = listener;
    }

    public void setEyetrackingListener(EyetrackingListener listener) {
        eyetrackingListener = listener;
    }

    public void setEyeListener(EyePositionListener listener) {
        eyePositionListener = listener;
    }

    public void setOffsetListener(ViewOffsetListener listener) {
        offsetListener = listener;
    }

    public void setFaceListener(ASDetectionListener listener) {
        faceListener = listener;
    }

    public float[] getDistCoefDs() {
        // Returns the live array, so writing to it changes the distances computed next.
        return distCoefDs;
    }

    public void setDistCoefDs(float[] ds) {
        // Copies the first two values; the array passed in must hold at least two.
        distCoefDs = new float[]{ds[0], ds[1]};
    }

    public void setDistCoefD1(float value) {
        // Writes into the current array, which getDistCoefDs callers may also hold.
        distCoefDs[0] = value;
    }

    public void setDistCoefD2(float value) {
        distCoefDs[1] = value;
    }

    public void setMeasuredVersion(int version) {
        measuredVersion = version;
    }

    public int getMeasuredVersion() {
        return measuredVersion;
    }
}
