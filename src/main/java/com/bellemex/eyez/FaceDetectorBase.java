/*
 * Shared base for camera-driven eye detectors: the constructor builds a Camera2 source and
 * registers itself for its callbacks, startDetection sets the preview rotation and opens the
 * session, and frames then arrive in onFrame. onInit records the frame size for subclasses, while
 * the default onFrame only closes the image. Subclasses report results through onEyesDetected and
 * setFaceFound, which forward to whichever listeners are set.
 */
package com.bellemex.eyez;

import android.content.Context;
import android.graphics.PointF;
import android.media.Image;
import android.view.SurfaceHolder;

/**
 * Base of the camera eye detectors: owns the Camera2 source, receives its frames through
 * {@link CameraBase.SessionListener}, and turns detections into the listener callbacks.
 */
public abstract class FaceDetectorBase implements CameraBase.SessionListener {

    public interface EyesListener {
        void onEyesDetected(PointF right, PointF left);
    }

    public interface FPSListener {
        void onUpdate(int fps);
    }

    public interface EyeNotfound_bright {
        void get_bright(float brightness);
    }

    protected final Context context;
    protected final CameraBase cameraInput;
    /** Which detector library is in use (4 = FaceDetector_Camera). */
    public int libraryType = 0;
    public int rotate_flag = 0;
    public int base_rotation = 0;
    public float bright_scale = 1f;
    public boolean capture_flag = false;
    protected FPSListener fpsListener;
    protected EyeNotfound_bright eyeNotfound_bright;
    protected CaptureFrameListener get_image;
    private EyesListener eyesListener;
    private FaceFoundListener faceFoundListener;
    private boolean faceFound;
    protected int frameWidth;
    protected int frameHeight;

    FaceDetectorBase(Context context) {
        this.context = context;
        cameraInput = new Camera2(context);
        // Registering in the constructor, before any session starts, means the first onInit
        // already reaches this object.
        cameraInput.setSessionListener(this);
    }

    abstract void setPreviewRotation();

    abstract boolean isOperational();

    @Override
    public void onInit(int width, int height, int format) {
        frameWidth = width;
        frameHeight = height;
    }

    @Override
    public void onFrame(Image image, int imageRotation, long st) {
        // Closing at once lets the reader reuse its buffer; a subclass that overrides this must
        // close the image itself.
        image.close();
    }

    /** Opens the camera; frames then arrive in onFrame. */
    void startDetection(SurfaceHolder holder) {
        // The subclass rotation is set before the session opens, so it is in place before any
        // frame arrives.
        setPreviewRotation();
        cameraInput.startSession(holder);
    }

    public void stopDetection() {
        cameraInput.stopSession();
        // capture_flag is cleared on every stop.
        capture_flag = false;
    }

    public void release() {
        cameraInput.stopSession_force();
    }

    protected void onEyesDetected(PointF right, PointF left) {
        // The listener is read into a local so a concurrent setter cannot null it between the
        // check and the call.
        EyesListener l = eyesListener;
        if (l != null) l.onEyesDetected(right, left);
    }

    /** Reports face found / lost on each change. */
    protected void setFaceFound(boolean found) {
        // Only changes are reported, so repeated found or repeated lost calls give one callback
        // each.
        if (found == faceFound) return;
        faceFound = found;
        FaceFoundListener l = faceFoundListener;
        if (l != null) {
            if (found) l.onFaceFound();
            else l.onFaceLost();
        }
    }

    public void setEyesListener(EyesListener listener) { eyesListener = listener; }

    public void setFaceFoundListener(FaceFoundListener listener) { faceFoundListener = listener; }

    public void setFpsListener(FPSListener listener) { fpsListener = listener; }

    public void setEyeNotfound_bright(EyeNotfound_bright listener) { eyeNotfound_bright = listener; }

    public void setCaptureFrameListener(CaptureFrameListener listener) { get_image = listener; }
}
