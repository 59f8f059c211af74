/*
 * Decides when to ask the server whether a live room has ended, based on playback phase changes
 * and foreground visibility. start arms the first timer. onPlayback and setForeground pull the
 * next query earlier or cancel it. Each query's callback reports the end or the host's presence to
 * the sink, then afterQuery sets the next timer. A generation counter bumped by stop, together
 * with the identity of the pending cancel handle, makes timers and callbacks from an earlier run
 * do nothing. At most one timer and one query are outstanding, and a request made during a query
 * is replayed after it.
 */
package com.bellemex.im.session;

import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.media.MediaState;
import com.bellemex.im.rest.ApiDtos;

import java.util.function.LongSupplier;

/**
 * Event/deadline scheduler for the live-status probe.
 *
 * <p>A generation token plus a single deadline drop stale timer and query callbacks.
 */
final class LiveEndProbe {
    interface Timer {
        /**
         * The returned Runnable cancels the task; cancelTimer runs it.
         */
        Runnable schedule(Runnable task, long delayMs);
    }

    interface Query {
        void status(String roomId, ImCallback<ApiDtos.LiveStatusResp> callback);
    }

    interface Sink {
        void ended();

        void presence(LiveState.HostPresence presence);
    }

    static final long PERIODIC_MS = 30_000L;
    static final long CONNECT_GRACE_MS = 8_000L;
    static final long RECONNECT_GRACE_MS = 3_000L;
    static final long STALLED_REPEAT_MS = 10_000L;
    static final long MIN_INTERVAL_MS = 2_000L;

    private final Timer timer;
    private final Query query;
    private final Sink sink;
    private final LongSupplier clock;

    private boolean active;
    private boolean foreground = true;
    private String roomId;

    private boolean healthy;
    /**
     * Incremented by every stop; timers and query callbacks capture it and return without effect
     * once it has changed.
     */
    private int generation;
    private Runnable cancelNext;
    /**
     * Absolute clock time of the pending timer, or Long.MAX_VALUE when none, so scheduleWithin can
     * compare deadlines.
     */
    private long nextDueAt = Long.MAX_VALUE;
    private boolean inFlight;
    private boolean queryAfterFlight;
    /**
     * Negative until the first query, so the first queryNow is not throttled.
     */
    private long lastQueryAt = -1L;
    private LiveState.HostPresence presence = LiveState.HostPresence.UNKNOWN;

    LiveEndProbe(Timer timer, Query query, Sink sink, LongSupplier clock) {
        this.timer = timer;
        this.query = query;
        this.sink = sink;
        this.clock = clock;
    }

    boolean isActiveFor(String roomId) {
        return active && roomId != null && roomId.equals(this.roomId);
    }

    void start(String roomId, MediaState state) {
        // Bumps the generation so timers or callbacks left from a previous room are ignored.
        stop();
        active = true;
        this.roomId = roomId;
        presence = LiveState.HostPresence.UNKNOWN;
        healthy = isHealthy(state.phase);
        if (needsImmediateCheck(state)) {
            scheduleWithin(0L);
        } else {
            // Healthy playback waits the full 30 s; RECONNECTING waits 3 s and any other unhealthy
            // phase waits 8 s.
            scheduleWithin(healthy ? PERIODIC_MS : graceFor(state.phase));
        }
    }

    void stop() {
        active = false;
        generation++;
        inFlight = false;
        queryAfterFlight = false;
        cancelTimer();
    }

    void setForeground(boolean visible) {
        if (foreground == visible) return;
        foreground = visible;
        if (!active) return;
        if (!visible) {
            // While hidden no timer runs, and scheduleWithin and reschedule refuse to arm one.
            cancelTimer();
            return;
        }
        // Returning should verify immediately, but still obey the MIN_INTERVAL_MS spacing.
        queryNow();
    }

    void onPlayback(MediaState state) {
        if (!active) return;
        boolean wasHealthy = healthy;
        healthy = isHealthy(state.phase);

        if (state.phase == MediaState.Phase.FIRST_FRAME) {
            // A first frame shows the host is sending video again, so AWAY is corrected without a
            // query.
            if (presence == LiveState.HostPresence.AWAY) {
                report(LiveState.HostPresence.PUBLISHING);
            }
            // Recovering from an unhealthy state restores the periodic cadence.
            if (!wasHealthy) reschedule(PERIODIC_MS);
            return;
        }

        if (needsImmediateCheck(state)) {
            queryNow();
        } else if (!healthy) {
            // This only moves the deadline earlier: a timer due in 30 s becomes 3 s on
            // RECONNECTING, but one due in 1 s stays.
            scheduleWithin(graceFor(state.phase));
        }
    }

    private static boolean isHealthy(MediaState.Phase phase) {
        // Only these phases keep the 30 s cadence; every other phase gets a grace period and the
        // 10 s repeat.
        return phase == MediaState.Phase.FIRST_FRAME
                || phase == MediaState.Phase.UNAVAILABLE
                || phase == MediaState.Phase.IDLE
                || phase == MediaState.Phase.ENDED;
    }

    private static boolean needsImmediateCheck(MediaState state) {
        return state.phase == MediaState.Phase.FAILED
                || (state.phase == MediaState.Phase.RECONNECTING
                && (state.cause == MediaState.Cause.STREAM_NOT_FOUND
                || state.cause == MediaState.Cause.FIRST_FRAME_TIMEOUT));
    }

    private static long graceFor(MediaState.Phase phase) {
        return phase == MediaState.Phase.RECONNECTING
                ? RECONNECT_GRACE_MS : CONNECT_GRACE_MS;
    }

    private void queryNow() {
        if (!active || !foreground) return;
        if (inFlight) {
            queryAfterFlight = true;
            return;
        }
        long now = clock.getAsLong();
        // Example: last query at 10000, now 11500, elapsed 1500 < 2000, so a timer is set for 500
        // ms.
        if (lastQueryAt >= 0L && now - lastQueryAt < MIN_INTERVAL_MS) {
            scheduleWithin(MIN_INTERVAL_MS - (now - lastQueryAt));
            return;
        }
        fire();
    }

    private void fire() {
        if (!active || !foreground || inFlight) return;
        // This query replaces the pending timer; afterQuery sets the next one when it completes.
        cancelTimer();
        inFlight = true;
        queryAfterFlight = false;
        lastQueryAt = clock.getAsLong();
        int gen = generation;
        String id = roomId;
        query.status(id, new ImCallback<ApiDtos.LiveStatusResp>() {
            @Override public void onSuccess(ApiDtos.LiveStatusResp resp) {
                if (gen != generation || !active) return;
                inFlight = false;
                // Stops before notifying the sink so no further timer or query belongs to this
                // run.
                if (resp != null && resp.ended()) {
                    stop();
                    sink.ended();
                    return;
                }
                // Only a "live" status updates presence; any other non-ended status leaves it
                // unchanged.
                if (resp != null && "live".equals(resp.status)) {
                    if (resp.publishing == null) {
                        report(LiveState.HostPresence.UNKNOWN);
                    } else {
                        report(resp.publishing
                                ? LiveState.HostPresence.PUBLISHING
                                : LiveState.HostPresence.AWAY);
                    }
                }
                afterQuery();
            }

            @Override public void onError(ImException error) {
                if (gen != generation || !active) return;
                // Errors fall through to the normal cadence and are not retried sooner.
                inFlight = false;
                afterQuery();
            }
        });
    }

    private void afterQuery() {
        if (queryAfterFlight) {
            queryAfterFlight = false;
            queryNow();
            // queryNow either started another query or scheduled by MIN_INTERVAL.
            if (inFlight || nextDueAt != Long.MAX_VALUE) return;
        }
        // Keep repeating within 10 s only while the item is FAILED/unhealthy or the
        // last/current verdict is AWAY; otherwise restore the 30 s cadence.
        long delay = healthy && presence != LiveState.HostPresence.AWAY
                ? PERIODIC_MS : STALLED_REPEAT_MS;
        // Unlike scheduleWithin, this replaces any pending timer, even an earlier one.
        reschedule(delay);
    }

    private void report(LiveState.HostPresence next) {
        if (presence == next) return;
        presence = next;
        sink.presence(next);
    }

    private void scheduleWithin(long delayMs) {
        if (!active || !foreground) return;
        // Ongoing queries end in afterQuery, which sets the next deadline.
        if (inFlight) return; // completion will schedule/re-query
        long requestedDue = clock.getAsLong() + Math.max(0L, delayMs);
        // An earlier existing deadline wins: one due at 5000 ignores a request for 8000.
        if (cancelNext != null && nextDueAt <= requestedDue) return;
        reschedule(delayMs);
    }

    private void reschedule(long delayMs) {
        cancelTimer();
        if (!active || !foreground) return;
        long safeDelay = Math.max(0L, delayMs);
        nextDueAt = clock.getAsLong() + safeDelay;
        int gen = generation;
        // The array lets the task compare its own handle with cancelNext, so a replaced or
        // cancelled timer that still fires does nothing.
        final Runnable[] expected = new Runnable[1];
        expected[0] = timer.schedule(() -> {
            if (gen != generation || cancelNext != expected[0]) return;
            cancelNext = null;
            nextDueAt = Long.MAX_VALUE;
            fire();
        }, safeDelay);
        cancelNext = expected[0];
    }

    private void cancelTimer() {
        Runnable cancel = cancelNext;
        // Fields are cleared before the cancel handle runs, so the state already shows no pending
        // timer.
        cancelNext = null;
        nextDueAt = Long.MAX_VALUE;
        if (cancel != null) cancel.run();
    }
}
