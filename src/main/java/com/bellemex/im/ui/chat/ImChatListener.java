/*
 * Defines the hooks a chat screen calls out to. The call entries and avatarUrl have defaults,
 * while avatar clicks, message clicks and the pre-send check must be supplied, which the nested
 * Adapter does.
 */
package com.bellemex.im.ui.chat;

import com.bellemex.im.model.ChatMessage;

/**
 * 聊天界面事件回调。
 * <p>
 * 提供拦截点：通话入口点击、群通话入口点击、头像点击、消息点击、发送前拦截、头像 URL 查询。
 */
public interface ImChatListener {

    /** 单聊中点击「语音通话 / 视频通话」。默认空实现。 */
    default void onStartCall(String peerUid, boolean audioOnly) { }

    /** 群聊中点击「群通话」。默认空实现。 */
    default void onStartGroupCall(String groupId, String groupTitle, boolean audioOnly) { }

    /** 点击消息头像。 */
    void onAvatarClick(String accountId);

    /** 点击一条消息。 */
    void onMessageClick(ChatMessage message);

    /** 发送前拦截：返回 true 继续发送，false 取消。 */
    boolean onBeforeSend(String text);

    /**
     * 返回对端用户最新头像 URL。
     *
     * <p>默认返回 null，表示不提供。
     */
    default String avatarUrl(String accountId) {
        return null;
    }

    /** 空实现适配器：按需覆写，发送前拦截默认放行。 */
    class Adapter implements ImChatListener {
        @Override
        public void onAvatarClick(String accountId) { }

        @Override
        public boolean onBeforeSend(String text) {
            // Returning true lets every message through unless a subclass overrides this.
            return true;
        }

        @Override
        public void onMessageClick(ChatMessage message) { }
    }
}
