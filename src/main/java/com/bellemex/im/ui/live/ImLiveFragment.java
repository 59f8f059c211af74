package com.bellemex.im.ui.live;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.media.ImAudioController;
import com.bellemex.im.media.MediaState;
import com.bellemex.im.media.WebRtcMediaDelegate;
import com.bellemex.im.media.camera.CameraSource;
import com.bellemex.im.rest.ApiDtos;
import com.bellemex.im.session.LiveSession;
import com.bellemex.im.session.LiveState;
import com.bellemex.im.ui.ImResponsiveMediaFragment;
import com.bellemex.im.ui.internal.Avatars;
import com.bellemex.im.ui.internal.ImBeautySheet;
import com.bellemex.im.ui.media.ImMainStageRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * Live-room screen serving both the host (publishing) and viewers (watching), chosen by
 * config.isHost(); session callbacks arrive through ownerUi and media events through
 * mediaListener.
 */
public class ImLiveFragment extends ImResponsiveMediaFragment {

    public interface CommerceDelegate {
        void chooseProduct(ImCallback<ApiDtos.MountProductReq> callback);
        boolean openProduct(String productId);
        /**
         * Defaults to the label "商品" unless the delegate overrides it.
         */
        default String productLabel() {
            return "商品";
        }
    }

    public interface HostModeListener {
        void onModeRequested(String mode, String bizNo);
    }

    private static final String ARG_CONFIG = "im_live_config";

    /**
     * One remote video surface on the host side; only the track changes after construction.
     */
    private static class PeerTile {
        final SurfaceViewRenderer renderer;
        final View container;
        VideoTrack track;
        final boolean pk;

        PeerTile(SurfaceViewRenderer r, View c, boolean pk) {
            renderer = r;
            container = c;
            this.pk = pk;
        }
    }

    private static final int MAX_AVATARS = 5;
    private static final int MAX_COMMENTS = 60;
    private static final int MAX_GIFT_BANNERS = 3;

    private SurfaceViewRenderer videoView;
    private TextView status;
    private View btnSwitch;
    private View btnMore;
    private View railHost;
    private View railViewer;
    private View btnFollow;
    private View btnShareHost;
    private View btnSpeakerHost;
    private TextView icSpeakerHost;
    private TextView icSpeakerViewer;
    private View hostConfig;
    private View topBar;
    private View topOverlay;
    private View mainStageControls;
    private TextView topTitle;
    private TextView badge;
    private TextView timerView;
    private TextView viewers;
    private TextView smartQAQuestion;
    private TextView smartQAAnswer;
    private View smartQACard;
    private ApiDtos.SmartLiveQATimeline smartQATimeline;
    private RadioGroup visibility;
    private EditText etTitle;
    private LinearLayout viewerStrip;
    private LinearLayout viewerAvatars;
    private LinearLayout micStrip;
    private TextView viewerCountText;
    private TextView pinnedCommentView;
    private TextView hostAvatar;
    private TextView btnExit;
    private View btnFilter;
    private View btnBeauty;
    private ImBeautySheet beautySheet;
    private TextView liveStatsText;
    private TextView networkQualityView;
    private FrameLayout heartLayer;
    private FrameLayout previewStage;
    private View viewerBar;
    private AlertDialog cameraDialog;
    private OnBackPressedCallback exitBackCallback;
    private ImLiveHostChrome hostChrome;
    private boolean controlsHidden;

    private RecyclerView commentList;
    private EditText etComment;
    private TextView btnMicViewer;
    private View btnCart;
    private TextView cartBadge;
    private FrameLayout pkPeerContainer;
    private TextView pkScoreBar;

    private boolean requestingViewerMicPermission;

    private String viewerMicState = "idle";
    private final List<CommentItem> comments = new ArrayList<>();
    private final List<String> shownViewerUids = new ArrayList<>();
    private int viewerTotal;
    private int viewerGeneration;
    private int likeTotal;
    private int commentTotal;
    private final HashMap<View, Runnable> giftDismiss = new HashMap<>();
    private LinearLayout giftLayer;
    private LinearLayout productBubble;
    private ImageView productThumb;
    private TextView productTitle;
    private TextView productPrice;
    private ApiDtos.ProductEvent currentProduct;
    private CommerceDelegate commerceDelegate;
    private final List<ApiDtos.MountProductReq> pendingProducts = new ArrayList<>();
    private boolean mountingProducts;
    /**
     * Keyed by peer uid; LinkedHashMap keeps tiles in the order peers first arrived.
     */
    private final LinkedHashMap<String, PeerTile> peerTiles = new LinkedHashMap<>();
    private SwitchCompat loopMicSwitch;

    private ApiDtos.LiveCommentItem replyTarget;

    private ImMainStageRenderer mainStageRenderer;


    private CommentAdapter commentAdapter;

    private boolean pkActive;
    private String pkPeerHostUid; // 对家主播 uid
    private String pkId;
    private long pkEndsAt;
    private int pkScoreA;
    private int pkScoreB;

    private VideoTrack renderedTrack;
    private WebRtcMediaDelegate media;
    private ImAudioController audio;
    private boolean videoInited;
    private boolean playbackMuted;
    private boolean mediaPlaybackAudio;

    private boolean requestingLoopMic;

    private ImLiveConfig config;
    private LiveSession session;
    private ImLiveViewModel owner;
    private HostModeListener hostModeListener;
    private ImLiveListener liveListener;
    private Runnable browseOtherLives;
    private ImLiveLayout customLayout;
    private ImLiveLayout.Factory layoutFactory;
    /**
     * Copy-on-write, so state() can iterate while an observer adds or removes itself without a
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<LiveSession.StateObserver> stateObservers = new CopyOnWriteArrayList<>();
    private LiveState lastSdkState;

    private boolean startingLive;
    private boolean live;
    private boolean watching;
    private String hostUid;
    private String selfName = "我";

    private boolean audioOnly;
    private long liveStartMs;

    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    private final Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            // Clamped at 0 in case the clock reads earlier than the start time. Minutes do not
            // wrap at 60: 3725 s shows "62:05".
            long sec = Math.max(0, (System.currentTimeMillis() - liveStartMs) / 1000);
            if (timerView != null) {
                timerView.setText(String.format(Locale.US, "%02d:%02d", sec / 60, sec % 60));
            }
            // Reschedules itself on the main looper every second until it is removed from
            // timerHandler.
            timerHandler.postDelayed(this, 1000L);
        }
    };

    // Counts the PK down once a second; -1 when no end time is known.
    private final Runnable pkTick = new Runnable() {
        @Override
        public void run() {
            // Once the PK ends, returning here without reposting stops the tick loop.
            if (!pkActive) return;
            // Whole seconds, rounded down: an end time 30 500 ms ahead gives 30.
            long remaining = pkEndsAt > 0L
                    ? Math.max(0L, (pkEndsAt - System.currentTimeMillis()) / 1000L) : -1L;
            updatePkBar(remaining);
            timerHandler.postDelayed(this, 1000L);
        }
    };

    private final ActivityResultLauncher<String[]> permLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), map -> {
                // Checked first, so a viewer mic request is handled even when the config is in
                // video-loop mode. The flag is cleared before beginViewerMicRequest() so a later
                // request can set it again.
                if (requestingViewerMicPermission) {
                    requestingViewerMicPermission = false;
                    if (hasCameraMic()) {
                        beginViewerMicRequest();
                    } else {
                        toast("连麦需要摄像头和麦克风权限");
                    }
                    return;
                }
                if (config != null && config.isVideoLoop()) {
                    // The mic counts as granted only if the loop switch started this request, so
                    // an unrelated permission result leaves the mic off.
                    boolean granted = requestingLoopMic && hasMicrophone();
                    requestingLoopMic = false;
                    if (loopMicSwitch != null) {
                        loopMicSwitch.setChecked(granted);
                    }
                    if (media != null) {
                        media.setMicEnabled(granted);
                    }
                    // Preview starts whether or not the mic was granted; the loop video can still
                    // push its own audio.
                    startPreview();
                    if (!granted) {
                        setStatus("未开启麦克风，仅推送视频自带声音");
                    }
                    return;
                }
                if (hasCameraMic()) {
                    startPreview();
                } else {
                    setStatus("需要摄像头/麦克风权限才能开播");
                }
            });

    private final ImLiveViewModel.Ui ownerUi = new ImLiveViewModel.Ui() {
        @Override
        public void state(LiveState state) {
            LiveState prev = lastSdkState;
            lastSdkState = state;
            // Observers get every state, including quality-only changes, before the shortcut
            // below.
            for (LiveSession.StateObserver observer : stateObservers) {
                observer.onStateChanged(state);
            }
            // With no previous state, or any change beyond publisher/playback quality, the full
            // render runs. Otherwise only the network hint is redrawn.
            if (prev != null && prev.phase == state.phase && prev.role == state.role
                    && prev.error == state.error && TextUtils.equals(prev.roomId, state.roomId)
                    && ImLiveStatusHint.onlyQualityDiffers(prev.publisher, state.publisher)
                    && ImLiveStatusHint.onlyQualityDiffers(prev.playback, state.playback)) {
                renderNetworkHint(state);
                return;
            }
            renderSdkState(state);
        }

        @Override
        public void preview(MediaState state) {
            renderPreviewState(state);
        }

        @Override
        public void started(String roomId, String title, long startedAt, boolean publisherOnly) {
            // The session can report after the view is destroyed; the view fields are then
            // unusable.
            if (getView() == null) return;
            liveStartMs = startedAt;
            topTitle.setText(title);
            hostAvatar.setText(Avatars.initial(title));
            viewers.setText("主播");
            startTimer();
            resetViewerStrip();
            loadViewers();
            loadCommentHistory();
            // Only a publisher-only start mounts queued products and reports onLiveStarted. A null
            // roomId is passed to the listener as "".
            if (publisherOnly) {
                mountPendingProducts();
                if (liveListener != null) {
                    liveListener.onLiveStarted(roomId == null ? "" : roomId);
                }
            }
            // Re-renders from the session's current state now that the title, timer and lists are
            // set.
            renderSdkState(owner.session.state());
        }

        @Override
        public void watched(ApiDtos.JoinLiveResp resp) {
            if (getView() == null) return;
            if (mainStageRenderer != null) {
                mainStageRenderer.setSourceFormat(resp.sourceFormat);
            }
            hostUid = resp.hostUid;
            if (!TextUtils.isEmpty(hostUid)) {
                // An audio-only viewer turns off the host's video stream; this requires hostUid to
                // be set first.
                media.setPeerVideoEnabled(hostUid, !audioOnly);
            }
            String t = TextUtils.isEmpty(resp.title) ? "直播中" : resp.title;
            topTitle.setText(t);
            hostAvatar.setText(Avatars.initial(t));
            viewers.setText("\ud83d\udc41 " + resp.viewerCount + " 人观看");
            resetViewerStrip();
            viewerTotal = resp.viewerCount;
            updateViewerCountText();
            loadViewers();
            loadCommentHistory();
            loadSmartQATimeline();
            restoreViewerMicState();
            renderSdkState(owner.session.state());
        }

        @Override
        public void stopped(String roomId, boolean owner) {
            if (getView() == null) return;
            live = false;
            watching = false;
            stopTimer();
            applyState();
            // A listener takes over navigation. goBack() runs only when there is no listener and
            // the stopped room was owned.
            if (liveListener != null) {
                liveListener.onLiveStopped(roomId);
            } else if (owner) {
                goBack();
            }
        }

        @Override
        public void error(ImException e) {
            if (getView() == null) return;
            // Clears the starting flag so a failed start can be retried.
            setStartingLive(false);
            reportError(e.getMessage());
        }
    };

    private final WebRtcMediaDelegate.Listener mediaListener = new WebRtcMediaDelegate.Listener() {
        @Override
        public void onCameraSourcesChanged(java.util.List<CameraSource> sources) {
            if (getView() == null) return;
            // Rebuilds the picker only while it is open, so the list shows the new sources.
            if (cameraDialog != null && cameraDialog.isShowing()) {
                showCameraPicker();
            }
        }

        @Override
        public void onCameraSourceChanged(CameraSource source) {
            if (getView() != null) {
                btnSwitch.setContentDescription("选择摄像头，当前：" + source.label);
            }
        }

        @Override
        public void onCameraFacingChanged(boolean front) {
            // Only the host's own camera is mirrored, and only for the front camera.
            if (!config.isHost() || getView() == null) return;
            videoView.setMirror(front);
            if (mainStageRenderer != null && renderedTrack != null) {
                mainStageRenderer.render(renderedTrack, front);
            }
        }

        @Override
        public void onLocalVideoTrack(VideoTrack track) {
            if (!config.isHost()) return;
            // Kept so that a later facing change can re-render this track with the new mirroring.
            renderedTrack = track;
            videoView.setMirror(media.isFrontCamera());
            if (mainStageRenderer != null) {
                mainStageRenderer.render(track, media.isFrontCamera());
                showMainStage(true);
            } else if (videoInited) {
                track.addSink(videoView);
                videoView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPeerVideoTrack(String peerUid, VideoTrack track) {
            // The host shows every peer in its own tile rather than on the main stage.
            if (config.isHost()) {
                addPeerTile(peerUid, track);
                return;
            }
            // When playback audio comes from the media stream, a viewer ignores tracks from anyone
            // but the host.
            if (mediaPlaybackAudio && !peerUid.equals(hostUid)) {
                return;
            }
            renderedTrack = track;
            if (mainStageRenderer != null) {
                mainStageRenderer.render(track, false);
                showMainStage(!audioOnly);
            } else if (videoInited) {
                // Remote video is never mirrored.
                videoView.setMirror(false);
                track.addSink(videoView);
                videoView.setVisibility(audioOnly ? View.GONE : View.VISIBLE);
            }
        }

        @Override
        public void onPeerRemoved(String peerUid) {
            if (config.isHost()) {
                removePeerTile(peerUid);
                return;
            }
            // Same filter as onPeerVideoTrack, so a non-host peer leaving does not clear the
            // host's video.
            if (mediaPlaybackAudio && !peerUid.equals(hostUid)) {
                return;
            }
            if (mainStageRenderer != null) {
                mainStageRenderer.clear();
            } else if (renderedTrack != null && videoView != null) {
                // Detach errors are ignored; renderedTrack is cleared either way.
                try {
                    renderedTrack.removeSink(videoView);
                } catch (Exception ignored) {
                }
            }
            renderedTrack = null;
            setStatus("主播已离开");
        }

        @Override
        public void onPeerNetworkQuality(String peerUid, String quality, int rttMs, int lossPct) {}
    };
}
