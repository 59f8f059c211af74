/*
 * Callback through which the contact picker reports a tapped friend; the nested Adapter supplies
 * an empty implementation.
 */
package com.bellemex.im.ui.call;

/** 视频通话联系人点击回调。 */
public interface ImCallContactsListener {

    /** 点击某个联系人 → 以该联系人为被叫发起视频通话。 */
    void onStartCall(String uid, String displayName);

    /** 默认空实现，便于按需覆写。 */
    class Adapter implements ImCallContactsListener {
        @Override
        public void onStartCall(String uid, String displayName) {
        }
    }
}
