/*
 * Lists the device's Camera2 cameras as CameraSource entries and builds WebRTC capturers for them.
 * The constructor registers an availability callback on the main looper. When any camera becomes
 * available or unavailable, that callback runs the listener set through setChangeListener, so the
 * caller can ask sources() again. sources() keeps at most one front and one back camera, and
 * create() turns a chosen source into a Camera2 capturer whose failures reach Events as
 * user-facing messages. After close(), notifications stop and sources() returns an empty list.
 */
package com.bellemex.im.media.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.VideoCapturer;

/** 安卓 Camera2 本地摄像头枚举/采集 */
final class SystemCameraSourceProvider implements CameraSourceProvider {

    private final CameraManager manager;
    private final Context context;
    /**
     * Set by setChangeListener and cleared by close; while null, availability changes are ignored.
     */
    private Runnable changed;
    /**
     * Once true, sources() returns nothing and availability callbacks no longer reach the
     * listener.
     */
    private boolean closed;

    private final CameraManager.AvailabilityCallback availability = new CameraManager.AvailabilityCallback() {
        @Override
        public void onCameraAvailable(String cameraId) {
            refresh();
        }

        @Override
        public void onCameraUnavailable(String cameraId) {
            refresh();
        }

        // Both callbacks funnel here, so the listener learns only that something changed, not
        // which camera id; the closed check stops callbacks that arrive after close.
        private void refresh() {
            if (!closed && changed != null) changed.run();
        }
    };

    SystemCameraSourceProvider(Context context) {
        this.context = context.getApplicationContext();
        this.manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Without a camera service no callback is registered, and sources() returns an empty list.
        if (manager != null) {
            // Callbacks are posted through a main-looper Handler, so the listener runs on the main
            // thread.
            manager.registerAvailabilityCallback(availability, new Handler(Looper.getMainLooper()));
        }
    }

    @Override
    public List<CameraSource> sources() {
        List<CameraSource> out = new ArrayList<>();
        if (closed || manager == null) return out;
        try {
            // These flags let only the first front and the first back camera in id-list order
            // through; for ids 0 (back), 1 (front) and 2 (back) the result is 0 and 1.
            boolean exposedFront = false;
            boolean exposedBack = false;
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics chars;
                try {
                    chars = manager.getCameraCharacteristics(id);
                } catch (Exception e) {
                    // A camera whose characteristics cannot be read is skipped; the rest are still listed.
                    continue;
                }
                StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                Size[] sizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
                // Cameras with no SurfaceTexture output size are dropped here, before facing is
                // checked, so such a camera never uses up the front or back slot.
                if (sizes == null || sizes.length == 0) continue;

                Integer lens = chars.get(CameraCharacteristics.LENS_FACING);
                // A null or unrecognized facing maps to UNKNOWN, which, like EXTERNAL, is never
                // deduplicated.
                CameraSource.Facing facing = lens == null ? CameraSource.Facing.UNKNOWN
                        : lens == CameraMetadata.LENS_FACING_FRONT ? CameraSource.Facing.FRONT
                        : lens == CameraMetadata.LENS_FACING_BACK ? CameraSource.Facing.BACK
                        : lens == CameraMetadata.LENS_FACING_EXTERNAL ? CameraSource.Facing.EXTERNAL
                        : CameraSource.Facing.UNKNOWN;
                // 前置、后置各只暴露第一枚摄像头
                if (facing == CameraSource.Facing.FRONT) {
                    if (exposedFront) continue;
                    exposedFront = true;
                }
                if (facing == CameraSource.Facing.BACK) {
                    if (exposedBack) continue;
                    exposedBack = true;
                }
                Integer rotation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
                // UNKNOWN and EXTERNAL cameras both get the external label with the id appended,
                // which tells several of them apart.
                String label = facing == CameraSource.Facing.FRONT ? "前置摄像头"
                        : facing == CameraSource.Facing.BACK ? "后置摄像头"
                        : "外接摄像头 " + id;
                // A missing sensor orientation is reported as 0.
                out.add(new CameraSource("system", id, label, facing,
                        CameraSource.Transport.SYSTEM, rotation == null ? 0 : rotation));
            }
        } catch (Exception ignored) {}
        // Any other exception ends enumeration silently; cameras already added are still
        // returned.
        return out;
    }

    @Override
    public VideoCapturer create(CameraSource source, Events events) {
        // A new enumerator is built on each call. Error, disconnect and freeze each send a fixed
        // message through events.onFailure, while opening, first-frame and closed events are
        // ignored.
        return new Camera2Enumerator(context).createCapturer(source.deviceId,
                new CameraVideoCapturer.CameraEventsHandler() {
                    @Override public void onCameraError(String error) {
                        events.onFailure("相机采集失败，请重新选择镜头");
                    }
                    @Override public void onCameraDisconnected() {
                        events.onFailure("摄像头已断开，请选择其他镜头");
                    }
                    @Override public void onCameraFreezed(String error) {
                        events.onFailure("相机画面停止，请重新选择镜头");
                    }
                    @Override public void onCameraOpening(String cameraName) {}
                    @Override public void onFirstFrameAvailable() {}
                    @Override public void onCameraClosed() {}
                });
    }

    @Override
    public void setChangeListener(Runnable listener) { this.changed = listener; }

    @Override
    public void close() {
        closed = true;
        changed = null;
        if (manager != null) manager.unregisterAvailabilityCallback(availability);
    }
}
