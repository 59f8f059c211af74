package com.e3d.e3dplayer.appto3d.engine;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import com.ixlavio.qas.ASConstants;
import com.ixlavio.qas.ASPlaybackView;

/**
 * Settings of the overlay's ASPlaybackView, in the same way the web player sets its own: the
 * captured screen is a 2D picture turned to 3D (_2dz), with the calibrated landscape and
 * portrait parameters and the camera rotation followed by eye tracking.
 */
public final class PlaybackViewConfigurator {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private PlaybackViewConfigurator() {
    }

    public static void applyCaptureSize(ASPlaybackView view, int width, int height) {
        if (width > 0 && height > 0) {
            view.set_video_width_height(width, height);
        }
    }

    public static void applyOrientationParams(ASPlaybackView view, Context context) {
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            view.update_params_port();
        } else {
            view.update_params_landsacpe();
        }
    }

    public static void configureForOverlay(ASPlaybackView view, boolean eyeTracking) {
        view.setInputFormat(ASConstants.InputFormat._2dz);
        view.setEnhanced3DMode(true);
        view.set_update_texture_ratio(false);
        view.set3DMode(true);
        view.useFaceDetection(eyeTracking);
    }

    public static void loadCalibrationParams(ASPlaybackView view) {
        view.reloadParamsFromPref(false);
        view.reloadParamsFromPref_port(false);
    }

    /** The display rotation settles a moment after the configuration change. */
    public static void scheduleCameraRotationUpdate(ASPlaybackView view) {
        HANDLER.postDelayed(view::update_rotation, 300);
    }
}
