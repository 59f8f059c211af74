/*
 * Holds one snapshot of a live-room session: phase, role, room and host ids, end reason, error,
 * publisher and playback media states and a host-presence hint, ordered by revision. All fields
 * are final and the constructors are package-private, so snapshots are built only in this package.
 */
package com.bellemex.im.session;

import com.bellemex.im.core.ImException;
import com.bellemex.im.media.MediaState;

/** Ordered live-room session snapshot. */
public final class LiveState {

    /**
     * Reason used when the end probe decides the host is gone; it is passed to endedBySignal and
     * the remote end listener.
     */
    public static final String END_REASON_HOST_OFFLINE = "host_offline";

    public enum Role { NONE, HOST, VIEWER }

    /**
     * The lifecycle moves IDLE to STARTING or JOINING, then to HOST_READY or VIEWER_READY, through
     * ENDING to ENDED; FAILED follows errors and RELEASED is final.
     */
    public enum Phase {
        IDLE, STARTING, JOINING, HOST_READY, VIEWER_READY, ENDING, ENDED, FAILED, RELEASED
    }

    public final Phase phase;
    public final Role role;
    public final String roomId;
    public final String hostUid;
    public final String endReason;
    public final ImException error;
    /** Monotonic value for ordered, latest-state observation. */
    public final long revision;
    public final MediaState publisher;
    public final MediaState playback;
    /** Host presence hint. */
    public final HostPresence hostPresence;

    /**
     * The shorter constructors fill in IDLE media states and UNKNOWN presence.
     */
    LiveState(Phase phase, Role role, String roomId, String hostUid,
                       String endReason, ImException error, long revision) {
        this(phase, role, roomId, hostUid, endReason, error, revision,
                new MediaState(MediaState.Phase.IDLE, null),
                new MediaState(MediaState.Phase.IDLE, null));
    }

    LiveState(Phase phase, Role role, String roomId, String hostUid,
                       String endReason, ImException error, long revision,
                       MediaState publisher, MediaState playback) {
        this(phase, role, roomId, hostUid, endReason, error, revision, publisher, playback,
                HostPresence.UNKNOWN);
    }

    LiveState(Phase phase, Role role, String roomId, String hostUid,
                       String endReason, ImException error, long revision,
                       MediaState publisher, MediaState playback,
                       HostPresence hostPresence) {
        this.phase = phase; this.role = role; this.roomId = roomId;
        this.hostUid = hostUid; this.endReason = endReason; this.error = error;
        this.revision = revision; this.publisher = publisher;
        this.playback = playback;
        this.hostPresence = hostPresence;
    }

    /** Advisory host availability; a change does not end the session. */
    public enum HostPresence { UNKNOWN, PUBLISHING, AWAY }
}
