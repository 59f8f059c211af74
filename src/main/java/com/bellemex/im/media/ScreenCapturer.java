package com.bellemex.im.media;

/**
 * 屏幕采集器抽象，负责采集屏幕画面并推到 RTMP 流地址。
 */
public interface ScreenCapturer {
    /**
     * Callbacks for the listener passed to start; errors and stopping arrive separately.
     */
    interface Listener {
        /** 已开始推流。 */
        void onStarted();

        /** 出错，附带错误信息。 */
        void onError(String message);

        /** 已停止。 */
        void onStopped();
    }

    /** 启动屏幕采集并推到 rtmpUrl。 */
    void start(String rtmpUrl, Listener listener);

    /**
     * Ends capture; a listener learns of it through onStopped.
     */
    void stop();

    boolean isCapturing();
}
