/*
 * Callback from the sessions screen to its host, where only the two open methods are required.
 * Adapter gives them empty bodies, so an implementer overrides just what it needs.
 */
package com.bellemex.im.ui.sessions;

/** im 会话主屏向外上报：打开聊天 / 群聊 / 新的朋友。 */
public interface ImSessionsListener {

    /** 打开聊天页。 */
    void onOpenChat(String peerOrGroupId, String title);

    /** 打开群聊页。 */
    void onOpenGroupChat(String groupNo, String name);

    /** 打开新的朋友页。 */
    default void onOpenNewFriends() {
    }

    /** 空 adapter，按需 override。 */
    class Adapter implements ImSessionsListener {
        @Override
        public void onOpenChat(String peerOrGroupId, String title) {
        }

        @Override
        public void onOpenGroupChat(String groupNo, String name) {
        }
    }
}
