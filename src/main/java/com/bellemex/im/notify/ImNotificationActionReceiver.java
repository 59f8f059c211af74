/*
 * Handles the decline button on an incoming-call notification. pendingDecline builds an immutable
 * broadcast that carries the call sid and the aggregation key. onReceive removes the notification
 * by that key, then rejects the call through a short-lived call session when the SDK is
 * initialised.
 */
package com.bellemex.im.notify;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.bellemex.im.ImSdk;
import com.bellemex.im.media.NormalMediaDelegate;
import com.bellemex.im.session.CallSession;

/** 通知按钮 receiver:拒接来电——先 cancel 通知,再 reject 通话。 */
public class ImNotificationActionReceiver extends BroadcastReceiver {

    public static final String ACTION_DECLINE = "com.bellemex.im.action.CALL_DECLINE";
    private static final String EX_SID = "im_sid";
    private static final String EX_KEY = "im_notif_key";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Ignores any other action delivered to this receiver.
        if (!ACTION_DECLINE.equals(intent.getAction())) return;
        String sid = intent.getStringExtra(EX_SID);
        String key = intent.getStringExtra(EX_KEY);
        if (key != null) {
            // Cancelling comes before the reject, so the notification goes away even when the SDK
            // is unavailable.
            try { NotificationManagerCompat.from(ctx).cancel(ImNotificationIds.idOf(key)); }
            catch (SecurityException ignore) { /* 无通知权限,忽略 */ }
        }
        if (sid != null && ImSdk.isInitialized()) {
            try {
                // A fresh session is made only for this reject; an IllegalStateException from the
                // SDK leaves just the cancelled notification.
                CallSession session = ImSdk.client().newCallSession(new NormalMediaDelegate(ctx.getApplicationContext(), ImSdk.client().rest().okHttpClient()));
                session.reject(sid, null);
                session.release();
            } catch (IllegalStateException ignore) { /* SDK 不可用:仅取消通知 */ }
        }
    }

    static PendingIntent pendingDecline(Context ctx, String sid, String key) {
        Intent i = new Intent(ctx, ImNotificationActionReceiver.class)
                .setAction(ACTION_DECLINE).putExtra(EX_SID, sid).putExtra(EX_KEY, key);
        // The request code is the notification id plus one, so each key gets its own
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras.
        return PendingIntent.getBroadcast(ctx, ImNotificationIds.idOf(key) + 1, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
