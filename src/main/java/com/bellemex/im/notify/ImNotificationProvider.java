/*
 * Lets the host turn an event and a prepared NotificationCompat builder into the final
 * Notification.
 */
package com.bellemex.im.notify;

import android.app.Notification;

import androidx.core.app.NotificationCompat;

import com.bellemex.im.event.ImEvent;

/** 高级定制钩子:根据事件与传入的 builder 构建最终 Notification。 */
public interface ImNotificationProvider {
    Notification onBuild(ImEvent event, NotificationCompat.Builder base);
}
