/*
 * Host callback that opens a group chat from ImGroupListFragment; the nested Adapter is an empty
 * implementation to extend.
 */
package com.bellemex.im.ui.group;

/**
 * {@link ImGroupListFragment} 的宿主回调:群聊的开会话出口。
 */
public interface ImGroupListListener {
    /**
     * 点开某个群时回调,传入群 id 与显示名称。
     */
    void onOpenGroupChat(String groupId, String groupName);

    class Adapter implements ImGroupListListener {
        @Override public void onOpenGroupChat(String groupId, String groupName) { }
    }
}
