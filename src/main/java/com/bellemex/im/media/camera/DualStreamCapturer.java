/*
 * When capture starts, opens the first front-facing camera1 device. It sets an NV21 preview at the
 * supported size closest to the request and at the narrowest fps range that covers the requested
 * rate. Each preview buffer feeds two consumers: a cloned array goes to the FrameSink, and the
 * original array, wrapped as an NV21Buffer, goes to WebRTC's CapturerObserver. The camera field is
 * read and written on the helper's handler thread, and it works as a generation check, so
 * callbacks from a camera that was stopped or reopened are dropped. initialize must run first,
 * because it supplies that handler.
 */
package com.bellemex.im.media.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import org.webrtc.CapturerObserver;
import org.webrtc.NV21Buffer;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Front camera whose NV21 preview frames go both to WebRTC and, as a copy, to a raw frame sink
 * (face tracking for beauty). Uses the camera1 preview callback, which hands out NV21 directly;
 * all camera calls run on the SurfaceTextureHelper's thread.
 */
public final class DualStreamCapturer implements VideoCapturer {

    public interface FrameSink {
        void onFrame(byte[] nv21, int width, int height, long timestampNs);
    }

    private static final String TAG = "DualStreamCapturer";
    /**
     * Callback buffers of w*h*3/2 bytes each; 640x480 gives 460,800 bytes. If WebRTC still holds
     * all three, preview callbacks pause until one of them is returned.
     */
    private static final int BUFFERS = 3;

    private final FrameSink sink;
    private SurfaceTextureHelper helper;
    private CapturerObserver observer;
    private Handler handler;
    private Camera camera;
    /**
     * Sensor orientation of the opened camera in degrees, sent as the rotation of every frame.
     */
    private int rotation;

    public DualStreamCapturer(Context context, FrameSink sink) {
        this.sink = sink;
    }

    @Override
    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
        this.helper = helper;
        this.observer = observer;
        // Every later call posts to this handler, so startCapture, stopCapture and
        // changeCaptureFormat need initialize to have run.
        this.handler = helper.getHandler();
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        // Returns before the camera opens; the outcome arrives through onCapturerStarted.
        handler.post(() -> open(width, height, framerate));
    }

    private void open(int width, int height, int framerate) {
        // A second start while a camera is open does nothing.
        if (camera != null) return;
        Camera cam = null;
        try {
            int id = -1;
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Takes the lowest-index front camera. With none, the exception below is caught and
            // reported as onCapturerStarted(false).
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    id = i;
                    break;
                }
            }
            if (id < 0) throw new IllegalStateException("no front camera");
            // info still holds the front camera's data, because the loop stopped on it.
            rotation = info.orientation;
            cam = Camera.open(id);
            Camera.Parameters params = cam.getParameters();
            Camera.Size size = closest(params.getSupportedPreviewSizes(), width, height);
            params.setPreviewSize(size.width, size.height);
            params.setPreviewFormat(ImageFormat.NV21);
            // camera1 expresses fps ranges in thousandths, so 30 fps becomes 30000. When no range
            // contains the target, the camera's default range stays.
            int[] range = fpsRange(params.getSupportedPreviewFpsRange(), framerate * 1000);
            if (range != null) params.setPreviewFpsRange(range[0], range[1]);
            cam.setParameters(params);
            cam.setPreviewTexture(helper.getSurfaceTexture());
            int w = size.width;
            int h = size.height;
            // NV21 uses 12 bits per pixel: a full luma plane plus an interleaved chroma plane at a
            // quarter of the size.
            for (int i = 0; i < BUFFERS; i++) cam.addCallbackBuffer(new byte[w * h * 3 / 2]);
            // w and h are copied into effectively final locals so that the callback lambda can
            // capture them.
            cam.setPreviewCallbackWithBuffer((data, c) -> onPreviewFrame(c, data, w, h));
            cam.startPreview();
            // Assigned only after the preview has started, so any failure above leaves the field
            // null and keeps any later callback stale.
            camera = cam;
            observer.onCapturerStarted(true);
        } catch (Exception | LinkageError e) {
            Log.e(TAG, "open front camera failed", e);
            // Releases the camera that was only partly set up, so the device is not left open.
            if (cam != null && cam != camera) cam.release();
            observer.onCapturerStarted(false);
        }
    }

    private void onPreviewFrame(Camera cam, byte[] data, int w, int h) {
        // Drops callbacks from a camera that has since been stopped or replaced.
        if (cam != camera) return;
        long ts = SystemClock.elapsedRealtimeNanos();
        // The sink gets its own copy because the original array goes back to the camera and is
        // overwritten by a later frame.
        sink.onFrame(data.clone(), w, h, ts);
        // The buffer returns to the camera once WebRTC has released the frame.
        NV21Buffer buffer = new NV21Buffer(data, w, h, () -> handler.post(() -> {
            // A buffer released after its camera has closed or been replaced is dropped rather
            // than queued on a dead device.
            if (camera == cam) cam.addCallbackBuffer(data);
        }));
        VideoFrame frame = new VideoFrame(buffer, rotation, ts);
        observer.onFrameCaptured(frame);
        // Drops this method's reference to the frame. The buffer's release callback runs only when
        // every holder, WebRTC included, has released it.
        frame.release();
    }

    private static Camera.Size closest(List<Camera.Size> sizes, int width, int height) {
        // Distance is |dw|+|dh|, and ties keep the earlier size. For a 1280x720 request, 1280x960
        // (distance 240) beats 1920x1080 (distance 1000).
        Camera.Size best = sizes.get(0);
        for (Camera.Size s : sizes) {
            if (Math.abs(s.width - width) + Math.abs(s.height - height)
                    < Math.abs(best.width - width) + Math.abs(best.height - height)) best = s;
        }
        return best;
    }

    /**
     * Picks the narrowest range containing the target, and ties keep the first. For 30000,
     * [30000,30000] beats [15000,30000]. Returns null when no range contains it.
     */
    private static int[] fpsRange(List<int[]> ranges, int fpsTimes1000) {
        int[] best = null;
        for (int[] r : ranges) {
            if (r[0] <= fpsTimes1000 && fpsTimes1000 <= r[1] && (best == null || r[1] - r[0] < best[1] - best[0])) best = r;
        }
        return best;
    }

    @Override
    public void stopCapture() throws InterruptedException {
        // Blocks the caller until the handler has run the stop, so it must not be called on the
        // handler's own thread.
        CountDownLatch done = new CountDownLatch(1);
        handler.post(() -> {
            Camera cam = camera;
            camera = null;
            if (cam != null) {
                // The callback is cleared first so that no frame reaches onPreviewFrame while the
                // camera shuts down.
                cam.setPreviewCallbackWithBuffer(null);
                cam.stopPreview();
                cam.release();
                // Reported only when a camera was actually open.
                observer.onCapturerStopped();
            }
            done.countDown();
        });
        done.await();
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        // Ignored when no camera is open. Otherwise the camera is closed and reopened with the new
        // format, and open reports onCapturerStarted again.
        handler.post(() -> {
            Camera cam = camera;
            if (cam == null) return;
            camera = null;
            cam.setPreviewCallbackWithBuffer(null);
            cam.stopPreview();
            cam.release();
            open(width, height, framerate);
        });
    }

    @Override
    public void dispose() {
        // A capturer that was never initialized has nothing to stop.
        if (handler == null) return;
        try {
            stopCapture();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
