package com.bellemex.im.media.camera;

import org.webrtc.VideoCapturer;

import java.util.List;

/** A family of cameras (system cameras, ...) that can be listed and opened as WebRTC capturers. */
public interface CameraSourceProvider {

    interface Events {
        void onFailure(String message);

        /** A permission prompt for the device is showing (true) or closed (false). */
        void onPermissionPending(boolean pending);
    }

    List<CameraSource> sources();

    VideoCapturer create(CameraSource source, Events events);

    /** Called when cameras come or go. */
    void setChangeListener(Runnable listener);

    void close();
}
