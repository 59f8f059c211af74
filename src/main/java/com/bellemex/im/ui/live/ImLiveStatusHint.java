/*
 * Picks the one status hint, if any, that a live room shows to the host or a viewer, from the live
 * phase, the media link state and the host's presence, and also builds a network-quality badge.
 * of() returns null unless the role is in its ready phase and the media state has no error. It
 * then tests in a fixed order: host-away (viewers only), then reconnecting, then poor quality.
 * Each hint sets exactly one of loading or warning.
 */
package com.bellemex.im.ui.live;

import com.bellemex.im.media.MediaQuality;
import com.bellemex.im.media.MediaState;
import com.bellemex.im.session.LiveState;

/**
 * 纯函数：按直播状态与媒体链路状态生成需要展示的状态提示。
 */
final class ImLiveStatusHint {

    enum Kind {
        /** 主播暂时离开。 */
        HOST_AWAY,
        /** 链路重连中。 */
        RECONNECTING,
        /** 质量不佳，可能卡顿。 */
        POOR_NETWORK
    }

    /**
     * 本地丢包（千分比）与 RTT 均低于这些上限时，卡顿判为主播侧上行问题。
     */
    private static final int UPSTREAM_MAX_LOSS_PERMILLE = 20;
    /**
     * With both limits strict, a loss of 19‰ and an RTT of 299 ms pass, while a loss of 20‰ fails.
     */
    private static final int UPSTREAM_MAX_RTT_MS = 300;

    static final String HOST_RECONNECTING = "网络中断，正在重新连接…";
    static final String HOST_POOR = "你的网络较差，观众可能卡顿";
    static final String VIEWER_HOST_AWAY = "主播暂时离开，请稍候";
    static final String VIEWER_HOST_UNSTABLE = "主播网络不稳定，画面可能卡顿";
    static final String VIEWER_HOST_UNSTABLE_WAITING = "主播网络不稳定，正在等待画面…";
    static final String VIEWER_RECONNECTING = "网络不佳，正在努力加载…";
    static final String VIEWER_POOR = "当前网络不佳，画面可能卡顿";

    final Kind kind;
    final String text;
    /** 是否显示加载状态。 */
    final boolean loading;
    final boolean warning;

    private ImLiveStatusHint(Kind kind, String text, boolean loading, boolean warning) {
        this.kind = kind;
        this.text = text;
        this.loading = loading;
        this.warning = warning;
    }

    /** @return 需要展示的提示，或 {@code null}。 */
    static ImLiveStatusHint of(boolean host,
                               LiveState.Phase phase,
                               MediaState state,
                               LiveState.HostPresence presence) {
        if (host) {
            if (phase != LiveState.Phase.HOST_READY || state.error != null) return null;
            if (state.phase == MediaState.Phase.RECONNECTING) {
                return new ImLiveStatusHint(Kind.RECONNECTING, HOST_RECONNECTING, true, false);
            }
            // The host gets the poor-network hint only while connected or after the first frame.
            // Any other media phase with poor quality yields null.
            if (connected(state.phase) && state.quality.level.isPoorOrWorse()) {
                return new ImLiveStatusHint(Kind.POOR_NETWORK, HOST_POOR, false, true);
            }
            return null;
        }
        if (phase != LiveState.Phase.VIEWER_READY || state.error != null) return null;
        // Host-away outranks reconnecting, but once the first frame has arrived it is skipped, so
        // away plus FIRST_FRAME falls through to the quality check.
        if (presence == LiveState.HostPresence.AWAY
                && state.phase != MediaState.Phase.FIRST_FRAME) {
            return new ImLiveStatusHint(Kind.HOST_AWAY, VIEWER_HOST_AWAY, true, false);
        }
        if (state.phase == MediaState.Phase.RECONNECTING) {
            // 流不存在且主播未在推流时，提示等待主播画面，而非观众自身网络问题。
            String text = state.cause == MediaState.Cause.STREAM_NOT_FOUND
                    && presence != LiveState.HostPresence.PUBLISHING
                    ? VIEWER_HOST_UNSTABLE_WAITING : VIEWER_RECONNECTING;
            return new ImLiveStatusHint(Kind.RECONNECTING, text, true, false);
        }
        // A viewer is warned about quality only after the first frame has arrived, whatever the
        // quality level before that.
        if (state.phase == MediaState.Phase.FIRST_FRAME && state.quality.level.isPoorOrWorse()) {
            String text = likelyUpstream(state.quality) ? VIEWER_HOST_UNSTABLE : VIEWER_POOR;
            return new ImLiveStatusHint(Kind.POOR_NETWORK, text, false, true);
        }
        return null;
    }

    private static boolean connected(MediaState.Phase phase) {
        return phase == MediaState.Phase.CONNECTED || phase == MediaState.Phase.FIRST_FRAME;
    }

    /** 本地丢包与 RTT 都正常时，判为主播侧上行不稳。 */
    static boolean likelyUpstream(MediaQuality q) {
        // A negative loss or RTT fails this test. For example, loss 5‰ with RTT -1 makes of()
        // choose VIEWER_POOR rather than the host-unstable text.
        return q.lossPermille >= 0 && q.lossPermille < UPSTREAM_MAX_LOSS_PERMILLE
                && q.rttMs >= 0 && q.rttMs < UPSTREAM_MAX_RTT_MS;
    }

    /** 网络质量徽标文本；FAIR/POOR/BAD 以外返回 {@code null}。 */
    static String badge(MediaQuality quality) {
        String base;
        switch (quality.level) {
            case FAIR: base = "网络一般"; break;
            case POOR:
            case BAD: base = "网络较差"; break;
            default: return null;
        }
        // A negative bitrate drops the suffix. POOR with 350 gives the base text plus " ·
        // 350kbps".
        return quality.bitrateKbps >= 0
                ? base + " · " + quality.bitrateKbps + "kbps" : base;
    }

    /** phase/error/cause 都相同，仅质量可能不同。 */
    static boolean onlyQualityDiffers(MediaState a, MediaState b) {
        // Quality is left out of the comparison, and error is compared with ==.
        return a.phase == b.phase && a.error == b.error && a.cause == b.cause;
    }
}
