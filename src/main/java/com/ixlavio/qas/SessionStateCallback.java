/*
 * Builds and starts the repeating capture request once the capture session is configured. Each
 * attempt creates a new request from the controller's CameraDevice and targets every session
 * surface. It applies exposure, focus and frame-rate settings chosen from autoExposure and the
 * camera's characteristics, starts the request on the camera handler, and stores the session in
 * Camera2Controller so setSensitivity() can change it later. Up to three attempts are made, the
 * last without exposure settings, before the controller is released. Closing the session also
 * releases the controller.
 */
package com.ixlavio.qas;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import java.util.List;

class SessionStateCallback extends CameraCaptureSession.StateCallback {
    final DeviceStateCallback deviceCallback;
    /**
     * The same surface list passed to createCaptureSession, so the request targets exactly the
     * configured outputs.
     */
    final List surfaces;

    public SessionStateCallback(DeviceStateCallback deviceCallback, List surfaces) {
        this.deviceCallback = deviceCallback;
        this.surfaces = surfaces;
    }

    public void onClosed(CameraCaptureSession session) {
        super.onClosed(session);
        // Closing the session releases the controller, which closes the device and stops the
        // camera thread.
        deviceCallback.camera.release();
    }

    public void onConfigureFailed(CameraCaptureSession session) {
    }

    public void onConfigured(CameraCaptureSession session) {
        int retryCount = 0;
        // after the second failure the request is retried without the exposure settings
        boolean useRequest = false;
        // Cleared before the request is built, so the isReleased() check below and ImageListener
        // accept frames from this session.
        this.deviceCallback.camera.setReleased(false);
        while (true) {
            try {
                if (this.deviceCallback.camera.getCameraDevice() != null) {
                    Camera2Controller camera2Controller = this.deviceCallback.camera;
                    // A fresh builder each attempt means targets and settings from a failed
                    // attempt are not carried over.
                    camera2Controller.setRequestBuilder(camera2Controller.getCameraDevice().createCaptureRequest(1));
                }
                // With no device and no earlier builder, nothing is started and the method returns
                // without storing the session.
                if (!(this.deviceCallback.camera.getRequestBuilder() == null)) {
                    for (Object obj : this.surfaces) {
                        this.deviceCallback.camera.getRequestBuilder().addTarget((Surface) obj);
                    }
                    // Exposure settings are applied only on the first two attempts; once
                    // useRequest is set, the request keeps only its template defaults and targets.
                    if (!useRequest && this.deviceCallback.camera.autoExposure) {
                        String debugMsg;
                        if (Camera_helper.isAEModeSupported(this.deviceCallback.getCharacteristics(), 1)) {
                            String modelStr = Build.MODEL;
                            // One model string gets fixed controls and a 30-30 fps range instead
                            // of the auto-exposure path, and logs its hardware level when
                            // logger_type is 1.
                            if (modelStr.equals("N101-3")) {
                                this.deviceCallback.camera.getRequestBuilder().set(CaptureRequest.CONTROL_MODE, 0);
                                this.deviceCallback.camera.getRequestBuilder().set(CaptureRequest.CONTROL_AE_MODE, 0);
                                this.deviceCallback.camera.getRequestBuilder().set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range(30, 30));
                                this.deviceCallback.camera.getRequestBuilder().set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, 0);
                                this.deviceCallback.camera.getRequestBuilder().set(CaptureRequest.CONTROL_SCENE_MODE, 2);
                                if (Qas3DEngineManage.logger_type == 1) {
                                    int hardware_level = this.deviceCallback.getCharacteristics().get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                                    if (hardware_level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) {
                                        debugMsg = "Hardware level: FULL";
                                    } else if (hardware_level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                                        debugMsg = "Hardware level: LEGACY";
                                    } else if (hardware_level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED) {
                                        debugMsg = "Hardware level: LIMITED";
                                    } else if (hardware_level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3) {
                                        debugMsg = "Hardware level: LEVEL_3";
                                    } else {
                                        debugMsg = "Hardware level: UNKNOWN";
                                    }
                                    Log.e("TTT", debugMsg);
                                    Log.e("TTT", "AE OFF  && " + modelStr);
                                }
                            } else {
                                this.deviceCallback.camera.getRequestBuilder().set(CaptureRequest.CONTROL_AE_MODE, 1);
                                if (Camera_helper.isAfModeSupported(this.deviceCallback.getCharacteristics(), 4)) {
                                    this.deviceCallback.camera.getRequestBuilder().set(CaptureRequest.CONTROL_AF_MODE, 4);
                                }
                                Range<Integer> exposureRange = this.deviceCallback.getCharacteristics().get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                                // Exposure compensation is reset to 0 only where the camera's
                                // compensation range includes 0.
                                if (exposureRange != null && exposureRange.contains(0)) {
                                    this.deviceCallback.camera.getRequestBuilder().set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
                                }
                                // 10,000,000 ns is 10 ms; setSensitivity() later replaces it with
                                // 5 ms.
                                this.deviceCallback.camera.getRequestBuilder().set(CaptureRequest.SENSOR_EXPOSURE_TIME, 10000000L);
                                // Camera_helper picks the supported fps range closest to 30 from
                                // the characteristics read in onOpened.
                                Range<Integer> closestFpsRange = Camera_helper.getClosestFpsRange(this.deviceCallback.getCharacteristics(), 30);
                                this.deviceCallback.camera.getRequestBuilder().set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, closestFpsRange);
                                if (Qas3DEngineManage.logger_type == 1) {
                                    Log.e("TTT", "AE ON  && Camera fps:" + closestFpsRange.toString());
                                }
                            }
                        } else {
                            // When the checked AE mode is unsupported, sensitivity comes from
                            // Camera2Controller.getSensitivity(), 1500 by default, with a 10 ms
                            // exposure.
                            this.deviceCallback.camera.getRequestBuilder().set(CaptureRequest.CONTROL_AE_MODE, 0);
                            if (Camera_helper.isAfModeSupported(this.deviceCallback.getCharacteristics(), 4)) {
                                this.deviceCallback.camera.getRequestBuilder().set(CaptureRequest.CONTROL_AF_MODE, 4);
                            }
                            Range<Integer> closestFpsRange2 = Camera_helper.getClosestFpsRange(this.deviceCallback.getCharacteristics(), 30);
                            this.deviceCallback.camera.getRequestBuilder().set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, closestFpsRange2);
                            this.deviceCallback.camera.getRequestBuilder().set(CaptureRequest.SENSOR_SENSITIVITY, this.deviceCallback.camera.getSensitivity());
                            this.deviceCallback.camera.getRequestBuilder().set(CaptureRequest.SENSOR_EXPOSURE_TIME, 10000000L);
                            if (Qas3DEngineManage.logger_type == 1) {
                                Log.e("TTT", "AE OFF  && Camera fps:" + closestFpsRange2.toString());
                            }
                        }
                    } else if (!useRequest && !this.deviceCallback.camera.autoExposure) {
                        // With autoExposure off, the frame rate is pinned to 20-20 fps, and
                        // sensitivity, exposure time and white balance mode are all set
                        // explicitly.
                        this.deviceCallback.camera.getRequestBuilder().set(CaptureRequest.CONTROL_AE_MODE, 0);
                        Range<Integer> range1 = new Range(20, 20);
                        this.deviceCallback.camera.getRequestBuilder().set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range1);
                        this.deviceCallback.camera.getRequestBuilder().set(CaptureRequest.SENSOR_SENSITIVITY, this.deviceCallback.camera.getSensitivity());
                        this.deviceCallback.camera.getRequestBuilder().set(CaptureRequest.SENSOR_EXPOSURE_TIME, 10000000L);
                        this.deviceCallback.camera.getRequestBuilder().set(CaptureRequest.CONTROL_AWB_MODE, 0);
                    }
                    // The request starts only while the camera thread is alive, a session exists
                    // and release() has not run since the flag was cleared above.
                    if (this.deviceCallback.camera.getCameraHandler().getLooper().getThread().isAlive() && session != null && !this.deviceCallback.camera.isReleased()) {
                        session.setRepeatingRequest(this.deviceCallback.camera.getRequestBuilder().build(), null, this.deviceCallback.camera.getCameraHandler());
                    }
                    // The session is stored even when the guard skipped the repeating request, so
                    // setSensitivity() and release() can still reach it.
                    this.deviceCallback.camera.setCaptureSession(session);
                }
                return;
            } catch (Exception e) {
                String errMsg = e.getMessage();
                if (errMsg != null) {
                    Log.e("TTT", "onConfigured:" + errMsg);
                }
                // If attempt 1 fails, retryCount becomes 1 and the loop retries unchanged. The
                // second failure sets useRequest, so the third attempt carries no exposure
                // settings. A third failure releases the controller and stops.
                retryCount++;
                if (retryCount == 2) {
                    useRequest = true;
                }
                if (retryCount == 3) {
                    this.deviceCallback.camera.release();
                    return;
                }
            }
        }
    }
}
