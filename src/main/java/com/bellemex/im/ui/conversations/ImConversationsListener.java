/*
 * The click contract of the conversation list: one method for direct chats and one for group
 * chats. The nested Adapter lets callers override only the one they need.
 */
package com.bellemex.im.ui.conversations;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 会话列表页对外的点击回调。
 */
public interface ImConversationsListener {

    /**
     * Receives the conversation's channelId unchanged, with the name shown on the row.
     */
    void onOpenChat(@NonNull String chatId, @Nullable String chatName);

    /**
     * 打开群聊会话：groupId 为去掉 g 前缀的群 id，和单聊（{@link #onOpenChat}）分开回调。
     */
    void onOpenGroupChat(@NonNull String groupId, @Nullable String chatName);

    /**
     * 适配器基类，各方法默认空实现，调用方只覆盖自己需要的。
     */
    abstract class Adapter implements ImConversationsListener {
        @Override public void onOpenChat(@NonNull String chatId, @Nullable String chatName) {}
        @Override public void onOpenGroupChat(@NonNull String groupId, @Nullable String chatName) {}
    }
}
