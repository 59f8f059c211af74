/*
 * Runs one one-to-one call by turning REST responses and incoming signals into state changes and
 * media-delegate calls. The caller runs invite, then waits for a call_accept signal, which either
 * hands the peer pull URL to the media layer (SFU) or starts a WebRTC offer (p2p). The callee
 * reaches RINGING through a call_invite signal or prepareIncoming, then accept, which answers any
 * offer cached while ringing. Remote endings and confirmed hangups go through endLocal, which
 * writes one call-log entry, tears down media and notifies the listener. The public methods, REST
 * callbacks and onSignal all share the same mutable fields. The signal listener is attached in the
 * constructor, and release detaches it.
 */
package com.bellemex.im.session;

import com.bellemex.im.chat.CallLogStore;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.media.MediaDelegate;
import com.bellemex.im.media.MediaMode;
import com.bellemex.im.model.ChatMessage;
import com.bellemex.im.rest.ApiDtos;
import com.bellemex.im.rest.ImRestClient;
import com.bellemex.im.signal.Signal;
import com.bellemex.im.wkim.SignalListener;
import com.bellemex.im.wkim.WkimManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 单路会话编排。
 *
 * 生命周期：
 *  - 主叫：{@link #invite(String, MediaMode, ImCallback)} → INVITING
 *  - 被叫：收 call_invite → RINGING（onIncomingCall）；用户点接听 → {@link #accept}
 *  - 双方：ACCEPTED → 媒体建连（SFU onPushUrlReady / P2P ICE+SDP）
 *  - 挂断/拒绝/超时 → ENDED，写通话记录到 {@link CallLogStore}
 *
 * 媒体差异封于 {@link MediaDelegate}，本类只负责信令 ↔ 调用转换 + 状态推进。
 */
public class CallSession {

    /** 呼叫状态机。 */
    public enum State { IDLE, INVITING, RINGING, ACCEPTED, ENDED }

    /** 业务事件回调（UI 据此切换页面）。 */
    public interface Listener {
        /** 收到来电（被叫）。 */
        default void onIncomingCall(String sessionId, String callerUid, MediaMode mode) {}
        /** 呼出被接听 / 本侧接听完成。 */
        default void onAccepted() {}
        /** 对端拒绝。 */
        default void onRejected() {}
        /** 超时未接。 */
        default void onTimeout() {}
        /** 对端忙。 */
        default void onBusy() {}
        /** 对端/服务端挂断或会话结束。 */
        default void onEnded(String reason) {}
        /** 信令或建连错误。 */
        default void onError(ImException e) {}
    }

    private final ImRestClient rest;
    private final WkimManager wkim;
    private final MediaDelegate media;
    private final String selfUid;
    private final CallLogStore callLogs;

    /**
     * May be null or set late; every notification checks it first, so events before setListener
     * are simply not reported.
     */
    private Listener listener;
    /**
     * Once ENDED, onSignal drops every signal, including a new call_invite, until a successful
     * invite sets INVITING; invite itself does not reset it.
     */
    private State state = State.IDLE;

    /**
     * Stays null until invite succeeds, a call_invite arrives, or prepareIncoming/accept sets it;
     * while null, matches rejects every session-scoped signal.
     */
    private String sessionId;
    /**
     * While null, writeCallLog records nothing and leaves logged false.
     */
    private String peerUid;
    /** 本次会话的媒体直通模式（invite/accept 后由服务端返回；默认 SFU）。 */
    private String rtcMode = "sfu";
    /** 本次会话的 ICE 服务器（invite/accept 后下发）。 */
    private List<MediaDelegate.IceServerConfig> iceServers;
    /** 是否被叫（收 invite 响应 accept）；主叫为 false。 */
    private boolean incoming;
    /**
     * Set only through markAccepted; it decides both the call-log status and whether a duration is
     * counted.
     */
    private boolean accepted;
    private boolean logged;           // 防止重复写通话记录
    /**
     * Zero means no start time, which makes the logged duration 0.
     */
    private long acceptedAtMs;
    private String incomingPullUrl;   // 来电信令中的拉流地址，accept 响应缺失时兜底
    /**
     * Filled by onSignal only while not ACCEPTED, and taken and cleared in accept's success
     * callback.
     */
    private volatile String pendingOfferSdp; // 接听前收到的 offer，接听后再处理

    /**
     * Kept in a field so release can pass the very same object to removeSignalListener; a second
     * method reference need not be equal to this one.
     */
    private final SignalListener signalListener = this::onSignal;

    public CallSession(ImRestClient rest, WkimManager wkim, MediaDelegate media,
                       String selfUid, CallLogStore callLogs) {
        this.rest = rest;
        this.wkim = wkim;
        this.media = media;
        this.selfUid = selfUid;
        this.callLogs = callLogs;
        // Signals can arrive from here on, even before setListener is called.
        wkim.addSignalListener(signalListener);
    }

    /** 注册业务事件监听（UI 层）。 */
    public void setListener(Listener listener) { this.listener = listener; }

    public State state() { return state; }
    public String sessionId() { return sessionId; }
    public String peerUid() { return peerUid; }
    /** 本次会话的媒体直通模式（"p2p" 或 "sfu"），invite/accept 后才有意义。 */
    public String rtcMode() { return rtcMode; }

    // ---------------- 主叫发起 ----------------

    /** 主叫：发起呼叫。成功后进入 INVITING。 */
    public void invite(String calleeUid, MediaMode mode, ImCallback<String> cb) {
        // Clears per-call flags before the request so a reused session does not log or handle
        // offers with the previous call's data; rtcMode and iceServers are replaced only on
        // success.
        incoming = false;
        sessionId = null;
        peerUid = calleeUid;
        accepted = false;
        logged = false;
        acceptedAtMs = 0;
        incomingPullUrl = null;
        pendingOfferSdp = null;
        android.util.Log.i("CallDiag", "invite→ callee=" + calleeUid + " mode=" + mode);
        rest.enqueue(rest.api().callInvite(new ApiDtos.CallInviteReq(calleeUid, mode.name())),
                new ImCallback<ApiDtos.CallInviteResp>() {
                    @Override public void onError(ImException e) {
                        android.util.Log.w("CallDiag", "invite ERR " + e.getMessage());
                        cb.onError(e);
                    }
                    @Override public void onSuccess(ApiDtos.CallInviteResp result) {
                        if (result == null || result.sessionId == null) {
                            // 空响应视为对端忙：不进入 INVITING，不创建媒体。
                            android.util.Log.w("CallDiag", "invite empty resp (busy?) — 不建媒体");
                            // With ENDED set, onSignal now ignores later signals, and no media is
                            // created.
                            state = State.ENDED;
                            cb.onError(new ImException(0, "对方忙线中"));
                            return;
                        }
                        android.util.Log.i("CallDiag", "invite OK sid=" + result.sessionId + " rtc=" + result.rtcMode);
                        sessionId = result.sessionId;
                        peerUid = calleeUid;
                        state = State.INVITING;
                        // Chosen per call by the server: "p2p" selects P2P, while null or any
                        // other value, e.g. "P2P", falls back to SFU.
                        rtcMode = parseRtcMode(result.rtcMode);
                        iceServers = convertIce(result.iceServers);
                        // In SFU the caller starts publishing while the callee is still ringing;
                        // in p2p nothing is created until call_accept.
                        if ("sfu".equals(rtcMode)) {
                            media.onPushUrlReady(sessionId, result.pushUrl);
                        }
                        // p2p：等被叫 call_accept 后再创建 P2P offer。
                        cb.onSuccess(sessionId);
                    }
                });
    }

    // ---------------- 被叫 ----------------

    /**
     * 被叫：记录来电会话并进入响铃态（会话已结束则保持 ENDED）。
     *
     * @param sessionId 来电会话 ID
     * @param callerUid 来电方 uid
     */
    public void prepareIncoming(String sessionId, String callerUid) {
        incoming = true;
        this.sessionId = sessionId;
        this.peerUid = callerUid;
        // A session already ENDED, e.g. by a timeout signal that arrived first, is not brought
        // back to ringing.
        if (state != State.ENDED) state = State.RINGING;
    }

    /** 被叫：接听来电。成功后进入 ACCEPTED。 */
    public void accept(String sessionId, ImCallback<Void> cb) {
        // Set before the request so signals arriving meanwhile are handled in the callee role;
        // call_offer_sdp, for instance, is accepted only when incoming is true.
        incoming = true;
        this.sessionId = sessionId;
        rest.enqueue(rest.api().callAccept(new ApiDtos.CallSessionReq(sessionId)),
                new ImCallback<ApiDtos.CallAcceptResp>() {
                    @Override public void onError(ImException e) {
                        cb.onError(e);
                    }
                    @Override public void onSuccess(ApiDtos.CallAcceptResp result) {
                        if (result == null) {
                            cb.onError(new ImException(0, "接听响应无效"));
                            return;
                        }
                        // Puts the accepted id back into the field in case a signal replaced it
                        // while the request was pending.
                        CallSession.this.sessionId = sessionId;
                        state = State.ACCEPTED;
                        // Starts the duration clock once; a second acceptance keeps the first
                        // timestamp.
                        markAccepted();
                        rtcMode = parseRtcMode(result.rtcMode);
                        iceServers = convertIce(result.iceServers);
                        if ("sfu".equals(rtcMode)) {
                            media.onPushUrlReady(sessionId, result.pushUrl);
                            // 优先用 accept 响应的 pullUrl；缺失再退到 call_invite 信令里的 pullUrl。
                            String pull = (result.pullUrl != null) ? result.pullUrl : incomingPullUrl;
                            // Peer media is wired only when both the peer uid and a pull URL are
                            // known; otherwise only publishing starts.
                            if (peerUid != null && pull != null) {
                                media.onPeerStreamReady(sessionId, peerUid, pull);
                            }
                        } else {
                            // p2p：处理接听前缓存的 offer。
                            String earlyOffer = pendingOfferSdp;
                            // Cleared before use so the same offer cannot be answered twice;
                            // offers arriving after ACCEPTED go straight to processP2POffer from
                            // onSignal.
                            pendingOfferSdp = null;
                            if (earlyOffer != null) {
                                processP2POffer(earlyOffer);
                            }
                        }
                        // The listener hears about acceptance before the caller's own callback
                        // runs.
                        if (listener != null) listener.onAccepted();
                        cb.onSuccess(null);
                    }
                });
    }

    /** 被叫：拒绝来电。 */
    public void reject(String sessionId, ImCallback<Void> cb) {
        // The request is not awaited: state and call log change at once, and a server failure
        // reaches only cb; no media teardown or listener event happens here.
        rest.enqueue(rest.api().callReject(new ApiDtos.CallSessionReq(sessionId)),
                cb == null ? new ImCallback.Adapter<>() : cb);
        state = State.ENDED;
        // Written with the status "rejected" directly, bypassing statusFor.
        writeCallLog("rejected");
    }

    /** 双方：挂断，服务端确认后结束本地会话。 */
    public void hangup(ImCallback<Void> cb) {
        String sid = sessionId;
        // With no session there is nothing to hang up, and cb is never called.
        if (sid == null) return;
        rest.enqueue(rest.api().callHangup(new ApiDtos.CallSessionReq(sid)),
                new ImCallback<Void>() {
                    @Override public void onSuccess(Void result) {
                        // The local end happens only after the server confirms; on error the state
                        // stays as it was.
                        endLocal("hangup");
                        if (cb != null) cb.onSuccess(result);
                    }
                    @Override public void onError(ImException e) {
                        if (cb != null) cb.onError(e);
                    }
                });
    }

    /** 移除信令监听。 */
    public void release() {
        wkim.removeSignalListener(signalListener);
    }

    // ---------------- 私有 ----------------

    private void startP2POffer() {
        // Reached only from the caller's call_accept handling; iceServers comes from the invite
        // response and may be null.
        String sid = sessionId;
        if (sid == null) return;
        // 2 人直连：本地 offer / ICE 经 REST 发给对端。
        media.createP2POffer(sid, iceServers, new MediaDelegate.P2PCallbacks() {
            @Override public void onLocalOffer(String s) {
                // Each local offer and ICE candidate is sent as its own fire-and-forget request;
                // failures are swallowed by the Adapter.
                rest.enqueue(rest.api().callOffer(new ApiDtos.CallSdpReq(sid, s)),
                        new ImCallback.Adapter<>());
            }
            @Override public void onLocalAnswer(String s) { /* 主叫仅发 offer；answer 由对端信令 setP2PAnswer 喂回 */ }
            @Override public void onIceCandidate(String c, String mid, int idx) {
                rest.enqueue(rest.api().callIce(new ApiDtos.CallIceReq(sid, c, mid, idx)),
                        new ImCallback.Adapter<>());
            }
            // Ends with the reason "failed", which statusFor maps through its default branch.
            @Override public void onConnectionFailed() { endLocal("failed"); }
        });
    }

    /**
     * Called from accept with a cached offer, or from onSignal once ACCEPTED; the answer goes back
     * over REST like the caller's offer.
     */
    private void processP2POffer(String offerSdp) {
        String sid = sessionId;
        if (sid == null) return;
        // 2 人直连被叫：本地 answer / ICE 经 REST 发给对端。
        media.createP2PAnswer(sid, offerSdp, iceServers, new MediaDelegate.P2PCallbacks() {
            @Override public void onLocalAnswer(String s) {
                rest.enqueue(rest.api().callAnswer(new ApiDtos.CallSdpReq(sid, s)),
                        new ImCallback.Adapter<>());
            }
            @Override public void onLocalOffer(String s) { /* 被叫仅出 answer */ }
            @Override public void onIceCandidate(String c, String mid, int idx) {
                rest.enqueue(rest.api().callIce(new ApiDtos.CallIceReq(sid, c, mid, idx)),
                        new ImCallback.Adapter<>());
            }
            @Override public void onConnectionFailed() { endLocal("failed"); }
        });
    }

    /**
     * State goes to ENDED first so onSignal ignores late signals; the log is then written once,
     * media is torn down, and the listener is told.
     */
    private void endLocal(String reason) {
        state = State.ENDED;
        writeCallLog(statusFor(reason));
        // P2P sessions close their peer connection; SFU sessions stop streaming. Both steps are
        // skipped when no session id exists.
        if ("p2p".equals(rtcMode) && sessionId != null) {
            media.endP2PCall(sessionId);   // 拆除 P2P 连接
        } else if (sessionId != null) {
            media.onMediaEnded(sessionId, reason);
        }
        if (listener != null) listener.onEnded(reason);
    }

    /** 解析服务端返回的 rtcMode；缺省 / 未知值按 SFU。 */
    private static String parseRtcMode(String raw) {
        // Exact, case-sensitive match; anything but "p2p" means SFU.
        return "p2p".equals(raw) ? "p2p" : "sfu";
    }

    /** 把 REST 返回的 ICE 服务器转成 MediaDelegate 配置；无有效项返回 null。 */
    private static List<MediaDelegate.IceServerConfig> convertIce(List<ApiDtos.IceServer> raw) {
        // Null rather than an empty list is handed to the media delegate when nothing is usable.
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        List<MediaDelegate.IceServerConfig> out = new ArrayList<>(raw.size());
        for (ApiDtos.IceServer server : raw) {
            // Entries without URLs are dropped: three servers with one empty urls list give a list
            // of two, and if all are dropped the result is null.
            if (server == null || server.urls == null || server.urls.isEmpty()) {
                continue;
            }
            out.add(new MediaDelegate.IceServerConfig(server.urls, server.username, server.credential));
        }
        return out.isEmpty() ? null : out;
    }

    private void markAccepted() {
        if (!accepted) {
            accepted = true;
            acceptedAtMs = System.currentTimeMillis();
        }
    }

    /**
     * Maps an end reason to a log status, e.g. the caller hanging up before an answer gives
     * "canceled", the same on the callee side gives "missed", and any reason after acceptance
     * gives "accepted".
     */
    private String statusFor(String reason) {
        switch (reason) {
            case "rejected": return "rejected";
            case "busy": return "busy";
            case "timeout": return incoming ? "missed" : "no_answer";
            case "hangup":
                if (accepted) return "accepted";
                return incoming ? "missed" : "canceled";
            default:
                if (accepted) return "accepted";
                return incoming ? "missed" : "canceled";
        }
    }

    private void writeCallLog(String status) {
        // Guarantees at most one record per call, however many end paths fire.
        if (logged || peerUid == null) return;
        logged = true;
        // Whole seconds since acceptance, e.g. ending 65,400 ms after acceptance logs 65; clamped
        // at 0 if the clock moved backwards.
        int duration = accepted && acceptedAtMs > 0
                ? (int) Math.max(0, (System.currentTimeMillis() - acceptedAtMs) / 1000L)
                : 0;
        // The record always runs caller to callee, so on the callee side the peer is the sender.
        String fromUid = incoming ? peerUid : selfUid;
        String toUid = incoming ? selfUid : peerUid;
        ChatMessage record = ChatMessage.callLog(fromUid, toUid, status, duration);
        record.outgoing = !incoming;
        // Only a missed incoming call counts as unread.
        boolean unread = incoming && !accepted && "missed".equals(status);
        callLogs.add(record, unread);
        // 把通话记录分发给聊天监听。
        wkim.dispatchChat(record);
    }

    /** 信令入口。 */
    private void onSignal(Signal s) {
        String sid = s.str("sessionId");
        // The payload's fromUid is preferred; a signal that carries only the envelope sender
        // (a message body) falls back to it.
        String from = s.str("fromUid") != null ? s.str("fromUid") : s.fromUid;
        // Echoes of this device's own signals are dropped by comparing against selfUid.
        if (from != null && from.equals(selfUid)) {
            return;  // 自发自收，不处理本机发出去的信令
        }
        if (state == State.ENDED) {
            return;  // 通话已结束，忽略后续信令
        }
        android.util.Log.i("CallDiag", "CallSession recv type=" + s.type + " sid=" + sid + " from=" + from + " role=" + (incoming ? "CALLEE" : "CALLER") + " state=" + state);
        switch (s.type) {
            case "call_invite": {
                // 新来电。若已在呼出/通话态则忽略；否则进入响铃态。
                if (state == State.INVITING || state == State.ACCEPTED) break;
                sessionId = sid; peerUid = from; state = State.RINGING;
                incoming = true; accepted = false; logged = false; acceptedAtMs = 0;
                pendingOfferSdp = null;
                incomingPullUrl = s.str("pullUrl"); // SFU 来电拉流地址
                rtcMode = parseRtcMode(s.str("rtcMode")); // 缺省按 SFU
                MediaMode mode = parseMode(s.str("mode"));
                // Without a session id or sender the state still moves to RINGING, but the UI is
                // not told.
                if (listener != null && sid != null && peerUid != null) {
                    listener.onIncomingCall(sid, peerUid, mode);
                }
                break;
            }
            case "call_accept":
                // 主叫收：对端接听 → ACCEPTED；此时拿到对端画面拉流地址建连
                if (incoming || !matches(sid)) break;
                state = State.ACCEPTED;
                markAccepted();
                // rtcMode here is the value from the caller's invite response.
                if ("sfu".equals(rtcMode)) {
                    String peerPull = s.str("pullUrl");
                    if (peerPull != null && peerUid != null) {
                        media.onPeerStreamReady(sessionId, peerUid, peerPull);
                    }
                } else {
                    // p2p：主叫创建 WebRTC offer
                    startP2POffer();
                }
                if (listener != null) listener.onAccepted();
                break;
            case "call_reject":
                if (!matches(sid)) break;
                endLocal("rejected");
                if (listener != null) listener.onRejected();
                break;
            case "call_timeout":
                if (!matches(sid)) break;
                endLocal("timeout");
                if (listener != null) listener.onTimeout();
                break;
            case "call_busy":
                // Only the caller reacts; no session id is checked.
                if (incoming) break;
                endLocal("busy");
                if (listener != null) listener.onBusy();
                break;
            case "call_hangup":
                if (!matches(sid)) break;
                endLocal("hangup");
                // For a remote hangup the listener receives onEnded twice: first "hangup" from
                // endLocal, then this message.
                if (listener != null) listener.onEnded("对方已挂断");
                break;
            case "call_offer_sdp":
                // 被叫收（p2p）：主叫 offer
                if (!incoming || !matches(sid)) break;
                String offer = s.str("sdp");
                if (offer == null) break;
                // Before acceptance the offer is cached and answered in accept; a later offer
                // overwrites an earlier cached one.
                if (state == State.ACCEPTED) {
                    processP2POffer(offer);
                } else {
                    pendingOfferSdp = offer;
                }
                break;
            case "call_answer_sdp":
                // 主叫收（p2p）：被叫 answer
                if (incoming || !matches(sid) || sessionId == null) break;
                String answer = s.str("sdp");
                if (answer != null) media.setP2PAnswer(sessionId, answer);
                break;
            case "call_ice_candidate":
                // 双方收（p2p）：对端 ICE candidate
                if (!matches(sid) || sessionId == null) break;
                String cand = s.str("candidate");
                String mid = s.str("sdpMid");
                // A missing line index defaults to 0.
                int idx = s.integer("sdpMLineIndex", 0);
                if (cand != null) media.addP2PIceCandidate(sessionId, cand, mid, idx);
                break;
            default:
                break;
        }
    }

    private boolean matches(String sid) {
        // False when either id is null, so signals without a session id never match.
        return sessionId != null && sessionId.equals(sid);
    }

    private static MediaMode parseMode(String s) {
        try {
            // Null or any name that is not an exact, case-sensitive MediaMode constant falls back
            // to NORMAL.
            return s == null ? MediaMode.NORMAL : MediaMode.valueOf(s);
        } catch (IllegalArgumentException e) {
            return MediaMode.NORMAL;
        }
    }
}
