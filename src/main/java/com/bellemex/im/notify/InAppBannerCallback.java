package com.bellemex.im.notify;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bellemex.im.model.ChatMessage;

/**
 * 应用内 Banner 回调。IM 事件到达时通过此回调通知宿主 App，
 * 由宿主 App 展示应用内 Banner（而非系统通知）。
 *
 * <p>每个回调返回 true 表示已被处理（SDK 将跳过对应系统通知），
 * 返回 false 表示 App 不想处理（SDK 回落发系统通知）。
 */
public interface InAppBannerCallback {

    /** 新单聊/群消息。返回 true = 应用内 Banner 已消化，不再发系统通知。 */
    boolean onMessage(@NonNull ChatMessage message);

    /** 音视频来电。 */
    boolean onCallInvite(@NonNull String fromUid, @Nullable String sessionId);

    /** 会议邀请。 */
    boolean onMeetingInvite(@NonNull String fromUid, @NonNull String title, @Nullable String meetingId);

    /** 直播开始。 */
    boolean onLiveStart(@NonNull String hostUid, @NonNull String roomId);
}
