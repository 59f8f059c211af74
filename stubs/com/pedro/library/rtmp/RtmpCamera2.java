// Stand-in for RootEncoder's RtmpCamera2 (com.pedro.library.rtmp), which no registry serves. The
// camera2 capture, the H.264/AAC encoders and the RTMP client are an engine this host cannot run:
// preview state is tracked, but prepareAudio/prepareVideo report that no encoder is available,
// so callers take their failure path and nothing is ever reported as streaming.
package com.pedro.library.rtmp;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.video.CameraHelper;
import com.pedro.library.view.OpenGlView;

public class RtmpCamera2 {
    private final ConnectChecker connectChecker;
    private boolean onPreview;

    public RtmpCamera2(OpenGlView openGlView, ConnectChecker connectChecker) {
        this.connectChecker = connectChecker;
    }

    public boolean isOnPreview() {
        return onPreview;
    }

    public boolean isStreaming() {
        return false;
    }

    public void startPreview() {
        startPreview(CameraHelper.Facing.BACK);
    }

    public void startPreview(CameraHelper.Facing facing) {
        onPreview = true;
    }

    public void stopPreview() {
        onPreview = false;
    }

    public boolean prepareAudio() {
        return false;
    }

    public boolean prepareVideo() {
        return false;
    }

    public void startStream(String url) {
        connectChecker.onConnectionStarted(url);
        connectChecker.onConnectionFailed("no encoder on this host");
    }

    public void stopStream() {
    }

    public void switchCamera() {
    }

    public void disableAudio() {
    }

    public void enableAudio() {
    }
}
