/*
 * Wraps an RtmpCamera2 drawn into an OpenGlView. Publishing starts only when three things are in
 * place: a camera from setPreview, a ready surface, and a URL from start. setPreview's posted
 * check, surfaceChanged and start all call tryStart, so whichever comes last runs prepareAudio,
 * prepareVideo and startStream. Library connection events update the publishing flag and go to the
 * Listener. Losing the surface stops streaming and preview but keeps the URL, so a new surface
 * resumes the same publish.
 */
package com.bellemex.im.media;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.video.CameraHelper;
import com.pedro.library.rtmp.RtmpCamera2;
import com.pedro.library.view.OpenGlView;

/**
 * 基于 RootEncoder 的 RTMP 推流器。
 *
 * <p>用 {@code com.pedro.library.rtmp.RtmpCamera2} 处理相机采集、编码以及
 * RTMP 推送。本地预览必须是 {@link OpenGlView}，否则无法预览/推流。</p>
 */
public class RootEncoderRtmpPusher implements RtmpPusher, ConnectChecker, SurfaceHolder.Callback {
    private static final String TAG = "RtmpPusher";

    private final Context appContext;
    private RtmpCamera2 camera;
    private OpenGlView glView;

    /**
     * Replaced on every start(); connection events before the first start reach no one.
     */
    private Listener listener;
    /**
     * Set by start, cleared by stop; tryStart does nothing while it is null.
     */
    private String pendingUrl;
    private boolean micMuted;
    private boolean videoEnabled = true;
    private boolean surfaceReady;
    /**
     * True from the moment startStream is issued, so it is already true while the connection is
     * still being made. Failure, disconnect, stop and surface loss clear it.
     */
    private boolean publishing;

    public RootEncoderRtmpPusher(Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public void setPreview(SurfaceView preview) {
        // Each OpenGlView call builds a new RtmpCamera2 and moves the surface callback to the new
        // view; the old camera stops as when its surface goes. Any other preview, including null,
        // leaves camera and glView unchanged.
        if (preview instanceof OpenGlView) {
            if (glView != null) {
                // The callback is removed before the manual teardown, so the old view's later
                // surface events no longer reach this pusher.
                glView.getHolder().removeCallback(this);
                surfaceDestroyed(glView.getHolder());
            }
            glView = (OpenGlView) preview;
            // This object is the camera's ConnectChecker, so connection events come back to the
            // methods below.
            camera = new RtmpCamera2(glView, this);
            glView.getHolder().addCallback(this);
            Log.i(TAG, "setPreview: RtmpCamera2 已创建并注册 Surface 回调");
            // Surface 可能已经就绪（setPreview 发生在 Surface 创建之后）：
            // surfaceCreated 不会再触发，手动检查一次。
            OpenGlView view = glView;
            // Runs later on the view's thread for the view captured here. It does nothing if a
            // surface callback has already set surfaceReady.
            view.post(() -> {
                if (!surfaceReady && view.getHolder().getSurface() != null
                        && view.getHolder().getSurface().isValid()) {
                    Log.i(TAG, "Surface 已存在，手动触发就绪");
                    surfaceReady = true;
                    startCameraPreview();
                    tryStart();
                }
            });
        } else if (preview != null) {
            Log.w(TAG, "preview 不是 OpenGlView，RootEncoder 需要 OpenGlView 才能预览/推流");
        }
    }

    private void startCameraPreview() {
        // Skipping while previewing or streaming makes repeated surfaceChanged calls harmless; with
        // video turned off, a new surface does not restart the preview.
        if (camera == null || !videoEnabled || camera.isOnPreview() || camera.isStreaming()) return;
        // Tries the front camera first. Any Throwable falls back to the default camera, and a
        // second failure is only logged.
        try {
            camera.startPreview(CameraHelper.Facing.FRONT);
            Log.i(TAG, "startPreview(FRONT) 成功");
        } catch (Throwable t) {
            Log.w(TAG, "startPreview(FRONT) 失败，回退默认: " + t.getMessage());
            try {
                camera.startPreview();
                Log.i(TAG, "startPreview(默认) 成功");
            } catch (Throwable t2) {
                Log.e(TAG, "startPreview 默认也失败: " + t2.getMessage());
            }
        }
    }

    @Override
    public void start(String rtmpUrl, Listener listener) {
        // A second start replaces the URL and listener. If a stream is already running, tryStart
        // skips it, so the new URL is used at the next tryStart that finds no active stream.
        this.pendingUrl = rtmpUrl;
        this.listener = listener;
        Log.i(TAG, "start() hasUrl=" + (rtmpUrl != null) + " surfaceReady=" + surfaceReady);
        tryStart();
    }

    private void tryStart() {
        // Any missing precondition just returns; the next start, surfaceChanged or posted check
        // tries again.
        if (camera == null || !surfaceReady || pendingUrl == null || camera.isStreaming()) {
            Log.i(TAG, "tryStart 跳过: camera=" + (camera != null) + " surfaceReady=" + surfaceReady
                    + " hasUrl=" + (pendingUrl != null) + " streaming=" + (camera != null && camera.isStreaming()));
            return;
        }
        // 准备编码器：必须先 prepare 音频和视频，再 startStream
        boolean audioOk = camera.prepareAudio();
        boolean videoOk = camera.prepareVideo();
        Log.i(TAG, "tryStart prepare: audio=" + audioOk + " video=" + videoOk);
        // The listener gets onError and publishing stays unchanged. Only a later surfaceChanged or
        // start tries again.
        if (!audioOk || !videoOk) {
            Log.e(TAG, "prepareAudio/Video 失败(可能无摄像头/麦克风权限或被占用)");
            if (listener != null) listener.onError("编码器初始化失败");
            return;
        }
        // Applied after prepare and before startStream, so a mute set earlier carries over into
        // each new stream.
        if (micMuted) camera.disableAudio();
        Log.i(TAG, "startStream");
        camera.startStream(pendingUrl);
        publishing = true;
    }

    @Override
    public void switchCamera() {
        if (camera != null) {
            try {
                camera.switchCamera();
            } catch (Exception e) {
                Log.w(TAG, "switchCamera: " + e.getMessage());
            }
        }
    }

    @Override
    public void setMicMuted(boolean muted) {
        // Stored even without a camera; tryStart applies it again to each new stream.
        micMuted = muted;
        if (camera != null) {
            if (muted) camera.disableAudio();
            else camera.enableAudio();
        }
    }

    @Override
    public void setVideoEnabled(boolean enabled) {
        // Stored so startCameraPreview skips the preview while video is off. Re-enabling here uses
        // the default camera, not startCameraPreview's front-first path.
        videoEnabled = enabled;
        if (camera == null) return;
        try {
            if (enabled) {
                if (!camera.isOnPreview()) camera.startPreview();
            } else {
                if (camera.isOnPreview()) camera.stopPreview();
            }
        } catch (Exception e) {
            Log.w(TAG, "setVideoEnabled: " + e.getMessage());
        }
    }

    @Override
    public void stop() {
        Log.i(TAG, "stop()");
        if (camera != null) {
            if (camera.isStreaming()) camera.stopStream();
            if (camera.isOnPreview()) camera.stopPreview();
        }
        publishing = false;
        // Clearing the URL means a later surfaceChanged previews again but does not resume the
        // stream until start is called again.
        pendingUrl = null;
    }

    @Override
    public boolean isPublishing() {
        return publishing;
    }

    // ---- SurfaceHolder.Callback ----
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        Log.i(TAG, "surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(TAG, "surfaceChanged " + width + "x" + height);
        surfaceReady = true;
        startCameraPreview();
        tryStart();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Unlike stop, pendingUrl is kept, so a returning surface restarts the preview and the
        // stream to the same URL.
        surfaceReady = false;
        if (camera != null) {
            if (camera.isStreaming()) camera.stopStream();
            if (camera.isOnPreview()) camera.stopPreview();
        }
        publishing = false;
    }

    // ---- ConnectChecker ----
    @Override
    public void onConnectionStarted(String url) {
        Log.i(TAG, "onConnectionStarted");
    }

    @Override
    public void onConnectionSuccess() {
        Log.i(TAG, "onConnectionSuccess");
        publishing = true;
        // NormalMediaDelegate turns this into CONNECTED.
        if (listener != null) listener.onConnected();
    }

    @Override
    public void onConnectionFailed(String reason) {
        Log.e(TAG, "onConnectionFailed " + reason);
        // The failure reason goes to the listener's onError; the URL is kept.
        publishing = false;
        if (listener != null) listener.onError(reason);
    }

    @Override
    public void onNewBitrate(long bitrate) {
        // 码率回调，未处理
    }

    @Override
    public void onDisconnect() {
        Log.i(TAG, "onDisconnect");
        publishing = false;
        // NormalMediaDelegate reports this as ENDED.
        if (listener != null) listener.onDisconnected();
    }

    @Override
    public void onAuthError() {
        Log.e(TAG, "onAuthError");
        // The listener gets onError, but publishing is left as it was.
        if (listener != null) listener.onError("auth error");
    }

    @Override
    public void onAuthSuccess() {
        Log.i(TAG, "onAuthSuccess");
    }
}
