/*
 * Immutable snapshot of playback status for host screens. The constructor copies and freezes the
 * pending list and clamps the reconnect count, and idle() gives the empty starting state.
 */
package com.bellemex.im.smartlive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Observable playback state for host screens. */
public final class SmartLivePlaybackState {
    public enum Phase { PREPARING, BASELINE, INTERACTION, PAUSED, RECONNECTING, ERROR, IDLE }

    public final Phase phase;
    public final SmartLiveUtterance current;
    public final List<SmartLiveUtterance> pending;
    public final boolean connected;
    public final boolean paused;
    public final int reconnectCount;
    public final String lastError;

    public SmartLivePlaybackState(Phase phase, SmartLiveUtterance current,
                                  List<SmartLiveUtterance> pending, boolean connected,
                                  boolean paused, int reconnectCount, String lastError) {
        this.phase = phase;
        this.current = current;
        // Copying first means later changes to the caller's list never show up in this snapshot; a
        // null list throws.
        this.pending = Collections.unmodifiableList(new ArrayList<>(pending));
        this.connected = connected;
        this.paused = paused;
        // A negative count is stored as zero, e.g. -3 becomes 0.
        this.reconnectCount = Math.max(0, reconnectCount);
        this.lastError = lastError;
    }

    public static SmartLivePlaybackState idle() {
        return new SmartLivePlaybackState(Phase.IDLE, null, Collections.emptyList(),
                false, false, 0, null);
    }
}
