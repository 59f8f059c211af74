/*
 * Opens one camera through Camera2 and streams its frames into an ImageReader and, when given, a
 * preview surface. startSession picks the camera, starts a handler thread, builds the reader,
 * reports the frame size through onInit and then opens the device; onOpened creates the capture
 * session and onConfigured starts a repeating preview request. Each image the reader yields is
 * handed to the session listener, which then has to close it. A failure at any of these steps
 * calls stopSession, which closes session, device, reader and thread in that order; the thread
 * field also marks a running session.
 */
package com.bellemex.eyez;

import android.content.Context;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera2 source: opens the camera picked by {@link #faceing} and {@link Camera_helper#select_camera_index},
 * streams YUV_420_888 through an ImageReader and hands every image to the session listener.
 */
class Camera2 extends CameraBase {
    /** LENS_FACING value to use; -1 accepts every camera. */
    static int faceing = CameraMetadata.LENS_FACING_FRONT;

    private final CameraManager manager;
    private HandlerThread thread;
    private Handler handler;
    private CameraDevice device;
    private CameraCaptureSession session;
    private ImageReader reader;
    private int sensorOrientation;

    Camera2(Context context) {
        super(context);
        manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Lists the cameras whose lens facing equals faceing, or all of them when it is -1, and
     * returns the one at select_camera_index clamped to the last; index 3 with two matches picks
     * the second. Returns null when none match or listing throws.
     */
    private String pickCamera() {
        try {
            List<String> ids = new ArrayList<>();
            for (String id : manager.getCameraIdList()) {
                Integer facing;
                try {
                    facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                } catch (Exception e) {
                    // A camera whose characteristics cannot be read is skipped; the rest are still listed.
                    continue;
                }
                // facing is null-checked before unboxing, so a camera that reports no facing is
                // left out instead of throwing.
                if (faceing == -1 || (facing != null && facing == faceing)) ids.add(id);
            }
            if (ids.isEmpty()) return null;
            return ids.get(Math.min(Camera_helper.select_camera_index, ids.size() - 1));
        } catch (Exception e) {
            Log.e("TTT", "camera list: " + e.getMessage());
            return null;
        }
    }

    @Override
    void startSession(SurfaceHolder surface) {
        // isCapturing looks at the thread, so a call while a session is running does nothing.
        if (isCapturing() || manager == null || !hasCameraPermission()) return;
        final String id = pickCamera();
        if (id == null) { Log.e("TTT", "NO Camera"); return; }
        // Every device, session and reader callback runs on this thread, which exists before
        // openCamera so those callbacks have a looper.
        thread = new HandlerThread("Camera", Thread.MAX_PRIORITY);
        thread.start();
        handler = new Handler(thread.getLooper());
        try {
            final CameraCharacteristics chars = manager.getCameraCharacteristics(id);
            Integer so = chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = so == null ? 0 : so;
            float[] focal = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            // Only the first listed focal length is passed on.
            if (focal != null && focal.length > 0) setFocalLength(focal[0]);
            Size size = getBestSupportedResolution(id);
            if (size == null) size = new Size(640, 480);
            // The reader holds up to 3 images, and acquireLatestImage discards older queued ones
            // so only the newest frame is delivered.
            reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), FORMAT, 3);
            reader.setOnImageAvailableListener(r -> {
                Image image = r.acquireLatestImage();
                if (image == null) return;
                // Ownership of the image passes to the listener; without one it is closed here so
                // the reader's buffers are not used up.
                if (listener != null) listener.onFrame(image, sensorOrientation, image.getTimestamp());
                else image.close();
            }, handler);
            // onInit fires before the camera opens, so the listener knows the frame size before
            // the first onFrame.
            if (listener != null) listener.onInit(size.getWidth(), size.getHeight(), FORMAT);
            manager.openCamera(id, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice cameraDevice) {
                    device = cameraDevice;
                    // Session creation waits for the opened device and reuses the characteristics
                    // read above for the request settings.
                    createSession(chars, surface);
                }
                @Override public void onDisconnected(CameraDevice cameraDevice) { stopSession(); }
                @Override public void onError(CameraDevice cameraDevice, int error) {
                    Log.e("TTT", "camera error " + error);
                    stopSession();
                }
            }, handler);
        } catch (Exception e) {
            Log.e("TTT", "open camera error:" + e.getMessage());
            stopSession();
        }
    }

    private void createSession(final CameraCharacteristics chars, SurfaceHolder holder) {
        try {
            final List<Surface> targets = new ArrayList<>();
            targets.add(reader.getSurface());
            // The reader surface is always a target; the preview surface is added only when a
            // holder with a surface is given.
            if (holder != null && holder.getSurface() != null) targets.add(holder.getSurface());
            device.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {
                @Override public void onConfigured(CameraCaptureSession s) {
                    // A session configured after stopSession has cleared the device is not used.
                    if (device == null) return;
                    session = s;
                    try {
                        CaptureRequest.Builder b = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        for (Surface t : targets) b.addTarget(t);
                        // Auto exposure is set only when the enable_ae_mode flag is on and the
                        // camera lists that mode.
                        if (enable_ae_mode && Camera_helper.isAEModeSupported(chars, CameraMetadata.CONTROL_AE_MODE_ON)) {
                            b.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                        }
                        if (Camera_helper.isAfModeSupported(chars, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
                            b.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        }
                        // The target frame rate range is the one the helper finds nearest to 30.
                        Range<Integer> fps = Camera_helper.getClosestFpsRange(chars, 30);
                        b.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fps);
                        s.setRepeatingRequest(b.build(), null, handler);
                    } catch (Exception e) {
                        Log.e("TTT", "onConfigured:" + e.getMessage());
                        stopSession();
                    }
                }
                @Override public void onConfigureFailed(CameraCaptureSession s) {
                    Log.e("TTT", "camera session configure failed");
                    stopSession();
                }
            }, handler);
        } catch (Exception e) {
            Log.e("TTT", "create session:" + e.getMessage());
            stopSession();
        }
    }

    @Override
    boolean isCapturing() {
        // The thread is set as soon as startSession has a camera id and cleared only by
        // stopSession, so it covers the whole session.
        return thread != null;
    }

    @Override
    synchronized void stopSession() {
        if (session != null) { try { session.close(); } catch (Exception ignored) { } session = null; }
        if (device != null) { try { device.close(); } catch (Exception ignored) { } device = null; }
        if (reader != null) { reader.close(); reader = null; }
        // quitSafely lets messages already due on the camera looper run before it stops.
        if (thread != null) { thread.quitSafely(); thread = null; }
        handler = null;
    }

    @Override
    public void stopSession_force() {
        stopSession();
    }

    @Override
    boolean hasCamera() {
        // Repeats the same selection as startSession, so the answer follows the current faceing
        // and camera index.
        return pickCamera() != null;
    }
}
