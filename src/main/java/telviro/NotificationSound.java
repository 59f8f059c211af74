/*
 * Plays the device's default notification sound once. Any exception, such as no ringtone being
 * available, is caught and only printed, so it never reaches the caller.
 */
package telviro;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * 播放提示音或通知聲
 */
public final class NotificationSound {
    public static void playNotification(Context context) {
        try{
            Uri notification_Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(context, notification_Uri);
            ringtone.play();
        }catch (Exception e){e.printStackTrace();}
    }
}
