/*
 * Runs a foreground service that keeps screen capture alive while the app is in the background,
 * showing a low-importance notification. Callers use the static start and stop helpers. start goes
 * through startForegroundService, and onStartCommand then promotes the service with
 * startForeground, declaring the media-projection type on Android 10 and later.
 */
package com.bellemex.im.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.bellemex.im.engine.R;

/**
 * 前台服务：屏幕采集在后台持续运行所需；Android 10+ 以 mediaProjection 类型启动。
 */
public class ScreenShareService extends Service {
    private static final String CHANNEL_ID = "im_screen_share";
    private static final int NOTIF_ID = 1010;

    public static void start(Context context) {
        Intent intent = new Intent(context, ScreenShareService.class);
        // startForegroundService requires the service to call startForeground soon after it
        // starts, and onStartCommand does so on every start.
        context.startForegroundService(intent);
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, ScreenShareService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = buildNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIF_ID, notification);
        }
        // If the system kills the process, the service is not recreated automatically; it runs
        // again only on a new start call.
        return START_NOT_STICKY;
    }

    private Notification buildNotification() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // The channel is created only when it is missing, so repeated starts reuse it; a null
        // manager skips creation.
        if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "屏幕共享", NotificationManager.IMPORTANCE_LOW));
        }
        return new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("正在共享屏幕")
                .setContentText("会议屏幕共享进行中")
                .setSmallIcon(R.drawable.ic_screen_share)
                .build();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
