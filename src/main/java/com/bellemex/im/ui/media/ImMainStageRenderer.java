/*
 * Defines a pluggable main-stage video renderer: the caller places its base view, feeds it video
 * tracks or clears it, shows or hides it, and releases it when done. The defaults give an optional
 * controls layer and a no-op source label.
 */
package com.bellemex.im.ui.media;

import android.view.View;

import com.bellemex.im.media.WebRtcMediaDelegate;

import org.webrtc.VideoTrack;

/**
 * 主舞台渲染器插拔接口。
 */
public interface ImMainStageRenderer {

    /**
     * 当前渲染器使用的底视图。
     */
    View view();

    /**
     * 可选的控制层视图，默认无；非 null 时随 {@link #setVisible(boolean)} 一同显示/隐藏。
     */
    default View controlsView() {
        return null;
    }

    /**
     * 渲染指定视频轨。
     *
     * @param track 需要渲染的视频轨
     * @param isLocal 是否为本地预览
     */
    void render(VideoTrack track, boolean isLocal);

    /**
     * 清空当前渲染内容。
     */
    void clear();

    /**
     * 设置视源标签。
     */
    default void setSourceFormat(String format) {
        // 默认空实现
    }

    /**
     * 显示或隐藏底视图及控制层视图。
     */
    default void setVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden stage and its controls take no layout space.
        view().setVisibility(visible ? View.VISIBLE : View.GONE);
        View controls = controlsView();
        if (controls != null) {
            controls.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 释放底层渲染资源。
     */
    void release();

    /**
     * 媒体能力就绪时回调。
     */
    void onMediaReady(WebRtcMediaDelegate delegate);

}
