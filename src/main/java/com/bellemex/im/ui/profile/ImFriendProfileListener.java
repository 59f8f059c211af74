/*
 * Callbacks the friend profile fragment makes for its message, call and delete actions. Adapter
 * gives every method an empty body, so a host overrides only what it needs.
 */
package com.bellemex.im.ui.profile;

/**
 * 好友资料页操作回调。
 */
public interface ImFriendProfileListener {

    /** 点了"发消息"：带上好友 uid 与展示名。 */
    void onSendMessage(String uid, String name);

    /** 点了语音/视频通话：{@code video} 为 true 表示视频通话。 */
    void onStartCall(String uid, boolean video);

    /** 好友已删除。 */
    void onDeleted(String uid);

    /** 适配器零重写默认实现。 */
    class Adapter implements ImFriendProfileListener {
        @Override
        public void onSendMessage(String uid, String name) {
        }

        @Override
        public void onStartCall(String uid, boolean video) {
        }

        @Override
        public void onDeleted(String uid) {
        }
    }
}
