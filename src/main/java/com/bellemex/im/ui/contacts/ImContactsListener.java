package com.bellemex.im.ui.contacts;

/**
 * 通讯录界面回调：点击联系人条目时触发。
 * <p>
 * 业务侧可在此处决定如何拉起聊天界面。
 */
public interface ImContactsListener {

    /**
     * 用户点了通讯录里的某个联系人。
     *
     * @param peerUid  对端 uid
     * @param peerName 联系人显示名（为空时用 uid）
     */
    void onOpenChat(String peerUid, String peerName);

    /**
     * 用户点了「新的好友」入口（带红点未读数）。默认空实现。
     */
    default void onOpenNewFriends() {}

    /** 仅需要聊天入口事件？继承此适配器，避免空实现。 */
    class Adapter implements ImContactsListener {
        /**
         * Gives onOpenChat an empty body; onOpenNewFriends keeps the interface's no-op default.
         */
        @Override
        public void onOpenChat(String peerUid, String peerName) {
        }
    }
}
