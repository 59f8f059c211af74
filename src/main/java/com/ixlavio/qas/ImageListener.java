/*
 * Delivers each frame from the ImageReader to the controller's FrameListener on the camera thread,
 * stamped with SystemClock.elapsedRealtime(), and closes the image afterwards.
 */
package com.ixlavio.qas;

import android.media.Image;
import android.media.ImageReader;
import android.os.SystemClock;
import android.util.Log;

class ImageListener implements ImageReader.OnImageAvailableListener {
    final DeviceStateCallback deviceCallback;
    Image lastImage;

    public ImageListener(DeviceStateCallback deviceCallback) {
        this.deviceCallback = deviceCallback;
        lastImage = null;
    }

    public void onImageAvailable(ImageReader imageReader) {
        if (deviceCallback.camera.isReleased()) {
            return;
        }
        try {
            // acquireLatestImage discards older queued images, so a slow listener sees the newest
            // frame rather than a backlog.
            lastImage = imageReader.acquireLatestImage();
            if (lastImage == null) {
                return;
            }
            CameraSourceBase.FrameListener listener = deviceCallback.camera.frameListener;
            if (listener != null) {
                listener.onFrame(lastImage, deviceCallback.camera.imageFormat, SystemClock.elapsedRealtime());
            }
        } catch (Exception e) {
            Log.e("TTT", String.valueOf(e.getMessage()), e);
        } finally {
            // Closing in finally returns the buffer to the reader even when the listener throws.
            if (lastImage != null) {
                lastImage.close();
                lastImage = null;
            }
        }
    }
}
