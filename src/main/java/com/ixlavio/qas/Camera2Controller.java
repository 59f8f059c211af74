/*
 * Drives a Camera2 camera for the frame pipeline. open() picks a camera id by lens facing, starts
 * a dedicated HandlerThread and asks CameraManager to open that id with a DeviceStateCallback.
 * That callback builds the ImageReader and capture session. SessionStateCallback then pushes the
 * CaptureRequest.Builder, CameraDevice and session back into this object through the setters, so
 * those fields stay null until the asynchronous callbacks have run. release() tears everything
 * down and is called both by clients and by those callbacks; the released flag it sets is cleared
 * again when a session is configured.
 */
package com.ixlavio.qas;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

final class Camera2Controller extends CameraSourceBase {
    private static final String moduleTag = "qas.kmII";

    /**
     * Handler on cameraThread's looper; the device, session and reader callbacks are delivered
     * through it, and it is null whenever no thread is running.
     */
    private Handler cameraHandler;

    private HandlerThread cameraThread;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder requestBuilder;

    private final CameraManager cameraManager;
    private String cameraId;
    /**
     * Value written to SENSOR_SENSITIVITY when exposure is set manually; it is 1500 until
     * setSensitivity() changes it.
     */
    private int sensitivity = 1500;
    /**
     * Set by release() and cleared by SessionStateCallback.onConfigured(). ImageListener drops
     * frames while it is true, and the device callbacks skip a second release().
     */
    private boolean released = false;

    // -1 accepts every camera, otherwise only cameras with this LENS_FACING value
    public static int lensFacingFilter = CameraCharacteristics.LENS_FACING_FRONT;

    @Override
    public boolean hasCameraId() {
        return cameraId != null;
    }

    @Override
    public boolean isRunning() {
        // The thread field doubles as the running flag. It is set in open() before openCamera and
        // cleared in release(), so this is true from the moment an open is attempted, not only
        // once the device is open.
        return cameraThread != null;
    }

    @Override
    public void close() {
        release();
    }

    @Override
    public void release() {
        // Closes the session before the device that owns it, then stops the thread. Each step is
        // null-guarded, so a repeated call from a later onClosed callback finds null fields and
        // only sets released again.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (cameraThread != null) {
            try {
                // quitSafely lets messages already queued on the looper run before it stops;
                // exceptions are swallowed so the fields below are still cleared.
                cameraThread.quitSafely();
            } catch (Exception e) {
            }
        }
        cameraThread = null;
        cameraHandler = null;

        released = true;
    }

    @Override
    public void setSensitivity(int sensitivity) {
        this.sensitivity = sensitivity;

        // Before a session has been configured only the field is stored; SessionStateCallback
        // reads it when it builds the request.
        if (requestBuilder == null) {
            return;
        }

        try {
            requestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, sensitivity);
            // Also fixes exposure at 5,000,000 ns (5 ms), replacing the 10 ms the session set,
            // then restarts the repeating request so later frames use the new values; any
            // exception here is ignored.
            requestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, Long.valueOf("5000000"));
            captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
        } catch (Exception e) {
        }
    }

    @Override
    public void open(SurfaceHolder previewSurfaceHolder) {
        try {
            // Ids are collected in CameraManager order; with the default filter only front-facing
            // cameras qualify.
            List<String> useCameraIds = new ArrayList<>();
            if (cameraManager != null)
            {
                String[] devices_ids = cameraManager.getCameraIdList();
                if (devices_ids == null) {
                    Log.e("TTT","camera array is null");
                    return;
                } else {

                    if (lensFacingFilter == -1) {
                        for (String id : devices_ids
                        ) {
                            useCameraIds.add(id);
                        }
                    } else {
                        for (String id : devices_ids
                        ) {
                            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);

                            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);

                            // Under a filter, cameras that do not report LENS_FACING are never
                            // selected.
                            if (facing != null && lensFacingFilter == facing) {
                                useCameraIds.add(id);
                            }
                        }
                    }

                }
            }
            if (useCameraIds.size()>0){
                // Camera_helper.select_camera_index indexes the filtered list, not the full id
                // list. An index outside it throws IndexOutOfBoundsException, which the catch
                // below logs, leaving cameraId at its previous value.
                cameraId = useCameraIds.get(Camera_helper.select_camera_index);
            } else {
                cameraId = null;
                Log.e("TTT","NO Camera");
            }
        } catch (Exception e) {
            String errMsg = e.getMessage();
            if (errMsg != null) {
                Log.e("TTT", "start session:" + errMsg);
            }
        }
        // Opens only when no thread is running, an id was chosen and camera permission is granted,
        // so a second open() while running just logs.
        if (!isRunning() && hasCameraId() && hasCameraPermission()) {
            cameraThread = new HandlerThread("Camera", Thread.MAX_PRIORITY);
            cameraThread.start();

            cameraHandler = new Handler(cameraThread.getLooper());
            DeviceStateCallback deviceCallback = new DeviceStateCallback(this, previewSurfaceHolder);

            try {
                cameraManager.openCamera(this.cameraId, deviceCallback, cameraHandler);
            } catch (Exception e) {
                String errMsg = e.getMessage();
                if (errMsg != null) {
                    Log.e("TTT", "open camera error:" + errMsg);
                }
                // cameraThread was just assigned, so isRunning() holds and release() always runs
                // here, stopping the new thread.
                if (!released || isRunning()) {
                    release();
                }
            }
        } else {
            Log.e("TTT","Camera error");
        }
    }

    public Camera2Controller(Context context) {
        super(context);

        // This is the same format getOutputSize() queries sizes for, so the ImageReader's size and
        // format agree.
        imageFormat = ImageFormat.YUV_420_888;

        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    public String getCameraId() {
        return cameraId;
    }

    public boolean isReleased() {
        return released;
    }

    public void setReleased(boolean released) {
        this.released = released;
    }

    public Handler getCameraHandler() {
        return cameraHandler;
    }

    public CameraDevice getCameraDevice() {
        return cameraDevice;
    }

    public void setCameraDevice(CameraDevice cameraDevice) {
        this.cameraDevice = cameraDevice;
    }

    public CaptureRequest.Builder getRequestBuilder() {
        return requestBuilder;
    }

    public void setRequestBuilder(CaptureRequest.Builder requestBuilder) {
        this.requestBuilder = requestBuilder;
    }

    public void setCaptureSession(CameraCaptureSession captureSession) {
        this.captureSession = captureSession;
    }

    public int getSensitivity() {
        return sensitivity;
    }
}
