/*
 * Runs a one-to-one audio/video call screen that dials, takes an incoming call, connects and ends
 * inside a single view. onViewCreated builds a WebRtcMediaDelegate and then a CallSession, an
 * audio controller and two SurfaceViewRenderers on top of it, and picks the starting state from
 * the parcelled config. Session callbacks and media callbacks both change uiState, and each change
 * is followed by applyState, which derives every bar's visibility from that one field. The call
 * counts as connected only when a peer video track arrives, which starts the timer. End events
 * stop the timer and hand closing to the host through ImCallListener.
 */
package com.bellemex.im.ui.call;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bellemex.im.ImSdk;
import com.bellemex.im.R;
import com.bellemex.im.core.ImActiveContext;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.media.ImAudioController;
import com.bellemex.im.media.MediaMode;
import com.bellemex.im.media.MediaTuningPolicy;
import com.bellemex.im.media.WebRtcMediaDelegate;
import com.bellemex.im.session.CallSession;
import com.bellemex.im.ui.ImResponsiveMediaFragment;
import com.bellemex.im.ui.ImWindowSize;
import com.bellemex.im.ui.internal.Avatars;
import com.bellemex.im.ui.internal.ImBeautySheet;
import com.bellemex.im.model.ImNames;
import com.bellemex.im.ui.media.ImMainStageRenderer;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * 单聊音视频通话 Fragment:一个界面完成「拨号 → 来电接听 → 通话中 → 挂断」,所有状态用 {@link UiState}
 * 切换显隐。
 * <p>
 * <b>生命周期</b>:{@code remove()} 本 Fragment(或其宿主 Activity {@code finish()})时,
 * {@link #onDestroyView()} 自动做完清理(停音频 → 取消媒体监听 → 释放 Session/Media/渲染视图)。
 * 通话结束通过 {@link ImCallListener#onCallEnded} 通知宿主收尾。
 */
public class ImCallFragment extends ImResponsiveMediaFragment {

    /**
     * Bundle key under which newInstance stores the parcelled config and onCreate reads it back.
     */
    private static final String ARG_CONFIG = "im_call_config";

    /**
     * DIAL shows the callee input and INCOMING the accept/reject bar, while OUTGOING, CONNECTING
     * and IN_CALL all show the call bar; only IN_CALL shows the timer.
     */
    private enum UiState { DIAL, OUTGOING, INCOMING, CONNECTING, IN_CALL }

    // ==================== 配置 ====================
    private ImCallConfig config;
    /**
     * Optional: every use is null-checked, so events are dropped while no host listener is set.
     */
    private ImCallListener callListener;
    /**
     * When set, renderPeerStage and clearPeerStage route the peer picture through this backend and
     * keep the peer SurfaceViewRenderer hidden.
     */
    private ImMainStageRenderer mainStageRenderer;

    // ==================== 通话能力 ====================
    private WebRtcMediaDelegate media;
    /**
     * Built on the same media delegate and released before it in onDestroyView.
     */
    private CallSession session;
    /**
     * Started in onViewCreated in video mode unless the call is audio-only, and stopped first in
     * onDestroyView.
     */
    private ImAudioController audio;

    // ==================== UI 子节点 ====================
    private View callBar;

    /**
     * Single source for which bars are shown: change it, then call applyState.
     */
    private UiState uiState = UiState.DIAL;
    /**
     * Kept non-null, since applyState writes it straight into the name text and the avatar
     * initial.
     */
    private String peerLabel = "";
    /**
     * Call id of the pending incoming call, from the config or from onIncomingCall; accept refuses
     * to run while it is null.
     */
    private String incomingSid;

    // ==================== 控件 ====================
    private FrameLayout mainStageContainer;  // 通用主画面容器(可由外部 renderer 提供视图)
    private SurfaceViewRenderer self;
    private SurfaceViewRenderer peer;
    @Nullable private View beautyButton;
    @Nullable private ImBeautySheet beautySheet;
    private TextView avatarText;             // 接听界面大头像(字母)
    private TextView name;
    private TextView status;
    private Chronometer timer;
    private EditText etCallee;
    private ImageView muteBtn;
    private ImageView camBtn;
    private TextView muteLabel;
    private TextView camLabel;
    private ImageView icSpeaker;        // 扬声器开关图标
    /**
     * micMuted starts false (mic live); camOn is reset from config.audioOnly in onViewCreated
     * before any button is drawn.
     */
    private boolean micMuted;
    private boolean camOn = true;

    // ==================== 视频轨 ====================
    private boolean selfInited;
    /**
     * Set once each renderer's init has run; sinks are added and renderers released only while
     * these are true.
     */
    private boolean peerInited;
    /**
     * Kept so onDestroyView can detach the self renderer as a sink.
     */
    private VideoTrack localTrack;
    /**
     * The track currently feeding the stage; clearPeerStage reads it to remove the old sink, so it
     * is nulled or replaced only afterwards.
     */
    private VideoTrack peerTrack;

    // ==================== 权限 / 监听 ====================

    public static ImCallFragment newInstance(ImCallConfig config) {
        // Config goes into the arguments Bundle, which Android restores when the fragment is
        // recreated.
        ImCallFragment f = new ImCallFragment();
        Bundle b = new Bundle();
        b.putParcelable(ARG_CONFIG, config);
        f.setArguments(b);
        return f;
    }

    /**
     * Each callback reads this field when it fires, so it can be set before or after the view
     * exists.
     */
    public void setCallListener(ImCallListener listener) { this.callListener = listener; }

    /** 自定义主画面渲染后端,必须在 Fragment 创建 View 之前设置。 */
    public void setMainStageRenderer(ImMainStageRenderer renderer) { this.mainStageRenderer = renderer; }

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the fragment reaches the started state.
     */
    private final ActivityResultLauncher<String[]> permLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), r -> {
                // The result map is ignored; both permissions are checked again, so preview starts
                // only if camera and mic are both granted.
                if (hasCameraMic()) startSelfPreview();
                else setStatus("需要摄像头/麦克风权限");
            });

    /**
     * Installed after both renderers are initialised and detached first in onDestroyView.
     */
    private final WebRtcMediaDelegate.Listener mediaListener = new WebRtcMediaDelegate.Listener() {
        @Override public void onLocalVideoTrack(VideoTrack track) {
            localTrack = track;
            // The sink is added only after self has been initialised; visibility follows camOn, so
            // an audio-only call keeps the preview hidden.
            if (selfInited) {
                track.addSink(self);
                self.setVisibility(camOn ? View.VISIBLE : View.GONE);
            }
        }
        @Override public void onPeerVideoTrack(String streamId, VideoTrack track) {
            // A different track replaces the old one, so the old sink is removed first; the same
            // track arriving again skips the clear.
            if (peerTrack != null && peerTrack != track) clearPeerStage();
            peerTrack = track;
            renderPeerStage(track);
            // Only the first peer track starts the timer; onConnected fires for every track.
            if (uiState != UiState.IN_CALL) onConnectedUi(streamId);   // 收到远端画面即视为通话已接通
            else if (callListener != null) callListener.onConnected(streamId);
        }
        // Hides the stage but leaves uiState and the running timer unchanged.
        @Override public void onPeerRemoved(String streamId) {
            clearPeerStage();
            peerTrack = null;
        }
    };

    private final CallSession.Listener sessionListener = new CallSession.Listener() {
        // The caller's uid becomes the display label before applyState draws it, and the status is
        // set after applyState.
        @Override public void onIncomingCall(String callId, String fromUid, MediaMode mode) {
            incomingSid = callId;
            peerLabel = ImNames.of(fromUid);
            uiState = UiState.INCOMING;
            applyState();
            setStatus("来电…");
        }
        @Override public void onAccepted() {
            // 被邀方确认已接听,进入接通流程(媒体协商中),直到远端首帧才亮"通话中"
            if (uiState != UiState.IN_CALL) {
                // The guard keeps a late acceptance from pulling IN_CALL back to CONNECTING once
                // the peer's video has already arrived.
                uiState = UiState.CONNECTING;
                applyState();
            }
            setStatus("对方已接听,正在接通…");
        }
        // Each terminal session outcome maps to endUi with a fixed reason text; onEnded passes the
        // session's own reason through.
        @Override public void onRejected() { endUi("对方已拒接"); }
        @Override public void onTimeout() { endUi("无人接听"); }
        @Override public void onBusy() { endUi("忙线中"); }
        @Override public void onEnded(String why) { endUi(why); }
        // Errors only update the status and notify the host; the call UI is not ended.
        @Override public void onError(ImException e) { reportError(e.getMessage()); }
    };

    // ==================== 生命周期 ====================

    @Override
    public void onCreate(@Nullable Bundle state) {
        super.onCreate(state);
        // A missing bundle or parcel falls back to a default dial config, so config is never null
        // after onCreate.
        config = getArguments() != null ? (ImCallConfig) getArguments().getParcelable(ARG_CONFIG) : null;
        if (config == null) config = ImCallConfig.dial().build();
        // Label precedence: explicit peerName, else a name from peerUid, else empty; e.g. empty
        // peerName and peerUid "u1" gives ImNames.of("u1").
        peerLabel = TextUtils.isEmpty(config.peerName) ? (TextUtils.isEmpty(config.peerUid) ? "" : ImNames.of(config.peerUid)) : config.peerName;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle state) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.im_fragment_call, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle state) {
        super.onViewCreated(v, state);
        // Keeps the display awake for as long as this view is attached.
        v.setKeepScreenOn(true);

        mainStageContainer = v.findViewById(R.id.im_call_main_stage);
        self = v.findViewById(R.id.im_call_self);
        peer = v.findViewById(R.id.im_call_peer);

        dialBar = v.findViewById(R.id.im_dial_bar);
        incomingBar = v.findViewById(R.id.im_incoming_bar);
        callBar = v.findViewById(R.id.im_call_bar);
        avatarText = v.findViewById(R.id.im_call_avatar_text);

        name = v.findViewById(R.id.im_call_name);
        status = v.findViewById(R.id.im_call_status);
        timer = v.findViewById(R.id.im_call_timer);
        etCallee = v.findViewById(R.id.im_et_callee);

        // 清"通话未接"角标(进通话页即视为已点开)
        ImSdk.client().callLogs().clearMissed();

        // ---- 音视频管线 ----
        media = ImSdk.client().newWebRtcMediaDelegate();
        // The sheet is hosted by the root cast to FrameLayout; its open/close callback hides the
        // call bar and beauty button while open, and on close restores them by the same rules
        // applyState uses.
        beautyButton = v.findViewById(R.id.im_call_beauty);
        beautySheet = new ImBeautySheet((FrameLayout) v, media, open -> {
            if (callBar != null) {
                callBar.setVisibility(open || uiState == UiState.DIAL || uiState == UiState.INCOMING
                        ? View.GONE : View.VISIBLE);
            }
            if (beautyButton != null) {
                beautyButton.setVisibility(open || !camOn || uiState == UiState.DIAL || uiState == UiState.INCOMING
                        ? View.GONE : View.VISIBLE);
            }
        });
        beautySheet.updateLayout(currentWindowSize());
        beautyButton.setOnClickListener(x -> beautySheet.toggle());
        // Layout is applied now only if the base class already knows a window size; later changes
        // arrive through onWindowSizeChanged.
        if (currentWindowSize() != null) applyResponsiveLayout(currentWindowSize());

        // Both renderers draw with the media delegate's EGL context, so media must exist before
        // init; self is set to draw above the peer surface and is mirrored.
        self.init(media.eglContext(), null);
        self.setZOrderMediaOverlay(true);
        self.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
        self.setMirror(true);
        selfInited = true;
        peer.init(media.eglContext(), null);
        peer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
        peerInited = true;
        // Runs after both renderers are initialised, so a custom stage is ready before any peer
        // track can be rendered.
        installMainStageRenderer(v);

        media.setListener(mediaListener);
        // Created only after media and its listener exist, since the session takes the media
        // delegate.
        session = ImSdk.client().newCallSession(media);
        session.setListener(sessionListener);

        // ---- 音频 ----
        camOn = !config.audioOnly;
        // camOn is set before audio starts and before applyCamButton, so the audio mode and
        // initial icons match the config.
        audio = new ImAudioController(requireContext());
        audio.start(!config.audioOnly);
        icSpeaker = v.findViewById(R.id.im_btn_speaker);
        // Speaker toggling is ignored while a headset is connected.
        icSpeaker.setOnClickListener(x -> {
            if (audio != null && !audio.isHeadsetConnected()) audio.toggleSpeaker();
        });
        audio.setListener((route, headset) -> updateSpeakerIcon(route));
        // Draws the current route now instead of waiting for the first route callback.
        updateSpeakerIcon(audio.currentRoute());

        // ---- 按钮绑定 ----
        v.findViewById(R.id.im_btn_dial).setOnClickListener(x -> dial(etCallee.getText().toString().trim()));
        v.findViewById(R.id.im_btn_accept).setOnClickListener(x -> accept());
        v.findViewById(R.id.im_btn_reject).setOnClickListener(x -> reject());
        v.findViewById(R.id.im_btn_hangup).setOnClickListener(x -> hangup());
        muteBtn = v.findViewById(R.id.im_btn_mute); muteLabel = v.findViewById(R.id.im_btn_mute_label);
        camBtn = v.findViewById(R.id.im_btn_cam); camLabel = v.findViewById(R.id.im_btn_cam_label);
        muteBtn.setOnClickListener(x -> toggleMute());
        camBtn.setOnClickListener(x -> toggleCam());
        // Must run after camBtn and camLabel are looked up; it returns early while camBtn is null.
        applyCamButton();
        v.findViewById(R.id.im_btn_switch_cam).setOnClickListener(x -> { if (media != null) media.switchCamera(); });

        // ---- 初始状态 ----
        if (config.isIncoming()) {
            // prepareIncoming runs only when an id exists; without one, accept later reports the
            // missing call info.
            incomingSid = config.incomingSid;
            uiState = UiState.INCOMING;
            // 接听端在手动 accept 前先 prepareIncoming
            if (incomingSid != null) session.prepareIncoming(incomingSid, config.peerUid);
        } else {
            // A config carrying a peer uid skips DIAL and dials automatically below; without one
            // the user types the callee.
            uiState = TextUtils.isEmpty(config.peerUid) ? UiState.DIAL : UiState.OUTGOING;
        }
        applyState();
        if (config.isIncoming()) setStatus("来电…");

        // Preview starts now if already granted, otherwise from the permission result callback.
        if (hasCameraMic()) startSelfPreview();
        else permLauncher.launch(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});

        // 预填直接呼出
        if (uiState == UiState.OUTGOING) dial(config.peerUid);
        // 记录当前通话对端
        ImActiveContext.setActiveCallPeer(config.peerUid);
    }

    /**
     * Shows the speaker icon for SPEAKER and the earpiece icon for any other route.
     */
    private void updateSpeakerIcon(@NonNull com.bellemex.im.media.ImAudioController.Route route) {
        if (icSpeaker == null) return;
        icSpeaker.setImageResource(route == com.bellemex.im.media.ImAudioController.Route.SPEAKER
                ? R.drawable.ic_volume_up : R.drawable.ic_volume_earpiece);
    }

    @Override
    public void onDestroyView() {
        // 拿掉 Fragment 时做完清理:
        if (audio != null) audio.stop();
        // Audio stops first; the media listener is removed before teardown so no track callback
        // reaches views being released, sinks come off before renderers are released, the session
        // goes before the media it was built on, and resetting the init flags makes the renderer
        // release run at most once.
        ImActiveContext.setActiveCallPeer(null);
        if (media != null) media.setListener(null);
        if (localTrack != null && self != null) { try { localTrack.removeSink(self); } catch (Exception ignore) {} }
        clearPeerStage();
        if (session != null) session.release();
        if (mainStageRenderer != null) {
            mainStageRenderer.release();
            mainStageRenderer = null;
        }
        if (media != null) { media.release(); }
        if (selfInited && self != null) { self.release(); selfInited = false; }
        if (peerInited && peer != null) { peer.release(); peerInited = false; }
        localTrack = null;
        peerTrack = null;
        super.onDestroyView();
    }

    // ==================== 操作 ====================

    /** 开本地预览。 */
    private void startSelfPreview() {
        // The call scenario is set before capture begins.
        media.setScenario(MediaTuningPolicy.Scenario.CALL);
        media.startCapture();
        // In audio-only mode capture still starts, but the camera is disabled and the preview
        // hidden.
        if (!camOn) { if (media != null) media.setCamEnabled(false); self.setVisibility(View.GONE); }
        else self.setVisibility(View.VISIBLE);
    }

    private void dial(String callee) {
        // An empty callee only shows a hint and leaves the state unchanged.
        if (TextUtils.isEmpty(callee)) { setStatus("请输入对方账号"); return; }
        // config.peerName wins over a name derived from the typed callee.
        peerLabel = TextUtils.isEmpty(config.peerName) ? ImNames.of(callee) : config.peerName;
        uiState = UiState.OUTGOING;
        applyState();
        setStatus("正在呼叫…");
        session.invite(callee, MediaMode.NORMAL, new ImCallback<String>() {
            // Success only refreshes the status; the move to CONNECTING or IN_CALL comes from the
            // session and media listeners.
            @Override public void onSuccess(String callId) { setStatus("正在呼叫…"); }
            @Override public void onError(ImException e) { reportError(e.getMessage()); }
        });
    }

    private void accept() {
        Log.i("CallDiag", "accept click incomingSid=" + incomingSid);
        // Without a call id the error is reported and the state stays INCOMING.
        if (incomingSid == null) { reportError("来电信息缺失,无法接听"); return; }
        setStatus("接听中…");
        session.accept(incomingSid, new ImCallback<Void>() {
            @Override public void onSuccess(Void v) {
                Log.i("CallDiag", "accept OK");
                // Fragment 已 detach 时丢弃这次 UI 更新。
                if (!isAdded()) return;
                // The media layer is still negotiating at this point; IN_CALL follows only from
                // the first peer track.
                uiState = UiState.CONNECTING;
                applyState();
                setStatus("正在接通…");
            }
            @Override public void onError(ImException e) {
                Log.w("CallDiag", "accept ERR " + e.getMessage());
                // On failure the state stays INCOMING, so the accept bar remains usable.
                reportError("接听失败:" + e.getMessage());
            }
        });
    }

    private void reject() {
        // The session is told only when an id is known, but the UI ends either way with reason
        // "rejected".
        if (incomingSid != null) session.reject(incomingSid, null);
        endUi("rejected");
    }

    private void hangup() {
        // The hangup result is not awaited; the UI ends at once with reason "hangup".
        session.hangup(null);
        endUi("hangup");
    }

    private void toggleMute() {
        // The flag holds "muted" while media takes "enabled", hence the negation.
        micMuted = !micMuted;
        if (media != null) media.setMicEnabled(!micMuted);
        muteBtn.setImageResource(micMuted ? R.drawable.im_ic_mic_off : R.drawable.im_ic_mic);
        muteLabel.setText(micMuted ? "已静音" : "静音");
    }

    private void toggleCam() {
        camOn = !camOn;
        if (media != null) media.setCamEnabled(camOn);
        // Turning the camera off also closes the beauty sheet; the button follows the same rule as
        // applyState.
        if (!camOn && beautySheet != null) beautySheet.hide();
        if (beautyButton != null) {
            beautyButton.setVisibility(camOn && uiState != UiState.DIAL && uiState != UiState.INCOMING
                    ? View.VISIBLE : View.GONE);
        }
        self.setVisibility(camOn ? View.VISIBLE : View.GONE);
        applyCamButton();
    }

    private void applyCamButton() {
        if (camBtn == null) return;
        // Icon and label both follow camOn.
        camBtn.setImageResource(camOn ? R.drawable.im_ic_call_video : R.drawable.im_ic_cam_off);
        camLabel.setText(camOn ? "摄像头" : "已关闭");
    }

    // ==================== 通话态 ====================

    private void onConnectedUi(String streamId) {
        uiState = UiState.IN_CALL;
        applyState();
        setStatus(null);
        // The timer base is the moment the first peer track arrived, so elapsed time counts from
        // there.
        timer.setBase(SystemClock.elapsedRealtime());
        timer.start();
        timer.setVisibility(View.VISIBLE);
        if (callListener != null) callListener.onConnected(streamId);
    }

    private void endUi(String reason) {
        // Stops the timer and clears the stage but leaves uiState as it is; the host decides what
        // happens next.
        timer.stop();
        clearPeerStage();
        // 不在此 finish(),由宿主收到 callListener.onCallEnded 后收尾。
        if (callListener != null) callListener.onCallEnded(reason);
    }

    private void installMainStageRenderer(@NonNull View root) {
        // Does nothing without both a renderer and a container, so the default peer
        // SurfaceViewRenderer path stays in use.
        if (mainStageRenderer == null || mainStageContainer == null) return;

        View view = mainStageRenderer.view();
        ViewGroup oldParent = view.getParent() instanceof ViewGroup ? (ViewGroup) view.getParent() : null;
        // A view can have only one parent, so it is detached from any earlier parent before being
        // added here.
        if (oldParent != null) oldParent.removeView(view);
        mainStageContainer.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        View controls = mainStageRenderer.controlsView();
        // The controls overlay is added only when the root is a FrameLayout, pinned top-start at
        // 18dp top and 14dp left.
        if (controls != null && root instanceof FrameLayout) {
            ViewGroup controlsParent = controls.getParent() instanceof ViewGroup ? (ViewGroup) controls.getParent() : null;
            if (controlsParent != null) controlsParent.removeView(controls);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.START);
            lp.topMargin = dp(18);
            lp.leftMargin = dp(14);
            ((FrameLayout) root).addView(controls, lp);
        }

        // Hidden until the first peer track arrives, then given the media delegate.
        mainStageRenderer.setVisible(false);
        mainStageRenderer.onMediaReady(media);
    }

    private void renderPeerStage(@NonNull VideoTrack track) {
        // With a custom renderer, the track goes to it unmirrored and the SurfaceView stays
        // hidden.
        if (mainStageRenderer != null) {
            if (peer != null) peer.setVisibility(View.GONE);
            mainStageRenderer.setSourceFormat(null);
            mainStageRenderer.setVisible(true);
            mainStageRenderer.render(track, false);
            return;
        }
        // Without a custom renderer, the track is drawn only once the peer renderer has been
        // initialised.
        if (!peerInited || peer == null) return;
        peer.setMirror(false);
        track.addSink(peer);
        peer.setVisibility(View.VISIBLE);
    }

    /**
     * Only the SurfaceView path removes a sink, and only while peerTrack is still set; the peer
     * view is hidden in both paths.
     */
    private void clearPeerStage() {
        if (mainStageRenderer != null) {
            mainStageRenderer.clear();
            mainStageRenderer.setVisible(false);
        } else if (peerTrack != null && peer != null) {
            try { peerTrack.removeSink(peer); } catch (Exception ignore) {}
        }
        if (peer != null) peer.setVisibility(View.GONE);
    }

    // ==================== 多状态显隐 ====================

    private View dialBar, incomingBar;

    private void applyState() {
        // Name and avatar are redrawn on every state change, so a label updated before the call
        // picks up the new name.
        name.setText(peerLabel);
        avatarText.setText(Avatars.initial(peerLabel));
        boolean connected = uiState == UiState.IN_CALL;
        dialBar.setVisibility(uiState == UiState.DIAL ? View.VISIBLE : View.GONE);
        incomingBar.setVisibility(uiState == UiState.INCOMING ? View.VISIBLE : View.GONE);
        // The call bar shows for OUTGOING, CONNECTING and IN_CALL; DIAL and INCOMING hide it.
        callBar.setVisibility((uiState == UiState.OUTGOING || uiState == UiState.CONNECTING || connected)
                ? View.VISIBLE : View.GONE);
        timer.setVisibility(connected ? View.VISIBLE : View.GONE);
        // The beauty button needs the camera on and a state past dialing or ringing.
        beautyButton.setVisibility(camOn && uiState != UiState.DIAL && uiState != UiState.INCOMING
                ? View.VISIBLE : View.GONE);
    }

    private boolean hasCameraMic() {
        // True only if both camera and microphone are granted.
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void setStatus(@Nullable String s) {
        // Null or empty hides the line, which is how onConnectedUi clears it.
        if (TextUtils.isEmpty(s)) { status.setVisibility(View.GONE); }
        else { status.setText(s); status.setVisibility(View.VISIBLE); }
    }

    private void reportError(@Nullable String msg) {
        // An empty message shows the default text locally, but the host gets "error" only for
        // null; an empty string is passed through unchanged.
        setStatus(TextUtils.isEmpty(msg) ? "出错了" : msg);
        if (callListener != null) callListener.onError(msg == null ? "error" : msg);
    }

    @Override
    protected void onWindowSizeChanged(@NonNull ImWindowSize.Spec oldSpec,
                                       @NonNull ImWindowSize.Spec newSpec) {
        // Keeps the beauty sheet and the preview size in step with the new window size.
        if (beautySheet != null) beautySheet.updateLayout(newSpec);
        applyResponsiveLayout(newSpec);
    }

    private void applyResponsiveLayout(@NonNull ImWindowSize.Spec spec) {
        boolean landscape = spec.orientation == ImWindowSize.Orientation.LANDSCAPE;
        // Only applied when self sits in a FrameLayout; e.g. at density 2.0, landscape gives
        // 320x200 px and portrait 208x296 px, with 28 px margins.
        ViewGroup.LayoutParams raw = self.getLayoutParams();
        if (raw instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) raw;
            lp.width = dp(landscape ? 160 : 104);
            lp.height = dp(landscape ? 100 : 148);
            lp.topMargin = dp(14);
            lp.rightMargin = dp(14);
            self.setLayoutParams(lp);
        }
    }

    private int dp(int dp) {
        // Rounds to the nearest pixel; e.g. 14dp at density 2.625 is 36.75, which becomes 37.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
