package com.bellemex.im.media;

import com.bellemex.im.core.ImException;

/**
 * 单路媒体状态（发布本人流 / 播放某一对端）。
 *
 * <p>由 {@link MediaProgress} 更新，并通过 {@link MediaObserver} 报告给业务层。</p>
 *
 * <p>本契约只描述"当前状态是什么"；{@code phase=RECONNECTING} 时 {@link #cause} 区分原因，
 * 其余阶段恒为 UNKNOWN。</p>
 */
public final class MediaState {
    public enum Phase {
        IDLE,
        UNAVAILABLE,
        CONNECTING,
        CONNECTED,
        FIRST_FRAME,
        RECONNECTING,
        FAILED,
        ENDED;
    }

    /** 重连原因；仅 {@code phase=RECONNECTING} 时有意义。 */
    public enum Cause {
        UNKNOWN,
        NETWORK,
        STREAM_NOT_FOUND,
        FIRST_FRAME_TIMEOUT
    }

    public final Phase phase;
    public final ImException error;
    /** RECONNECTING 时的原因；非 RECONNECTING 恒为 UNKNOWN。 */
    public final Cause cause;
    /** 当前质量提示。 */
    public final MediaQuality quality;

    public MediaState(Phase phase, ImException error) {
        this(phase, error, Cause.UNKNOWN, MediaQuality.UNKNOWN);
    }

    public MediaState(Phase phase, ImException error, Cause cause, MediaQuality quality) {
        this.phase = phase;
        this.error = error;
        // Any cause passed with a phase other than RECONNECTING is replaced by UNKNOWN, so
        // (CONNECTED, NETWORK) reads back as cause UNKNOWN.
        this.cause = phase == Phase.RECONNECTING ? cause : Cause.UNKNOWN;
        this.quality = quality;
    }

    /**
     * 由 phase 判断首帧是否已到。
     */
    public boolean hasFirstFrame() {
        // This is true only while phase is FIRST_FRAME. After a move to RECONNECTING it returns
        // false, even if a frame was rendered earlier.
        return phase == Phase.FIRST_FRAME;
    }

    public MediaState withQuality(MediaQuality quality) {
        // Returning the same instance on an equal quality keeps sameAs true, so no duplicate
        // report is made. A null quality throws here.
        return quality.equals(this.quality) ? this : new MediaState(phase, error, cause, quality);
    }

    /**
     * 是否与另一份状态相同（error 按引用比较，quality 按 equals 比较）；用于去重同状态上报。
     */
    public boolean sameAs(MediaState other) {
        // Two distinct exception objects never match, even if their messages are equal.
        // other.quality must be non-null.
        return other != null
                && other.phase == phase
                && other.error == error
                && other.cause == cause
                && other.quality.equals(quality);
    }
}
