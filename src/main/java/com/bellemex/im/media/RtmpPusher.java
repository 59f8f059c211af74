package com.bellemex.im.media;

import android.view.SurfaceView;

/**
 * 摄像头推流器抽象。实现负责采集本端摄像头并向 RTMP 地址推流。
 */
public interface RtmpPusher {
    /**
     * Callbacks for the listener passed to start; connection loss and errors arrive separately.
     */
    interface Listener {
        /** 已连接并开始推流。 */
        void onConnected();

        /** 连接断开。 */
        void onDisconnected();

        /** 出错，附带错误信息。 */
        void onError(String message);
    }

    /** 启动摄像头采集并推到目标推流地址。 */
    void start(String rtmpUrl, Listener listener);

    /** 停止推流。 */
    void stop();

    /** 设置本地预览用的 SurfaceView。 */
    void setPreview(SurfaceView view);

    /** 麦克风静音 / 取消静音。 */
    void setMicMuted(boolean muted);

    /** 开关视频。 */
    void setVideoEnabled(boolean enabled);

    /** 切换前后摄像头。 */
    void switchCamera();

    /**
     * Publishing state as kept by the implementation.
     */
    boolean isPublishing();
}
