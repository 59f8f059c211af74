/*
 * Turns events from the IM event bus into Android system notifications, one per string key from
 * ImNotificationIds. onEvent routes each event: end and revoke events skip the per-category switch
 * and cancel through the registry, while every other handled event goes to a show method. Each
 * show method checks the category switch, and in some cases staleness against the registry or an
 * in-app banner callback, before it builds from base() and posts through emit(). emit attaches a
 * launch intent with route, key and target extras. It lets the configured provider replace the
 * notification, posts it under the id derived from the key, and records the key in the registry so
 * later end or revoke events can remove it.
 */
package com.bellemex.im.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import com.bellemex.im.core.ImActiveContext;
import com.bellemex.im.engine.R;
import com.bellemex.im.event.ImEvent;
import com.bellemex.im.event.ImEvents;
import com.bellemex.im.model.ChatMessage;
import com.bellemex.im.model.ImNames;
import com.bellemex.im.model.MessageType;

/**
 * 系统通知分发（IM 内部组件）。监听 {@link ImEvents} 总线，按 {@link ImCategory} 渠道发系统通知，
 * 并做：已在会话中不重复打扰、结束态收敛、按 key 去重折叠。
 *
 * <p>通知点击结果带 {@link #EXTRA_ROUTE}/{@link #EXTRA_ID}
 * 及 {@link #EXTRA_TARGET_ID}/{@link #EXTRA_TARGET_NAME}/{@link #EXTRA_IS_GROUP}，
 * App 可在自己的 Activity 中读取以打开对应聊天/房间界面。
 */
public final class ImNotifier implements ImEvents.Observer {

    /**
     * 通知点击结果 Intent 的附加键（路由、通知 key 及目标身份）。
     */
    public static final String EXTRA_ROUTE = "im_route";
    /**
     * Holds the notification key string itself, not the int id derived from it.
     */
    public static final String EXTRA_ID = "im_route_id";
    public static final String EXTRA_TARGET_ID = "im_target_id";
    public static final String EXTRA_TARGET_NAME = "im_target_name";
    public static final String EXTRA_IS_GROUP = "im_is_group";

    /**
     * Application context, so the notifier holds no Activity; every string, channel and
     * PendingIntent below is resolved against it.
     */
    private final Context app;
    private final ImNotificationConfig config;
    private final NotificationManagerCompat nm;
    private final ImNotificationRegistry registry;
    /**
     * Volatile so a callback set on one thread is visible to the thread delivering events;
     * bannerHandled reads it once into a local.
     */
    @SuppressWarnings("NullAway.Init")
    private volatile InAppBannerCallback inAppCallback;

    /**
     * 设置应用内 Banner 回调。
     */
    public void setInAppBannerCallback(@Nullable InAppBannerCallback callback) {
        this.inAppCallback = callback;
    }

    public ImNotifier(@NonNull Context context, @NonNull ImNotificationConfig config) {
        this.app = context.getApplicationContext();
        this.config = config;
        this.nm = NotificationManagerCompat.from(app);
        // The registry gets nm::cancel so its cancelByKey can itself withdraw posted
        // notifications.
        this.registry = new ImNotificationRegistry(nm::cancel);
        // Channels are created before any event can be posted, because every builder from base()
        // names a channel id from ImCategory. Re-creating an existing channel id does not reset
        // the user's settings for it.
        ensureChannels();
    }

    private void ensureChannels() {
        NotificationManager nmFw = app.getSystemService(NotificationManager.class);
        // Without the framework service no channel is created and the method returns quietly.
        if (nmFw == null) return;
        channel(nmFw, ImCategory.MESSAGE, R.string.im_notif_channel_message, NotificationManager.IMPORTANCE_HIGH);
        channel(nmFw, ImCategory.CALL, R.string.im_notif_channel_call, NotificationManager.IMPORTANCE_HIGH);
        channel(nmFw, ImCategory.MEETING, R.string.im_notif_channel_meeting, NotificationManager.IMPORTANCE_HIGH);
        channel(nmFw, ImCategory.LIVE, R.string.im_notif_channel_live, NotificationManager.IMPORTANCE_DEFAULT);
        channel(nmFw, ImCategory.FRIEND, R.string.im_notif_channel_friend, NotificationManager.IMPORTANCE_DEFAULT);
    }

    /**
     * The channel id comes from the category, so each ImCategory maps to one channel, and base()
     * uses the same id.
     */
    private void channel(NotificationManager nmFw, ImCategory c, int nameRes, int importance) {
        NotificationChannel ch = new NotificationChannel(c.channelId, app.getString(nameRes), importance);
        nmFw.createNotificationChannel(ch);
    }

    @Override
    public void onEvent(@NonNull ImEvent event) {
        // 结束/撤回类：始终处理，不受该类别的通知开关影响。
        if (event instanceof ImEvent.LiveEnded) {
            // End keys are built with the same ImNotificationIds helpers as the matching show
            // methods, so they hit the same notification.
            endOf(ImNotificationIds.liveKey(((ImEvent.LiveEnded) event).roomId), event.ts);
        } else if (event instanceof ImEvent.CallEnded) {
            endOf(ImNotificationIds.callKey(((ImEvent.CallEnded) event).sessionId), event.ts);
        } else if (event instanceof ImEvent.MeetingEnded) {
            endOf(ImNotificationIds.meetKey(((ImEvent.MeetingEnded) event).meetingId), event.ts);
        } else if (event instanceof ImEvent.MessageRevoked) {
            ImEvent.MessageRevoked r = (ImEvent.MessageRevoked) event;
            // A null or empty groupId is treated as one-to-one and keyed with a null group part,
            // the same shape showMessage uses for non-group messages. A revoke does not mark the
            // key ended, so a later message can still show.
            boolean isGroup = r.groupId != null && !r.groupId.isEmpty();
            registry.cancelByKey(ImNotificationIds.msgKey(isGroup ? r.groupId : null, r.peerUid));
        } else if (event instanceof ImEvent.MessageReceived) {
            // Event types not tested in this chain are ignored.
            showMessage((ImEvent.MessageReceived) event);
        } else if (event instanceof ImEvent.CallInvited) {
            showCallInvited((ImEvent.CallInvited) event);
        } else if (event instanceof ImEvent.CallMissed) {
            showCallMissed((ImEvent.CallMissed) event);
        } else if (event instanceof ImEvent.MeetingInvited) {
            showMeetingInvited((ImEvent.MeetingInvited) event);
        } else if (event instanceof ImEvent.LiveStarted) {
            showLiveStarted((ImEvent.LiveStarted) event);
        } else if (event instanceof ImEvent.LiveInvited) {
            showLiveInvited((ImEvent.LiveInvited) event);
        } else if (event instanceof ImEvent.FriendRequestReceived) {
            showFriendRequest((ImEvent.FriendRequestReceived) event);
        } else if (event instanceof ImEvent.FriendRequestAccepted) {
            showFriendAccepted((ImEvent.FriendRequestAccepted) event);
        } else if (event instanceof ImEvent.GroupInvited) {
            showGroupInvited((ImEvent.GroupInvited) event);
        }
    }

    /**
     * Returns true only when a callback is set and that callback returns true; with no callback
     * the caller falls through to the system notification.
     */
    private boolean bannerHandled(BannerCall call) {
        InAppBannerCallback cb = inAppCallback;
        if (cb != null && call.invoke(cb)) {
            return true;
        }
        return false;
    }

    /**
     * Lets each show method pass a lambda choosing which callback method to call with its own
     * event fields.
     */
    private interface BannerCall {
        boolean invoke(InAppBannerCallback cb);
    }

    // —— 结束收敛 ——

    private void endOf(@NonNull String key, long ts) {
        // Only the call, meeting and live show methods consult isStale, so marking a key ended
        // never suppresses message or friend notifications.
        registry.markEnded(key, ts); // 记录结束时间，之后迟到的同 key 事件视为陈旧
        registry.cancelByKey(key);   // 撤销已发出的通知
    }

    // —— 消息 ——

    private void showMessage(@NonNull ImEvent.MessageReceived ev) {
        // The switch is checked first and the open-conversation check second, so the banner
        // callback is never offered a message from a disabled category or from the conversation on
        // screen.
        if (!config.isEnabled(ImCategory.MESSAGE)) return;
        if (ImActiveContext.isViewingConversation(ev.conversationId)) return; // 已在该会话，不打扰
        if (bannerHandled(cb -> cb.onMessage(ev.message))) return; // 应用内 Banner 消化，不发系统通知
        ChatMessage m = ev.message;
        // A null sender becomes "", so the key and the Person key are never null.
        String fromUid = m.fromUid != null ? m.fromUid : "";
        // Each new message with the same key is posted under the same id and replaces the previous
        // one. The style holds only this one message, so the notification shows the latest
        // message, not a history.
        String key = ImNotificationIds.msgKey(ev.group ? ev.conversationId : null, fromUid);
        String senderName = ImNames.of(fromUid);
        Person sender = new Person.Builder().setName(senderName).setKey(fromUid).build();
        // MessagingStyle requires a Person for the device user; only its name is set.
        Person self = new Person.Builder().setName(app.getString(R.string.im_notif_self)).build();
        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(self)
                .setGroupConversation(ev.group)
                .addMessage(preview(m), m.timestamp, sender);
        // Only group conversations get a title; a one-to-one notification shows just the sender.
        if (ev.group) style.setConversationTitle(ImNames.of(ev.conversationId));
        NotificationCompat.Builder b = base(ImCategory.MESSAGE, R.drawable.im_ic_notify_message)
                .setStyle(style)
                .setAutoCancel(true);
        emit(ImCategory.MESSAGE, ev, key, b);
    }

    // —— 电话 ——

    private void showCallInvited(@NonNull ImEvent.CallInvited ev) {
        if (!config.isEnabled(ImCategory.CALL)) return;
        String key = ImNotificationIds.callKey(ev.sessionId);
        // The staleness check comes before the banner, so an already ended call is never offered
        // to the host App either.
        if (registry.isStale(key, ev.ts)) return; // 迟到来电，跳过
        if (bannerHandled(cb -> cb.onCallInvite(ev.fromUid, ev.sessionId))) return;
        // 来电页 Intent 由宿主 App 提供；为 null 时降级为只带拒接按钮的通知。
        android.content.Intent full = config.resolveIncomingCallIntent(app, ev.sessionId, ev.fromUid, ev.fromName, ev.audioOnly);
        // Built before the branch because both the CallStyle and the fallback action use it.
        PendingIntent declineTap = ImNotificationActionReceiver.pendingDecline(app, ev.sessionId, key);

        // Ongoing and not auto-cancelled, so the user cannot swipe it away or clear it by tapping.
        // A CallEnded event for the same session removes it through endOf.
        NotificationCompat.Builder b = base(ImCategory.CALL, R.drawable.im_ic_notify_call)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentTitle(ev.fromName)
                .setContentText(app.getString(ev.audioOnly ? R.string.im_notif_incoming_call_audio
                        : R.string.im_notif_incoming_call_video))
                .setOngoing(true)
                .setAutoCancel(false);

        if (full != null) {
            // NEW_TASK is required to start an Activity from a non-Activity context; SINGLE_TOP
            // reuses the call page if it is already on top.
            full.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                    | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The request code comes from the key, so each session gets its own PendingIntent.
            // FLAG_UPDATE_CURRENT overwrites the extras if the same session is posted again.
            PendingIntent answerTap = PendingIntent.getActivity(app, ImNotificationIds.idOf(key), full,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Person caller = new Person.Builder().setName(ev.fromName).setKey(ev.fromUid).build();
            // CallStyle supplies the system answer and decline buttons; the caller Person gives
            // the name shown.
            b.setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, declineTap, answerTap));
            // 允许全屏 Intent 时直接弹出来电页，否则保持普通 ongoing 通知。
            if (nm.canUseFullScreenIntent()) {
                b.setFullScreenIntent(answerTap, true);
            }
        } else {
            // 无来电页：仅提供拒接按钮。
            b.addAction(0, app.getString(R.string.im_notif_decline), declineTap);
        }
        emit(ImCategory.CALL, ev, key, b);
    }

    /**
     * Keyed by peer rather than session, so repeated missed calls from one person fold into a
     * single notification. No staleness or banner check is made.
     */
    private void showCallMissed(@NonNull ImEvent.CallMissed ev) {
        if (!config.isEnabled(ImCategory.CALL)) return;
        String key = ImNotificationIds.missedKey(ev.peerUid);
        NotificationCompat.Builder b = base(ImCategory.CALL, R.drawable.im_ic_notify_call)
                .setContentTitle(app.getString(R.string.im_notif_call_missed))
                .setContentText(ImNames.of(ev.peerUid))
                .setAutoCancel(true);
        emit(ImCategory.CALL, ev, key, b);
    }

    // —— 会议 ——

    private void showMeetingInvited(@NonNull ImEvent.MeetingInvited ev) {
        if (!config.isEnabled(ImCategory.MEETING)) return;
        String key = ImNotificationIds.meetKey(ev.meetingId);
        if (registry.isStale(key, ev.ts)) return;
        if (bannerHandled(cb -> cb.onMeetingInvite(ev.fromUid, ev.title, ev.meetingId))) return;
        NotificationCompat.Builder b = base(ImCategory.MEETING, R.drawable.im_ic_notify_meeting)
                .setContentTitle(app.getString(R.string.im_notif_meeting_invited, ev.fromName))
                .setContentText(ev.title)
                .setAutoCancel(true);
        emit(ImCategory.MEETING, ev, key, b);
    }

    // —— 直播 ——

    private void showLiveStarted(@NonNull ImEvent.LiveStarted ev) {
        if (!config.isEnabled(ImCategory.LIVE)) return;
        String key = ImNotificationIds.liveKey(ev.roomId);
        if (registry.isStale(key, ev.ts)) return;
        // The host is offered the event before any system notification is built.
        if (bannerHandled(cb -> cb.onLiveStart(ev.hostUid, ev.roomId))) return;
        NotificationCompat.Builder b = base(ImCategory.LIVE, R.drawable.im_ic_notify_live)
                .setContentTitle(app.getString(R.string.im_notif_live_started, ev.hostName))
                .setContentText(ev.title)
                .setAutoCancel(true);
        emit(ImCategory.LIVE, ev, key, b);
    }

    private void showLiveInvited(@NonNull ImEvent.LiveInvited ev) {
        if (!config.isEnabled(ImCategory.LIVE)) return;
        // Shares liveKey with LiveStarted, so an invite for a room replaces that room's start
        // notification and LiveEnded cancels either. The host gets no banner callback for invites.
        if (registry.isStale(ImNotificationIds.liveKey(ev.roomId), ev.ts)) return;
        NotificationCompat.Builder b = base(ImCategory.LIVE, R.drawable.im_ic_notify_live)
                .setContentTitle(app.getString(R.string.im_notif_live_invited, ev.fromName))
                .setContentText(ev.title)
                .setAutoCancel(true);
        emit(ImCategory.LIVE, ev, ImNotificationIds.liveKey(ev.roomId), b);
    }

    // —— 好友 ——

    private void showFriendRequest(@NonNull ImEvent.FriendRequestReceived ev) {
        if (!config.isEnabled(ImCategory.FRIEND)) return;
        NotificationCompat.Builder b = base(ImCategory.FRIEND, R.drawable.im_ic_notify_friend)
                .setContentTitle(app.getString(R.string.im_notif_friend_request, ev.fromName))
                .setContentText(ev.message)
                .setAutoCancel(true);
        // Request and acceptance share friendKey, so an acceptance from the same user replaces the
        // pending request notification.
        emit(ImCategory.FRIEND, ev, ImNotificationIds.friendKey(ev.fromUid), b);
    }

    private void showFriendAccepted(@NonNull ImEvent.FriendRequestAccepted ev) {
        if (!config.isEnabled(ImCategory.FRIEND)) return;
        NotificationCompat.Builder b = base(ImCategory.FRIEND, R.drawable.im_ic_notify_friend)
                .setContentTitle(app.getString(R.string.im_notif_friend_accepted, ev.fromName))
                .setAutoCancel(true);
        emit(ImCategory.FRIEND, ev, ImNotificationIds.friendKey(ev.fromUid), b);
    }

    // —— 群 ——

    private void showGroupInvited(@NonNull ImEvent.GroupInvited ev) {
        // Group invites use the MESSAGE switch and channel, keyed like a group message from the
        // inviter.
        if (!config.isEnabled(ImCategory.MESSAGE)) return;
        NotificationCompat.Builder b = base(ImCategory.MESSAGE, R.drawable.im_ic_notify_message)
                .setContentTitle(app.getString(R.string.im_notif_group_invited, ev.byName))
                .setContentText(ev.groupName)
                .setAutoCancel(true);
        emit(ImCategory.MESSAGE, ev, ImNotificationIds.msgKey(ev.groupId, ev.byUid), b);
    }

    // —— 公共构建与投递 ——

    private NotificationCompat.Builder base(ImCategory category, int defaultIcon) {
        // A configured small icon of 0 counts as unset, and the category's default is used.
        int icon = config.smallIcon() != 0 ? config.smallIcon() : defaultIcon;
        return new NotificationCompat.Builder(app, category.channelId)
                .setSmallIcon(icon)
                .setColor(config.accentColor())
                .setPriority(NotificationCompat.PRIORITY_HIGH);
    }

    private void emit(@NonNull ImCategory category, @NonNull ImEvent ev,
                      @NonNull String key, @NonNull NotificationCompat.Builder b) {
        // Set before the provider runs, so a provider's builder already carries the tap target.
        b.setContentIntent(launchIntent(category, ev, key));
        ImNotificationProvider p = config.provider();
        // The provider may return null to decline; then the unchanged builder is built.
        Notification n = (p != null) ? p.onBuild(ev, b) : null;
        if (n == null) n = b.build(); // Provider 未处理 → 用默认构建器产出
        try {
            // Posting with an id that is already showing replaces that notification in place; this
            // is how same-key folding happens.
            nm.notify(ImNotificationIds.idOf(key), n);
            // The key is tracked only after notify succeeds, so the registry never holds keys that
            // were refused.
            registry.track(key);
        } catch (SecurityException se) {
            // 未授 POST_NOTIFICATIONS 权限：跳过本条通知。
            Log.w("ImNotifier", "notify() denied (no POST_NOTIFICATIONS) key=" + key);
        }
    }

    private PendingIntent launchIntent(@NonNull ImCategory category, @NonNull ImEvent ev,
                                       @NonNull String key) {
        // A configured Activity wins; otherwise the App's launcher Activity is used.
        Class<?> target = config.launchActivity();
        android.content.Intent intent;
        if (target != null) {
            intent = new android.content.Intent(app, target);
        } else {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // With no launcher Activity the result is an empty Intent with no component.
            if (intent == null) {
                intent = new android.content.Intent();
            }
        }
        // CLEAR_TOP brings an existing instance of the target forward and removes Activities above
        // it.
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The route is the enum constant name, for example "MESSAGE" or "LIVE".
        intent.putExtra(EXTRA_ROUTE, category.name());
        intent.putExtra(EXTRA_ID, key);
        putTargetExtras(intent, ev);
        // Same request code scheme as the answer intent. Distinct keys get distinct
        // PendingIntents, and a repost under one key updates the extras of the existing one.
        return PendingIntent.getActivity(app, ImNotificationIds.idOf(key), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * 把目标身份（如何打开该聊天/房间）放进结果 Intent。
     */
    private void putTargetExtras(@NonNull android.content.Intent intent, @NonNull ImEvent ev) {
        if (ev instanceof ImEvent.MessageReceived) {
            ImEvent.MessageReceived m = (ImEvent.MessageReceived) ev;
            // Group chats are named after the conversation and one-to-one chats after the sender;
            // in both cases the target id is the conversation id.
            String name = m.group ? ImNames.of(m.conversationId) : ImNames.of(m.message.fromUid);
            intent.putExtra(EXTRA_TARGET_ID, m.conversationId)
                    .putExtra(EXTRA_TARGET_NAME, name)
                    .putExtra(EXTRA_IS_GROUP, m.group);
        } else if (ev instanceof ImEvent.LiveStarted) {
            ImEvent.LiveStarted l = (ImEvent.LiveStarted) ev;
            // Live and meeting targets carry no EXTRA_IS_GROUP. Call invites and missed calls are
            // not matched here and carry only route and key.
            intent.putExtra(EXTRA_TARGET_ID, l.roomId).putExtra(EXTRA_TARGET_NAME, l.title);
        } else if (ev instanceof ImEvent.LiveInvited) {
            ImEvent.LiveInvited l = (ImEvent.LiveInvited) ev;
            intent.putExtra(EXTRA_TARGET_ID, l.roomId).putExtra(EXTRA_TARGET_NAME, l.title);
        } else if (ev instanceof ImEvent.MeetingInvited) {
            ImEvent.MeetingInvited m = (ImEvent.MeetingInvited) ev;
            intent.putExtra(EXTRA_TARGET_ID, m.meetingId).putExtra(EXTRA_TARGET_NAME, m.title);
        } else if (ev instanceof ImEvent.FriendRequestReceived) {
            ImEvent.FriendRequestReceived f = (ImEvent.FriendRequestReceived) ev;
            intent.putExtra(EXTRA_TARGET_ID, f.fromUid).putExtra(EXTRA_TARGET_NAME, f.fromName);
        } else if (ev instanceof ImEvent.FriendRequestAccepted) {
            ImEvent.FriendRequestAccepted f = (ImEvent.FriendRequestAccepted) ev;
            intent.putExtra(EXTRA_TARGET_ID, f.fromUid).putExtra(EXTRA_TARGET_NAME, f.fromName);
        } else if (ev instanceof ImEvent.GroupInvited) {
            ImEvent.GroupInvited g = (ImEvent.GroupInvited) ev;
            intent.putExtra(EXTRA_TARGET_ID, g.groupId).putExtra(EXTRA_TARGET_NAME, g.groupName)
                    .putExtra(EXTRA_IS_GROUP, true);
        }
    }

    private String preview(@NonNull ChatMessage m) {
        // A TEXT message with null text previews as "". Any type not listed here also gives an
        // empty preview line.
        if (m.type == MessageType.TEXT) return m.text != null ? m.text : "";
        if (m.type == MessageType.IMAGE) return app.getString(R.string.im_notif_msg_image);
        if (m.type == MessageType.VIDEO) return app.getString(R.string.im_notif_msg_video);
        if (m.type == MessageType.VOICE) return app.getString(R.string.im_notif_msg_voice);
        if (m.type == MessageType.FILE) return app.getString(R.string.im_notif_msg_file);
        return "";
    }
}
