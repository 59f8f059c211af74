/*
 * Runs one live-room session as host or viewer, moving it through LiveState phases; every mutation
 * happens inside a task passed to Dispatcher.execute, and observer notifications are handed to
 * Dispatcher.post. start and watch record a pending Entry and call Transport. The replies come
 * back through execute into entered, invalidResponse or entryFailed, which give media URLs to
 * MediaDelegate and publish a ready or failed state. close builds a Closing that gathers
 * callbacks, aborts any pending entry and sends stop or leave; finishClose or endedBySignal then
 * settle it through endRoom. Each publish builds a new snapshot with the revision raised by one,
 * syncs the optional end probe and notifies the sink and observers; release moves the session to
 * the terminal RELEASED phase.
 */
package com.bellemex.im.session;

import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.core.ImSubscription;
import com.bellemex.im.media.MediaDelegate;
import com.bellemex.im.media.MediaObserver;
import com.bellemex.im.media.MediaState;
import com.bellemex.im.rest.ApiDtos;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

final class LiveSessionLifecycle {

    /**
     * execute carries every state change; post is used only to run observer callbacks in
     * Observation.deliver.
     */
    interface Dispatcher {
        void execute(Runnable task);
        void post(Runnable task);
    }

    interface Transport {
        void start(ApiDtos.StartLiveReq request, ImCallback<ApiDtos.StartLiveResp> callback);
        /**
         * Without an override, every status query the probe makes gets this code-7 error.
         */
        default void status(String roomId, ImCallback<ApiDtos.LiveStatusResp> callback) {
            callback.onError(new ImException(7, "status query unsupported"));
        }
        void join(ApiDtos.JoinLiveReq request, ImCallback<ApiDtos.JoinLiveResp> callback);
        void stop(String roomId, ImCallback<Void> callback);
        void leave(String roomId, ImCallback<Void> callback);
    }

    interface StateSink { void changed(LiveState state); }

    interface RemoteEndListener { void ended(String reason); }

    /**
     * A pending start or watch. callback is nulled once settled, so it fires at most once; aborted
     * is set by close, endedBySignal or release; responseReceived marks that a valid transport
     * reply reached entered.
     */
    private static final class Entry {
        final LiveState.Role role;
        ImCallback<?> callback;
        boolean aborted;
        boolean responseReceived;

        Entry(LiveState.Role role, ImCallback<?> callback) {
            this.role = role;
            this.callback = callback;
        }
    }

    /**
     * Repeated close calls share one instance; restorePhase is the phase before ENDING and is
     * restored if stop or leave fails, and requested keeps the request from going out twice.
     */
    private static final class Closing {
        final List<ImCallback<Void>> callbacks = new ArrayList<>();
        LiveState.Phase restorePhase;
        boolean requested;
    }

    private final Dispatcher dispatcher;
    private final Transport transport;
    private final MediaDelegate media;
    private final String selfUid;
    private final StateSink sink;
    private final List<Observation> observers = new ArrayList<>();
    private final LiveEndProbe probe;
    private RemoteEndListener remoteEnd;

    /**
     * Volatile because state() may read it from any thread; it is replaced whole on each publish,
     * never mutated.
     */
    private volatile LiveState state = new LiveState(LiveState.Phase.IDLE, LiveState.Role.NONE, null, null, null, null, 0L);
    private Entry entry;
    private Closing closing;
    /**
     * Set just before the media delegate is given its URL; endRoom and release call onMediaEnded
     * only while it is true.
     */
    private boolean mediaStarted;
    /**
     * Raised by resetMedia, endRoom and release; each observeMedia observer captures it and drops
     * events once it has moved on.
     */
    private long mediaGeneration;
    private MediaState publisher = new MediaState(MediaState.Phase.IDLE, null);
    private MediaState playback = new MediaState(MediaState.Phase.IDLE, null);
    private LiveState.HostPresence hostPresence = LiveState.HostPresence.UNKNOWN;

    LiveSessionLifecycle(Dispatcher dispatcher, Transport transport, MediaDelegate media, String selfUid, StateSink sink) {
        this(dispatcher, transport, media, selfUid, sink, null, null);
    }

    LiveSessionLifecycle(Dispatcher dispatcher, Transport transport, MediaDelegate media, String selfUid,
                         StateSink sink, LiveEndProbe.Timer timer, LongSupplier clock) {
        this.dispatcher = dispatcher;
        this.transport = transport;
        this.media = media;
        this.selfUid = selfUid;
        this.sink = sink;
        // The probe exists only when a timer is given. Status replies are re-dispatched through
        // execute so probe handling runs in the same lane as other state changes, and the clock
        // defaults to the system wall clock.
        this.probe = timer == null ? null : new LiveEndProbe(timer,
                (room, callback) -> transport.status(room, new ImCallback<ApiDtos.LiveStatusResp>() {
            @Override
            public void onSuccess(ApiDtos.LiveStatusResp result) {
                dispatcher.execute(() -> callback.onSuccess(result));
            }

            @Override
            public void onError(ImException error) {
                dispatcher.execute(() -> callback.onError(error));
            }
        }), new LiveEndProbe.Sink() {
            @Override
            public void ended() { endedByProbe(); }

            @Override
            public void presence(LiveState.HostPresence next) { presenceChanged(next); }
        }, clock != null ? clock : System::currentTimeMillis);
    }

    /**
     * Notified only for probe-detected ends; external endedBySignal calls do not reach it.
     */
    void setRemoteEndListener(RemoteEndListener listener) { remoteEnd = listener; }

    void setForeground(boolean foreground) {
        if (probe != null) dispatcher.execute(() -> probe.setForeground(foreground));
    }

    private void endedByProbe() {
        String room = state.roomId;
        if (room == null || state.role != LiveState.Role.VIEWER) return;
        // endedBySignal returns false when the session already ended, was released or moved to
        // another room, so the listener is not told twice.
        if (!endedBySignal(room, LiveState.END_REASON_HOST_OFFLINE)) return;
        RemoteEndListener listener = remoteEnd;
        if (listener != null) listener.ended(LiveState.END_REASON_HOST_OFFLINE);
    }

    private void presenceChanged(LiveState.HostPresence next) {
        // Presence is only tracked while VIEWER_READY; an unchanged value causes no publish.
        if (next == hostPresence || state.phase != LiveState.Phase.VIEWER_READY) return;
        hostPresence = next;
        publish(state.phase, state.role, state.roomId, state.hostUid, state.endReason, state.error);
    }

    /**
     * Called on every publish, so the probe runs exactly while a viewer is ready in a room.
     * isActiveFor keeps presence or media republishes from restarting it.
     */
    private void syncProbe() {
        if (probe == null) return;
        if (state.phase == LiveState.Phase.VIEWER_READY
                && state.role == LiveState.Role.VIEWER && state.roomId != null) {
            if (!probe.isActiveFor(state.roomId)) probe.start(state.roomId, playback);
        } else {
            probe.stop();
        }
    }

    LiveState state() { return state; }

    /**
     * Registration happens inside execute. The current snapshot is always delivered once, but a
     * RELEASED session does not register the observer, which then cancels itself after that single
     * terminal delivery.
     */
    ImSubscription observe(LiveSession.StateObserver observer) {
        final Observation observation = new Observation(observer);
        dispatcher.execute(() -> {
            if (observation.isCancelled()) return;
            if (state.phase != LiveState.Phase.RELEASED) observers.add(observation);
            observation.deliver(state);
        });
        return observation;
    }

    /**
     * The snapshot copies the current publisher, playback and hostPresence fields, so callers must
     * assign those before publishing. The probe is synced before the sink and observers see the
     * new state.
     */
    private void publish(LiveState.Phase phase, LiveState.Role role, String roomId, String hostUid,
                         String endReason, ImException error) {
        state = new LiveState(phase, role, roomId, hostUid, endReason, error, state.revision + 1,
                publisher, playback, hostPresence);
        syncProbe();
        sink.changed(state);
        for (Observation observation : new ArrayList<>(observers)) observation.deliver(state);
        // Observers already got the RELEASED snapshot queued and cancel themselves on it.
        if (phase == LiveState.Phase.RELEASED) observers.clear();
    }

    /**
     * delivered holds the highest revision shown to this observer and is touched only in posted
     * tasks. If revision 6 runs first, a queued revision 5 is skipped, so observers never see
     * state go backwards.
     */
    private final class Observation implements ImSubscription {
        final LiveSession.StateObserver observer;
        final AtomicBoolean cancelled = new AtomicBoolean();
        long delivered = -1;

        Observation(LiveSession.StateObserver observer) { this.observer = observer; }

        void deliver(LiveState value) {
            dispatcher.post(() -> {
                if (isCancelled() || value.revision <= delivered) return;
                delivered = value.revision;
                boolean terminal = value.phase == LiveState.Phase.RELEASED;
                // The finally ends the subscription on the terminal state even if the observer
                // throws.
                try { observer.onStateChanged(value); } finally { if (terminal) cancel(); }
            });
        }

        @Override
        public void cancel() {
            // compareAndSet makes repeated cancels harmless; removal is queued on execute because
            // the observers list is only touched there.
            if (cancelled.compareAndSet(false, true)) {
                dispatcher.execute(() -> observers.remove(this));
            }
        }

        @Override
        public boolean isCancelled() { return cancelled.get(); }
    }

    /**
     * Rejects with code 9 after release, and with code 7 while an entry is pending, a close is
     * running or a room is still owned.
     */
    private boolean canEnter(ImCallback<?> callback) {
        if (state.phase == LiveState.Phase.RELEASED) {
            callback.onError(cancelled());
            return false;
        }
        if (entry != null || closing != null || ownsRoom()) {
            callback.onError(invalid("请先结束当前直播会话"));
            return false;
        }
        return true;
    }

    /**
     * Host entry: publishes STARTING with no room yet and selfUid as host. A reply without roomId
     * fails without cleanup because no room exists; a reply with roomId but no pushUrl goes to
     * invalidResponse so that room can be stopped.
     */
    void start(ApiDtos.StartLiveReq request, ImCallback<String> callback) {
        dispatcher.execute(() -> {
            if (!canEnter(callback)) return;
            Entry operation = new Entry(LiveState.Role.HOST, callback);
            entry = operation;
            mediaStarted = false;
            resetMedia();
            publish(LiveState.Phase.STARTING, LiveState.Role.HOST, null, selfUid, null, null);
            transport.start(request, new ImCallback<ApiDtos.StartLiveResp>() {
                @Override public void onSuccess(ApiDtos.StartLiveResp result) {
                    dispatcher.execute(() -> {
                        if (result == null || empty(result.roomId)) {
                            entryFailed(operation, new ImException(4, "Invalid live start response"));
                            return;
                        }
                        if (empty(result.pushUrl)) { invalidResponse(operation, result.roomId, selfUid); return; }
                        entered(operation, result.roomId, selfUid, () -> {
                            media.onTuningHint(result.degradation);
                            // Re-checked after onTuningHint, which runs first, so the push URL
                            // goes out only while this start is still current.
                            if (entry == operation && !operation.aborted) {
                                media.onPushUrlReady(result.roomId, result.pushUrl, observeMedia(true));
                            }
                        }, () -> callback.onSuccess(result.roomId));
                    });
                }
                @Override public void onError(ImException error) {
                    dispatcher.execute(() -> entryFailed(operation, error));
                }
            });
        });
    }

    /**
     * Viewer entry: an empty roomId is rejected before any state changes, and JOINING is published
     * with the room already known.
     */
    void watch(ApiDtos.JoinLiveReq request, String roomId, ImCallback<ApiDtos.JoinLiveResp> callback) {
        dispatcher.execute(() -> {
            if (!canEnter(callback)) return;
            if (empty(roomId)) { callback.onError(invalid("直播间不能为空")); return; }
            Entry operation = new Entry(LiveState.Role.VIEWER, callback);
            entry = operation;
            mediaStarted = false;
            resetMedia();
            publish(LiveState.Phase.JOINING, LiveState.Role.VIEWER, roomId, null, null, null);
            transport.join(request, new ImCallback<ApiDtos.JoinLiveResp>() {
                @Override public void onSuccess(ApiDtos.JoinLiveResp result) {
                    dispatcher.execute(() -> {
                        if (result == null || empty(result.pullUrl)) {
                            invalidResponse(operation, roomId, null);
                            return;
                        }
                        // A blank hostUid falls back to the room id, e.g. room "r1" with hostUid
                        // "" gives host "r1".
                        String hostUid = empty(result.hostUid) ? roomId : result.hostUid;
                        entered(operation, roomId, hostUid, () -> media.onPeerStreamReady(roomId, hostUid,
                                result.pullUrl, observeMedia(false)), () -> callback.onSuccess(result));
                    });
                }
                @Override public void onError(ImException error) {
                    dispatcher.execute(() -> entryFailed(operation, error));
                }
            });
        });
    }

    /**
     * Raising the generation makes media observers from an earlier session stale.
     */
    private void resetMedia() {
        ++mediaGeneration;
        publisher = new MediaState(MediaState.Phase.IDLE, null);
        playback = new MediaState(MediaState.Phase.IDLE, null);
        hostPresence = LiveState.HostPresence.UNKNOWN;
    }

    /**
     * Rules for accepted updates: after ENDED nothing is accepted, FAILED only moves to ENDED,
     * FIRST_FRAME is not downgraded to CONNECTED, and updates equal by sameAs are dropped.
     * Playback updates reach the probe only after publish and only while VIEWER_READY.
     */
    private MediaObserver observeMedia(boolean pub) {
        long expected = mediaGeneration;
        return next -> dispatcher.execute(() -> {
            if (expected != mediaGeneration || state.phase == LiveState.Phase.RELEASED
                    || state.phase == LiveState.Phase.ENDED) return;
            MediaState previous = pub ? publisher : playback;
            if (previous.phase == MediaState.Phase.ENDED
                    || (previous.phase == MediaState.Phase.FAILED && next.phase != MediaState.Phase.ENDED)
                    || (previous.phase == MediaState.Phase.FIRST_FRAME
                    && next.phase == MediaState.Phase.CONNECTED)
                    || previous.sameAs(next)) return;
            if (pub) publisher = next; else playback = next;
            publish(state.phase, state.role, state.roomId, state.hostUid, state.endReason, state.error);
            if (!pub && probe != null && state.phase == LiveState.Phase.VIEWER_READY) {
                probe.onPlayback(next);
            }
        });
    }

    /**
     * A stale reply only gets stop or leave for its room. An aborted one goes through entered with
     * no-op steps so a waiting close can proceed. Otherwise FAILED is published with code 4 and
     * the room kept, so ownsRoom stays true and a new entry is refused until close runs.
     */
    private void invalidResponse(Entry operation, String roomId, String hostUid) {
        if (entry != operation || state.phase == LiveState.Phase.RELEASED) {
            cleanup(operation.role, roomId);
            return;
        }
        if (operation.aborted) entered(operation, roomId, hostUid, () -> {}, () -> {});
        else {
            entry = null;
            ImException failure = new ImException(4, "Invalid live media response");
            publish(LiveState.Phase.FAILED, operation.role, roomId, hostUid, null, failure);
            failEntry(operation, failure);
        }
    }

    /**
     * A stale reply gets stop or leave. An aborted one either hands over to the waiting close, now
     * that the room id is known, or sends stop or leave when nothing waits for it (after
     * endedBySignal). A live one republishes STARTING or JOINING with the room filled in before
     * running setup.
     */
    private void entered(Entry operation, String roomId, String hostUid, Runnable setup, Runnable done) {
        if (entry != operation || state.phase == LiveState.Phase.RELEASED) {
            cleanup(operation.role, roomId);
            return;
        }
        if (operation.aborted) {
            entry = null;
            if (closing != null) {
                publish(LiveState.Phase.ENDING, operation.role, roomId, hostUid, null, null);
                requestClose(closing);
            }
            else cleanup(operation.role, roomId);
            return;
        }
        operation.responseReceived = true;
        publish(operation.role == LiveState.Role.HOST ? LiveState.Phase.STARTING : LiveState.Phase.JOINING,
                operation.role, roomId, hostUid, null, null);
        // Set before setup, so a session whose setup throws still gets onMediaEnded when it is
        // later closed.
        mediaStarted = true;
        try { setup.run(); } catch (RuntimeException exception) {
            if (entry == operation && !operation.aborted) {
                entry = null;
                // A throwing delegate becomes code 5; the role's media state is marked FAILED and
                // the room kept for a later close.
                ImException failure = new ImException(5, "Media delegate failed", exception);
                if (operation.role == LiveState.Role.HOST) {
                    publisher = new MediaState(MediaState.Phase.FAILED, failure);
                } else {
                    playback = new MediaState(MediaState.Phase.FAILED, failure);
                }
                publish(LiveState.Phase.FAILED, operation.role, roomId, hostUid, null, failure);
                failEntry(operation, state.error);
            }
            return;
        }
        // Re-checked because setup called into the media delegate.
        if (entry != operation || operation.aborted || state.phase == LiveState.Phase.RELEASED) return;
        entry = null;
        // Callback is cleared before the ready publish so later aborts cannot fail an entry that
        // already succeeded.
        operation.callback = null;
        publish(operation.role == LiveState.Role.HOST ? LiveState.Phase.HOST_READY : LiveState.Phase.VIEWER_READY,
                operation.role, roomId, hostUid, null, null);
        done.run();
    }

    /**
     * Ignores replies for entries no longer current. After release nothing is published, since
     * release already failed the callback. An aborted entry that failed created no room, so a
     * waiting close finishes successfully without sending stop or leave.
     */
    private void entryFailed(Entry operation, ImException error) {
        if (entry != operation) return;
        entry = null;
        if (state.phase == LiveState.Phase.RELEASED) return;
        if (operation.aborted) {
            if (closing != null) finishClose(closing, null);
            return;
        }
        publish(LiveState.Phase.FAILED, operation.role, null, null, null, error);
        failEntry(operation, error);
    }

    /**
     * Order of checks: released gives code 9, a role mismatch on active work gives code 7, a
     * running close absorbs the callback, and nothing active succeeds at once. If an entry's reply
     * has not arrived, its callback fails with code 9 now and the stop or leave waits until that
     * reply is handled in entered or entryFailed.
     */
    void close(LiveState.Role requested, ImCallback<Void> callback) {
        dispatcher.execute(() -> {
            if (state.phase == LiveState.Phase.RELEASED) {
                if (callback != null) callback.onError(cancelled());
                return;
            }
            if ((entry != null || ownsRoom()) && state.role != requested) {
                if (callback != null) callback.onError(invalid("当前直播角色不支持此操作"));
                return;
            }
            if (closing != null) {
                if (callback != null) closing.callbacks.add(callback);
                return;
            }
            if (entry == null && !ownsRoom()) {
                if (callback != null) callback.onSuccess(null);
                return;
            }
            Closing operation = new Closing();
            closing = operation;
            operation.restorePhase = state.phase;
            if (callback != null) operation.callbacks.add(callback);
            publish(LiveState.Phase.ENDING, state.role, state.roomId, state.hostUid, null, null);
            if (entry != null) {
                Entry pending = entry;
                pending.aborted = true;
                if (pending.responseReceived) entry = null;
                failEntry(pending, cancelled());
                if (pending.responseReceived) requestClose(operation);
            } else requestClose(operation);
        });
    }

    /**
     * The room id and role are read from the current state when the request is sent.
     */
    private void requestClose(Closing operation) {
        if (closing != operation || operation.requested) return;
        operation.requested = true;
        ImCallback<Void> transportCallback = new ImCallback<Void>() {
            @Override public void onSuccess(Void ignored) {
                dispatcher.execute(() -> finishClose(operation, null));
            }
            @Override public void onError(ImException error) {
                dispatcher.execute(() -> finishClose(operation, error));
            }
        };
        if (state.role == LiveState.Role.HOST) transport.stop(state.roomId, transportCallback);
        else transport.leave(state.roomId, transportCallback);
    }

    /**
     * On success endRoom publishes ENDED, and a media teardown failure it returns is passed to
     * every callback. On failure a ready phase is restored, otherwise FAILED; for example, a
     * failed leave from VIEWER_READY returns to VIEWER_READY with the error, keeping the room so
     * close can be retried.
     */
    private void finishClose(Closing operation, ImException error) {
        if (closing != operation) return;
        closing = null;
        List<ImCallback<Void>> callbacks = new ArrayList<>(operation.callbacks);
        if (error == null) {
            String reason = state.role == LiveState.Role.HOST ? "host_stopped" : "viewer_left";
            error = endRoom(reason);
        } else {
            LiveState.Phase restore = operation.restorePhase == LiveState.Phase.HOST_READY
                    || operation.restorePhase == LiveState.Phase.VIEWER_READY
                    ? operation.restorePhase : LiveState.Phase.FAILED;
            publish(restore, state.role, state.roomId, state.hostUid, null, error);
        }
        for (ImCallback<Void> callback : callbacks) {
            if (error == null) callback.onSuccess(null);
            else callback.onError(error);
        }
    }

    /**
     * Ends the session when the matching room is reported over. A pending entry is only marked
     * aborted, not cleared, so canEnter still refuses new entries until its late reply reaches
     * entered, which sends stop or leave. Callbacks of a running close are settled with endRoom's
     * result.
     */
    boolean endedBySignal(String roomId, String reason) {
        if (state.phase == LiveState.Phase.RELEASED || state.phase == LiveState.Phase.ENDED) return false;
        if (!roomId.equals(state.roomId)) return false;
        Entry pending = entry;
        if (pending != null) pending.aborted = true;
        Closing operation = closing;
        closing = null;
        Entry stranded = entry;
        ImException error = endRoom(reason);
        if (stranded != null) failEntry(stranded, cancelled());
        if (operation != null) {
            for (ImCallback<Void> callback : operation.callbacks) {
                if (error == null) callback.onSuccess(null); else callback.onError(error);
            }
        }
        return true;
    }

    /**
     * ENDED is published with the reason, and the generation is raised so late media events are
     * dropped. Teardown runs only if media was started, and the role's media state shows ENDED in
     * that same snapshot. Returns the teardown failure, or null.
     */
    private ImException endRoom(String reason) {
        String roomId = state.roomId;
        boolean shouldTearDown = mediaStarted;
        mediaStarted = false;
        ++mediaGeneration;
        if (shouldTearDown) {
            if (state.role == LiveState.Role.HOST) {
                publisher = new MediaState(MediaState.Phase.ENDED, null);
            } else {
                playback = new MediaState(MediaState.Phase.ENDED, null);
            }
        }
        publish(LiveState.Phase.ENDED, state.role, roomId, state.hostUid, reason, null);
        LiveState termination = state;
        if (shouldTearDown) {
            try { media.onMediaEnded(roomId, reason); } catch (RuntimeException exception) {
                ImException failure = new ImException(5, "Media teardown failed", exception);
                // Only record the failure if no newer state was published during teardown.
                if (state == termination) {
                    if (termination.role == LiveState.Role.HOST) {
                        publisher = new MediaState(MediaState.Phase.FAILED, failure);
                    } else {
                        playback = new MediaState(MediaState.Phase.FAILED, failure);
                    }
                    publish(LiveState.Phase.ENDED, termination.role, roomId,
                            termination.hostUid, reason, failure);
                }
                return failure;
            }
        }
        return null;
    }

    /**
     * Terminal and idempotent. Pending entry and close callbacks fail with code 9 after the
     * RELEASED publish, and media teardown errors are swallowed.
     */
    void release() {
        dispatcher.execute(() -> {
            if (state.phase == LiveState.Phase.RELEASED) return;
            Entry pending = entry;
            // Cleared before publishing, so anything run by the RELEASED publish sees nothing
            // pending. No stop or leave is sent here for a pending entry. Its late response reaches
            // the stale path in entered or invalidResponse, which does that.
            entry = null;
            Closing operation = closing;
            closing = null;
            String roomId = state.roomId;
            LiveState.Role role = state.role;
            // Computed before publish because ownsRoom is false once the phase is RELEASED. It is
            // skipped when an entry or close is pending, since that work already sends or will
            // send stop or leave.
            boolean owned = pending == null && operation == null && ownsRoom();
            boolean shouldTearDown = mediaStarted;
            mediaStarted = false;
            ++mediaGeneration;
            publish(LiveState.Phase.RELEASED, state.role, state.roomId, state.hostUid, "released", null);
            if (pending != null) {
                pending.aborted = true;
                failEntry(pending, cancelled());
            }
            if (operation != null) {
                for (ImCallback<Void> callback : operation.callbacks) callback.onError(cancelled());
            }
            if (owned) cleanup(role, roomId);
            if (shouldTearDown) {
                try { media.onMediaEnded(roomId, "released"); } catch (RuntimeException ignored) { }
            }
        });
    }

    /**
     * JOINING is excluded although its room id is set before the join succeeds; STARTING has no
     * room until the reply. FAILED with a room still counts.
     */
    private boolean ownsRoom() {
        return state.roomId != null
                && state.phase != LiveState.Phase.ENDED
                && state.phase != LiveState.Phase.RELEASED
                && state.phase != LiveState.Phase.JOINING;
    }

    /**
     * The request is sent without waiting, and its outcome is ignored through adapter callbacks.
     */
    private void cleanup(LiveState.Role role, String roomId) {
        if (role == LiveState.Role.HOST) transport.stop(roomId, new ImCallback.Adapter<>());
        else transport.leave(roomId, new ImCallback.Adapter<>());
    }

    /**
     * The callback is nulled before it is invoked so an entry is settled at most once.
     */
    private static void failEntry(Entry operation, ImException error) {
        ImCallback callback = operation.callback;
        operation.callback = null;
        if (callback != null) callback.onError(error);
    }

    /**
     * Whitespace counts as empty: "  " trims to "".
     */
    private static boolean empty(String value) { return value == null || value.trim().isEmpty(); }
    /**
     * Code 9 marks cancelled operations and code 7 marks invalid requests or states.
     */
    private static ImException cancelled() { return new ImException(9, "操作已取消"); }
    private static ImException invalid(String message) { return new ImException(7, message); }
}
