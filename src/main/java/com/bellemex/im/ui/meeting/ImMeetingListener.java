/*
 * Callback interface a host can implement to hear when a meeting is joined or closed, when an
 * invite share finishes, and when an action fails. Codes, texts and reasons all arrive as plain
 * strings.
 */
package com.bellemex.im.ui.meeting;

/**
 * 会议动作回调（可选接入）。
 */
public interface ImMeetingListener {

    /** 入会成功。 */
    void onJoined(String code);

    /** 离会。 */
    void onClosed(String code);

    /** 分享邀请完成。 */
    void onShareInvite(String text);

    /** 动作执行失败。 */
    void onError(String reason);

    /** 空实现，便于子类只覆盖关心的回调。 */
    class Adapter implements ImMeetingListener {
        @Override public void onJoined(String code) {}
        @Override public void onClosed(String code) {}
        @Override public void onShareInvite(String text) {}
        @Override public void onError(String reason) {}
    }
}
