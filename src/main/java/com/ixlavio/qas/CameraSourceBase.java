/*
 * Base for camera sources, holding the state the capture pipeline reads: the requested preview
 * size, the focal length in pixels, the frame listener, the exposure mode flag and the image
 * format. getOutputSize() resolves the requested preview size against the sizes the camera
 * supports for YUV_420_888. Subclasses implement the open and close lifecycle.
 */
package com.ixlavio.qas;

import android.Manifest;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.util.Size;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

abstract class CameraSourceBase {
    public static boolean debugMode = false;
    /**
     * Focal length in pixels computed in DeviceStateCallback.onOpened(); it is 0 when the sensor
     * size or focal lengths are unavailable.
     */
    private double pixelScale = 0f;
    private Size previewSize = null;

    protected FrameListener frameListener;

    /**
     * Picks the supported size with the smallest sum of width and height differences from the
     * request; ties keep the earlier size. For a 640x480 request, 1280x720 scores 640+240=880 and
     * 640x360 scores 0+120=120, so 640x360 wins. An empty array falls back to the requested size.
     */
    private Size chooseClosestSize(Size[] sizeMap, Size previewSize) {
        List<Size> elements = new ArrayList<>();
        for (Object o : sizeMap) {
            elements.add((Size) o);
        }
        Size resultSize = null;

        int minDiff = Integer.MAX_VALUE;

        for (Size size : elements) {
            int width = size.getWidth();
            int height = size.getHeight();

            int diff = Math.abs(width - previewSize.getWidth()) + Math.abs(height - previewSize.getHeight());
            if (diff < minDiff) {
                minDiff = diff;
                resultSize = size;
            }
        }

        if (resultSize == null) {
            resultSize = previewSize;
        }

        return resultSize;
    }

    /**
     * setPreviewSize() should run first. Any exception, including a missing stream configuration
     * map, returns the requested preview size unchanged.
     */
    public Size getOutputSize(String camera_id) {
        String camera_service_name = "camera";
        CameraManager camera_manger = (CameraManager) context.getSystemService(camera_service_name);
        try {
            CameraCharacteristics camera_info = camera_manger.getCameraCharacteristics(camera_id);

            StreamConfigurationMap map = camera_info.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            return chooseClosestSize(map.getOutputSizes(ImageFormat.YUV_420_888), previewSize);

        } catch (Exception e){
            return previewSize;
        }
    }

    public abstract boolean hasCameraId();

    public abstract boolean isRunning();

    public abstract void open(SurfaceHolder previewSurfaceHolder);

    public abstract void close();

    public void release() {

    }

    public double getPixelScale () {
        return pixelScale;
    }

    public void setPixelScale (double value) {
        pixelScale = value;
    }

    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    /**
     * Stores rows as the Size width and cols as its height.
     */
    public void setPreviewSize(int rows, int cols) {
        previewSize = new Size(rows, cols);
    }

    public void setSensitivity(int sensitivity) {
    }

    /**
     * Read by SessionStateCallback to choose between the auto-exposure request settings and the
     * fixed manual ones.
     */
    public boolean autoExposure = true;
    protected Context context;
    protected int imageFormat = ImageFormat.YUV_420_888;

    public CameraSourceBase(Context context) {
        this.context = context;
    }

    public final boolean hasCameraPermission() {
        return FileUtil.hasPermission(this.context, Manifest.permission.CAMERA);
    }

    /**
     * onInit is called once per opened device, before the capture session is created, with the
     * reader's size and format. onFrame receives each image, which is closed as soon as onFrame
     * returns, so it must not be kept.
     */
    public interface FrameListener {
        void onInit(int width, int height, int format);

        void onFrame(Image image, int format, long timestamp);
    }
}
