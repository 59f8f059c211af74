/*
 * Keeps the client-side state of one meeting and drives the media layer from it. It creates, joins
 * or attaches a meeting over REST, then learns about peers and screen shares in two ways: live
 * signals arrive through onSignal, and a delayed or reconnect-triggered resync reconciles against
 * the server's participant list. Control actions such as mute, kick or speaker are sent to the
 * server and come back as meeting_control signals, which handleControl applies to local state and
 * the listener. All of this state lives in plain fields and maps with no locking. The constructor
 * registers listeners on WkimManager, and release must be called to remove them.
 */
package com.bellemex.im.session;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.bellemex.im.core.ConnectionListener;
import com.bellemex.im.core.ConnectionState;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.media.Glasses3DMediaDelegate;
import com.bellemex.im.media.MediaDelegate;
import com.bellemex.im.media.MediaMode;
import com.bellemex.im.media.NormalMediaDelegate;
import com.bellemex.im.media.RtmpPusher;
import com.bellemex.im.media.ScreenCapturer;
import com.bellemex.im.media.WebRtcMediaDelegate;
import com.bellemex.im.model.ChatMessage;
import com.bellemex.im.model.MeetingParticipant;
import com.bellemex.im.rest.ApiDtos;
import com.bellemex.im.rest.ImRestClient;
import com.bellemex.im.signal.Signal;
import com.bellemex.im.wkim.ChatListener;
import com.bellemex.im.wkim.SignalListener;
import com.bellemex.im.wkim.WkimManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 会议会话：创建/加入会议、成员与屏幕分享状态维护、会议控制与会议文字频道。
 * 屏幕分享流以 {@link #SCREEN_PEER_PREFIX}{uid} 作为 peerId 注册到媒体层；
 * 参与者控制动作经服务端接口下发，由服务端广播信令。
 */
public class MeetingSession {

    /** 屏幕分享流 peerId 前缀 */
    public static final String SCREEN_PEER_PREFIX = "screen:";
    /**
     * Gives a sharer's screen stream its own media-layer key, apart from their camera stream,
     * which is registered under the plain uid. For example, uid "u7" becomes "screen:u7".
     */
    public static String screenPeerId(String uid) { return SCREEN_PEER_PREFIX + uid; }

    /**
     * Every method has an empty default, so an implementer overrides only the events it needs.
     * Every call site checks for a null listener first.
     */
    public interface Listener {
        default void onParticipantJoined(MeetingParticipant p) {}
        default void onParticipantLeft(String uid) {}
        default void onParticipantStateChanged(MeetingParticipant p) {}
        default void onSpeakerChanged(String speakerUid) {}
        default void onMeetingEnded(String reason) {}
        default void onError(ImException e) {}
        /** 屏幕分享开始：sharerUid 为分享者；whepUrl 为分享流地址 */
        default void onScreenShareStarted(String sharerUid, String whepUrl) {}
        /** 屏幕分享结束 */
        default void onScreenShareStopped(String sharerUid) {}
        /** 主持人变更：isHost=当前设备是否成为主持人 */
        default void onHostChanged(boolean isHost) {}
        /** 自己被强制关/开麦（mute/unmute） */
        default void onSelfMuteControl(boolean muted) {}
        /** 自己被强制关/开摄像头（camera_off/camera_on） */
        default void onSelfCameraControl(boolean cameraOff) {}
        /** 自己被踢（媒体已以 kicked 结束） */
        default void onKicked() {}
    }

    private final ImRestClient rest;
    private final WkimManager wkim;
    private final MediaDelegate media;
    private final String selfUid;
    /**
     * Maps uid to participant and never holds selfUid, because every insert path skips it.
     * Insertion order is kept, so participants() lists peers in the order they were added.
     */
    private final Map<String, MeetingParticipant> peers = new LinkedHashMap<>();
    private Listener listener;

    /**
     * A null value means no meeting is set. It gates resync, controls, screen share, leave/end and
     * signal filtering.
     */
    private String meetingId;
    private String meetingCode;
    private boolean isHost;
    private String speakerUid;
    /** 会议文字频道（创建 / 加入响应下发，或 attach 传入） */
    private String chatChannelId;
    /** 会议文字频道类型（服务端未下发时保持默认值） */
    private int chatChannelType = 2;
    /** 屏幕采集器（非 WebRTC 通道的屏幕分享使用） */
    private ScreenCapturer screenCapturer;
    /** WebRTC 屏幕分享权限（MediaProjection 结果） */
    private int screenResultCode;
    private Intent screenPermissionData;
    /**
     * Records which path started the current share, so that stop and release tear down the same
     * path.
     */
    private boolean screenViaWebRtc;
    private String screenSharerUid;
    private String screenStreamId;
    private boolean selfMuted;
    private boolean selfCameraOff;
    /**
     * Held in a field so the same reference that was added can be removed in release.
     */
    private final SignalListener signalListener = this::onSignal;
    // 创建/加入/接管后延迟拉一次成员列表校正；重复调度时先取消上一次（防抖）。
    private static final long JOIN_RESYNC_DELAY_MS = 1500L;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single instance so that removeCallbacks in scheduleJoinResync and cancelResync matches the
     * posted runnable.
     */
    private final Runnable resyncRunnable = this::resync;
    private boolean wasConnected;
    private final ConnectionListener connListener = new ConnectionListener() {
        @Override public void onStateChanged(ConnectionState s) {
            // Trace: built while disconnected, wasConnected is false, so the first CONNECTED only
            // sets the flag. A later CONNECTED after a drop calls resync directly, without the
            // debounce delay.
            if (s == ConnectionState.CONNECTED) {
                // 非首次连接=重连，重新同步成员
                if (wasConnected && meetingId != null) resync();
                wasConnected = true;
            }
        }
    };

    public MeetingSession(ImRestClient rest, WkimManager wkim, MediaDelegate media, String selfUid) {
        this.rest = rest;
        this.wkim = wkim;
        this.media = media;
        this.selfUid = selfUid;
        this.wasConnected = wkim.state() == ConnectionState.CONNECTED; // 已连接时，下一次 CONNECTED 视为重连
        // These listeners stay registered until release() is called.
        wkim.addSignalListener(signalListener);
        wkim.addConnectionListener(connListener);
    }

    public void setListener(Listener l) { this.listener = l; }

    // ---------- 状态访问 ----------

    public String meetingId() { return meetingId; }
    public String meetingCode() { return meetingCode; }
    public boolean isHost() { return isHost; }
    public String speakerUid() { return speakerUid; }
    /**
     * Returns a snapshot copy, so callers cannot change the peers map through it.
     */
    public List<MeetingParticipant> participants() { return new ArrayList<>(peers.values()); }
    public MeetingParticipant participant(String uid) { return peers.get(uid); }
    /** 会议文字频道id；创建/加入时拿到，或 {@link #attach} 传入 */
    public String chatChannelId() { return chatChannelId; }
    /** 当前屏幕分享者 uid（null=无人分享；含自己分享） */
    public String screenSharerUid() { return screenSharerUid; }
    /** 自己是否正在分享屏幕 */
    public boolean isSelfSharing() { return screenSharerUid != null && screenSharerUid.equals(selfUid); }

    // ---------- 屏幕分享采集 ----------

    /** 整合方提供屏幕采集器，供 {@link #startScreenShare(ImCallback)} 在非 WebRTC 通道下使用 */
    public void setScreenCapturer(ScreenCapturer c) { this.screenCapturer = c; }

    /**
     * WebRTC 屏幕分享权限：在调 {@link #startScreenShare} 前传入 MediaProjection 授权结果。
     * 设了且媒体层为 WebRTC 时走 WebRTC 屏幕发布，否则走 {@link #setScreenCapturer}。
     */
    public void setScreenPermission(int resultCode, Intent data) {
        this.screenResultCode = resultCode;
        this.screenPermissionData = data;
    }

    // ---------- 创建 ----------

    /** 创建会议。成功后以 whipUrl（否则 pushUrl）通知媒体层推流，回调 meetingId。 */
    public void create(MediaMode mode, String title, List<String> candidateUids, ImCallback<String> cb) {
        // The enum constant's name is sent as the mode string.
        createInternal(new ApiDtos.CreateMeetingReq(mode.name(), title, candidateUids), cb);
    }

    /** 发起群通话（NORMAL 模式会议），回调 meetingId。 */
    public void createGroupCall(String title, List<String> candidateUids, String groupId, boolean intercom,
                                ImCallback<String> cb) {
        createInternal(new ApiDtos.CreateMeetingReq(MediaMode.NORMAL.name(), title, candidateUids, groupId, intercom), cb);
    }

    private void createInternal(ApiDtos.CreateMeetingReq req, ImCallback<String> cb) {
        rest.enqueue(rest.api().meetingCreate(req), new ImCallback<ApiDtos.CreateMeetingResp>() {
            @Override public void onSuccess(ApiDtos.CreateMeetingResp r) {
                // The creator is always marked host. Code and chat channel come from the response.
                meetingId = r.meetingId;
                isHost = true;
                meetingCode = r.code;
                chatChannelId = r.chatChannelId;
                if (r.chatChannelType != 0) chatChannelType = r.chatChannelType;
                // The WHIP URL is preferred. The fallback value is null when the response carries
                // neither URL.
                media.onPushUrlReady(meetingId, r.whipUrl != null ? r.whipUrl : r.pushUrl);
                // The resync is scheduled before the caller's callback runs, so it is pending by
                // the time the caller sees the meetingId.
                scheduleJoinResync();
                cb.onSuccess(meetingId);
            }
            @Override public void onError(ImException e) { cb.onError(e); }
        });
    }

    // ---------- 加入 ----------

    public void joinByCode(String code, MediaMode mode, ImCallback<List<MeetingParticipant>> cb) {
        rest.enqueue(rest.api().meetingJoin(ApiDtos.JoinMeetingReq.byCode(code, mode.name())), new ImCallback<ApiDtos.JoinMeetingResp>() {
            @Override public void onSuccess(ApiDtos.JoinMeetingResp r) {
                // When the response omits meetingId, the join code itself is stored as the meeting
                // id.
                applyJoinResp(r.meetingId != null ? r.meetingId : code, r);
                cb.onSuccess(participants());
            }
            @Override public void onError(ImException e) { cb.onError(e); }
        });
    }

    /** 按 meetingId 入会 */
    public void join(String meetingId, MediaMode mode, ImCallback<List<MeetingParticipant>> cb) {
        rest.enqueue(rest.api().meetingJoin(new ApiDtos.JoinMeetingReq(meetingId, mode.name())), new ImCallback<ApiDtos.JoinMeetingResp>() {
            @Override public void onSuccess(ApiDtos.JoinMeetingResp r) {
                applyJoinResp(meetingId, r);
                cb.onSuccess(participants());
            }
            @Override public void onError(ImException e) { cb.onError(e); }
        });
    }

    /**
     * Joining always clears isHost. meetingCode is overwritten only when present, while
     * chatChannelId is always replaced, even with null. Peers from the response are merged into
     * the existing map.
     */
    private void applyJoinResp(String mid, ApiDtos.JoinMeetingResp r) {
        meetingId = mid;
        isHost = false;
        if (r.code != null) meetingCode = r.code;
        chatChannelId = r.chatChannelId;
        if (r.chatChannelType != 0) chatChannelType = r.chatChannelType;
        media.onPushUrlReady(mid, r.whipUrl != null ? r.whipUrl : r.pushUrl);
        if (r.participants != null) {
            for (MeetingParticipant p : r.participants) {
                // Skipping self here keeps the invariant that peers never contains selfUid.
                if (p.uid.equals(selfUid)) continue;
                peers.put(p.uid, p);
                // WHEP is preferred over the pull URL. A peer with neither is still tracked but
                // gets no media stream.
                String url = p.whepUrl != null ? p.whepUrl : p.pullUrl;
                if (url != null) media.onPeerStreamReady(mid, p.uid, url);
            }
        }
        scheduleJoinResync();
    }

    /** 接管已建立的会议会话；pushUrl 非空时通知媒体层推流 */
    public void attach(String meetingId, boolean isHost, String pushUrl, String chatChannelId, int chatChannelType) {
        // Sets only the ids, host flag and chat channel. Peers are left to the scheduled resync to
        // fill in.
        this.meetingId = meetingId;
        this.isHost = isHost;
        this.chatChannelId = chatChannelId;
        if (chatChannelType != 0) this.chatChannelType = chatChannelType;
        if (pushUrl != null) media.onPushUrlReady(meetingId, pushUrl);
        scheduleJoinResync();
    }

    // ---------- 成员重同步 ----------

    /** 防抖调度一次 resync。 */
    private void scheduleJoinResync() {
        // Removing the callback first makes repeated calls debounce. For example, a create
        // followed by an attach within 1500 ms yields one resync.
        main.removeCallbacks(resyncRunnable);
        // Nothing is posted when no meeting is set. A stale pending resync has already been
        // removed above.
        if (meetingId != null) main.postDelayed(resyncRunnable, JOIN_RESYNC_DELAY_MS);
    }

    private void cancelResync() { main.removeCallbacks(resyncRunnable); }

    /** 拉取服务端成员列表，补齐新增、移除已离开的成员，并校正他人的屏幕分享状态。 */
    private void resync() {
        // The check runs again here because this can fire from the handler or from a reconnect.
        if (meetingId == null) return;
        rest.enqueue(rest.api().meetingParticipants(meetingId), new ImCallback<ApiDtos.ParticipantsResp>() {
            @Override public void onSuccess(ApiDtos.ParticipantsResp r) {
                // Collects the server's uids, excluding self. This set decides which local peers
                // are removed below.
                Set<String> current = new HashSet<>();
                if (r.participants != null) {
                    for (MeetingParticipant p : r.participants) {
                        if (p.uid == null || p.uid.equals(selfUid)) continue;
                        current.add(p.uid);
                        // Peers that are already known are left untouched. Only new uids are
                        // added, announced and given a stream.
                        if (peers.containsKey(p.uid)) continue;
                        peers.put(p.uid, p);
                        String url = p.whepUrl != null ? p.whepUrl : p.pullUrl;
                        if (url != null) media.onPeerStreamReady(meetingId, p.uid, url);
                        if (listener != null) listener.onParticipantJoined(p);
                    }
                }
                // The keys are copied because entries are removed while looping. Example: local
                // {a,b} and server {b,c} means c was added above and a is removed here.
                for (String uid : new ArrayList<>(peers.keySet())) {
                    if (current.contains(uid)) continue;
                    peers.remove(uid);
                    media.onPeerStreamEnded(meetingId, uid);
                    if (listener != null) listener.onParticipantLeft(uid);
                }
                // Only other users' shares are reconciled here. The client's own share state is
                // driven by startScreenShare and stopScreenShare.
                String sharer = r.screenSharer;
                if (sharer != null && !sharer.isEmpty() && !sharer.equals(selfUid)) {
                    // The same sharer as already tracked is skipped, so the stream is not
                    // registered twice or announced twice.
                    if (!sharer.equals(screenSharerUid)) {
                        screenSharerUid = sharer;
                        String url = r.screenWhepUrl != null ? r.screenWhepUrl : r.screenPullUrl;
                        // When the server gives no screen URL, the sharer is still recorded but no
                        // stream is started and the listener is not told.
                        if (url != null) {
                            media.onPeerStreamReady(meetingId, screenPeerId(sharer), url);
                            if (listener != null) listener.onScreenShareStarted(sharer, url);
                        }
                    }
                } else if ((sharer == null || sharer.isEmpty())
                        && screenSharerUid != null && !screenSharerUid.equals(selfUid)) {
                    String stopped = screenSharerUid;
                    screenSharerUid = null;
                    media.onPeerStreamEnded(meetingId, screenPeerId(stopped));
                    if (listener != null) listener.onScreenShareStopped(stopped);
                }
            }
            // Failures are dropped. The next scheduled call or a reconnect retries.
            @Override public void onError(ImException e) { /* 失败忽略，等下次调度再同步 */ }
        });
    }

    // ---------- 控制 ----------

    public void muteSelf(boolean muted) {
        // The local flag and the pusher change first. The server is then told, and it broadcasts
        // the change to others.
        selfMuted = muted;
        applyToLocalPusher();
        sendControl(selfUid, muted ? "mute" : "unmute");
    }

    public void setCameraOff(boolean off) {
        selfCameraOff = off;
        applyToLocalPusher();
        sendControl(selfUid, off ? "camera_off" : "camera_on");
    }

    /** 指定讲述人：本地同步 speaker 标记，3D 媒体层切换讲述人，并下发 set_speaker 控制 */
    public void setSpeaker(String speakerUid) {
        // Speaker flags are exclusive: only the peer whose uid matches is set, and all others are
        // cleared.
        this.speakerUid = speakerUid;
        for (MeetingParticipant p : peers.values()) {
            p.speaker = p.uid.equals(speakerUid);
        }
        applySpeakerTo3d(speakerUid);
        if (listener != null) listener.onSpeakerChanged(speakerUid);
        // The control targets the chosen speaker's uid, not selfUid.
        sendControl(speakerUid, "set_speaker");
    }

    /** 仅 Glasses3DMediaDelegate 需要设置讲述人 */
    private void applySpeakerTo3d(String speakerUid) {
        // Other media delegates have no speaker concept and are left unchanged.
        if (media instanceof Glasses3DMediaDelegate) {
            ((Glasses3DMediaDelegate) media).setSpeaker(speakerUid);
        }
    }

    /** 踢人：仅主持人可做（非主持人直接回调错误，不发请求）；成败经 cb（null=忽略）。 */
    public void kick(String uid, ImCallback<Void> cb) {
        // A non-host gets error code 2 at once, and no request is sent.
        if (!isHost) { if (cb != null) cb.onError(new ImException(2, "host only")); return; }
        sendControl(uid, "kick", cb);
    }
    /** 通用控制：对 uid 下发 action。 */
    public void controlPeer(String uid, String action) { sendControl(uid, action); }

    public void muteAll() {
        if (!isHost) return;
        // A non-host returns silently. Otherwise one mute control is sent per known peer, over a
        // copy of the keys.
        for (String uid : new ArrayList<>(peers.keySet())) sendControl(uid, "mute");
    }

    /** 举手 / 放手 */
    public void raiseHand(boolean raised) { sendControl(selfUid, raised ? "hand_up" : "hand_down"); }

    /** 当前是否本端静音（变更经 {@link #muteSelf}） */
    public boolean isSelfMuted() { return selfMuted; }
    /** 当前本端摄像头是否关闭（变更经 {@link #setCameraOff}） */
    public boolean isSelfCameraOff() { return selfCameraOff; }

    // ---------- 屏幕分享 ----------

    /**
     * 开屏幕分享。媒体层为 WebRTC、已设权限且响应带 whipUrl 时走 WebRTC 屏幕发布；
     * 否则若设了 {@link #setScreenCapturer} 且响应带 pushUrl，用采集器推流。
     */
    public void startScreenShare(ImCallback<String> cb) {
        // Error code 4 is returned when no meeting is set, and nothing is sent.
        if (meetingId == null) { if (cb != null) cb.onError(new ImException(4, "not in a meeting")); return; }
        rest.enqueue(rest.api().meetingShareStart(meetingId), new ImCallback<ApiDtos.ShareStartResp>() {
            @Override public void onSuccess(ApiDtos.ShareStartResp r) {
                // Self is marked as sharer before choosing a path. If neither path applies, the
                // share is still recorded and the callback still succeeds.
                screenSharerUid = selfUid;
                screenStreamId = r.screenStreamId;
                String screenPush = r.whipUrl != null ? r.whipUrl : null;
                // All three conditions are needed for WebRTC publishing: a WebRTC delegate, a
                // stored permission from setScreenPermission, and a WHIP URL.
                if (media instanceof WebRtcMediaDelegate
                        && screenPermissionData != null && screenPush != null) {
                    screenViaWebRtc = true;
                    ((WebRtcMediaDelegate) media)
                            .startScreenPublish(screenPush, screenResultCode, screenPermissionData);
                } else if (screenCapturer != null && r.pushUrl != null) {
                    screenViaWebRtc = false;
                    // The capturer path uses the RTMP-style pushUrl rather than the WHIP URL.
                    screenCapturer.start(r.pushUrl, null);
                }
                // The callback receives the server's screen stream id, which may be null.
                if (cb != null) cb.onSuccess(r.screenStreamId);
            }
            @Override public void onError(ImException e) { if (cb != null) cb.onError(e); }
        });
    }

    public void stopScreenShare(ImCallback<Void> cb) {
        if (meetingId == null) return;
        rest.enqueue(rest.api().meetingShareStop(meetingId), new ImCallback<ApiDtos.ShareStopResp>() {
            @Override public void onSuccess(ApiDtos.ShareStopResp r) {
                // The stored path flag decides which teardown runs, matching how the share was
                // started.
                if (screenViaWebRtc && media instanceof WebRtcMediaDelegate) {
                    ((WebRtcMediaDelegate) media).stopScreenPublish();
                } else if (screenCapturer != null) {
                    screenCapturer.stop();
                }
                screenViaWebRtc = false;
                // The projection permission is dropped, so another share needs a fresh
                // setScreenPermission call.
                screenPermissionData = null;
                // The sharer is cleared only if it is still self, since a signal or resync may
                // have recorded another sharer meanwhile.
                if (selfUid.equals(screenSharerUid)) screenSharerUid = null;
                screenStreamId = null;
                if (cb != null) cb.onSuccess(null);
            }
            @Override public void onError(ImException e) { if (cb != null) cb.onError(e); }
        });
    }

    // ---------- 会议文字频道 ----------

    public void addChatListener(ChatListener l) { wkim.addChatListener(l); }
    public void removeChatListener(ChatListener l) { wkim.removeChatListener(l); }

    /** 发文字到会议频道（chatChannelId 未知时忽略） */
    public void sendChatText(String text) {
        // Text is dropped silently until a chat channel id is known from create, join or attach.
        if (chatChannelId == null) return;
        ChatMessage m = ChatMessage.channelText(selfUid, chatChannelId, chatChannelType, text);
        // Marks the message as sent by this device.
        m.outgoing = true;
        wkim.sendChannelChat(m, chatChannelId, chatChannelType);
    }

    // ---------- 离会 / 结束 ----------

    /** 离会：取消重同步并请求离会，成功后以 left 结束媒体；成败经 cb（null=忽略）。 */
    public void leave(ImCallback<Void> cb) {
        if (meetingId == null) return;
        // The resync is cancelled before the request, so no participant sync runs while leaving.
        // mid pins the id the callback reports to the media layer.
        cancelResync();
        final String mid = meetingId;
        rest.enqueue(rest.api().meetingLeave(new ApiDtos.MeetingIdReq(mid)), new ImCallback<Void>() {
            // Media is ended only after the server confirms. On failure, media keeps running.
            @Override public void onSuccess(Void v) { media.onMediaEnded(mid, "left"); if (cb != null) cb.onSuccess(v); }
            @Override public void onError(ImException e) { if (cb != null) cb.onError(e); }
        });
    }
    /** 结束会议：取消重同步并请求结束，成功后以 ended 结束媒体；成败经 cb（null=忽略）。 */
    public void end(ImCallback<Void> cb) {
        if (meetingId == null) return;
        // Mirrors leave, but uses the end endpoint and the "ended" media reason.
        cancelResync();
        final String mid = meetingId;
        rest.enqueue(rest.api().meetingEnd(new ApiDtos.MeetingIdReq(mid)), new ImCallback<Void>() {
            @Override public void onSuccess(Void v) { media.onMediaEnded(mid, "ended"); if (cb != null) cb.onSuccess(v); }
            @Override public void onError(ImException e) { if (cb != null) cb.onError(e); }
        });
    }

    /**
     * Stops any pending resync and any local screen share, then unregisters from WkimManager. It
     * sends no leave or end request.
     */
    public void release() {
        cancelResync();
        if (screenViaWebRtc && media instanceof WebRtcMediaDelegate) {
            ((WebRtcMediaDelegate) media).stopScreenPublish();
        } else if (screenCapturer != null && screenCapturer.isCapturing()) {
            screenCapturer.stop();
        }
        wkim.removeSignalListener(signalListener);
        wkim.removeConnectionListener(connListener);
    }

    // ---------- 内部 ----------

    private void applyToLocalPusher() {
        // Only the RTMP pusher of a NormalMediaDelegate gets local mic and video changes here.
        // Other delegates are not touched.
        if (media instanceof NormalMediaDelegate) {
            RtmpPusher pusher = ((NormalMediaDelegate) media).pusher();
            if (pusher != null) {
                pusher.setMicMuted(selfMuted);
                pusher.setVideoEnabled(!selfCameraOff);
            }
        }
    }

    /**
     * A fire-and-forget call that passes a null callback.
     */
    private void sendControl(String uid, String action) { sendControl(uid, action, null); }

    /**
     * 经服务端接口下发会议控制（成员通过 meeting_control 信令在 handleControl 中消费）。
     * cb 为 null 时忽略结果。
     */
    private void sendControl(String uid, String action, ImCallback<Void> cb) {
        if (meetingId == null) return;
        // When the caller gives no callback, an ImCallback.Adapter is passed, so enqueue always
        // receives one.
        rest.enqueue(rest.api().meetingControl(meetingId, new ApiDtos.MeetingControlReq(uid, action)),
                cb != null ? cb : new ImCallback.Adapter<>());
    }

    private void onSignal(Signal s) {
        // Signals are ignored when no meeting is set or when the payload's meetingId differs from
        // this session's.
        if (meetingId == null || !meetingId.equals(s.str("meetingId"))) return;
        switch (s.type) {
            case "participant_joined": {
                String uid = s.str("uid");
                // A join signal for self is ignored, which keeps self out of peers.
                if (uid == null || uid.equals(selfUid)) break;
                MeetingParticipant p = new MeetingParticipant();
                p.uid = uid; p.pullUrl = s.str("pullUrl"); p.whepUrl = s.str("whepUrl"); p.nickname = s.str("nickname");
                // role is assigned only when the signal carries one. Otherwise
                // MeetingParticipant's default stays.
                if (s.str("role") != null) p.role = s.str("role");
                // A repeated join for the same uid replaces the earlier entry.
                peers.put(uid, p);
                String url = p.whepUrl != null ? p.whepUrl : p.pullUrl;
                if (url != null) media.onPeerStreamReady(meetingId, uid, url);
                if (listener != null) listener.onParticipantJoined(p);
                break;
            }
            case "participant_left": {
                String uid = s.str("uid");
                if (uid == null) break;
                peers.remove(uid);
                media.onPeerStreamEnded(meetingId, uid);
                if (listener != null) listener.onParticipantLeft(uid);
                break;
            }
            case "meeting_control":
                handleControl(s);
                break;
            case "screen_started": {
                String uid = s.str("uid");
                String url = s.str("whepUrl");
                // WHEP is preferred. The signal is ignored when it has neither URL or no uid.
                if (url == null) url = s.str("pullUrl");
                if (uid == null || url == null) break;
                // The sharer is recorded even when it is self, so isSelfSharing reflects server
                // broadcasts.
                screenSharerUid = uid;
                // 自己的分享流不拉取
                if (!uid.equals(selfUid)) media.onPeerStreamReady(meetingId, screenPeerId(uid), url);
                if (listener != null) listener.onScreenShareStarted(uid, url);
                break;
            }
            case "screen_stopped": {
                String uid = s.str("uid");
                if (uid == null) break;
                // Self's own screen was never registered as a peer stream, so there is nothing to
                // end for it.
                if (!uid.equals(selfUid)) media.onPeerStreamEnded(meetingId, screenPeerId(uid));
                // The tracked sharer is cleared only when it matches, so a stop for a stale sharer
                // does not erase a newer one.
                if (uid.equals(screenSharerUid)) screenSharerUid = null;
                if (listener != null) listener.onScreenShareStopped(uid);
                break;
            }
            case "meeting_end":
                // Media ends with reason "meeting_end". The listener gets the signal's reason, or
                // "meeting_end" if the signal has none.
                media.onMediaEnded(meetingId, "meeting_end");
                if (listener != null) listener.onMeetingEnded(s.str("reason") != null ? s.str("reason") : "meeting_end");
                break;
            default: break;
        }
    }

    /** 服务端广播的会议控制：主持人移交、针对自己的控制、他人状态变更 */
    private void handleControl(Signal s) {
        String action = s.str("action");
        String uid = s.str("uid");
        // Both action and uid must be present, or the control is ignored.
        if (action == null || uid == null) return;
        // 主持人移交（含自己成为主持人）
        if ("host_transferred".equals(action)) {
            // The device becoming host sets isHost; another uid becoming host clears it if it was set.
            if (uid.equals(selfUid)) { isHost = true; if (listener != null) listener.onHostChanged(true); }
            else if (isHost) { isHost = false; if (listener != null) listener.onHostChanged(false); }
            // The new host's peer entry, if known, has its role set to "host" and is reported as
            // changed.
            MeetingParticipant hp = peers.get(uid);
            if (hp != null) { hp.role = "host"; if (listener != null) listener.onParticipantStateChanged(hp); }
            return;
        }
        // Actions aimed at self change local flags and the listener, not the peers map.
        if (uid.equals(selfUid)) {
            // Media is ended with "kicked" before the listener hears about the kick.
            if ("kick".equals(action)) { media.onMediaEnded(meetingId, "kicked"); if (listener != null) listener.onKicked(); }
            else if ("camera_off".equals(action)) { selfCameraOff = true; if (listener != null) listener.onSelfCameraControl(true); }
            else if ("camera_on".equals(action)) { selfCameraOff = false; if (listener != null) listener.onSelfCameraControl(false); }
            else if ("mute".equals(action)) { if (listener != null) listener.onSelfMuteControl(true); }
            else if ("unmute".equals(action)) { if (listener != null) listener.onSelfMuteControl(false); }
            else if ("set_speaker".equals(action)) {
                // Self is never in peers, so when self becomes speaker this loop clears every
                // peer's speaker flag.
                speakerUid = uid;
                for (MeetingParticipant q : peers.values()) q.speaker = q.uid.equals(uid);
                applySpeakerTo3d(uid);
                if (listener != null) listener.onSpeakerChanged(uid);
            }
            return;
        }
        // Controls for uids not in peers are ignored.
        MeetingParticipant p = peers.get(uid);
        if (p == null) return;
        switch (action) {
            case "mute": p.muted = true; break;
            case "unmute": p.muted = false; break;
            case "camera_off": p.cameraOff = true; break;
            case "camera_on": p.cameraOff = false; break;
            case "hand_up": p.handRaised = true; break;
            case "hand_down": p.handRaised = false; break;
            // This mirrors the self branch. It returns early, so onParticipantStateChanged is not
            // sent and only onSpeakerChanged fires.
            case "set_speaker": {
                // 排他讲述人：本地 peers 表立即同步
                speakerUid = uid;
                for (MeetingParticipant q : peers.values()) q.speaker = q.uid.equals(uid);
                applySpeakerTo3d(uid);
                if (listener != null) listener.onSpeakerChanged(uid);
                return;
            }
            default: break;
        }
        // This is reached for every other action on a known peer, including unrecognised ones that
        // fell through the default case.
        if (listener != null) listener.onParticipantStateChanged(p);
    }
}
