package com.bellemex.im.wkim;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bellemex.im.model.ChatMessage;

/** 消息收发与未读变化。 */
public interface ChatListener {
    /** 收到一条消息。 */
    void onMessage(@NonNull ChatMessage message);

    /** 某条消息被撤回。 */
    default void onMessageRevoked(@Nullable String channelId, @Nullable String messageId,
                                  @Nullable String revoker) {}

    /** 对方已读到你在该会话发的消息。 */
    default void onMessagesRead(@Nullable String channelId, long lastReadMessageSeq) {}

    /** 未读总数发生变化。 */
    default void onUnreadChanged(int total) {}
}
