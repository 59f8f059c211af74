/*
 * Keeps the user's screen capture grant alive in a foreground service and feeds the screen into
 * whatever Surface the overlay coordinator binds. onStartCommand goes to the foreground first and
 * turns the result code and data into a MediaProjection. It then registers a stop callback and
 * hands itself to OverlayCoordinator with the real screen size. From then on the coordinator
 * drives bindSurface, unbindSurface and stopProjection. The VirtualDisplay is created on the first
 * bound surface, then only retargeted, resized on size changes and released on stop.
 */
package com.e3d.e3dplayer.appto3d.capture;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.appto3d.permission.OrientationLock;
import com.e3d.e3dplayer.appto3d.session.OverlayCoordinator;

/**
 * The capture sink: a foreground service (type mediaProjection) that holds the MediaProjection
 * the user granted and mirrors the screen into the overlay's surface through a VirtualDisplay.
 * Started by AppTo3DActivity with the grant's result code and data.
 */
public class ScreenCaptureService extends Service implements OverlayCoordinator.CaptureSink {

    private static final String TAG = "e3d.ScreenCapture";
    private static final String CHANNEL_ID = "e3d_capture";
    public static final String EXTRA_RESULT_CODE = "result_code";
    public static final String EXTRA_RESULT_DATA = "result_data";

    /**
     * Main-looper handler, so both the projection's stop callback and the virtual display's events
     * arrive on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private int width;
    private int height;
    private int dpi;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service goes to the foreground before any early return. It was started with
        // startForegroundService, and newer Android versions grant a media projection only while a
        // mediaProjection foreground service is running.
        startAsForeground();
        // A repeated start while a projection is held is ignored, so a single grant stays in use.
        if (intent == null || projection != null) {
            return START_NOT_STICKY;
        }
        // A missing code defaults to 0, which equals Activity.RESULT_CANCELED, so no projection is
        // obtained from it.
        int resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 0);
        Intent data = intent.getParcelableExtra(EXTRA_RESULT_DATA);
        try {
            projection = CaptureCapability.manager(this).getMediaProjection(resultCode, data);
        } catch (RuntimeException e) {
            Log.e(TAG, "取得投影失败", e);
        }
        // Without a projection, the coordinator hears a denial and the service ends itself, so no
        // empty foreground service is left running.
        if (projection == null) {
            OverlayCoordinator.get().onPermissionDenied();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Runs when the projection ends from outside, for example by the system or the user. The
        // field is cleared before the coordinator is told, so any later bindSurface call returns
        // without creating a display.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                releaseDisplay();
                projection = null;
                OverlayCoordinator.get().onProjectionStopped();
                stopSelf();
            }
        }, handler);
        // The size is read before the hand-over, so the coordinator and the first virtual display
        // use the same dimensions.
        readScreenSize();
        OverlayCoordinator.get().startWithSink(this, width, height);
        return START_NOT_STICKY;
    }

    private void startAsForeground() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.media_app_to_3d), NotificationManager.IMPORTANCE_LOW));
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        Notification notification = builder
                .setSmallIcon(R.mipmap.icon_play_3d)
                .setContentTitle(getString(R.string.media_app_to_3d_running))
                .setContentText(getString(R.string.media_app_to_3d_notification))
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Both branches use notification id 1. From Android 10 the mediaProjection type is
            // declared, matching the projection this service holds.
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(1, notification);
        }
    }

    private void readScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm);
        width = dm.widthPixels;
        height = dm.heightPixels;
        dpi = dm.densityDpi;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int oldW = width, oldH = height;
        readScreenSize();
        // Only a real size change acts, for example a rotation from 1080x2400 to 2400x1080; other
        // configuration changes leave the display and the coordinator alone.
        if (oldW != width || oldH != height) {
            if (virtualDisplay != null) {
                virtualDisplay.resize(width, height, dpi);
            }
            OverlayCoordinator.get().onCaptureSizeChanged(width, height);
        }
    }

    @Override
    public void bindSurface(Surface surface) {
        if (projection == null) {
            return;
        }
        if (virtualDisplay == null) {
            // The first bound surface creates the only virtual display; AUTO_MIRROR makes it show
            // the default display's content.
            virtualDisplay = projection.createVirtualDisplay("e3d-capture", width, height, dpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, handler);
        } else {
            // Later surfaces only retarget the existing display, so the projection never holds
            // more than one.
            virtualDisplay.setSurface(surface);
        }
    }

    @Override
    public void unbindSurface() {
        if (virtualDisplay != null) {
            // The display is kept but sends its frames nowhere, so the next bindSurface can
            // retarget it without building a new one.
            virtualDisplay.setSurface(null);
        }
    }

    @Override
    public void stopProjection() {
        releaseDisplay();
        if (projection != null) {
            // The field is cleared before stop(), so this service holds no projection that is
            // being stopped. If the onStop callback runs afterwards, its release finds no display.
            MediaProjection p = projection;
            projection = null;
            p.stop();
        }
        stopSelf();
    }

    private void releaseDisplay() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
    }

    @Override
    public void onDestroy() {
        // Runs on every exit path, including a failed grant. It detaches this sink and restores
        // the orientation that AppTo3DActivity locked.
        OverlayCoordinator.get().detachSink();
        OrientationLock.restore(this);
        // stopForeground with a flag argument exists only from Android 7; earlier versions skip
        // this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
        super.onDestroy();
    }
}
