/*
 * Callback interface for group profile actions, with a no-op Adapter class to extend.
 */
package com.bellemex.im.ui.profile;

/** 群资料操作回调。 */
public interface ImGroupProfileListener {
    /** 用户退出群后回调。 */
    void onLeft(String groupId);

    /** 空实现。 */
    class Adapter implements ImGroupProfileListener {
        @Override public void onLeft(String groupId) { }
    }
}
