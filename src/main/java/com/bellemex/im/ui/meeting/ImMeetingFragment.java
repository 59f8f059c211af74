/*
 * Runs a meeting screen in stages. A preview lets the user toggle mic and camera locally;
 * permissions are checked next, then the meeting is created or joined through MeetingSession, and
 * finally the live stage is shown. onViewCreated builds the media and the session on one
 * WebRtcMediaDelegate. Callbacks from the session, media and connection mostly post to the main
 * Handler, which updates the tile and track maps and then calls refreshStage, refreshRoster or
 * applyControls. The joining, inMeeting and closed flags order the flow, and onDestroyView removes
 * queued work and listeners before releasing the session, renderers and media.
 */
package com.bellemex.im.ui.meeting;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bellemex.im.ImSdk;
import com.bellemex.im.R;
import com.bellemex.im.core.ConnectionListener;
import com.bellemex.im.core.ConnectionState;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.media.ImAudioController;
import com.bellemex.im.media.MediaMode;
import com.bellemex.im.media.MediaTuningPolicy;
import com.bellemex.im.media.WebRtcMediaDelegate;
import com.bellemex.im.model.ChatMessage;
import com.bellemex.im.model.ImNames;
import com.bellemex.im.model.MeetingParticipant;
import com.bellemex.im.session.MeetingSession;
import com.bellemex.im.ui.ImResponsiveMediaFragment;
import com.bellemex.im.ui.ImWindowSize;
import com.bellemex.im.ui.internal.Avatars;
import com.bellemex.im.ui.internal.ImBeautySheet;
import com.bellemex.im.ui.media.ImMainStageRenderer;
import com.bellemex.im.wkim.ChatListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * 视频会议 Fragment：入会前预览（麦克风/摄像头开关）→ 建会或入会 → 主讲/宫格舞台、成员列表、
 * 会议聊天、屏幕共享与“更多”菜单（{@link MeetingMoreSheet}）。
 *
 * <p>会议状态与事件来自 {@link MeetingSession}，媒体由 {@link WebRtcMediaDelegate} 负责；
 * 远端画面用 {@link VideoTileView}，主讲画面可由宿主的 {@link ImMainStageRenderer} 接管。
 */
public class ImMeetingFragment extends ImResponsiveMediaFragment implements MeetingMoreSheet.Listener {

    /**
     * Bundle key under which the parcelable config is stored.
     */
    private static final String ARG_CONFIG = "im_meeting_config";

    /**
     * Config travels in the arguments Bundle so it survives fragment recreation.
     */
    public static ImMeetingFragment newInstance(ImMeetingConfig config) {
        ImMeetingFragment f = new ImMeetingFragment();
        Bundle b = new Bundle();
        b.putParcelable(ARG_CONFIG, config);
        f.setArguments(b);
        return f;
    }

    /**
     * Read from the arguments in onViewCreated, not in onCreate.
     */
    private ImMeetingConfig config;
    private ImMeetingListener meetingListener;
    private ImMainStageRenderer mainStageRenderer;

    private WebRtcMediaDelegate media;
    private MeetingSession session;
    private ImAudioController audio;
    private ImBeautySheet beautySheet;
    private String selfUid;

    private View preview;
    private View topBar;
    private View controlBar;
    private View rosterPanel;
    private View chatPanel;
    private View galleryScroll;
    private View rosterColumn;
    private View mainChip;
    private FrameLayout speakerView;
    private FrameLayout screenView;
    private GridLayout galleryGrid;
    private LinearLayout rosterStack;
    private LinearLayout rosterList;
    private TextView codeView;
    private TextView timerView;
    private TextView statusView;
    private TextView shareBanner;
    private TextView reconnectView;
    private TextView stageHint;
    private TextView mainAvatar;
    private TextView mainName;
    private TextView lblMute;
    private TextView lblCamera;
    private TextView rosterCount;
    private TextView btnMuteAll;
    private TextView chatLog;
    private EditText etChat;
    private ImageView icMute;
    private ImageView icCamera;
    private ImageView icShare;
    private ImageView mainMuteIcon;
    private ImageView micIndicatorIcon;
    private ImageView rosterChevron;
    private ImageView icPrevMic;
    private ImageView icPrevCam;

    private SurfaceViewRenderer selfRenderer;
    private SurfaceViewRenderer mainRenderer;
    private SurfaceViewRenderer screenRenderer;

    /** 远端卡片，按入会顺序；主讲模式下在成员栏，宫格模式下在宫格里。 */
    private final Map<String, VideoTileView> tiles = new LinkedHashMap<>();
    /**
     * Remote camera tracks by uid. Screen-share tracks are never stored here; they live in
     * screenTrack.
     */
    private final Map<String, VideoTrack> tracks = new HashMap<>();
    private VideoTrack localTrack;
    private VideoTrack screenTrack;
    /**
     * Track currently on the main stage. refreshStage compares it by reference so that an
     * unchanged track is not re-attached.
     */
    private VideoTrack mainTrack;
    /** 点选上主画面的成员；null 时依次取讲述人、第一位成员。 */
    private String pinnedUid;

    /**
     * Set while create or join is in flight, so a second tap or a late permission result cannot
     * start another.
     */
    private boolean joining;
    private boolean inMeeting;
    /**
     * Once set it never clears, so close notifies the listener at most once and a join that
     * finishes late is ignored.
     */
    private boolean closed;
    private boolean muted;
    private boolean cameraOff;
    private boolean galleryMode;
    /**
     * Only the self renderer is mirrored; remote and screen renderers never are.
     */
    private boolean mirror = true;
    private boolean speakerOn = true;
    private boolean handRaised;
    private boolean sharing;
    private boolean barsHidden;
    private boolean rosterStackOpen = true;

    /**
     * elapsedRealtime base, so changes to the wall clock do not affect the timer.
     */
    private long startedAt;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself each second until the fragment detaches or inMeeting clears. Minutes do
     * not wrap at 60: 125 s shows "02:05" and 3725 s shows "62:05".
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (!isAdded() || !inMeeting) return;
            long sec = (SystemClock.elapsedRealtime() - startedAt) / 1000;
            timerView.setText(String.format(Locale.getDefault(), "%02d:%02d", sec / 60, sec % 60));
            main.postDelayed(this, 1000);
        }
    };

    /**
     * Registered as field initialisers, because the Activity Result API needs registration before
     * the fragment is started.
     */
    private final ActivityResultLauncher<String[]> permLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), r -> {
                // The result map is ignored; permissions are checked again, so a denied camera
                // still allows joining while cameraOff is set.
                if (hasPermissions()) startMeeting();
                else toast("需要麦克风/摄像头权限才能入会");
            });

    private final ActivityResultLauncher<android.content.Intent> screenLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
                // A cancelled consent dialog, or a session that is already gone, does nothing.
                if (r.getResultCode() != Activity.RESULT_OK || r.getData() == null || session == null) return;
                // The foreground service must run before the projection is used.
                ScreenShareService.start(requireContext());
                // The projection result is handed to the session before sharing is requested.
                session.setScreenPermission(r.getResultCode(), r.getData());
                session.startScreenShare(new ImCallback<String>() {
                    @Override public void onSuccess(String streamId) {
                        // sharing is set even when the fragment has detached, so onDestroyView can
                        // still stop the service.
                        main.post(() -> { sharing = true; if (isAdded()) applyControls(); });
                    }
                    @Override public void onError(ImException e) {
                        main.post(() -> {
                            // Undoes the service start above when the share fails.
                            if (isAdded()) ScreenShareService.stop(requireContext());
                            reportError(e.getMessage());
                        });
                    }
                });
            });

    /** Enabled only while in the meeting, so back then asks before leaving. */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(false) {
        // Back routes to the same dialog as the leave button.
        @Override public void handleOnBackPressed() { showExitDialog(); }
    };

    public void setMeetingListener(ImMeetingListener listener) { this.meetingListener = listener; }

    /** 自定义主画面渲染后端，必须在 Fragment 创建 View 之前设置。 */
    public void setMainStageRenderer(ImMainStageRenderer renderer) { this.mainStageRenderer = renderer; }

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.im_fragment_meeting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // The config is re-read from the arguments each time the view is created.
        config = getArguments() != null ? getArguments().getParcelable(ARG_CONFIG) : null;
        // Missing arguments fall back to creating a meeting, so config is never null after this.
        if (config == null) config = ImMeetingConfig.create().build();
        // Used to keep the local user out of the tiles and to filter echoes of its own chat lines.
        selfUid = ImSdk.client().selfUid();
        // Keeps the display awake while this view is attached.
        v.setKeepScreenOn(true);

        preview = v.findViewById(R.id.mtgPreview);
        topBar = v.findViewById(R.id.mtgTopBar);
        controlBar = v.findViewById(R.id.controlBar);
        rosterPanel = v.findViewById(R.id.rosterPanel);
        chatPanel = v.findViewById(R.id.chatPanel);
        galleryScroll = v.findViewById(R.id.galleryScroll);
        rosterColumn = v.findViewById(R.id.rosterColumn);
        mainChip = v.findViewById(R.id.mainChip);
        speakerView = v.findViewById(R.id.speakerView);
        screenView = v.findViewById(R.id.screenView);
        galleryGrid = v.findViewById(R.id.galleryGrid);
        rosterStack = v.findViewById(R.id.rosterStack);
        rosterList = v.findViewById(R.id.rosterList);
        codeView = v.findViewById(R.id.mtgCode);
        timerView = v.findViewById(R.id.mtgTimer);
        statusView = v.findViewById(R.id.tvMeetingStatus);
        shareBanner = v.findViewById(R.id.mtgShareBanner);
        reconnectView = v.findViewById(R.id.tvReconnect);
        stageHint = v.findViewById(R.id.tvStageHint);
        mainAvatar = v.findViewById(R.id.mainAvatar);
        mainName = v.findViewById(R.id.mainName);
        lblMute = v.findViewById(R.id.lblMute);
        lblCamera = v.findViewById(R.id.lblCamera);
        rosterCount = v.findViewById(R.id.rosterCount);
        btnMuteAll = v.findViewById(R.id.btnMuteAll);
        chatLog = v.findViewById(R.id.tvChatLog);
        etChat = v.findViewById(R.id.etChat);
        icMute = v.findViewById(R.id.icMute);
        icCamera = v.findViewById(R.id.icCamera);
        icShare = v.findViewById(R.id.icShare);
        mainMuteIcon = v.findViewById(R.id.mainMuteIcon);
        micIndicatorIcon = v.findViewById(R.id.micIndicatorIcon);
        rosterChevron = v.findViewById(R.id.rosterChevron);
        icPrevMic = v.findViewById(R.id.icPrevMic);
        icPrevCam = v.findViewById(R.id.icPrevCam);

        // 媒体与会话：会话建在同一个媒体实例上。
        media = ImSdk.client().newWebRtcMediaDelegate();
        media.setScenario(MediaTuningPolicy.Scenario.MEETING);
        // The self renderer is created as the overlay, so it draws above the stage and gets
        // mirrored.
        selfRenderer = newRenderer(true);
        ((FrameLayout) v.findViewById(R.id.mtgSelfPip)).addView(selfRenderer, 0, matchParent());
        screenRenderer = newRenderer(false);
        screenRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        screenView.addView(screenRenderer, matchParent());
        // Needs media to exist, because renderers take its EGL context and a host renderer
        // receives onMediaReady.
        installMainStage();
        // The control bar hides while the beauty sheet is showing. When the sheet closes, the bar
        // comes back only if the user had not hidden the bars.
        beautySheet = new ImBeautySheet((FrameLayout) v, media, showing ->
                controlBar.setVisibility(showing || barsHidden ? View.GONE : View.VISIBLE));
        beautySheet.updateLayout(currentWindowSize());

        // Every listener is set before any session or media call, so no early event is missed.
        session = ImSdk.client().newMeetingSession(media);
        session.setListener(sessionListener);
        session.addChatListener(chatListener);
        media.setListener(mediaListener);
        audio = new ImAudioController(requireContext());
        // Removed again in onDestroyView.
        ImSdk.client().wkim().addConnectionListener(connectionListener);

        // ---- 预览 ----
        ((TextView) v.findViewById(R.id.mtgPreviewTitle)).setText(
                config.isCreate() ? R.string.meeting_preview_create : R.string.meeting_preview_join);
        // The preview toggles only flip flags; startMeeting applies them to media, and
        // enterMeeting reports them to the session.
        v.findViewById(R.id.mtgPrevMic).setOnClickListener(x -> { muted = !muted; applyControls(); });
        v.findViewById(R.id.mtgPrevCam).setOnClickListener(x -> { cameraOff = !cameraOff; applyControls(); });
        v.findViewById(R.id.mtgPrevEnter).setOnClickListener(x -> ensurePermissions());
        preview.setVisibility(View.VISIBLE);
        statusView.setText(config.title);
        // Shows the code from the config until enterMeeting replaces it with the server's code.
        if (!TextUtils.isEmpty(config.code)) codeView.setText(getString(R.string.meeting_code_prefix) + config.code);

        // ---- 控制条与面板 ----
        v.findViewById(R.id.btnMute).setOnClickListener(x -> toggleMute());
        v.findViewById(R.id.btnCamera).setOnClickListener(x -> toggleCamera());
        v.findViewById(R.id.btnShare).setOnClickListener(x -> toggleShare());
        // The roster is rebuilt before toggling, so the panel opens with current counts and flags.
        v.findViewById(R.id.btnPeople).setOnClickListener(x -> {
            refreshRoster();
            rosterPanel.setVisibility(rosterPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });
        v.findViewById(R.id.btnRosterClose).setOnClickListener(x -> rosterPanel.setVisibility(View.GONE));
        v.findViewById(R.id.btnChat).setOnClickListener(x ->
                chatPanel.setVisibility(chatPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        v.findViewById(R.id.btnToggleChat).setOnClickListener(x -> chatPanel.setVisibility(View.GONE));
        // The sheet gets a snapshot of the current toggles; changes come back through the
        // MeetingMoreSheet.Listener methods below.
        v.findViewById(R.id.btnMore).setOnClickListener(x ->
                MeetingMoreSheet.newInstance(mirror, speakerOn, handRaised, galleryMode)
                        .show(getChildFragmentManager(), "meeting_more"));
        v.findViewById(R.id.btnLeave).setOnClickListener(x -> showExitDialog());
        v.findViewById(R.id.mtgInviteShare).setOnClickListener(x -> {
            // Invites can be shared only after the meeting code is known.
            if (inMeeting && meetingListener != null) meetingListener.onShareInvite(meetingCode());
        });
        v.findViewById(R.id.mtgInfoPill).setOnClickListener(x -> copyCode());
        v.findViewById(R.id.stageTapArea).setOnClickListener(x -> toggleBars());
        v.findViewById(R.id.rosterToggle).setOnClickListener(x -> {
            rosterStackOpen = !rosterStackOpen;
            rosterStack.setVisibility(rosterStackOpen ? View.VISIBLE : View.GONE);
            rosterChevron.setRotation(rosterStackOpen ? 0f : 180f);
        });
        // Visible only to the host; applyControls sets the visibility.
        btnMuteAll.setOnClickListener(x -> { if (session != null) session.muteAll(); });
        // Returning false for other IME actions lets the default handling run.
        etChat.setOnEditorActionListener((tv, actionId, ev) -> {
            if (actionId != EditorInfo.IME_ACTION_SEND) return false;
            sendChat();
            return true;
        });
        // Registered with the view lifecycle, so it goes away with the view.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backCallback);
        // Initial render of every control and of an empty stage.
        applyControls();
        refreshStage();
    }

    private SurfaceViewRenderer newRenderer(boolean overlay) {
        SurfaceViewRenderer r = new SurfaceViewRenderer(requireContext());
        // Each renderer shares the media EGL context and is initialised before any track can add
        // it as a sink.
        r.init(media.eglContext(), null);
        r.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        // The self picture-in-picture draws above the full-size stage surfaces.
        if (overlay) r.setZOrderMediaOverlay(true);
        // Only the overlay renderer mirrors, and only while mirror is on.
        r.setMirror(overlay && mirror);
        return r;
    }

    private static FrameLayout.LayoutParams matchParent() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    /** 主画面：宿主给了渲染器就由它上屏，否则用内置 SurfaceViewRenderer。 */
    private void installMainStage() {
        // Index 0 places the renderer beneath the chip, avatar and mute overlays that sit in
        // speakerView.
        if (mainStageRenderer == null) {
            mainRenderer = newRenderer(false);
            speakerView.addView(mainRenderer, 0, matchParent());
            return;
        }
        View view = mainStageRenderer.view();
        // A view can have only one parent, so detach it from any previous one before adding it.
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        // Also at index 0, so the host's view sits beneath the stage overlays while its controls
        // are added on top.
        speakerView.addView(view, 0, matchParent());
        View controls = mainStageRenderer.controlsView();
        if (controls != null) {
            if (controls.getParent() instanceof ViewGroup) ((ViewGroup) controls.getParent()).removeView(controls);
            speakerView.addView(controls, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }
        // Hidden until a peer track reaches the main stage.
        mainStageRenderer.setVisible(false);
        // The host renderer gets the media instance once its views are in place.
        mainStageRenderer.onMediaReady(media);
    }

    // ================= 权限 → 建会/入会 =================

    private boolean hasPermissions() {
        // The camera permission is needed only when joining with the camera on.
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED
                && (cameraOff || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Asks for both permissions even with the camera off, because hasPermissions in the result
     * callback decides what is really needed.
     */
    private void ensurePermissions() {
        if (hasPermissions()) startMeeting();
        else permLauncher.launch(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
    }

    private void startMeeting() {
        // Protects against double taps and against a permission result that arrives after join
        // started or the view detached.
        if (!isAdded() || joining || inMeeting) return;
        joining = true;
        preview.setVisibility(View.GONE);
        // Capture starts before create or join. Turning the camera off disables only the camera
        // track, so toggling it on later needs no restart.
        audio.start(speakerOn);
        media.startCapture();
        media.setMicEnabled(!muted);
        if (cameraOff) media.setCamEnabled(false);
        if (config.isCreate()) {
            // Creates the meeting with an empty invite list.
            session.create(MediaMode.NORMAL, config.title, new ArrayList<>(), new ImCallback<String>() {
                // SDK callbacks may arrive off the main thread, so both outcomes are posted.
                @Override public void onSuccess(String meetingId) { main.post(() -> enterMeeting()); }
                @Override public void onError(ImException e) { main.post(() -> failJoin(e)); }
            });
            return;
        }
        ImCallback<List<MeetingParticipant>> joined = new ImCallback<List<MeetingParticipant>>() {
            @Override public void onSuccess(List<MeetingParticipant> participants) { main.post(() -> enterMeeting()); }
            @Override public void onError(ImException e) { main.post(() -> failJoin(e)); }
        };
        // A meeting id (from an invite) joins by id; otherwise the typed meeting code is used.
        if (!TextUtils.isEmpty(config.meetingId)) session.join(config.meetingId, MediaMode.NORMAL, joined);
        else session.joinByCode(config.code, MediaMode.NORMAL, joined);
    }

    /**
     * A failed create or join closes the whole screen through the listener.
     */
    private void failJoin(ImException e) {
        joining = false;
        reportError(e.getMessage());
        close();
    }

    private void enterMeeting() {
        // A join that completes after close is ignored.
        if (!isAdded() || closed) return;
        joining = false;
        inMeeting = true;
        // From here on, back asks before leaving.
        backCallback.setEnabled(true);
        // Others learn the state the user picked on the preview.
        if (muted) session.muteSelf(true);
        if (cameraOff) session.setCameraOff(true);
        codeView.setText(getString(R.string.meeting_code_prefix) + meetingCode());
        // Participants already present get tiles; bindTile skips the local user.
        for (MeetingParticipant p : session.participants()) {
            ImNames.put(p.uid, p.nickname);
            bindTile(p);
        }
        startedAt = SystemClock.elapsedRealtime();
        // Posting at once shows 00:00 right away instead of after the first second.
        main.post(ticker);
        applyControls();
        refreshStage();
        refreshRoster();
        if (meetingListener != null) meetingListener.onJoined(meetingCode());
    }

    /** 会议号；服务端未给号时用会议 id。 */
    private String meetingCode() {
        // Prefers the server code, then the meeting id, then the code from the config.
        if (session != null && !TextUtils.isEmpty(session.meetingCode())) return session.meetingCode();
        if (session != null && !TextUtils.isEmpty(session.meetingId())) return session.meetingId();
        return config.code;
    }

    // ================= 画面 =================

    private final WebRtcMediaDelegate.Listener mediaListener = new WebRtcMediaDelegate.Listener() {
        @Override public void onLocalVideoTrack(VideoTrack track) {
            // Track callbacks are posted to the main looper because attaching a sink touches views.
            main.post(() -> {
                if (!isAdded()) return;
                localTrack = track;
                // Attaches the local camera track to the self picture-in-picture renderer.
                track.addSink(selfRenderer);
            });
        }
        @Override public void onPeerVideoTrack(String peerId, VideoTrack track) {
            main.post(() -> attachPeerTrack(peerId, track));
        }
        @Override public void onPeerRemoved(String peerId) {
            main.post(() -> detachPeerTrack(peerId));
        }
        // Highlights only the tile whose key equals uid; a null or unknown uid clears every
        // highlight.
        @Override public void onActiveSpeaker(String uid) {
            if (!isAdded()) return;
            for (Map.Entry<String, VideoTileView> e : tiles.entrySet()) {
                e.getValue().setActiveSpeaker(e.getKey().equals(uid));
            }
        }
        @Override public void onPeerVideoState(String uid, boolean hasVideo) {
            // A state that arrives for a uid without a tile is dropped.
            main.post(() -> { VideoTileView t = tiles.get(uid); if (t != null) t.setNoVideo(!hasVideo); });
        }
        @Override public void onPeerNetworkQuality(String uid, String quality, int rttMs, int lossPct) {
            VideoTileView t = tiles.get(uid);
            // Maps quality to signal bars: "weak" gives 0, "fair" gives 2, and anything else, null
            // included, gives 3.
            if (t != null) t.setSignal("weak".equals(quality) ? 0 : "fair".equals(quality) ? 2 : 3);
        }
    };

    private void attachPeerTrack(String peerId, VideoTrack track) {
        if (!isAdded()) return;
        // 屏幕共享流以 screen:{uid} 注册，单独占满舞台。
        if (peerId.startsWith(MeetingSession.SCREEN_PEER_PREFIX)) {
            unsink(screenTrack, screenRenderer);
            screenTrack = track;
            track.addSink(screenRenderer);
            screenView.setVisibility(View.VISIBLE);
            return;
        }
        // put returns the previous track. tile() creates a tile when the track arrives before the
        // participant event; bindTile fills in its state later.
        VideoTrack old = tracks.put(peerId, track);
        VideoTileView tile = tile(peerId);
        // The old track is removed from the tile only when a different track replaces it.
        if (old != track) unsink(old, tile.renderer());
        track.addSink(tile.renderer());
        // The loading state clears as soon as any track is attached.
        tile.setLoading(false);
        // The stage may need to switch to this track if this uid is the main uid.
        refreshStage();
    }

    private void detachPeerTrack(String peerId) {
        if (!isAdded()) return;
        if (peerId.startsWith(MeetingSession.SCREEN_PEER_PREFIX)) {
            unsink(screenTrack, screenRenderer);
            screenTrack = null;
            screenView.setVisibility(View.GONE);
            return;
        }
        // Only the track is dropped. The tile stays, showing its avatar, until onParticipantLeft
        // removes it.
        VideoTrack track = tracks.remove(peerId);
        VideoTileView tile = tiles.get(peerId);
        if (tile != null) unsink(track, tile.renderer());
        refreshStage();
    }

    /** A track that is already disposed throws on removeSink; that error is ignored. */
    private static void unsink(@Nullable VideoTrack track, SurfaceViewRenderer sink) {
        if (track == null) return;
        try { track.removeSink(sink); } catch (Exception ignored) { }
    }

    /** 取成员卡片，没有就建一张放进当前布局。 */
    private VideoTileView tile(String uid) {
        VideoTileView tile = tiles.get(uid);
        if (tile != null) return tile;
        // The renderer is initialised before the tile is placed or given any sink.
        tile = new VideoTileView(requireContext());
        tile.renderer().init(media.eglContext(), null);
        tile.initParticipant(ImNames.of(uid));
        // Tapping pins this uid to the main stage until its tile is removed.
        tile.setOnClickListener(x -> { pinnedUid = uid; refreshStage(); });
        tiles.put(uid, tile);
        placeTile(tile);
        return tile;
    }

    private void bindTile(MeetingParticipant p) {
        // Skips a null participant, a null uid and the local user, so the local user never gets a
        // tile.
        if (p == null || p.uid == null || p.uid.equals(selfUid)) return;
        VideoTileView t = tile(p.uid);
        t.bind(ImNames.of(p.uid), p.muted, p.cameraOff);
        t.setHandRaised(p.handRaised);
    }

    private void removeTile(String uid) {
        // Both maps are cleared even when no tile exists.
        VideoTileView tile = tiles.remove(uid);
        VideoTrack track = tracks.remove(uid);
        if (tile == null) return;
        unsink(track, tile.renderer());
        // Release failures are ignored so the view is still removed.
        try { tile.renderer().release(); } catch (Exception ignored) { }
        if (tile.getParent() instanceof ViewGroup) ((ViewGroup) tile.getParent()).removeView(tile);
        // Clearing the pin lets mainUid fall back to the speaker or the first tile.
        if (uid.equals(pinnedUid)) pinnedUid = null;
    }

    /** 宫格模式放进两列宫格，主讲模式放进舞台右侧的成员栏。 */
    private void placeTile(VideoTileView tile) {
        // Detaching first lets the same tile move between the grid and the roster stack.
        if (tile.getParent() instanceof ViewGroup) ((ViewGroup) tile.getParent()).removeView(tile);
        if (galleryMode) {
            int cell = galleryCell();
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = cell;
            // A 4:3 cell: a 500 px width gives 375 px of height.
            lp.height = cell * 3 / 4;
            lp.setMargins(dp(4), dp(4), dp(4), dp(4));
            galleryGrid.addView(tile, lp);
        } else {
            // The roster thumbnails are a fixed 96x72 dp, also 4:3.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(96), dp(72));
            lp.topMargin = dp(6);
            rosterStack.addView(tile, lp);
        }
    }

    /**
     * Half the grid width minus the 4dp margin on each side. Before the grid is measured the
     * display width is used; the posted relayout corrects it.
     */
    private int galleryCell() {
        // At 1080 px and density 2.625, dp(8) is 21 px, so the cell is 540 - 21 = 519 px wide and
        // 389 px tall.
        int w = galleryGrid.getWidth() > 0 ? galleryGrid.getWidth() : getResources().getDisplayMetrics().widthPixels;
        return w / 2 - dp(8);
    }

    private void relayoutGallery() {
        // Posted so that the grid has been measured when galleryCell reads its width.
        galleryGrid.post(() -> {
            // The layout may have switched back to speaker mode before the post runs.
            if (!isAdded() || !galleryMode) return;
            int cell = galleryCell();
            for (VideoTileView t : tiles.values()) {
                ViewGroup.LayoutParams lp = t.getLayoutParams();
                lp.width = cell;
                lp.height = cell * 3 / 4;
                t.setLayoutParams(lp);
            }
        });
    }

    /** 主画面成员：点选的 → 主持人指定的讲述人 → 第一位成员。 */
    private String mainUid() {
        // A pin counts only while its tile exists.
        if (pinnedUid != null && tiles.containsKey(pinnedUid)) return pinnedUid;
        String speaker = session != null ? session.speakerUid() : null;
        // The speaker counts only when it has a tile, so the local user never becomes the main
        // uid.
        if (speaker != null && tiles.containsKey(speaker)) return speaker;
        // LinkedHashMap order yields the tile created first.
        return tiles.isEmpty() ? null : tiles.keySet().iterator().next();
    }

    private void refreshStage() {
        if (!isAdded()) return;
        String uid = mainUid();
        VideoTrack track = uid != null ? tracks.get(uid) : null;
        // The stage changes only when the track reference changes.
        if (track != mainTrack) {
            if (mainStageRenderer != null) {
                // The host renderer is cleared, given the new track if there is one, and hidden
                // when there is none.
                mainStageRenderer.clear();
                if (track != null) mainStageRenderer.render(track, false);
                mainStageRenderer.setVisible(track != null);
            } else {
                // The built-in renderer swaps its sink from the old track to the new one.
                unsink(mainTrack, mainRenderer);
                if (track != null) track.addSink(mainRenderer);
            }
            mainTrack = track;
        }
        // A uid that has a tile but no participant record gives p null: no mute icon, and the
        // camera counts as on.
        MeetingParticipant p = uid != null ? session.participant(uid) : null;
        boolean camOff = p != null && p.cameraOff;
        String name = uid != null ? ImNames.of(uid) : "";
        mainChip.setVisibility(uid != null ? View.VISIBLE : View.GONE);
        mainName.setText(name);
        mainMuteIcon.setVisibility(p != null && p.muted ? View.VISIBLE : View.GONE);
        // The avatar shows whenever there is a main uid without visible video: no track yet, or
        // the camera off.
        mainAvatar.setVisibility(uid != null && (track == null || camOff) ? View.VISIBLE : View.GONE);
        mainAvatar.setText(Avatars.initial(name));
        mainAvatar.setBackground(VideoTileView.avatarGradient(name));
        // INVISIBLE rather than GONE keeps the renderer's surface and layout in place.
        if (mainRenderer != null) mainRenderer.setVisibility(track != null && !camOff ? View.VISIBLE : View.INVISIBLE);
        // The hint shows only in the meeting while no remote tiles exist.
        stageHint.setVisibility(inMeeting && tiles.isEmpty() ? View.VISIBLE : View.GONE);
        speakerView.setVisibility(galleryMode ? View.GONE : View.VISIBLE);
        galleryScroll.setVisibility(galleryMode ? View.VISIBLE : View.GONE);
        // With a single remote tile the roster column stays hidden, because that tile is already
        // on the stage.
        rosterColumn.setVisibility(!galleryMode && tiles.size() > 1 ? View.VISIBLE : View.GONE);
    }

    // ================= 控制 =================

    private void toggleMute() {
        // Before joining only the local mic changes; enterMeeting tells the session about it
        // later.
        muted = !muted;
        media.setMicEnabled(!muted);
        if (inMeeting) session.muteSelf(muted);
        applyControls();
    }

    private void toggleCamera() {
        cameraOff = !cameraOff;
        media.setCamEnabled(!cameraOff);
        // The beauty sheet closes when the camera goes off, and onOpenBeauty refuses to open it
        // while off.
        if (cameraOff) beautySheet.hide();
        if (inMeeting) session.setCameraOff(cameraOff);
        applyControls();
    }

    private void toggleShare() {
        if (!inMeeting) return;
        // sharing clears only after the server confirms the stop.
        if (sharing) {
            session.stopScreenShare(new ImCallback<Void>() {
                @Override public void onSuccess(Void v) {
                    main.post(() -> {
                        sharing = false;
                        if (!isAdded()) return;
                        ScreenShareService.stop(requireContext());
                        applyControls();
                    });
                }
                @Override public void onError(ImException e) { main.post(() -> reportError(e.getMessage())); }
            });
            return;
        }
        // One screen at a time: someone else's share must end first.
        String sharer = session.screenSharerUid();
        // Blocked while another user is sharing; the local user's own uid passes.
        if (sharer != null && !sharer.equals(selfUid)) { toast(getString(R.string.meeting_watching_share)); return; }
        MediaProjectionManager mpm = (MediaProjectionManager) requireContext()
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Shows the system consent dialog; screenLauncher handles the result.
        screenLauncher.launch(mpm.createScreenCaptureIntent());
    }

    /**
     * Every control is rebuilt from the flags, so each flag change ends with a call here.
     */
    private void applyControls() {
        if (!isAdded()) return;
        icMute.setImageResource(muted ? R.drawable.im_ic_mic_off : R.drawable.im_ic_mic);
        icPrevMic.setImageResource(muted ? R.drawable.im_ic_mic_off : R.drawable.im_ic_mic);
        lblMute.setText(muted ? R.string.meeting_unmute : R.string.meeting_mute);
        micIndicatorIcon.setImageResource(muted ? R.drawable.ic_mic_off : R.drawable.ic_mic);
        icCamera.setImageResource(cameraOff ? R.drawable.im_ic_cam_off : R.drawable.im_ic_call_video);
        icPrevCam.setImageResource(cameraOff ? R.drawable.im_ic_cam_off : R.drawable.im_ic_call_video);
        lblCamera.setText(cameraOff ? R.string.meeting_cam_control_on : R.string.meeting_cam_control_off);
        // INVISIBLE keeps the self surface in place while the camera is off.
        selfRenderer.setVisibility(cameraOff ? View.INVISIBLE : View.VISIBLE);
        icShare.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(),
                sharing ? R.color.im_mtg_active : R.color.im_mtg_bar_icon)));
        // Only the host sees mute-all; onHostChanged calls this method again.
        btnMuteAll.setVisibility(session != null && session.isHost() ? View.VISIBLE : View.GONE);
    }

    private void toggleBars() {
        barsHidden = !barsHidden;
        topBar.setVisibility(barsHidden ? View.GONE : View.VISIBLE);
        controlBar.setVisibility(barsHidden ? View.GONE : View.VISIBLE);
    }

    private void copyCode() {
        if (!inMeeting) return;
        ClipboardManager cm = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the same value that the code label shows.
        cm.setPrimaryClip(ClipData.newPlainText("meeting", meetingCode()));
        toast(getString(R.string.meeting_copied));
    }

    // ================= 成员列表 =================

    private void refreshRoster() {
        if (!isAdded() || session == null) return;
        // The list is rebuilt from scratch on every call.
        rosterList.removeAllViews();
        List<MeetingParticipant> peers = session.participants();
        // The count adds one for the self row added below.
        rosterCount.setText("(" + (peers.size() + 1) + ")");
        // The self row uses local flags, not participant data from the session.
        rosterList.addView(rosterRow(selfUid, getString(R.string.meeting_self), session.isHost(), muted, handRaised));
        for (MeetingParticipant p : peers) {
            rosterList.addView(rosterRow(p.uid, ImNames.of(p.uid), p.isHost(), p.muted, p.handRaised));
        }
    }

    private View rosterRow(String uid, String name, boolean host, boolean isMuted, boolean hand) {
        TextView row = new TextView(requireContext());
        row.setText(name + (host ? " · " + getString(R.string.meeting_host_badge) : "")
                + (isMuted ? " 🔇" : "") + (hand ? " ✋" : ""));
        row.setTextColor(0xFFFFFFFF);
        row.setTextSize(14);
        row.setPadding(dp(4), dp(10), dp(4), dp(10));
        // Only the host gets the mute / remove actions, and never on its own row.
        if (session.isHost() && !uid.equals(selfUid)) {
            row.setOnClickListener(x -> new AlertDialog.Builder(requireContext())
                    .setTitle(name)
                    .setItems(new String[]{getString(R.string.meeting_mute), getString(R.string.meeting_kick)}, (d, which) -> {
                        // Item 0 sends the "mute" control to that peer; item 1 kicks the peer.
                        if (which == 0) session.controlPeer(uid, "mute");
                        else session.kick(uid, new ImCallback<Void>() {
                            // Nothing is done on success.
                            @Override public void onSuccess(Void v) { }
                            @Override public void onError(ImException e) { main.post(() -> reportError(e.getMessage())); }
                        });
                    })
                    .show());
        }
        return row;
    }

    // ================= 聊天 =================

    private void sendChat() {
        // The text is trimmed, and blank text or a call outside the meeting does nothing.
        String text = etChat.getText().toString().trim();
        if (text.isEmpty() || !inMeeting) return;
        // The line is appended locally right away; chatListener drops the server's copy.
        session.sendChatText(text);
        appendChat(getString(R.string.meeting_self), text);
        etChat.setText("");
    }

    private void appendChat(String who, String text) {
        if (!isAdded()) return;
        chatLog.append(who + ": " + text + "\n");
    }

    private final ChatListener chatListener = new ChatListener() {
        @Override public void onMessage(@NonNull ChatMessage m) {
            // Only this meeting's channel; the device's own lines are appended when sent.
            if (session == null || m.channelId == null || !m.channelId.equals(session.chatChannelId())
                    || selfUid.equals(m.fromUid)) return;
            // A null text is shown as an empty line.
            main.post(() -> appendChat(ImNames.of(m.fromUid), m.text == null ? "" : m.text));
        }
    };

    // ================= 会话事件 =================

    private final MeetingSession.Listener sessionListener = new MeetingSession.Listener() {
        @Override public void onParticipantJoined(MeetingParticipant p) {
            main.post(() -> {
                if (!isAdded()) return;
                ImNames.put(p.uid, p.nickname);
                bindTile(p);
                // A new grid tile was sized from the display width before measurement; the
                // relayout corrects it.
                if (galleryMode) relayoutGallery();
                refreshStage();
                refreshRoster();
            });
        }
        @Override public void onParticipantLeft(String uid) {
            // Removes the tile and the track, then refreshes the stage and the roster.
            main.post(() -> { if (!isAdded()) return; removeTile(uid); refreshStage(); refreshRoster(); });
        }
        @Override public void onParticipantStateChanged(MeetingParticipant p) {
            // bindTile creates a tile if none exists yet for this uid.
            main.post(() -> { if (!isAdded()) return; bindTile(p); refreshStage(); refreshRoster(); });
        }
        @Override public void onSpeakerChanged(String speakerUid) {
            main.post(() -> refreshStage());
        }
        @Override public void onMeetingEnded(String reason) {
            // The meeting ending and a kick both close without calling leave.
            main.post(() -> close());
        }
        @Override public void onError(ImException e) {
            main.post(() -> reportError(e.getMessage()));
        }
        @Override public void onScreenShareStarted(String sharerUid, String whepUrl) {
            main.post(() -> {
                // The banner shows only for another user's share, never for the local user's own.
                if (isAdded() && !sharerUid.equals(selfUid)) shareBanner.setVisibility(View.VISIBLE);
            });
        }
        @Override public void onScreenShareStopped(String sharerUid) {
            main.post(() -> { if (isAdded()) shareBanner.setVisibility(View.GONE); });
        }
        @Override public void onHostChanged(boolean isHost) {
            // A host change affects mute-all visibility and the row actions in the roster.
            main.post(() -> { applyControls(); refreshRoster(); });
        }
        @Override public void onSelfMuteControl(boolean m) {
            main.post(() -> {
                // A remote mute is applied only when it changes the state, and it is not reported
                // back to the session.
                if (!isAdded() || muted == m) return;
                muted = m;
                media.setMicEnabled(!m);
                applyControls();
            });
        }
        @Override public void onSelfCameraControl(boolean off) {
            main.post(() -> {
                // Same rule for remote camera control.
                if (!isAdded() || cameraOff == off) return;
                cameraOff = off;
                media.setCamEnabled(!off);
                applyControls();
            });
        }
        @Override public void onKicked() {
            main.post(() -> close());
        }
    };

    private final ConnectionListener connectionListener = new ConnectionListener() {
        @Override public void onStateChanged(@NonNull ConnectionState state) {
            main.post(() -> {
                // The banner stays hidden outside the meeting, whatever the connection state.
                if (isAdded()) reconnectView.setVisibility(inMeeting && state != ConnectionState.CONNECTED ? View.VISIBLE : View.GONE);
            });
        }
    };

    // ================= 离会 =================

    private void showExitDialog() {
        if (!isAdded()) return;
        // Before joining, back or leave closes at once with no dialog.
        if (!inMeeting) { close(); return; }
        View dv = LayoutInflater.from(requireContext()).inflate(R.layout.im_dialog_meeting_exit, null);
        AlertDialog d = new AlertDialog.Builder(requireContext()).setView(dv).create();
        // Only the host may end the meeting for everyone.
        View end = dv.findViewById(R.id.im_meeting_exit_end);
        // The end-for-all button is hidden unless the local user is host.
        end.setVisibility(session.isHost() ? View.VISIBLE : View.GONE);
        dv.findViewById(R.id.im_meeting_exit_leave).setOnClickListener(x -> { d.dismiss(); leave(false); });
        end.setOnClickListener(x -> { d.dismiss(); leave(true); });
        dv.findViewById(R.id.im_meeting_exit_cancel).setOnClickListener(x -> d.dismiss());
        d.show();
    }

    private void leave(boolean endForAll) {
        // Passes no callbacks, so the outcome is ignored and the screen closes at once.
        if (endForAll) session.end(null);
        else session.leave(null);
        close();
    }

    /** Notifies the listener once, with the meeting code; the host removes the fragment. */
    private void close() {
        if (closed) return;
        closed = true;
        // Clearing inMeeting stops the ticker at its next run.
        inMeeting = false;
        backCallback.setEnabled(false);
        if (meetingListener != null) meetingListener.onClosed(meetingCode());
    }

    private void reportError(@Nullable String msg) {
        // An empty message shows the generic text on screen, while the listener gets the raw
        // message, with only null turned into "error".
        String text = TextUtils.isEmpty(msg) ? "出错了" : msg;
        if (isAdded()) {
            statusView.setText(text);
            toast(text);
        }
        // The listener hears the error even when the fragment has detached.
        if (meetingListener != null) meetingListener.onError(msg == null ? "error" : msg);
    }

    private void toast(String s) {
        if (isAdded()) Toast.makeText(requireContext(), s, Toast.LENGTH_SHORT).show();
    }

    // ================= 更多菜单 =================

    @Override public void onMirrorChanged(boolean enabled) {
        mirror = enabled;
        // Only the self renderer follows the mirror setting.
        selfRenderer.setMirror(enabled);
    }

    @Override public void onSpeakerChanged(boolean enabled) {
        speakerOn = enabled;
        // The flag is kept so that the next "more" sheet shows the current speaker state.
        audio.setSpeaker(enabled);
    }

    @Override public void onToggleHand() {
        handRaised = !handRaised;
        // Sent to the session only while in the meeting; the roster always shows the local value.
        if (inMeeting) session.raiseHand(handRaised);
        refreshRoster();
    }

    @Override public void onToggleLayout() {
        galleryMode = !galleryMode;
        // Each tile moves into the container for the new mode.
        for (VideoTileView t : tiles.values()) placeTile(t);
        if (galleryMode) relayoutGallery();
        refreshStage();
    }

    @Override public void onFlipCamera() {
        media.switchCamera();
    }

    @Override public void onOpenBeauty() {
        // Ignored while the camera is off.
        if (!cameraOff) beautySheet.show();
    }

    @Override
    protected void onWindowSizeChanged(@NonNull ImWindowSize.Spec oldSpec, @NonNull ImWindowSize.Spec newSpec) {
        if (beautySheet != null) beautySheet.updateLayout(newSpec);
        // relayoutGallery posts and does nothing outside gallery mode.
        relayoutGallery();
    }

    @Override
    public void onDestroyView() {
        // Ticker and listeners first so nothing is posted against released views; the session is
        // released before the media it was built on, then the renderers.
        main.removeCallbacksAndMessages(null);
        // Undoes the addConnectionListener call from onViewCreated.
        ImSdk.client().wkim().removeConnectionListener(connectionListener);
        if (session != null) {
            session.removeChatListener(chatListener);
            session.setListener(null);
        }
        if (media != null) media.setListener(null);
        // The screen-share foreground service is stopped if a share is still running.
        if (sharing) ScreenShareService.stop(requireContext());
        if (audio != null) audio.stop();
        if (session != null) session.release();
        unsink(localTrack, selfRenderer);
        // Iterates over a copy, because removeTile changes the map.
        for (String uid : new ArrayList<>(tiles.keySet())) removeTile(uid);
        if (mainStageRenderer != null) {
            // Cleared so that this fragment does not call into the host renderer again.
            mainStageRenderer.release();
            mainStageRenderer = null;
        }
        if (media != null) media.release();
        selfRenderer.release();
        screenRenderer.release();
        if (mainRenderer != null) mainRenderer.release();
        // Track references are dropped so they do not outlive the released media.
        localTrack = null;
        screenTrack = null;
        mainTrack = null;
        super.onDestroyView();
    }

    /**
     * Rounded to whole pixels: dp(8) at density 2.625 is 21 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
