package com.bellemex.im.ui.live;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import com.bellemex.im.R;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.media.MediaQuality;
import com.bellemex.im.media.MediaState;
import com.bellemex.im.media.MediaTuningPolicy;
import com.bellemex.im.media.WebRtcMediaDelegate;
import com.bellemex.im.media.camera.CameraSource;
import com.bellemex.im.rest.ApiDtos;
import com.bellemex.im.session.LiveState;
import com.bellemex.im.ui.ImResponsiveMediaFragment;
import com.bellemex.im.ui.internal.ImBeautySheet;
import com.bellemex.im.ui.media.ImMainStageRenderer;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * Live room screen for both host and viewer; config.isHost() picks the role. UI state that must
 * outlive the view is written to owner.savedUi in onDestroyView and read back through
 * restorePresentation.
 */
public class ImLiveFragment extends ImResponsiveMediaFragment {

    private static final String ARG_PRODUCTS = "im.pending.products";
    private static final String ARG_COMMENTS = "im.comments";
    private static final String ARG_PRODUCT = "im.product";
    private static final String ARG_REPLY = "im.reply";
    private static final String ARG_DRAFT_TITLE = "im.draft.title";
    private static final String ARG_DRAFT_COMMENT = "im.comment.draft";

    private ImLiveViewModel owner;
    private final List<ApiDtos.MountProductReq> pendingProducts = new ArrayList<>();
    private ImLiveConfig config;
    private WebRtcMediaDelegate media;

    private View hostConfig;

    private EditText etTitle;
    private RadioGroup visibility;
    private SwitchCompat loopMicSwitch;

    private View railHost;
    private View railViewer;

    private View viewerBar;

    private TextView networkQualityView;
    private final List<CommentItem> comments = new ArrayList<>();
    private CommentAdapter commentAdapter;
    private EditText etComment;

    private ApiDtos.ProductEvent currentProduct;

    private boolean live;
    private boolean watching;
    private boolean startingLive;
    private boolean requestingViewerMicPermission;
    private boolean requestingLoopMic;
    private boolean playbackMuted;
    private boolean audioOnly;
    private boolean controlsHidden;
    private boolean videoInited;

    private ApiDtos.LiveCommentItem replyTarget;

    private ImMainStageRenderer mainStageRenderer;

    private ImLiveLayout customLayout;
    private ImBeautySheet beautySheet;
    private ImLiveHostChrome hostChrome;

    private View mainStageControls;
    private AlertDialog cameraDialog;

    private SurfaceViewRenderer videoView;
    private VideoTrack renderedTrack;

    private OnBackPressedCallback exitBackCallback;
    private LiveState lastSdkState;

    private long liveStartMs;
    private String viewerMicState = "idle";
    private int likeTotal;
    private int commentTotal;

    private boolean pkActive;
    private String pkId;
    private String pkPeerHostUid;
    private long pkEndsAt;
    private int pkScoreA;
    private int pkScoreB;

    private final HashMap<View, Runnable> giftDismiss = new HashMap<>();
    private final Handler timerHandler = new Handler(Looper.getMainLooper());

    /**
     * Bumped by watch() and onDestroyView so that callbacks started under an older value can be
     * recognised as stale.
     */
    private int viewerGeneration;

    /**
     * Returns null until the media delegate exists.
     */
    public MediaState previewState() {
        return media == null ? null : media.previewState();
    }

    private void renderPreviewState(MediaState state) {
        View rootView = getView();
        if (rootView == null || !config.isHost()) {
            return;
        }
        if (!live && !startingLive) {
            TextView start = pageView(rootView, R.id.im_btn_start);
            // After a FAILED preview the start button offers a retry instead, since startLive only
            // starts the preview again while no first frame exists.
            start.setText(state.phase == MediaState.Phase.FAILED ? "重试预览" : "开始直播");
            if (state.error != null) {
                setStatus(state.error.getMessage());
            } else if (state.phase == MediaState.Phase.CONNECTING
                    || state.phase == MediaState.Phase.CONNECTED
                    || state.phase == MediaState.Phase.RECONNECTING) {
                setStatus("正在准备视频画面…");
            } else if (state.hasFirstFrame()) {
                setStatus(null);
            }
            return;
        }
        // Already live or starting: the preview only changes when the camera is switched.
        if (state.error != null) {
            setStatus(state.error.getMessage());
        } else if (state.phase == MediaState.Phase.CONNECTING
                || state.phase == MediaState.Phase.CONNECTED) {
            setStatus("正在切换镜头…");
        } else if (state.hasFirstFrame()) {
            setStatus(null);
        }
    }

    public void showCameraPicker() {
        if (media == null || !isAdded() || !config.isHost() || config.isVideoLoop()) {
            return;
        }
        List<CameraSource> cameras = media.cameraSources();
        CameraSource active = media.cameraSource();
        boolean rotateExternal = active != null && active.isExternal();
        // One extra slot is reserved for the rotate entry, only when the active camera is
        // external. The list is then never empty in that case, so the empty check below only fires
        // with no cameras and no external source.
        String[] items = new String[cameras.size() + (rotateExternal ? 1 : 0)];
        for (int i = 0; i < cameras.size(); i++) {
            String mark = cameras.get(i).equals(active) ? "✓ " : "";
            items[i] = mark + cameras.get(i).label;
        }
        if (rotateExternal) {
            items[cameras.size()] = "旋转外接画面 90°";
        }
        if (items.length == 0) {
            setStatus("没有可用摄像头，请连接设备后重试");
            return;
        }
        // Only one picker dialog is kept open at a time.
        if (cameraDialog != null) cameraDialog.dismiss();
        cameraDialog = new AlertDialog.Builder(requireContext())
                .setTitle("选择摄像头")
                .setItems(items, (dialog, which) -> {
                    // The dialog can still deliver a click after the view or media is gone.
                    if (getView() == null || media == null) return;
                    // The index one past the camera list is the rotate entry. Cameras and active
                    // are the snapshot taken when the dialog opened.
                    if (which == cameras.size()) {
                        // Rotate only if the external camera shown in the list is still the active one.
                        if (active != null && active.equals(media.cameraSource())) {
                            // Steps through 0, 90, 180, 270 and wraps; for example 270 + 90 = 360,
                            // and 360 % 360 = 0.
                            media.setExternalCameraRotation((media.externalCameraRotation() + 90) % 360);
                        }
                        return;
                    }
                    media.selectCamera(cameras.get(which).id, new ImCallback<CameraSource>() {
                        @Override public void onSuccess(CameraSource source) { }

                        @Override public void onError(ImException error) {
                            if (getView() == null || error.code() == 9) {
                                return;
                            }
                            setStatus(error.getMessage());
                        }
                    });
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void renderSdkState(LiveState state) {
        View rootView = getView();
        if (rootView == null) {
            return;
        }
        if (state.phase != LiveState.Phase.ENDED && state.phase != LiveState.Phase.RELEASED) {
            // Any phase other than ENDED or RELEASED clears a leftover ended overlay, so starting
            // or joining again does not show a stale end screen.
            ImLiveEndedOverlay.dismiss((ViewGroup) rootView);
        }
        // ENDING still counts as in session while a room id exists, so live or watching stays set
        // until teardown finishes.
        boolean inSession = state.phase == LiveState.Phase.HOST_READY
                || state.phase == LiveState.Phase.VIEWER_READY
                || (state.phase == LiveState.Phase.ENDING && state.roomId != null);
        live = inSession && state.role == LiveState.Role.HOST;
        watching = inSession && state.role == LiveState.Role.VIEWER;
        // STARTING and ENDING both lock the host start controls, so a second start cannot be
        // issued while a session is being created or closed.
        setStartingLive(config.isHost() && (state.phase == LiveState.Phase.STARTING
                || state.phase == LiveState.Phase.ENDING));
        applyState();
        if (state.error != null) {
            setStatus(state.error.getMessage());
            // An error returns early, so the network hint is not refreshed for this state.
            return;
        } else if (state.phase == LiveState.Phase.STARTING) {
            setStatus("正在创建直播间…");
        } else if (state.phase == LiveState.Phase.JOINING) {
            setStatus("正在进入直播间…");
        } else if (state.phase == LiveState.Phase.ENDING) {
            setStatus("正在结束会话…");
        } else if (state.phase == LiveState.Phase.ENDED) {
            stopTimer();
            teardownInteractive();
            if (mainStageRenderer != null) mainStageRenderer.clear();
            if (renderedTrack != null && videoView != null) {
                // The track may already be disposed when the session ends, and then removeSink
                // throws IllegalStateException.
                try { renderedTrack.removeSink(videoView); } catch (IllegalStateException ignored) { }
            }
            renderedTrack = null;
            showEndedOverlay(owner.endReason(state.endReason));
        } else if (!inSession) {
            if (config.isHost()) renderPreviewState(media.previewState());
        } else {
            MediaState displayed = config.isHost() ? state.publisher : state.playback;
            // For the host, a preview (camera) error takes precedence over a publisher error.
            if (config.isHost() && media.previewState().error != null) {
                setStatus(media.previewState().error.getMessage());
            } else if (displayed.error != null) {
                setStatus(displayed.error.getMessage());
            } else if (displayed.phase == MediaState.Phase.RECONNECTING) {
                // The status line stays empty while reconnecting or while the host is away.
                // renderNetworkHint receives the same phase and presence.
                setStatus(null);
            } else if (!config.isHost() && state.hostPresence == LiveState.HostPresence.AWAY) {
                setStatus(null);
            } else if (displayed.phase == MediaState.Phase.CONNECTING) {
                setStatus(config.isHost() ? "正在连接推流…" : "等待主播画面…");
            } else if (!config.isHost() && displayed.phase == MediaState.Phase.CONNECTED) {
                setStatus("已连接，等待视频首帧…");
            } else if (displayed.phase == MediaState.Phase.ENDED) {
                setStatus("媒体已结束");
            } else {
                setStatus(null);
            }
        }
        renderNetworkHint(state);
    }

    private void renderNetworkHint(LiveState state) {
        if (!(getView() instanceof ViewGroup) || config == null) return;
        ViewGroup root = (ViewGroup) getView();
        // With default hints turned off, both the banner and the quality badge stay hidden.
        if (!config.defaultNetworkHints || state == null) {
            ImLiveNetworkBanner.hide(root);
            if (networkQualityView != null) networkQualityView.setVisibility(View.GONE);
            return;
        }
        boolean host = config.isHost();
        MediaState displayed = host ? state.publisher : state.playback;
        ImLiveStatusHint hint = ImLiveStatusHint.of(host, state.phase, displayed,
                state.hostPresence);
        ImLiveNetworkBanner.render(root, hint);

        if (networkQualityView == null) return;
        // The badge shows only for a viewer with a rendered frame, visible controls and no banner.
        String badge = host || hint != null || controlsHidden || state.phase != LiveState.Phase.VIEWER_READY
                || displayed.phase != MediaState.Phase.FIRST_FRAME
                ? null : ImLiveStatusHint.badge(displayed.quality);
        if (badge == null) {
            networkQualityView.setVisibility(View.GONE);
            return;
        }
        networkQualityView.setText(badge);
        // A FAIR quality badge is drawn in white, and every other level in orange.
        networkQualityView.setTextColor(displayed.quality.level == MediaQuality.Level.FAIR ? 0xFFFFFFFF : 0xFFFFB74D);
        networkQualityView.setVisibility(View.VISIBLE);
    }

    // ---- ended overlay -------------------------------------------------------------

    private void showEndedOverlay(String reason) {
        // The banner is hidden even when the default ended overlay is turned off.
        if (!(getView() instanceof ViewGroup)) return;
        ImLiveNetworkBanner.hide((ViewGroup) getView());
        if (!config.defaultEndedOverlay) return;
        // Captured into a local so the overlay callback uses the value set at show time. isAdded
        // guards a tap that arrives after the fragment is detached.
        Runnable browseOtherLives = this.browseOtherLives;
        ImLiveEndedOverlay.show((ViewGroup) getView(), config.isHost(), reason,
                this::goBack, browseOtherLives == null ? null : () -> {
                    if (isAdded()) {
                        browseOtherLives.run();
                    }
                });
    }

    private Runnable browseOtherLives;

    private void savePresentation(Bundle out) {
        // Must run before the views are released; onDestroyView calls this first.
        if (etTitle != null) out.putString(ARG_DRAFT_TITLE, etTitle.getText().toString());
        out.putLong("im.live.start", liveStartMs);
        out.putString("im.viewer.mic", viewerMicState);
        out.putBoolean("im.audio.only", audioOnly);
        out.putBoolean("im.permission.viewer.mic", requestingViewerMicPermission);
        out.putBoolean("im.permission.loop.mic", requestingLoopMic);
        out.putBoolean("im.playback.muted", playbackMuted);
        // The loop monitor flag is only written for video loop sources, matching the guarded read
        // in restorePresentation.
        if (media != null && config.isVideoLoop()) {
            out.putBoolean("im.loop.monitor", media.isLoopingVideoMonitorEnabled());
        }
        if (loopMicSwitch != null) out.putBoolean("im.loop.mic", loopMicSwitch.isChecked());
        out.putInt("im.like.total", likeTotal);
        out.putInt("im.comment.total", commentTotal);
        out.putBoolean("im.pk.active", pkActive);
        out.putString("im.pk.id", pkId);
        out.putString("im.pk.peer", pkPeerHostUid);
        out.putLong("im.pk.ends", pkEndsAt);
        out.putInt("im.pk.a", pkScoreA);
        out.putInt("im.pk.b", pkScoreB);
        List<ApiDtos.LiveCommentItem> commentBackup = new ArrayList<>();
        // Items without a comment payload are not saved, so they do not come back after restore.
        for (CommentItem item : comments) {
            if (item.comment != null) commentBackup.add(item.comment);
        }
        out.putString(ARG_COMMENTS, new com.google.gson.Gson().toJson(commentBackup));
        // Gson writes a null product or reply target as "null", which restorePresentation reads
        // back as null.
        out.putString(ARG_PRODUCT, new com.google.gson.Gson().toJson(currentProduct));
        out.putString(ARG_REPLY, new com.google.gson.Gson().toJson(replyTarget));
        if (etComment != null) out.putString(ARG_DRAFT_COMMENT, etComment.getText().toString());
    }

    /**
     * Requires etTitle, etComment and commentAdapter to be bound, and media to exist when
     * config.isVideoLoop(). A null bundle leaves all state unchanged.
     */
    private void restorePresentation(Bundle in) {
        if (in == null) return;
        // A missing saved title keeps the text already in the field.
        etTitle.setText(in.getString(ARG_DRAFT_TITLE, etTitle.getText().toString()));
        liveStartMs = in.getLong("im.live.start", 0L);
        viewerMicState = in.getString("im.viewer.mic", "idle");
        audioOnly = in.getBoolean("im.audio.only");
        requestingViewerMicPermission = in.getBoolean("im.permission.viewer.mic");
        requestingLoopMic = in.getBoolean("im.permission.loop.mic");
        playbackMuted = in.getBoolean("im.playback.muted");
        if (config.isVideoLoop()) {
            // The loop monitor defaults to on when no value was saved.
            media.setLoopingVideoMonitorEnabled(in.getBoolean("im.loop.monitor", true));
        }
        likeTotal = in.getInt("im.like.total");
        commentTotal = in.getInt("im.comment.total");
        pkActive = in.getBoolean("im.pk.active");
        pkId = in.getString("im.pk.id");
        pkPeerHostUid = in.getString("im.pk.peer");
        pkEndsAt = in.getLong("im.pk.ends");
        pkScoreA = in.getInt("im.pk.a");
        pkScoreB = in.getInt("im.pk.b");
        // Malformed JSON discards the comment list, product and reply target together, so no
        // partial mix of restored and empty state remains.
        try {
            ApiDtos.LiveCommentItem[] restoredComments = new com.google.gson.Gson().fromJson(
                    in.getString(ARG_COMMENTS, "[]"), ApiDtos.LiveCommentItem[].class);
            comments.clear();
            if (restoredComments != null) {
                for (ApiDtos.LiveCommentItem comment : restoredComments) {
                    comments.add(CommentItem.from(comment));
                }
            }
            currentProduct = new com.google.gson.Gson().fromJson(
                    in.getString(ARG_PRODUCT, "null"), ApiDtos.ProductEvent.class);
            replyTarget = new com.google.gson.Gson().fromJson(
                    in.getString(ARG_REPLY, "null"), ApiDtos.LiveCommentItem.class);
        } catch (RuntimeException ignored) {
            comments.clear();
            currentProduct = null;
            replyTarget = null;
        }
        etComment.setText(in.getString(ARG_DRAFT_COMMENT, ""));
        // The reply hint is rebuilt because only the target is saved, not the hint text.
        if (replyTarget != null) {
            etComment.setHint("回复 " + displayName(replyTarget) + "…");
        }
        commentAdapter.notifyDataSetChanged();
    }

    private void startPreview() {
        // The scenario is set before capture starts so the capture uses the live tuning.
        media.setScenario(MediaTuningPolicy.Scenario.LIVE);
        media.startCapture();
        showMainStage(true);
    }

    private void toggleBeautyPanel() {
        if (beautySheet != null) beautySheet.toggle();
    }

    private void setupBeauty(View rootView) {
        // When the callback gets true, all chrome is hidden. When it gets false, applyState
        // restores visibility for the current state instead of forcing everything visible.
        beautySheet = new ImBeautySheet((FrameLayout) rootView, media, hidden -> {
            if (hidden) {
                hostConfig.setVisibility(View.GONE);
                railHost.setVisibility(View.GONE);
                railViewer.setVisibility(View.GONE);
                viewerBar.setVisibility(View.GONE);
            } else {
                applyState();
            }
        });
        beautySheet.updateLayout(currentWindowSize());
        // updateLayout is also called with a null size, but the responsive layout is only applied
        // once a size is known.
        if (currentWindowSize() != null) applyResponsiveLayout(currentWindowSize());
    }

    private void startLive() {
        if (startingLive || live || getView() == null) return;
        // Without a first preview frame, a tap only starts the preview, and a second tap is needed
        // to go live.
        if (!media.previewState().hasFirstFrame()) {
            startPreview();
            return;
        }
        // The start controls are locked before owner.start so repeated taps are ignored.
        // renderSdkState unlocks them once the phase leaves STARTING or ENDING.
        setStartingLive(true);
        String enteredTitle = etTitle.getText().toString().trim();
        // An empty or whitespace-only title falls back to a default.
        String title = enteredTitle.isEmpty() ? "直播中" : enteredTitle;
        String selectedVisibility = visibility.getCheckedRadioButtonId()
                == visibilityId(true) ? "friend" : "public";
        setStatus("正在开播…");
        owner.start(selectedVisibility, title, config.sourceFormat);
    }

    private void setStartingLive(boolean value) {
        // The flag is kept even without a view, so startLive and renderPreviewState see the right
        // state.
        startingLive = value;
        if (getView() == null) return;
        TextView start = pageView(getView(), R.id.im_btn_start);
        start.setEnabled(!value);
        start.setAlpha(value ? 0.65f : 1f);
        start.setText(value ? "正在开播…" : "开始直播");
        etTitle.setEnabled(!value);
        if (hostChrome != null) hostChrome.busy(value);
        for (int i = 0; i < visibility.getChildCount(); i++) {
            visibility.getChildAt(i).setEnabled(!value);
        }
    }

    private void stopLive() {
        owner.end(true);
    }

    private void watch() {
        String roomId = config.roomId;
        if (TextUtils.isEmpty(roomId)) {
            setStatus("房间不存在");
            return;
        }
        // Each join starts a new generation, so callbacks from an earlier watch attempt are
        // treated as stale.
        viewerGeneration++;
        setStatus("正在进入直播间…");
        owner.watch(roomId);
    }

    @Override
    public void onDestroyView() {
        if (cameraDialog != null) {
            cameraDialog.dismiss();
            cameraDialog = null;
        }
        // State is handed to the view model before teardown so that a recreated view can restore
        // it.
        Bundle savedUi = new Bundle();
        savePresentation(savedUi);
        savedUi.putString(ARG_PRODUCTS, new com.google.gson.Gson().toJson(pendingProducts));
        owner.savedUi = savedUi;
        owner.unbind(ownerUi);
        // Bumping the generation marks callbacks started before this point as stale.
        viewerGeneration++;
        // The handler is cleared after stopping the timer so no queued timer or gift dismissal
        // runs against released views.
        stopTimer();
        pkActive = false;
        timerHandler.removeCallbacksAndMessages(null);
        giftDismiss.clear();
        releaseAllPeerTiles();
        if (mainStageRenderer != null) {
            mainStageRenderer.release();
            mainStageRenderer = null;
        }
        mainStageControls = null;
        if (media != null && renderedTrack != null && videoView != null && mainStageRenderer == null) {
            try {
                // The sink is removed before the renderer is released so the track does not
                // deliver frames to a released view.
                renderedTrack.removeSink(videoView);
            } catch (Exception ignored) {
            }
        }
        if (videoInited && videoView != null) {
            videoView.release();
            videoInited = false;
        }
        renderedTrack = null;
        exitBackCallback = null;
        lastSdkState = null;
        hostChrome = null;
        beautySheet = null;
        customLayout = null;
        // The base class is called last, after all view references are released.
        super.onDestroyView();
    }
}
