/*
 * Runs a multi-party group call screen. It reads a parcelled config, may show an incoming-call
 * panel, requests permissions, starts local capture, and then either creates a group call or joins
 * an existing meeting before entering the room. Session events from MeetingSession and track
 * callbacks from WebRtcMediaDelegate are posted to the main thread. There they add, rebind or
 * remove tiles in a uid-keyed map that mirrors the children of a two-column GridLayout, and each
 * added or removed tile is followed by a posted relayout. Hangup, errors, kicks and declines all
 * go through close, which only reports a reason, while teardown of the engine and renderers
 * happens in onDestroyView.
 */
package com.bellemex.im.ui.groupcall;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bellemex.im.ImSdk;
import com.bellemex.im.R;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.media.MediaMode;
import com.bellemex.im.media.WebRtcMediaDelegate;
import com.bellemex.im.model.MeetingParticipant;
import com.bellemex.im.session.MeetingSession;
import com.bellemex.im.ui.ImResponsiveMediaFragment;
import com.bellemex.im.ui.ImWindowSize;
import com.bellemex.im.ui.internal.Avatars;
import com.bellemex.im.ui.internal.ImBeautySheet;
import com.bellemex.im.model.ImNames;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.webrtc.VideoTrack;

/**
 * 群多方通话 Fragment：
 * 顶部群头 + 多宫格（{@link GridLayout} 动态 relayout）+ 底部控制。
 *
 * <p>会议状态与事件来自 {@link com.bellemex.im.session.MeetingSession}，媒体由
 * {@link WebRtcMediaDelegate} 负责；UI 仅按事件更新宫格。
 *
 * <p>生命周期：来电面板（接听/拒绝）→ 权限 → 本地采集 → 创建/加入 → 入房。
 */
public class ImGroupCallFragment extends ImResponsiveMediaFragment {

    /**
     * Bundle key under which newInstance stores the config and onViewCreated reads it back.
     */
    private static final String ARG = "im_gc_config";

    /**
     * Passes the config through fragment arguments so it is restored when the system re-creates
     * the fragment; the listener is not an argument and must be set with setGroupCallListener.
     */
    public static ImGroupCallFragment newInstance(ImGroupCallConfig config) {
        ImGroupCallFragment f = new ImGroupCallFragment();
        Bundle b = new Bundle();
        b.putParcelable(ARG, config);
        f.setArguments(b);
        return f;
    }

    /**
     * Without a listener, close has nobody to report to and does nothing.
     */
    private ImGroupCallListener listener;
    private ImGroupCallConfig config;

    private GridLayout grid;
    private View ringing;
    private View controls;
    private TextView title;
    private TextView timerView;
    private ImageView muteBtn;
    private ImageView camBtn;
    private TextView muteLabel;
    private TextView camLabel;

    private MeetingSession session;
    private WebRtcMediaDelegate media;
    /** 自己的 uid（取自 SDK 客户端）。 */
    private String selfUid;
    /**
     * Keyed by uid; LinkedHashMap keeps insertion order, which relayout uses for grid positions,
     * so the self tile added in startEngine comes before invitees and later joiners.
     */
    private final Map<String, ImGroupCallTile> tiles = new LinkedHashMap<>();

    /**
     * Set only by enterRoom; it blocks a second startEngine, keeps the ticker running and gates
     * the beauty button.
     */
    private boolean inRoom;
    private boolean muted;
    private boolean cameraOff;
    private View beautyButton;
    private ImBeautySheet beautySheet;

    /**
     * Taken from elapsedRealtime, a monotonic clock, so changes to the wall clock do not alter the
     * shown duration.
     */
    private long startedAt;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (!isAdded() || !inRoom) return;
            // Whole elapsed seconds: 125 s shows 02:05, and minutes never roll into hours, so 3700
            // s shows 61:40.
            long sec = (SystemClock.elapsedRealtime() - startedAt) / 1000;
            timerView.setText(String.format(Locale.getDefault(), "%02d:%02d", sec / 60, sec % 60));
            // Reschedules itself each second until the fragment is detached or inRoom is false;
            // onDestroyView also removes any pending post.
            main.postDelayed(this, 1000);
        }
    };

    /**
     * Registered as a field initializer because the activity-result API requires registration
     * before the fragment is started.
     */
    private final ActivityResultLauncher<String[]> perm =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(), r -> {
                        // The microphone is mandatory: a missing or false RECORD_AUDIO entry
                        // closes with a denial reason.
                        if (!Boolean.TRUE.equals(r.get(Manifest.permission.RECORD_AUDIO))) { close("permission denied"); return; }
                        // Camera denied but microphone granted: join with the camera off.
                        if (!cameraOff && !Boolean.TRUE.equals(r.get(Manifest.permission.CAMERA))) { cameraOff = true; applyCamUi(); }
                        // Reached whenever audio is granted, whether or not the camera was.
                        startEngine();
                    });

    public void setGroupCallListener(ImGroupCallListener l) {
        this.listener = l;
    }

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.im_fragment_group_call, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // If the config is missing, setup stops here and the listener is told; no views, media
        // delegate or session are wired up.
        config = getArguments() != null ? getArguments().getParcelable(ARG) : null;
        if (config == null) { close("no config"); return; }
        selfUid = ImSdk.client().selfUid();
        // Keeps the display awake while this view is shown.
        v.setKeepScreenOn(true);

        grid = v.findViewById(R.id.im_gc_grid);
        // The column count stays at two; relayout changes only the row count and the column spans.
        grid.setColumnCount(2);
        ringing = v.findViewById(R.id.im_gc_ringing);
        controls = v.findViewById(R.id.im_gc_controls);
        title = v.findViewById(R.id.im_gc_title);
        timerView = v.findViewById(R.id.im_gc_timer);
        muteBtn = v.findViewById(R.id.im_gc_mute);
        camBtn = v.findViewById(R.id.im_gc_cam);
        muteLabel = v.findViewById(R.id.im_gc_mute_l);
        camLabel = v.findViewById(R.id.im_gc_cam_l);
        title.setText(config.groupName);

        cameraOff = !config.video; // 语音群默认关摄像头
        // Syncs the camera button with the starting state before any toggle.
        applyCamUi();

        v.findViewById(R.id.im_gc_hangup).setOnClickListener(x -> hangup());
        // Sends the whole task to the background without ending the call.
        v.findViewById(R.id.im_gc_min).setOnClickListener(x -> requireActivity().moveTaskToBack(true));
        v.findViewById(R.id.im_gc_flip).setOnClickListener(x -> {
            if (media != null) media.switchCamera();
        });
        muteBtn.setOnClickListener(x -> toggleMute());
        camBtn.setOnClickListener(x -> toggleCam());

        // 引擎装配：媒体由 WebRtcMediaDelegate 负责，会话由 MeetingSession 持有。
        media = ImSdk.client().newWebRtcMediaDelegate();

        beautyButton = v.findViewById(R.id.im_gc_beauty);
        // The cast requires the root view to be a FrameLayout. The callback hides the bottom
        // controls while the sheet is open and shows the beauty button only when the sheet is
        // hidden, the camera is on and the room has been entered.
        beautySheet = new ImBeautySheet((FrameLayout) v, media, hidden -> {
            if (controls != null) controls.setVisibility(hidden ? View.GONE : View.VISIBLE);
            if (beautyButton != null) {
                boolean show = !hidden && !cameraOff && inRoom;
                beautyButton.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
        beautySheet.updateLayout(currentWindowSize());
        beautyButton.setOnClickListener(x -> beautySheet.toggle());
        // The session is built on the same media delegate, and both listeners are attached before
        // any create or join starts.
        session = ImSdk.client().newMeetingSession(media);
        session.setListener(sessionListener);
        media.setListener(mediaListener);

        // Incoming calls wait for Accept; otherwise permission checks start at once.
        if (config.action == ImGroupCallConfig.Action.INCOMING) {
            showRinging(v);
        } else {
            ringing.setVisibility(View.GONE);
            ensurePerms(); // 非来电：直接申请权限并启动
        }
    }

    // ================= 接听态（来电） =================
    private void showRinging(View v) {
        ringing.setVisibility(View.VISIBLE);
        controls.setVisibility(View.GONE);
        TextView avatar = v.findViewById(R.id.im_gc_ring_avatar);
        TextView ringTitle = v.findViewById(R.id.im_gc_ring_title);
        TextView ringSub = v.findViewById(R.id.im_gc_ring_sub);
        // Calls isEmpty on both names, so groupName and fromName must be non-null; an unnamed
        // group falls back to the caller's name.
        String nm = config.groupName.isEmpty() ? config.fromName : config.groupName;
        avatar.setText(Avatars.initial(nm));
        // mutate keeps the tint from affecting other views that share the same background
        // drawable.
        avatar.getBackground().mutate().setTint(Avatars.colorFor(nm));
        ringTitle.setText(nm);
        // With fromName "A" and video on, this reads "A 邀请你视频通话"; an empty fromName drops the
        // prefix and its space.
        ringSub.setText((config.fromName.isEmpty() ? "" : config.fromName + " ")
                + "邀请你" + (config.video ? "视频" : "语音") + "通话");

        v.findViewById(R.id.im_gc_accept).setOnClickListener(x -> {
            ringing.setVisibility(View.GONE);
            controls.setVisibility(View.VISIBLE);
            ensurePerms();
        });
        v.findViewById(R.id.im_gc_decline).setOnClickListener(x -> {
            // Declining only reports the reason, because nothing has been created or joined yet.
            close("declined");
        });
    }

    // ================= 权限 → 引擎 =================
    private void ensurePerms() {
        // Camera permission matters only when the camera starts on, so a voice call with audio
        // already granted skips the prompt.
        boolean granted = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                && (cameraOff
                    || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        if (granted) {
            startEngine();
        } else {
            // Both permissions are requested even when the camera is off; the result handler
            // requires only audio.
            perm.launch(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
        }
    }

    private void startEngine() {
        // Stops a repeated call, such as a second permission result, and any run after the
        // fragment is detached.
        if (!isAdded() || inRoom) return;
        // 自己：添加自显示瓦片 + 本地采集（关摄像头则禁用摄像头）。
        addOrUpdateTile(selfUid, ImNames.of(selfUid), false, cameraOff, false);
        media.startCapture();
        // Capture starts first, and the camera is disabled afterwards if the user starts with it
        // off.
        if (cameraOff) media.setCamEnabled(false);
        beautyButton.setVisibility(cameraOff ? View.GONE : View.VISIBLE);

        // isCreate chooses between creating a new call with the invitee list and joining
        // config.meetingId.
        if (config.isCreate()) {
            // An empty group name gives "群的通话", and group "X" gives "X的通话".
            String callTitle = (config.groupName.isEmpty() ? "群" : config.groupName) + "的通话";
            session.createGroupCall(callTitle, config.invitees, config.groupId, config.video, new ImCallback<String>() {
                @Override public void onSuccess(String meetingId) {
                    // Callbacks can arrive after the fragment is detached, and this check drops
                    // them then.
                    if (!isAdded()) return;
                    // 被邀者以等待态入宫格。
                    for (String m : config.invitees) addOrUpdateTile(m, ImNames.of(m), false, true, true);
                    enterRoom();
                }
                // Any failure closes with the exception message, and close turns a null message
                // into "closed".
                @Override public void onError(ImException e) { close(e.getMessage()); }
            });
        } else {
            session.join(config.meetingId, MediaMode.NORMAL, new ImCallback<List<MeetingParticipant>>() {
                @Override public void onSuccess(List<MeetingParticipant> participants) {
                    if (!isAdded()) return;
                    // The returned participant list is not used for tiles; peers appear through
                    // onParticipantJoined or their video tracks.
                    enterRoom();
                }
                @Override public void onError(ImException e) { close(e.getMessage()); }
            });
        }
    }

    private void enterRoom() {
        inRoom = true;
        if (beautyButton != null) beautyButton.setVisibility(cameraOff ? View.GONE : View.VISIBLE);
        startedAt = SystemClock.elapsedRealtime();
        // The first tick comes one second after entry, so the timer first shows 00:01.
        main.postDelayed(ticker, 1000);
        relayoutLater();
    }

    // ================= 渲染回调 =================
    private final WebRtcMediaDelegate.Listener mediaListener = new WebRtcMediaDelegate.Listener() {
        @Override public void onLocalVideoTrack(org.webrtc.VideoTrack track) {
            // Media callbacks are posted to the main thread because attachTrack touches views and
            // the tiles map.
            main.post(() -> attachTrack(selfUid, track, true));
        }
        @Override public void onPeerVideoTrack(String uid, org.webrtc.VideoTrack track) {
            main.post(() -> attachTrack(uid, track, false));
        }
        @Override public void onPeerRemoved(String uid) { /* 瓦片移除由 onParticipantLeft 驱动 */ }
    };

    /**
     * Creates a tile on demand when video arrives before the join event, then feeds the track into
     * that tile's renderer.
     */
    private void attachTrack(String uid, org.webrtc.VideoTrack track, boolean mirror) {
        if (!isAdded()) return;
        ImGroupCallTile tile = tiles.get(uid);
        if (tile == null) {
            addOrUpdateTile(uid, ImNames.of(uid), false, false, false);
            tile = tiles.get(uid);
            relayoutLater();
        }
        if (tile == null) return;
        try {
            // init throws IllegalStateException if the renderer is already initialised, for
            // example on a second track for the same uid; that exception is ignored and the
            // renderer is reused.
            tile.renderer().init(media.eglContext(), null);
            tile.renderer().setMirror(mirror);
        } catch (IllegalStateException ignored) { /* 已 init */ }
        track.addSink(tile.renderer());
        // Peer tiles always show video, while the self tile shows it only while the camera is on.
        tile.showVideo(!uid.equals(selfUid) || !cameraOff);
    }

    // ================= 宫格（动态 relayout：1/2/3/4…人大小框） =================
    private void addOrUpdateTile(String uid, String name, boolean mute, boolean camOff, boolean pending) {
        // A null uid, such as a missing selfUid, adds no tile.
        if (uid == null) return;
        ImGroupCallTile tile = tiles.get(uid);
        // New tiles are appended to both the map and the grid, keeping their order aligned;
        // existing tiles are only rebound.
        if (tile == null) {
            tile = new ImGroupCallTile(requireContext());
            tiles.put(uid, tile);
            grid.addView(tile);
        }
        tile.bind(name, mute, camOff, pending);
    }

    private void removeTile(String uid) {
        // Failures in releasing the renderer are ignored, so the view is still removed from the
        // grid.
        ImGroupCallTile tile = tiles.remove(uid);
        if (tile != null) {
            try { tile.renderer().release(); } catch (Exception ignored) {}
            grid.removeView(tile);
        }
    }

    /**
     * 重新分配宫格：单人占满两列，其余按两列排布。
     * 每格均分可用区宽高，减去间隙。需在 {@link GridLayout} 测定后调（{@code post}）。
     */
    private void relayoutLater() { grid.post(this::relayout); }

    /**
     * Places tiles two per row in map order. For n=5, rows=3, the cells are
     * (0,0),(0,1),(1,0),(1,1),(2,0), and each is gridW/2−8dp wide and gridH/3−8dp high.
     */
    private void relayout() {
        if (!isAdded()) return;
        int n = tiles.size();
        if (n == 0) return;
        int rows = n <= 1 ? 1 : (int) Math.ceil(n / 2.0);

        // An unmeasured grid reports zero size, so the display size is used instead.
        int gridW = grid.getWidth() > 0 ? grid.getWidth() : getResources().getDisplayMetrics().widthPixels;
        int gridH = grid.getHeight() > 0 ? grid.getHeight() : getResources().getDisplayMetrics().heightPixels;

        int i = 0;
        for (ImGroupCallTile t : tiles.values()) {
            int r = i / 2, c = i % 2;
            // 单人全宽：占满两列
            int colSpan = (n == 1) ? 2 : 1;
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.rowSpec = GridLayout.spec(r);
            lp.columnSpec = GridLayout.spec(c, colSpan);
            // With n=1 the tile spans both columns, giving gridW/2*2−8dp; the 8dp subtracted
            // matches the 4dp margin on each side.
            lp.width = gridW / 2 * colSpan - dp(8);
            lp.height = gridH / Math.max(rows, 1) - dp(8);
            lp.setMargins(dp(4), dp(4), dp(4), dp(4));
            t.setLayoutParams(lp);
            i++;
        }
        grid.setRowCount(rows);
    }

    // ================= 控制 =================
    private void toggleMute() {
        // Applies the mic state to media, reports it to the session, then updates the button, the
        // label and the self tile.
        muted = !muted;
        if (media != null) media.setMicEnabled(!muted);
        if (session != null) session.muteSelf(muted);
        muteBtn.setImageResource(muted ? R.drawable.im_ic_mic_off : R.drawable.im_ic_mic);
        muteLabel.setText(muted ? "已静音" : "静音");
        ImGroupCallTile self = tiles.get(selfUid);
        // Rebinding keeps the self tile's name and camera state and clears any pending flag.
        if (self != null) self.bind(ImNames.of(selfUid), muted, cameraOff, false);
    }

    private void toggleCam() {
        cameraOff = !cameraOff;
        if (media != null) media.setCamEnabled(!cameraOff);
        // Turning the camera off also closes the beauty sheet, and the button appears only when
        // the camera is on and the room has been entered.
        if (cameraOff && beautySheet != null) beautySheet.hide();
        if (beautyButton != null) beautyButton.setVisibility(!cameraOff && inRoom ? View.VISIBLE : View.GONE);
        if (session != null) session.setCameraOff(cameraOff);
        applyCamUi();
        ImGroupCallTile self = tiles.get(selfUid);
        if (self != null) self.showVideo(!cameraOff);
    }

    private void applyCamUi() {
        camBtn.setImageResource(cameraOff ? R.drawable.im_ic_cam_off : R.drawable.im_ic_video);
        camLabel.setText(cameraOff ? "开摄像头" : "摄像头");
    }

    private void hangup() {
        if (session != null) {
            // 主持人 end 结束会议；其他人 leave 离开。
            if (session.isHost()) session.end(null);
            else session.leave(null);
        }
        // close runs as soon as end or leave is issued; those calls get a null callback, so their
        // outcome is not awaited.
        close("hangup");
    }

    // ================= 会话事件（UI 只更新宫格） =================
    private final MeetingSession.Listener sessionListener = new MeetingSession.Listener() {
        // Each event is posted to the main thread; a join adds or rebinds a tile and then relays
        // out the grid.
        @Override public void onParticipantJoined(MeetingParticipant p) {
            main.post(() -> { addOrUpdateTile(p.uid, ImNames.of(p.uid), p.muted, p.cameraOff, false); relayoutLater(); });
        }
        @Override public void onParticipantLeft(String uid) {
            // 移除离会者瓦片，其余不受影响。
            main.post(() -> { removeTile(uid); relayoutLater(); });
        }
        @Override public void onParticipantStateChanged(MeetingParticipant p) {
            // A state change only rebinds the tile, with no relayout.
            main.post(() -> addOrUpdateTile(p.uid, ImNames.of(p.uid), p.muted, p.cameraOff, false));
        }
        @Override public void onMeetingEnded(String reason) {
            main.post(() -> close(reason));
        }
        @Override public void onKicked() {
            main.post(() -> close("kicked"));
        }
        @Override public void onError(ImException e) {
            main.post(() -> close(e.getMessage()));
        }
    };

    /**
     * Only notifies the listener and does not remove the fragment or release media, which
     * onDestroyView does; a null reason becomes "closed".
     */
    private void close(String reason) {
        if (listener != null) listener.onClosed(reason == null ? "closed" : reason);
    }

    /**
     * Stops the ticker, detaches the media listener, and releases the session before the media
     * delegate it was built on, then each tile renderer.
     */
    @Override public void onDestroyView() {
        main.removeCallbacks(ticker);
        if (media != null) media.setListener(null);
        if (session != null) session.release();
        if (media != null) media.release();
        for (ImGroupCallTile t : tiles.values()) {
            try { t.renderer().release(); } catch (Exception ignored) {}
        }
        tiles.clear();
        super.onDestroyView();
    }

    /**
     * Converts dp to pixels: dp(4) on a density-2.0 screen is 8 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * Resizing the window updates the beauty sheet layout and reruns the grid layout for the new
     * size.
     */
    @Override protected void onWindowSizeChanged(com.bellemex.im.ui.ImWindowSize.Spec old, com.bellemex.im.ui.ImWindowSize.Spec nv) {
        if (beautySheet != null) beautySheet.updateLayout(nv);
        relayoutLater(); // 窗口尺寸变化 → 重排宫格
    }
}
