package com.e3d.e3dplayer.appto3d.capture;

import android.content.Context;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

/**
 * Whether this device can capture another app's screen: MediaProjection run from a foreground
 * service of type mediaProjection needs Android 10 (Q).
 */
public final class CaptureCapability {

    public enum Level {
        /** No screen capture here. */
        UNSUPPORTED,
        /** MediaProjection into the overlay surface. */
        PROJECTION
    }

    private CaptureCapability() {
    }

    public static Level detect(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) == null) {
            return Level.UNSUPPORTED;
        }
        return Level.PROJECTION;
    }

    public static MediaProjectionManager manager(Context context) {
        return (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }
}
