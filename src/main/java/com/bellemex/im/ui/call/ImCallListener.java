/*
 * Host callbacks from the call screen: connection per peer stream, end with a reason, errors;
 * Adapter gives empty defaults for selective overriding.
 */
package com.bellemex.im.ui.call;

/** 通话关键事件回调。{@link #onCallEnded} 通知页面收尾。 */
public interface ImCallListener {

    void onConnected(String streamId);

    void onCallEnded(String reason);

    void onError(String message);

    class Adapter implements ImCallListener {
        @Override
        public void onConnected(String streamId) {}

        @Override
        public void onCallEnded(String reason) {}

        @Override
        public void onError(String message) {}
    }
}
