/*
 * Base class for camera sessions. It holds the context, a requested capture size, a focal length
 * and a session listener, and leaves starting, stopping and the capture and camera checks to
 * subclasses. getBestSupportedResolution asks the camera service for the device's YUV_420_888
 * output sizes and picks the one nearest the size given by set_camera_size, so that call should
 * come first. Subclasses hand frames back through the SessionListener set with setSessionListener.
 */
package com.bellemex.eyez;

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

abstract class CameraBase {
    protected Context context;
    protected int FORMAT = ImageFormat.YUV_420_888;
    private Size targetSize;

    private double focalLength;

    public boolean enable_ae_mode = true;
    public static boolean usePlaneModeOnFrame = false;
    protected SessionListener listener;

    CameraBase(Context context) {
        this.context = context;
    }

	public void set_camera_size(int w,int h) {
        targetSize = new Size(w, h);
    }
	/**
	 * Has no effect in this class; a subclass may override it.
	 */
	public void set_camera_bright(int b) {
		; 
	}
	
    public Size getBestSupportedResolution(String cameraId) {

        // Kept so that any failure below, such as an unknown camera id or a missing configuration
        // map, returns the requested size unchanged.
        Size fallback = targetSize;
        CameraManager manager = 
            (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            CameraCharacteristics chars = manager.getCameraCharacteristics(cameraId);
            
            StreamConfigurationMap map = chars.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            
            Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
            return findClosestResolution(sizes, targetSize);
            
        } catch (Exception e) {
            ; // 使用默认分辨率
        }
        
        return fallback;
    }
    /**
     * 在支持的尺寸中找到最接近的一个
     */
    private Size findClosestResolution(Size[] supportedSizes, Size target) {
        // Nearness is the sum of the absolute width and height differences. For a 640x480 target,
        // 800x600 scores 160+120=280 and 640x360 scores 0+120=120, so 640x360 wins. On a tie the
        // size seen first is kept, because the test is strict.
        Size bestSize = null;
        int minDiff = Integer.MAX_VALUE;
        
        // 使用传统方式遍历数组
        List<Size> sizeList = new ArrayList<>();
        for (Size size : supportedSizes) {
            sizeList.add(size);
        }
        
        for (Size size : sizeList) {
            int widthDiff = Math.abs(size.getWidth() - target.getWidth());
            int heightDiff = Math.abs(size.getHeight() - target.getHeight());
            int totalDiff = widthDiff + heightDiff;
            
            if (totalDiff < minDiff) {
                minDiff = totalDiff;
                bestSize = size;
            }
        }
        
        // An empty size array leaves bestSize null, so the target itself is returned.
        return bestSize != null ? bestSize : target;
    }    
	
    abstract void startSession(SurfaceHolder surface);

    abstract boolean isCapturing();

    abstract void stopSession();
	
	public void stopSession_force() {
		;
	}
    abstract boolean hasCamera();

    final boolean hasCameraPermission() {
        return Util.hasPermission(context, Manifest.permission.CAMERA);
    }

    void setSessionListener(SessionListener listener){
        this.listener = listener;
    }

    void setFocalLength(double focalLength) {
        this.focalLength = focalLength;
    }

    double getFocalLength() {
        return focalLength;
    }

    interface SessionListener {
        void onInit(int imageWidth, int imageHeight, int imageRotation);
        void onFrame(Image image, int imageRotation,long st);
    }
}
