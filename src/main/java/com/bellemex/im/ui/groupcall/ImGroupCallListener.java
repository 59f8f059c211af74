/*
 * Callback through which the group-call fragment reports why it closed.
 */
package com.bellemex.im.ui.groupcall;

/** 群通话 Fragment 结束回调（关闭原因）。 */
public interface ImGroupCallListener {

    void onClosed(String reason);

    /** 空实现，便于只关心结束的调用方少写。 */
    abstract class Adapter implements ImGroupCallListener {
        @Override public void onClosed(String reason) {}
    }
}
