/*
 * Gives an app one handle for a live room, whether it hosts or watches. Starting, watching,
 * stopping and leaving go to LiveSessionLifecycle, which runs its steps on the main thread through
 * a Dispatcher and reaches the server through a REST Transport. The lifecycle's state callback
 * copies roomId, hostUid and isHost into volatile fields, and most room requests check roomId
 * before they do anything. Signals from WkimManager are matched to the room and to the current
 * phase, then decoded and passed to the Listener, the CommentObservers and the MediaDelegate. The
 * constructor registers a signal listener and a process-foreground watch, so release() must be
 * called to remove both.
 */
package com.bellemex.im.session;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.core.ImSubscription;
import com.bellemex.im.media.MediaDelegate;
import com.bellemex.im.media.MediaMode;
import com.bellemex.im.rest.ApiDtos;
import com.bellemex.im.rest.ImRestClient;
import com.bellemex.im.signal.Signal;
import com.bellemex.im.wkim.SignalListener;
import com.bellemex.im.wkim.WkimManager;
import com.google.gson.Gson;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LiveSession {

    /**
     * One shared Gson decodes whole signal payloads for comment events. Gson instances can be
     * shared across threads for fromJson.
     */
    private static final Gson GSON = new Gson();

    /**
     * Owns the phase and role state; this class only mirrors parts of it into its own fields.
     */
    private final LiveSessionLifecycle lifecycle;
    /**
     * Copy-on-write lets onSignal iterate while observers are added or removed on other threads.
     */
    private final CopyOnWriteArrayList<CommentObserver> commentObservers = new CopyOnWriteArrayList<>();

    /**
     * Set only by the lifecycle state callback. It is null before a room is known, after the live
     * ends, and while joining without a host uid; room-scoped calls check it first.
     */
    private volatile String roomId;
    private volatile String hostUid;
    private volatile boolean isHost;
    /**
     * Set first in release(), so signals and remote-end callbacks already in flight drop their
     * work.
     */
    private volatile boolean released;
    /**
     * Stored by a successful requestMic and used when live_mic_started arrives for selfUid; it
     * stays until a later request replaces it.
     */
    private String pendingMicPushUrl;
    /**
     * Uid of the PK peer stream registered with media on live_pk_start, so live_pk_end can say
     * which stream ended; null when no PK stream is registered.
     */
    private String pkPeerUid;

    private final ImRestClient rest;
    private final WkimManager wkim;
    private final String selfUid;
    private final MediaDelegate media;
    /**
     * Kept in a field so removeSignalListener gets the same object that was added; a new method
     * reference would be a different object.
     */
    private final SignalListener signalListener = this::onSignal;
    /**
     * Written on the main thread by watchForeground; null until attach runs, when attach fails, or
     * after unwatchForeground.
     */
    private DefaultLifecycleObserver foregroundObserver;

    public interface StateObserver {
        void onStateChanged(LiveState state);
    }

    /**
     * Every callback defaults to a no-op, so implementers override only the events they handle.
     */
    public interface Listener {
        default void onViewerCountChanged(int viewerCount) {}
        default void onViewerEnter(String viewerUid, String viewerName, String avatar, boolean silentEnter) {}
        default void onViewerLeave(String viewerUid, String viewerName) {}
        default void onCommentItem(ApiDtos.LiveCommentItem item) {}
        /**
         * Unpacks the change into the flat overload and turns a null action or commentId into "".
         * An override of this overload bypasses the flat one.
         */
        default void onCommentChanged(ApiDtos.LiveCommentChange change) {
            onCommentChanged(change.action != null ? change.action : "",
                    change.commentId != null ? change.commentId : "",
                    change.likeCount, change.liked, change.pinned, change.total);
        }
        default void onCommentChanged(String action, String commentId, int likeCount,
                                      boolean liked, boolean pinned, int total) {}
        default void onComment(String fromUid, String fromName, String text) {}
        default void onGift(ApiDtos.GiftEvent event) {}
        default void onLike(String fromName, int total) {}
        default void onCommentCount(int total) {}
        default void onModeration(String uid, String action) {}
        default void onLiveEnded(String reason) {}
        default void onMuted(long until) {}
        default void onKicked(String reason) {}
        default void onError(ImException e) {}

        default void onPkInvited(String pkId, String fromHostUid) {}
        default void onPkStarted(ApiDtos.PkInfo pk) {}
        default void onPkScore(int scoreA, int scoreB) {}
        default void onPkEnded(String winner) {}
        default void onMicRequest(String fromUid, String fromName) {}
        default void onMicStarted(String uid, String name, String pullUrl) {}
        default void onMicStopped(String uid) {}
        default void onProductPush(ApiDtos.ProductEvent product) {}
    }

    /**
     * Receives every decoded live_comment item, even when no Listener is set, and before the
     * Listener does.
     */
    public interface CommentObserver {
        void onCommentItem(ApiDtos.LiveCommentItem item);
    }

    /**
     * Not volatile; onSignal and the remote-end callback read it once into a local.
     */
    private Listener listener;

    /**
     * Builds the lifecycle with a main-thread dispatcher, a REST transport, a state mirror, a
     * main-handler scheduler and an uptime clock. It then registers for signals and foreground
     * changes right away, so every instance needs release().
     */
    public LiveSession(ImRestClient rest, WkimManager wkim, MediaDelegate media, String selfUid) {
        this.rest = rest;
        this.wkim = wkim;
        this.media = media;
        this.selfUid = selfUid;
        final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
        this.lifecycle = new LiveSessionLifecycle(
                new LiveSessionLifecycle.Dispatcher() {
                    // Runs inline when already on the main looper so state steps stay synchronous
                    // there, and posts otherwise. post() below always defers, even on the main
                    // thread.
                    @Override public void execute(Runnable r) {
                        if (android.os.Looper.myLooper() == main.getLooper()) r.run(); else main.post(r);
                    }
                    @Override public void post(Runnable r) { main.post(r); }
                },
                new LiveSessionLifecycle.Transport() {
                    // Each Transport method turns one lifecycle step into an asynchronous REST
                    // call. stop and leave wrap the room id in a RoomIdReq.
                    @Override public void start(ApiDtos.StartLiveReq req, ImCallback<ApiDtos.StartLiveResp> cb) {
                        rest.enqueue(rest.api().liveStart(req), cb);
                    }
                    @Override public void join(ApiDtos.JoinLiveReq req, ImCallback<ApiDtos.JoinLiveResp> cb) {
                        rest.enqueue(rest.api().liveJoin(req), cb);
                    }
                    @Override public void stop(String roomId, ImCallback<Void> cb) {
                        rest.enqueue(rest.api().liveStop(new ApiDtos.RoomIdReq(roomId)), cb);
                    }
                    @Override public void leave(String roomId, ImCallback<Void> cb) {
                        rest.enqueue(rest.api().liveLeave(new ApiDtos.RoomIdReq(roomId)), cb);
                    }
                    @Override public void status(String roomId, ImCallback<ApiDtos.LiveStatusResp> cb) {
                        rest.enqueue(rest.api().liveStatus(roomId), cb);
                    }
                },
                media, selfUid,
                st -> {
                    // roomId is cleared when the phase is ENDED or RELEASED, and while JOINING
                    // with no host uid yet. Example: JOINING with hostUid null sets roomId to
                    // null, so room calls return early; once a state carries hostUid, roomId is
                    // kept. hostUid and isHost are copied in every case.
                    boolean keep = st.phase != LiveState.Phase.ENDED && st.phase != LiveState.Phase.RELEASED
                            && !(st.phase == LiveState.Phase.JOINING && st.hostUid == null);
                    this.roomId = keep ? st.roomId : null;
                    this.hostUid = st.hostUid;
                    this.isHost = st.role == LiveState.Role.HOST;
                },
                (task, delayMs) -> {
                    // Wraps the task in a new Runnable so removeCallbacks targets only this post;
                    // the returned handle cancels it. The uptimeMillis clock does not advance
                    // while the device is in deep sleep.
                    Runnable r = task::run; main.postDelayed(r, delayMs); return () -> main.removeCallbacks(r);
                },
                android.os.SystemClock::uptimeMillis);
        // Reports a server-side end to the Listener unless the session was released; the listener
        // is read once so a concurrent release cannot null it between the check and the call.
        lifecycle.setRemoteEndListener(reason -> {
            Listener l = listener;
            if (!released && l != null) l.onLiveEnded(reason);
        });
        // Registered after the lifecycle exists, because onSignal reads state() from it.
        wkim.addSignalListener(signalListener);
        watchForeground(main);
    }

    /**
     * Attaches the observer on the main thread, since the process Lifecycle expects observers to
     * be added there. A posted attach checks released because it may run after release().
     */
    private void watchForeground(android.os.Handler main) {
        Runnable attach = () -> {
            if (released) return;
            try {
                Lifecycle lc = ProcessLifecycleOwner.get().getLifecycle();
                DefaultLifecycleObserver obs = new DefaultLifecycleObserver() {
                    @Override public void onStart(androidx.lifecycle.LifecycleOwner owner) { lifecycle.setForeground(true); }
                    @Override public void onStop(androidx.lifecycle.LifecycleOwner owner) { lifecycle.setForeground(false); }
                };
                foregroundObserver = obs;
                // Seeds the current foreground flag before adding the observer. addObserver also
                // replays events up to the current state, so onStart may report the same true
                // value again.
                lifecycle.setForeground(lc.getCurrentState().isAtLeast(Lifecycle.State.STARTED));
                lc.addObserver(obs);
            } catch (RuntimeException | LinkageError ignored) {
                foregroundObserver = null;
            }
        };
        if (android.os.Looper.myLooper() == main.getLooper()) attach.run(); else main.post(attach);
    }

    /**
     * Clears the field before detaching, so a second call returns at once. The detach is posted to
     * the main thread when called from elsewhere.
     */
    private void unwatchForeground() {
        DefaultLifecycleObserver obs = foregroundObserver;
        foregroundObserver = null;
        if (obs == null) return;
        Runnable detach = () -> {
            try { ProcessLifecycleOwner.get().getLifecycle().removeObserver(obs); }
            catch (RuntimeException | LinkageError ignored) { }
        };
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) detach.run();
        else new android.os.Handler(android.os.Looper.getMainLooper()).post(detach);
    }

    public void setListener(Listener listener) { this.listener = listener; }

    /**
     * Duplicates are found by equals(), so adding the same observer twice delivers each comment to
     * it once.
     */
    public void addCommentObserver(CommentObserver observer) {
        if (!commentObservers.contains(observer)) {
            commentObservers.add(observer);
        }
    }

    public void removeCommentObserver(CommentObserver observer) {
        commentObservers.remove(observer);
    }

    /**
     * May be null before the room is ready or after it ends, as set by the state mirror.
     */
    public String roomId() { return roomId; }
    public boolean isHost() { return isHost; }

    public LiveState state() { return lifecycle.state(); }

    /**
     * The returned ImSubscription comes from the lifecycle and is used to stop observing.
     */
    public ImSubscription observeState(StateObserver observer) {
        return lifecycle.observe(observer);
    }


    /**
     * Uses the orientation "2d" when the caller gives none.
     */
    public void startLive(MediaMode mode, String title, String cover, ImCallback<String> cb) {
        startLive(mode, title, cover, "2d", cb);
    }

    public void startLive(MediaMode mode, String title, String cover, String orientation, ImCallback<String> cb) {
        // mode.name() sends the enum constant's name as the request value.
        lifecycle.start(new ApiDtos.StartLiveReq(mode.name(), title, cover, orientation), cb);
    }

    /**
     * stopLive and leave both go through lifecycle.close; the role tells it which side is closing.
     */
    public void stopLive(ImCallback<Void> cb) {
        lifecycle.close(LiveState.Role.HOST, cb);
    }


    /**
     * The room id goes to the lifecycle alongside the request, so it knows which room it is
     * joining before any state arrives.
     */
    public void watch(String roomId, MediaMode mode, ImCallback<ApiDtos.JoinLiveResp> cb) {
        lifecycle.watch(new ApiDtos.JoinLiveReq(roomId, mode.name()), roomId, cb);
    }

    /**
     * Like most room-scoped calls here, it returns without invoking cb when roomId is null, so the
     * caller gets no callback at all.
     */
    public void fetchViewers(int limit, String cursor, ImCallback<ApiDtos.ViewersResp> cb) {
        if (roomId == null) return;
        rest.enqueue(rest.api().liveViewers(roomId, limit, cursor), cb);
    }

    public void leave(ImCallback<Void> cb) {
        lifecycle.close(LiveState.Role.VIEWER, cb);
    }

    /**
     * Adapts the send response to Void and allows a null cb.
     */
    public void sendComment(final String content, final ImCallback<Void> cb) {
        if (roomId == null) return;
        rest.enqueue(rest.api().liveComment(roomId, new ApiDtos.LiveCommentReq(content)),
                new ImCallback<ApiDtos.LiveCommentSendResp>() {
                    @Override public void onSuccess(ApiDtos.LiveCommentSendResp result) {
                        if (cb != null) cb.onSuccess(null);
                    }
                    @Override public void onError(ImException e) {
                        if (cb != null) cb.onError(e);
                    }
                });
    }

    /**
     * Unlike the simple overload, it passes cb straight to the REST client with the full response.
     */
    public void sendComment(String content, long replyToId, long parentId, java.util.List<String> mentionUidList, ImCallback<ApiDtos.LiveCommentSendResp> cb) {
        if (roomId == null) return;
        rest.enqueue(rest.api().liveComment(roomId, new ApiDtos.LiveCommentReq(content, replyToId, parentId, mentionUidList)), cb);
    }

    public void fetchComments(int limit, String cursor, ImCallback<ApiDtos.LiveCommentsPage> cb) {
        if (roomId == null) return;
        rest.enqueue(rest.api().liveComments(roomId, limit, cursor), cb);
    }

    public void fetchCommentReplies(String commentId, int limit, String cursor, ImCallback<ApiDtos.LiveCommentsPage> cb) {
        if (roomId == null) return;
        rest.enqueue(rest.api().liveCommentReplies(roomId, commentId, limit, cursor), cb);
    }

    public void likeComment(String commentId, boolean liked, ImCallback<ApiDtos.LiveCommentLikeResp> cb) {
        if (roomId == null) return;
        rest.enqueue(rest.api().liveCommentLike(roomId, commentId,
                new ApiDtos.LiveCommentLikeReq(liked)), cb);
    }

    /**
     * Drops the LiveCommentChange result; deleteCommentDetailed returns it.
     */
    public void deleteComment(String commentId, final ImCallback<Void> cb) {
        if (roomId == null) return;
        rest.enqueue(rest.api().liveCommentDelete(roomId, commentId), new ImCallback<ApiDtos.LiveCommentChange>() {
            @Override public void onSuccess(ApiDtos.LiveCommentChange result) { if (cb != null) cb.onSuccess(null); }
            @Override public void onError(ImException e) { if (cb != null) cb.onError(e); }
        });
    }

    public void deleteCommentDetailed(String commentId, ImCallback<ApiDtos.LiveCommentChange> cb) {
        if (roomId == null) return;
        rest.enqueue(rest.api().liveCommentDelete(roomId, commentId), cb);
    }

    /**
     * A null cb is replaced with ImCallback.Adapter, so enqueue always receives a callback.
     */
    public void pinComment(String commentId, boolean pinned, ImCallback<Void> cb) {
        if (roomId == null) return;
        rest.enqueue(rest.api().liveCommentPin(roomId, commentId,
                new ApiDtos.LiveCommentPinReq(pinned)), cb != null ? cb : new ImCallback.Adapter<>());
    }

    public void reportComment(String commentId, String reason, String content, ImCallback<Void> cb) {
        if (roomId == null) return;
        rest.enqueue(rest.api().liveCommentReport(roomId, commentId,
                new ApiDtos.LiveCommentReportReq(reason, content)), cb != null ? cb : new ImCallback.Adapter<>());
    }

    public void sendLike(ImCallback<Void> cb) {
        if (roomId == null) return;
        rest.enqueue(rest.api().liveLike(roomId), cb != null ? cb : new ImCallback.Adapter<>());
    }

    public void invite(String inviteeUid, ImCallback<Void> cb) {
        if (roomId == null) return;
        rest.enqueue(rest.api().liveInvite(roomId, new ApiDtos.LiveInviteReq(inviteeUid)),
                cb != null ? cb : new ImCallback.Adapter<>());
    }

    public void report(String targetUid, String reason, String detail, ImCallback<Void> cb) {
        if (roomId == null) return;
        rest.enqueue(rest.api().liveReport(roomId, new ApiDtos.ReportReq(targetUid, reason, detail)),
                cb != null ? cb : new ImCallback.Adapter<>());
    }

    public void moderate(String targetUid, String action, int duration, ImCallback<Void> cb) {
        if (roomId == null) return;
        rest.enqueue(rest.api().liveModerate(roomId, new ApiDtos.ModerateReq(targetUid, action, duration)),
                cb != null ? cb : new ImCallback.Adapter<>());
    }


    /**
     * Not room-scoped; it works before any room is known.
     */
    public void fetchGifts(ImCallback<java.util.List<ApiDtos.GiftItem>> cb) {
        rest.enqueue(rest.api().liveGifts(), cb);
    }

    public void sendGift(String giftId, int count, ImCallback<ApiDtos.GiftSendResp> cb) {
        sendGift(giftId, count, null, null, cb);
    }

    public void sendGift(String giftId, int count, String comboId, String toUid, ImCallback<ApiDtos.GiftSendResp> cb) {
        if (roomId == null) return;
        rest.enqueue(rest.api().liveSendGift(roomId, new ApiDtos.SendGiftReq(giftId, count, comboId, toUid)),
                cb != null ? cb : new ImCallback.Adapter<>());
    }

    /**
     * Returns an empty list when the response or its contribution list is null.
     */
    public void fetchContribution(int limit, final ImCallback<java.util.List<ApiDtos.ContribItem>> cb) {
        if (roomId == null) return;
        rest.enqueue(rest.api().liveContribution(roomId, limit), new ImCallback<ApiDtos.ContributionResp>() {
            @Override public void onSuccess(ApiDtos.ContributionResp r) {
                cb.onSuccess(r != null && r.contribution != null ? r.contribution : java.util.Collections.emptyList());
            }
            @Override public void onError(ImException e) { cb.onError(e); }
        });
    }


    public void fetchSmartQATimeline(int limit, ImCallback<ApiDtos.SmartLiveQATimeline> cb) {
        if (roomId == null) return;
        rest.enqueue(rest.api().smartLiveAnswers(roomId, limit), cb);
    }


    /**
     * Unlike most room calls, this one and unmountProduct report an ImException with code 7 when
     * roomId is null instead of returning silently, so cb must be non-null.
     */
    public void mountProduct(ApiDtos.MountProductReq req, ImCallback<Void> cb) {
        if (roomId == null) {
            cb.onError(new ImException(7, "请先开始直播"));
            return;
        }
        rest.enqueue(rest.api().liveMountProduct(roomId, req), cb);
    }

    public void unmountProduct(String ldProductId, ImCallback<Void> cb) {
        if (roomId == null) {
            cb.onError(new ImException(7, "直播间尚未准备好"));
            return;
        }
        rest.enqueue(rest.api().liveUnmountProduct(roomId, ldProductId), cb);
    }

    public void fetchProducts(ImCallback<List<ApiDtos.ProductItem>> cb) {
        if (roomId == null) return;
        rest.enqueue(rest.api().liveProducts(roomId), cb);
    }

    public void pushProduct(String ldProductId, ImCallback<Void> cb) {
        if (roomId == null) return;
        rest.enqueue(rest.api().livePushProduct(roomId, ldProductId), cb != null ? cb : new ImCallback.Adapter<>());
    }

    public void clickProduct(String ldProductId, ImCallback<String> cb) {
        if (roomId == null) return;
        rest.enqueue(rest.api().liveClickProduct(roomId, ldProductId),
                new ImCallback<ApiDtos.ProductClickResp>() {
                    @Override public void onSuccess(ApiDtos.ProductClickResp r) { cb.onSuccess(r != null ? r.url : null); }
                    @Override public void onError(ImException e) { cb.onError(e); }
                });
    }


    /**
     * Saves pushUrl so a later live_mic_started for selfUid can start pushing; the response still
     * reaches cb.
     */
    public void requestMic(ImCallback<ApiDtos.MicStartResp> cb) {
        if (roomId == null) return;
        rest.enqueue(rest.api().liveMicRequest(roomId), new ImCallback<ApiDtos.MicStartResp>() {
            @Override public void onSuccess(ApiDtos.MicStartResp r) {
                if (r != null && r.pushUrl != null) pendingMicPushUrl = r.pushUrl;
                if (cb != null) cb.onSuccess(r);
            }
            @Override public void onError(ImException e) { if (cb != null) cb.onError(e); }
        });
    }

    public void fetchMicStatus(ImCallback<ApiDtos.MicStartResp> cb) {
        if (roomId == null) return;
        rest.enqueue(rest.api().liveMicStatus(roomId), cb);
    }

    public void handleMic(String reqUid, boolean accept, ImCallback<Void> cb) {
        if (roomId == null) return;
        rest.enqueue(rest.api().liveMicHandle(roomId, new ApiDtos.MicHandleReq(reqUid, accept)),
                cb != null ? cb : new ImCallback.Adapter<>());
    }

    public void stopMic(String micUid, ImCallback<Void> cb) {
        if (roomId == null) return;
        rest.enqueue(rest.api().liveMicStop(roomId, new ApiDtos.MicStopReq(micUid)),
                cb != null ? cb : new ImCallback.Adapter<>());
    }


    /**
     * The PK calls are not room-scoped and send without checking roomId.
     */
    public void invitePk(String toHostUid, ImCallback<Void> cb) {
        rest.enqueue(rest.api().livePkInvite(new ApiDtos.PkInviteReq(toHostUid)),
                cb != null ? cb : new ImCallback.Adapter<>());
    }

    public void acceptPk(String pkId, ImCallback<Void> cb) {
        rest.enqueue(rest.api().livePkAccept(new ApiDtos.PkIdReq(pkId)),
                cb != null ? cb : new ImCallback.Adapter<>());
    }

    public void endPk(String pkId, ImCallback<Void> cb) {
        rest.enqueue(rest.api().livePkEnd(new ApiDtos.PkIdReq(pkId)),
                cb != null ? cb : new ImCallback.Adapter<>());
    }

    /**
     * Sets released first so concurrent signal and remote-end paths stop. It then clears the
     * listener, unregisters from signals and foreground changes, drops the comment observers, and
     * releases the lifecycle last.
     */
    public void release() {
        released = true;
        listener = null;
        wkim.removeSignalListener(signalListener);
        unwatchForeground();
        commentObservers.clear();
        lifecycle.release();
    }


    /**
     * Drops signals whose roomId field differs from the mirrored roomId, and drops everything once
     * released or while no room is kept.
     */
    private void onSignal(Signal signal) {
        String rid = roomId;
        if (released || rid == null || !rid.equals(signal.str("roomId"))) return;
        // Read once, so a concurrent release() cannot clear it partway through dispatch.
        Listener listener = this.listener;
        // The phase is read from the lifecycle at dispatch time.
        LiveState.Phase phase = state().phase;
        // Before the room is ready only end and kick signals are handled
        if (phase != LiveState.Phase.HOST_READY
                && phase != LiveState.Phase.VIEWER_READY
                && !"live_end".equals(signal.type)
                && !"live_kicked".equals(signal.type)) return;
        switch (signal.type) {
            // The viewer count defaults to 0 when missing. Enter and leave callbacks fire only
            // when a uid is present, with the name defaulting to "".
            case "live_join":
                if (listener == null) break;
                listener.onViewerCountChanged(signal.integer("viewerCount", 0));
                String ju = signal.str("uid"), jn = signal.str("fromName");
                if (ju != null) listener.onViewerEnter(ju, jn != null ? jn : "", signal.str("avatar"), signal.bool("silentEnter", false));
                break;
            case "live_leave":
                if (listener == null) break;
                listener.onViewerCountChanged(signal.integer("viewerCount", 0));
                String lu = signal.str("uid"), ln = signal.str("fromName");
                if (lu != null) listener.onViewerLeave(lu, ln != null ? ln : "");
                break;
            case "live_comment":
                // The whole payload is decoded into one item and sent to the comment observers
                // even without a Listener. The Listener then gets the item, the flat onComment
                // when text is present, and the count when total is present.
                ApiDtos.LiveCommentItem item = GSON.fromJson(signal.data, ApiDtos.LiveCommentItem.class);
                for (CommentObserver commentObserver : commentObservers) commentObserver.onCommentItem(item);
                if (listener != null) {
                    listener.onCommentItem(item);
                    String cu = signal.str("fromUid"), cn = signal.str("fromName"), ct = signal.str("text");
                    if (ct != null) listener.onComment(cu != null ? cu : "", cn != null ? cn : "", ct);
                    if (signal.has("total")) listener.onCommentCount(signal.integer("total", 0));
                }
                break;
            case "live_comment_changed":
                if (listener == null) break;
                // Goes through Listener.onCommentChanged(change), whose default unpacks it into
                // the flat overload.
                ApiDtos.LiveCommentChange c = GSON.fromJson(signal.data, ApiDtos.LiveCommentChange.class);
                listener.onCommentChanged(c);
                if (signal.has("total")) listener.onCommentCount(signal.integer("total", 0));
                break;
            case "live_gift":
                if (listener == null) break;
                // Missing count defaults to 1 and missing coinTotal to 0.
                ApiDtos.GiftEvent ge = new ApiDtos.GiftEvent();
                ge.fromUid = signal.str("fromUid"); ge.fromName = signal.str("fromName");
                ge.avatar = signal.str("avatar"); ge.giftId = signal.str("giftId");
                ge.giftName = signal.str("giftName"); ge.count = signal.integer("count", 1);
                ge.comboId = signal.str("comboId"); ge.coinTotal = signal.integer("coinTotal", 0);
                listener.onGift(ge);
                break;
            case "live_like":
                if (listener == null) break;
                String hn = signal.str("fromName");
                listener.onLike(hn != null ? hn : "", signal.integer("total", 0));
                break;
            case "live_moderation":
                if (listener == null) break;
                String tu = signal.str("uid"), act = signal.str("action");
                if (tu != null && act != null) listener.onModeration(tu, act);
                break;
            case "live_muted":
                // Only a mute aimed at selfUid reaches the Listener; a missing until gives 0.
                String mu = signal.str("uid");
                if (selfUid.equals(mu)) {
                    if (listener != null) listener.onMuted(signal.lng("until", 0L));
                }
                break;
            case "live_kicked":
                // Only a kick of selfUid, and only when lifecycle.endedBySignal accepts it for
                // this room, reaches onKicked; the reason defaults to "kicked".
                String ku = signal.str("uid"), kr = signal.str("reason");
                if (selfUid.equals(ku) && lifecycle.endedBySignal(roomId, "kicked") && listener != null) {
                    listener.onKicked(kr != null ? kr : "kicked");
                }
                break;
            case "live_end":
                // Handled for any sender, and like the kick it passes the phase gate above; the
                // reason defaults to "live_end".
                String er = signal.str("reason");
                if (lifecycle.endedBySignal(roomId, "live_end") && listener != null) {
                    listener.onLiveEnded(er != null ? er : "live_end");
                }
                break;
            case "live_pk_invite":
                if (listener == null) break;
                String pid = signal.str("pkId");
                // Uses the signal's fromUid when the payload has no peerHostUid.
                String peer = signal.str("peerHostUid"); if (peer == null) peer = signal.fromUid;
                if (pid != null) listener.onPkInvited(pid, peer != null ? peer : "");
                break;
            case "live_pk_start": {
                ApiDtos.PkInfo pk = new ApiDtos.PkInfo();
                pk.pkId = signal.str("pkId"); pk.peerHostUid = signal.str("peerHostUid");
                pk.peerPullUrl = signal.str("peerPullUrl"); pk.endsAt = signal.lng("endsAt", 0L);
                // Media is told only when both the peer uid and the pull URL are present, but the
                // Listener gets the PkInfo even when fields are missing.
                if (pk.peerHostUid != null && pk.peerPullUrl != null) {
                    pkPeerUid = pk.peerHostUid;
                    media.onPeerStreamReady(roomId, pk.peerHostUid, pk.peerPullUrl);
                }
                if (listener != null) listener.onPkStarted(pk);
                break;
            }
            case "live_pk_score":
                if (listener != null) listener.onPkScore(signal.integer("scoreA", 0), signal.integer("scoreB", 0));
                break;
            case "live_pk_end":
                // Ends the stream registered at PK start, then clears the uid so a repeated end
                // does not call media again.
                if (pkPeerUid != null) {
                    media.onPeerStreamEnded(roomId, pkPeerUid);
                    pkPeerUid = null;
                }
                if (listener != null) {
                    String winner = signal.str("winner");
                    listener.onPkEnded(winner != null ? winner : "");
                }
                break;
            case "live_product_push":
                if (listener != null) {
                    ApiDtos.ProductEvent pe = new ApiDtos.ProductEvent();
                    pe.productId = signal.str("productId"); pe.title = signal.str("title");
                    pe.image = signal.str("image"); pe.price = signal.str("price");
                    pe.url = signal.str("url");
                    listener.onProductPush(pe);
                }
                break;
            case "live_mic_request":
                if (listener != null) {
                    String fu = signal.str("uid"), fn = signal.str("fromName");
                    if (fu != null) listener.onMicRequest(fu, fn != null ? fn : "");
                }
                break;
            case "live_mic_started":
                String su = signal.str("uid"), sn = signal.str("fromName");
                String pullUrl = signal.str("pullUrl");
                // For selfUid it starts pushing with the saved URL; for another uid with a pull
                // URL it opens that peer's stream. The Listener gets pullUrl even when it is null.
                if (selfUid.equals(su)) {
                    if (pendingMicPushUrl != null) media.onPushUrlReady(roomId, pendingMicPushUrl);
                } else if (su != null && pullUrl != null) {
                    media.onPeerStreamReady(roomId, su, pullUrl);
                }
                if (listener != null && su != null) listener.onMicStarted(su, sn != null ? sn : "", pullUrl);
                break;
            case "live_mic_stopped":
                String sxu = signal.str("uid");
                // Only peer streams are ended here; a stop for selfUid goes to the Listener alone.
                if (sxu != null && !selfUid.equals(sxu)) media.onPeerStreamEnded(roomId, sxu);
                if (listener != null && sxu != null) listener.onMicStopped(sxu);
                break;
            default:
                break;
        }
    }

}
