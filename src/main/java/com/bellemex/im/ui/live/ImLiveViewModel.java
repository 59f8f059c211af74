/*
 * Keeps one live session, its WebRTC media and an audio controller alive for a live screen so they
 * outlive UI rebinds. initialize builds them once; start, watch, end and switchRoom drive the
 * session; bind and unbind attach and detach a view. Media callbacks cache the local and peer
 * video tracks and forward them to the bound view, while session callbacks are queued in a mailbox
 * that the bound listener drains. A generation counter, raised for each new session and on clear,
 * makes callbacks from older attempts return early. initialize must run before bind or any action,
 * since those dereference media and session.
 */
package com.bellemex.im.ui.live;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.lifecycle.ViewModel;

import com.bellemex.im.ImSdk;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.core.ImSubscription;
import com.bellemex.im.media.ImAudioController;
import com.bellemex.im.media.MediaMode;
import com.bellemex.im.media.MediaState;
import com.bellemex.im.media.MediaTuningPolicy;
import com.bellemex.im.media.WebRtcMediaDelegate;
import com.bellemex.im.media.camera.CameraSource;
import com.bellemex.im.rest.ApiDtos;
import com.bellemex.im.session.LiveSession;
import com.bellemex.im.session.LiveState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.VideoTrack;

/**
 * Keeps the live session and media alive across UI rebinds and replays the
 * latest state and queued events to the bound UI.
 */
final class ImLiveViewModel extends ViewModel {
    /**
     * Callbacks the bound view receives; bind replays the cached state, preview, start, join and
     * stop results through them so a recreated view catches up.
     */
    interface Ui {
        void started(String roomId, String title, long startedAt, boolean notice);
        void state(LiveState state);
        void preview(MediaState state);
        void watched(ApiDtos.JoinLiveResp resp);
        void error(ImException error);
        void stopped(String reason, boolean explicit);
    }

    LiveSession session;
    WebRtcMediaDelegate media;
    ImAudioController audio;
    /**
     * Last join response from watch; replayed on bind and reset to null when switching rooms.
     */
    ApiDtos.JoinLiveResp joined;
    String title;
    /**
     * First known end reason for the current session, null while it runs; newSession resets it,
     * the ENDED state only fills it when still null, while onLiveEnded and a successful end
     * overwrite it.
     */
    private String stoppedReason;
    /**
     * Wall-clock start time in milliseconds; 0 means no broadcast started, so bind skips the
     * started replay.
     */
    long startedAt;
    Bundle savedUi;

    /**
     * Insertion-ordered so bind replays peers in the order their tracks arrived.
     */
    private final Map<String, VideoTrack> peers = new LinkedHashMap<>();
    /**
     * Sessions left by switchRoom whose leave call has not yet finished; each removes itself on
     * completion and onCleared releases any still pending.
     */
    private final List<LiveSession> retiring = new ArrayList<>();
    private final ImLiveEventMailbox<LiveSession.Listener> events =
            new ImLiveEventMailbox<>();
    private Ui ui;
    private LiveSession.Listener viewEvents;
    private WebRtcMediaDelegate.Listener viewMedia;
    /**
     * Makes initialize a no-op after the first call, so a rebinding screen reuses the existing
     * media and session.
     */
    private boolean initialized;
    private boolean cleared;
    /**
     * Set when end is called and passed to ui.stopped; cleared again on end failure and by
     * newSession.
     */
    private boolean explicitEnd;
    /**
     * True when a start succeeded while no UI was bound, so the next bind reports started with
     * notice true exactly once.
     */
    private boolean startNotice;
    /**
     * Ensures ui.stopped fires at most once per session, whether triggered by the ENDED state, a
     * successful end or a later bind.
     */
    private boolean stoppedNotice;
    /**
     * Captured as attempt by each start, watch and end; a callback whose attempt no longer matches
     * belongs to a replaced session or a cleared model and returns early.
     */
    private int generation;
    private ImSubscription previewBinding;
    private ImSubscription stateBinding;
    private WebRtcMediaDelegate.SessionMedia sessionMedia;
    private VideoTrack local;

    /**
     * Viewers and looping configs get a loop-capable delegate; the audio controller starts only
     * for a broadcaster without a loop. Example: viewer true, loop false gives useLoop true, no
     * looping source and no audio.start.
     */
    void initialize(Context context, ImLiveConfig config, boolean viewer) {
        if (initialized) return;
        initialized = true;
        boolean useLoop = viewer || config.isVideoLoop();
        media = ImSdk.client().newWebRtcMediaDelegate(useLoop);
        media.setScenario(MediaTuningPolicy.Scenario.LIVE);
        if (config.isVideoLoop()) {
            media.setLoopingVideoSource(
                    Uri.parse(config.videoUri),
                    config.microphoneEnabled,
                    config.isSbsSource());
        }
        media.setListener(mediaEvents);
        // The application context keeps the controller from holding the Activity that this
        // ViewModel outlives.
        audio = new ImAudioController(context.getApplicationContext());
        if (!viewer && !config.isVideoLoop()) audio.start(true);
        newSession();
        previewBinding = media.observePreview(state -> {
            // A failed or ended preview drops the cached local track so bind won't replay a dead
            // track.
            if (state.phase == MediaState.Phase.FAILED
                    || state.phase == MediaState.Phase.ENDED) local = null;
            if (!cleared && ui != null) ui.preview(state);
        });
    }

    /**
     * Raising generation first invalidates every callback still pending from the previous
     * session's start, watch or end.
     */
    private void newSession() {
        generation++;
        sessionMedia = media.newSessionMedia();
        session = ImSdk.client().newLiveSession(sessionMedia);
        session.setListener(sessionEvents);
        stoppedReason = null;
        stoppedNotice = false;
        explicitEnd = false;
        // Captured so updates from a session that switchRoom has since replaced are ignored by the
        // session != source check.
        LiveSession source = session;
        stateBinding = source.observeState(state -> {
            if (session != source || cleared) return;
            // On ENDED the cached tracks are dropped and audio stops; the reason comes from the
            // state only if no earlier path recorded one.
            if (state.phase == LiveState.Phase.ENDED) {
                local = null;
                peers.clear();
                if (audio != null) audio.stop();
                if (stoppedReason == null) stoppedReason = state.endReason;
            }
            // The view sees the ENDED state before notifyStopped reports the stop.
            if (ui != null) ui.state(state);
            if (state.phase == LiveState.Phase.ENDED) notifyStopped();
        });
    }

    void bind(Ui owner, LiveSession.Listener event,
              WebRtcMediaDelegate.Listener view) {
        // Reattach the media listener, then replay the latest snapshot before
        // draining queued events into the new view.
        media.setListener(mediaEvents);
        ui = owner;
        viewEvents = event;
        viewMedia = view;
        owner.state(session.state());
        owner.preview(media.previewState());
        // An ended session replays only its state and preview; started, watched and track
        // callbacks would show a live room that is gone.
        if (session.state().phase != LiveState.Phase.ENDED) {
            if (startedAt > 0L) {
                owner.started(session.state().roomId, title, startedAt, startNotice);
                // The start notice is consumed by the first bind that sees it, so later rebinds
                // report started with notice false.
                startNotice = false;
            }
            if (joined != null) owner.watched(joined);
            if (local != null) view.onLocalVideoTrack(local);
            // Iterates a copy so a media callback changing peers during replay cannot break the
            // iteration.
            for (Map.Entry<String, VideoTrack> peer : new LinkedHashMap<>(peers).entrySet()) {
                view.onPeerVideoTrack(peer.getKey(), peer.getValue());
            }
        }
        events.attach(event);
        // Delivers a stop that happened while no view was bound.
        notifyStopped();
    }

    /**
     * Only the currently bound owner can unbind; a late unbind from an old view after a new bind
     * is ignored. After detaching, session events wait in the mailbox.
     */
    void unbind(Ui owner) {
        if (ui != owner) return;
        events.detach(viewEvents);
        viewEvents = null;
        viewMedia = null;
        ui = null;
        if (audio != null) audio.setListener(null);
    }

    /**
     * Stores the title before the request so a later bind can replay it with the room id once
     * startedAt is set.
     */
    void start(String category, String title, String notice) {
        this.title = title;
        int attempt = generation;
        session.startLive(MediaMode.NORMAL, category, title, notice,
                new ImCallback<String>() {
                    @Override public void onSuccess(String roomId) {
                        if (cleared || attempt != generation) return;
                        startedAt = System.currentTimeMillis();
                        // Set before the UI check and cleared right after a direct delivery, so it
                        // stays true only when no view was bound to receive it.
                        startNotice = true;
                        if (ui != null) {
                            ui.started(roomId, title, startedAt, true);
                            startNotice = false;
                        }
                    }
                    @Override public void onError(ImException error) {
                        failure(attempt, error);
                    }
                });
    }

    void watch(String roomId) {
        // Only an IDLE session can join; repeated calls while joining or watching are ignored.
        if (session.state().phase != LiveState.Phase.IDLE) return;
        int attempt = generation;
        session.watch(roomId, MediaMode.NORMAL, new ImCallback<ApiDtos.JoinLiveResp>() {
            @Override public void onSuccess(ApiDtos.JoinLiveResp response) {
                if (cleared || attempt != generation) return;
                joined = response;
                if (ui != null) ui.watched(response);
            }
            @Override public void onError(ImException error) {
                failure(attempt, error);
            }
        });
    }

    /**
     * A host stops the broadcast and gets reason host_stopped; a viewer leaves and gets
     * viewer_left, overriding any reason recorded earlier.
     */
    void end(boolean host) {
        explicitEnd = true;
        int attempt = generation;
        ImCallback<Void> callback = new ImCallback<Void>() {
            @Override public void onSuccess(Void ignored) {
                if (attempt != generation || cleared) return;
                stoppedReason = host ? "host_stopped" : "viewer_left";
                if (audio != null) audio.stop();
                notifyStopped();
            }
            @Override public void onError(ImException error) {
                explicitEnd = false;
                failure(attempt, error);
            }
        };
        if (host) session.stopLive(callback);
        else session.leave(callback);
    }

    void switchRoom(String roomId) {
        LiveSession previous = session;
        // Cancelling the old state binding first keeps the old session's ENDED from reaching the
        // view after its leave.
        if (stateBinding != null) stateBinding.cancel();
        previous.setListener(null);
        sessionMedia.close();
        retiring.add(previous);
        // The old session is released only after leave finishes, on success or error alike, and
        // leaves retiring then.
        previous.leave(new ImCallback<Void>() {
            @Override public void onSuccess(Void ignored) { finished(); }
            @Override public void onError(ImException ignored) { finished(); }
            private void finished() { previous.release(); retiring.remove(previous); }
        });
        local = null;
        peers.clear();
        joined = null;
        startedAt = 0L;
        // Drops events queued from the old room; the bound listener is attached again after the
        // new session exists.
        events.clear();
        newSession();
        if (viewEvents != null) events.attach(viewEvents);
        // watch runs against the new session, which is only joined while its phase is IDLE.
        watch(roomId);
    }

    private void failure(int attempt, ImException error) {
        if (cleared || attempt != generation) return;
        // Errors with code 9 are dropped without reaching the view.
        if (error.code() == 9) return;
        if (ui != null) ui.error(error);
    }

    private void notifyStopped() {
        // Waits until a view is bound and a reason is known; the stoppedNotice flag keeps it to
        // one report per session.
        if (ui != null && stoppedReason != null && !stoppedNotice) {
            stoppedNotice = true;
            ui.stopped(stoppedReason, explicitEnd);
        }
    }

    /**
     * Returns the recorded end reason, or the caller's fallback while none is known.
     */
    String endReason(String fallback) {
        return stoppedReason != null ? stoppedReason : fallback;
    }

    private final WebRtcMediaDelegate.Listener mediaEvents =
            new WebRtcMediaDelegate.Listener() {
        @Override public void onCameraFacingChanged(boolean front) {
            if (!cleared && viewMedia != null) viewMedia.onCameraFacingChanged(front);
        }
        @Override public void onCameraSourcesChanged(List<CameraSource> sources) {
            if (!cleared && viewMedia != null) viewMedia.onCameraSourcesChanged(sources);
        }
        @Override public void onCameraSourceChanged(CameraSource source) {
            if (!cleared && viewMedia != null) viewMedia.onCameraSourceChanged(source);
        }
        @Override public void onLocalVideoTrack(VideoTrack track) {
            // A track arriving after the session ended or was released is neither cached nor
            // forwarded.
            if (cleared || session.state().phase == LiveState.Phase.ENDED
                    || session.state().phase == LiveState.Phase.RELEASED) return;
            local = track;
            if (viewMedia != null) viewMedia.onLocalVideoTrack(track);
        }
        @Override public void onPeerVideoTrack(String peerId, VideoTrack track) {
            if (cleared) return;
            // Cached so bind can replay the track to a view bound later.
            peers.put(peerId, track);
            if (viewMedia != null) viewMedia.onPeerVideoTrack(peerId, track);
        }
        @Override public void onPeerRemoved(String peerId) {
            peers.remove(peerId);
            if (viewMedia != null) viewMedia.onPeerRemoved(peerId);
        }
        @Override public void onPeerNetworkQuality(String peerId, String level,
                                                    int rtt, int loss) {
            if (viewMedia != null) viewMedia.onPeerNetworkQuality(peerId, level, rtt, loss);
        }
    };

    /**
     * Every session event is queued in the mailbox with a string key naming its kind, or null for
     * per-item events such as comments, gifts and viewer enter or leave.
     */
    private final LiveSession.Listener sessionEvents = new LiveSession.Listener() {
        @Override public void onViewerCountChanged(int count) {
            if (!cleared) events.send("viewer-count", item -> item.onViewerCountChanged(count));
        }
        @Override public void onLiveEnded(String reason) {
            // Recorded before queuing, and even after clear, so endReason and notifyStopped see
            // it.
            stoppedReason = reason;
            if (!cleared) events.send("terminal", item -> item.onLiveEnded(reason));
        }
        @Override public void onError(ImException error) {
            if (!cleared) events.send("error", item -> item.onError(error));
        }
        @Override public void onComment(String userId, String nickname, String content) {
            if (!cleared) events.send(null, item -> item.onComment(userId, nickname, content));
        }
        @Override public void onCommentItem(ApiDtos.LiveCommentItem comment) {
            if (!cleared) events.send(null, item -> item.onCommentItem(comment));
        }
        @Override public void onCommentChanged(String commentId, String targetUserId,
                int likeCount, boolean pinned, boolean hidden, int replyCount) {
            if (!cleared) events.send(null, item -> item.onCommentChanged(
                    commentId, targetUserId, likeCount, pinned, hidden, replyCount));
        }
        @Override public void onCommentChanged(ApiDtos.LiveCommentChange change) {
            if (!cleared) events.send(null, item -> item.onCommentChanged(change));
        }
        @Override public void onLike(String userId, int totalLikes) {
            if (!cleared) events.send("like-count", item -> item.onLike(userId, totalLikes));
        }
        @Override public void onViewerEnter(String userId, String nickname, String avatar,
                                            boolean vip) {
            if (!cleared) events.send(null, item -> item.onViewerEnter(userId, nickname, avatar, vip));
        }
        @Override public void onViewerLeave(String userId, String nickname) {
            if (!cleared) events.send(null, item -> item.onViewerLeave(userId, nickname));
        }
        @Override public void onCommentCount(int totalComments) {
            if (!cleared) events.send("comment-count", item -> item.onCommentCount(totalComments));
        }
        @Override public void onMuted(long deadline) {
            if (!cleared) events.send("muted", item -> item.onMuted(deadline));
        }
        @Override public void onKicked(String reason) {
            if (!cleared) events.send("terminal", item -> item.onKicked(reason));
        }
        @Override public void onModeration(String commentId, String action) {
            if (!cleared) events.send(null, item -> item.onModeration(commentId, action));
        }
        @Override public void onGift(ApiDtos.GiftEvent gift) {
            if (!cleared) events.send(null, item -> item.onGift(gift));
        }
        @Override public void onProductPush(ApiDtos.ProductEvent product) {
            if (!cleared) events.send("product", item -> item.onProductPush(product));
        }
        @Override public void onMicRequest(String userId, String nickname) {
            // The key includes the user id so requests from different users stay under separate
            // keys.
            if (!cleared) events.send("mic-request:" + userId,
                    item -> item.onMicRequest(userId, nickname));
        }
        @Override public void onMicStarted(String userId, String nickname, String streamId) {
            if (!cleared) events.send("mic:" + userId, item ->
                    item.onMicStarted(userId, nickname, streamId));
        }
        @Override public void onMicStopped(String userId) {
            // When the local user's mic stops, publishing ends and the local track is dropped
            // before the event is queued.
            if (!cleared && userId.equals(ImSdk.client().selfUid())) {
                media.stopPublish();
                local = null;
            }
            if (!cleared) events.send("mic:" + userId, item -> item.onMicStopped(userId));
        }
        @Override public void onPkInvited(String from, String nickname) {
            if (!cleared) events.send("pk-invite", item -> item.onPkInvited(from, nickname));
        }
        @Override public void onPkStarted(ApiDtos.PkInfo pk) {
            if (!cleared) events.send("pk-state", item -> item.onPkStarted(pk));
        }
        @Override public void onPkScore(int host, int guest) {
            if (!cleared) events.send("pk-score", item -> item.onPkScore(host, guest));
        }
        @Override public void onPkEnded(String reason) {
            if (!cleared) events.send("pk-state", item -> item.onPkEnded(reason));
        }
    };

    @Override protected void onCleared() {
        // Setting cleared and raising generation first makes every in-flight callback return early
        // during teardown.
        cleared = true;
        generation++;
        ui = null;
        viewMedia = null;
        viewEvents = null;
        events.clear();
        if (stateBinding != null) stateBinding.cancel();
        if (previewBinding != null) previewBinding.cancel();
        if (audio != null) {
            audio.setListener(null);
            audio.stop();
        }
        // Session media is closed before the delegate is released.
        if (sessionMedia != null) sessionMedia.close();
        if (media != null) {
            media.setListener(null);
            media.release();
        }
        LiveSession old = session;
        if (old == null) return;
        ImCallback<Void> cleanup = new ImCallback<Void>() {
            @Override public void onSuccess(Void ignored) { finish(); }
            @Override public void onError(ImException ignored) { finish(); }
            private void finish() { old.release(); }
        };
        // A viewer session leaves while a host session stops its broadcast; either way release
        // runs once the call completes, on success or error.
        if (old.state().role == LiveState.Role.VIEWER) old.leave(cleanup);
        else old.stopLive(cleanup);
        // Sessions still leaving after switchRoom are released immediately instead of waiting for
        // their leave callbacks.
        for (LiveSession retired : new ArrayList<>(retiring)) retired.release();
        retiring.clear();
    }
}
