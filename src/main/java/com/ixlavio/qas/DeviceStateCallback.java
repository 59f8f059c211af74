/*
 * Handles CameraDevice state for Camera2Controller. When the device opens, it reads the sensor's
 * physical size and focal length and derives from them a pixel focal length and an
 * EyeCoordinateConverter. It then creates an ImageReader at the resolved output size, tells the
 * frame listener the format, and starts a capture session on the reader surface plus the preview
 * surface if one was given. Close, disconnect, error and any setup failure all end in
 * Camera2Controller.release().
 */
package com.ixlavio.qas;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.media.ImageReader;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import telviro.Eyetracking;

class DeviceStateCallback extends CameraDevice.StateCallback {
    final Camera2Controller camera;
    final SurfaceHolder holder;

    /**
     * Filled in onOpened and read later by SessionStateCallback to check AE, AF and fps support.
     */
    private CameraCharacteristics characteristics;
    private ImageReader imageReader;

    public DeviceStateCallback(Camera2Controller camera, SurfaceHolder surfaceHolder) {
        this.camera = camera;
        this.holder = surfaceHolder;
    }

    public CameraCharacteristics getCharacteristics() {
        return characteristics;
    }

    /**
     * Frees the reader's surface and the reader itself before releasing the controller, so no
     * further images arrive.
     */
    public void onClosed(CameraDevice device) {
        super.onClosed(device);
        if (imageReader != null) {
            Surface surface = imageReader.getSurface();
            if (surface != null)
                surface.release();
            imageReader.close();
            imageReader = null;
        }
        camera.release();
    }

    public void onDisconnected(CameraDevice device) {
        if (!camera.isReleased()) {
            camera.release();
        }
    }

    public void onError(CameraDevice device, int error) {
        if (!camera.isReleased()) {
            camera.release();
        }
    }

    public void onOpened(CameraDevice device) {
        try {
            characteristics = camera.getCameraManager().getCameraCharacteristics(device.getId());

            SizeF size = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            float[] focus_list = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);

            if (focus_list != null && focus_list.length > 0) {
                // Only the first listed focal length is used, and the sensor size is copied only
                // when a focal length exists.
                Camera_helper.current_focal_len = focus_list[0];

                if (size != null) {
                    Camera_helper.sensor_width = size.getWidth();
                    Camera_helper.sensor_height = size.getHeight();
                }
            }
            Size previewSize = camera.getOutputSize(camera.getCameraId());
            if (Qas3DEngineManage.logger_type>=1)
                Log.e("TTT", "Camera size:"+previewSize.toString()) ;

            if (size != null && focus_list != null && focus_list.length != 0){
                float pixelFocus = 0;
                // Cross-multiplied aspect comparison: when the sensor is relatively narrower than
                // the output, the width ratio scales the focal length, otherwise the height ratio
                // does. With a 4.8x3.6 mm sensor, a 3.5 mm lens and 1280x720 output, 4.8*720=3456
                // < 3.6*1280=4608, giving 3.5*1280/4.8 = 933.3 pixels. At 640x480 both products
                // are 2304, so height is used: 3.5*480/3.6 = 466.7.
                if (size.getWidth() * previewSize.getHeight() < size.getHeight() * previewSize.getWidth() ) {
                    pixelFocus = focus_list[0] * previewSize.getWidth() / size.getWidth();
                } else {
                    pixelFocus = focus_list[0] * previewSize.getHeight() / size.getHeight();
                }
                camera.setPixelScale((double)pixelFocus);
            } else {
                camera.setPixelScale(0.0f);
            }

            // The converter is replaced only when sensor data exists; otherwise a converter from
            // an earlier open stays in place.
            if (size != null && focus_list != null && focus_list.length != 0)
                Eyetracking.eyeCoordinateConverter = new EyeCoordinateConverter(focus_list[0],
                        size.getWidth(),size.getHeight(),previewSize.getWidth(),previewSize.getHeight());

            camera.setCameraDevice(device);
            // At most two images can be held at once; ImageListener closes each one after use so
            // the reader is not left without buffers.
            imageReader = ImageReader.newInstance(previewSize.getWidth(),
                    previewSize.getHeight(), camera.imageFormat, 2);

            imageReader.setOnImageAvailableListener(new ImageListener(this), this.camera.getCameraHandler());

            // The reader surface is always first; the preview surface is added only when a holder
            // was passed to open().
            List<Surface> surfaces = holder == null ? Collections.singletonList(imageReader.getSurface()) :
                    Arrays.asList(imageReader.getSurface(), holder.getSurface());
            SessionStateCallback sessionCallback = new SessionStateCallback(this, surfaces);

            CameraSourceBase.FrameListener listener = camera.frameListener;
            // onInit runs before the session exists, so the listener learns the frame size before
            // the first onFrame.
            if (listener != null) {
                listener.onInit(previewSize.getWidth(), previewSize.getHeight(), camera.imageFormat);
            }
            this.camera.getCameraDevice().createCaptureSession(surfaces, sessionCallback, camera.getCameraHandler());
        } catch (CameraAccessException ex) {
            // Each failure path releases the controller unless it is already released, which stops
            // the camera thread and clears its state.
            if (!camera.isReleased()) {
                camera.release();
            }
            Log.e("TTT", "Camera access error: " + ex.getMessage());
        } catch (IllegalStateException ex) {
            if (!camera.isReleased()) {
                camera.release();
            }
            Log.e("TTT", "Illegal state: " + ex.getMessage());
        } catch (Exception ex) {
            if (!camera.isReleased()) {
                camera.release();
            }
            Log.e("TTT", "Unexpected error: " + ex.getClass().getName() + " - " + ex.getMessage());
        }
    }
}
