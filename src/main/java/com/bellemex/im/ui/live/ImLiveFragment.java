/*
 * Runs a live-streaming room screen for both the host role and the viewer role, chosen by the
 * ImLiveConfig read from the fragment arguments. The media, session and audio objects live in an
 * ImLiveViewModel that outlives the view: onViewCreated binds three callback sets to it (SDK
 * state, room events, media tracks), and onDestroyView unbinds them and leaves a Bundle of UI
 * state in the view model for the next view. SDK state passes through renderSdkState, which
 * derives the live, watching and startingLive flags and then calls applyState to set the
 * visibility of the controls. Room events feed the comment list, viewer avatar strip, gift
 * banners, product bubble, guest mic tiles and the PK split screen. Asynchronous fetches capture
 * viewerGeneration and drop their results once it has moved on, so a reply for an earlier room or
 * view does not reach the current one.
 */
package com.bellemex.im.ui.live;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.bellemex.im.ImSdk;
import com.bellemex.im.R;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.core.ImSubscription;
import com.bellemex.im.media.ImAudioController;
import com.bellemex.im.media.MediaQuality;
import com.bellemex.im.media.MediaState;
import com.bellemex.im.media.MediaTuningPolicy;
import com.bellemex.im.media.WebRtcMediaDelegate;
import com.bellemex.im.media.camera.CameraSource;
import com.bellemex.im.model.Friend;
import com.bellemex.im.model.ImNames;
import com.bellemex.im.model.UserProfile;
import com.bellemex.im.rest.ApiDtos;
import com.bellemex.im.session.LiveSession;
import com.bellemex.im.session.LiveState;
import com.bellemex.im.ui.ImResponsiveMediaFragment;
import com.bellemex.im.ui.ImWindowSize;
import com.bellemex.im.ui.internal.Avatars;
import com.bellemex.im.ui.internal.ImBeautySheet;
import com.bellemex.im.ui.internal.ImConfirmDialog;
import com.bellemex.im.ui.media.ImMainStageRenderer;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * Subclasses can override useMediaPlaybackAudio to switch a viewer into the mode where only the
 * host's track is rendered, the speaker button mutes playout instead of changing the route, and
 * switchViewerRoom is allowed.
 */
public class ImLiveFragment extends ImResponsiveMediaFragment {

    /**
     * Host-supplied commerce hooks. chooseProduct hands back one mount request through the
     * callback, which chooseProduct in this fragment then validates and queues; openProduct
     * returning true means the host handled the link, so openUrl stops there; productLabel names
     * products in button labels and toasts.
     */
    public interface CommerceDelegate {
        void chooseProduct(ImCallback<ApiDtos.MountProductReq> callback);
        boolean openProduct(String productId);
        default String productLabel() {
            return "商品";
        }
    }

    /**
     * Receives a host's request to change broadcast mode. From requestHostMode the second argument
     * is the trimmed title typed so far, or the configured title when there is no view yet.
     */
    public interface HostModeListener {
        void onModeRequested(String mode, String bizNo);
    }

    /**
     * The same key is also written as a literal in onCreate, newInstance and switchViewerRoom, so
     * a change to the key must be made in all four places.
     */
    private static final String ARG_CONFIG = "im_live_config";

    /**
     * onCreate and onSaveInstanceState use this key as a literal and onDestroyView uses the
     * constant; all three must stay the same string for pending products to survive recreation.
     */
    private static final String ARG_PRODUCTS = "im.pending.products";
    private static final String ARG_COMMENTS = "im.comments";
    private static final String ARG_PRODUCT = "im.product";
    private static final String ARG_REPLY = "im.reply";
    private static final String ARG_DRAFT_TITLE = "im.draft.title";
    private static final String ARG_DRAFT_COMMENT = "im.comment.draft";

    /**
     * One remote video rendered by the host. For a PK tile the container is the renderer itself
     * inside pkPeerContainer; for a guest tile it is the framed box added to micStrip. The pk flag
     * tells removePeerTile which parent to detach from, and track is set after construction so
     * removal can detach the renderer as a sink first.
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

    /**
     * Caps enforced elsewhere: addViewerAvatar trims avatars beyond five from the end, pushComment
     * drops the oldest comment past sixty, and showGiftBanner evicts the oldest banner past three.
     */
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
    /**
     * Set by toggleControls and reset to false by applyState; while true renderNetworkHint keeps
     * the quality badge hidden.
     */
    private boolean controlsHidden;

    private RecyclerView commentList;
    private EditText etComment;
    private TextView btnMicViewer;
    private View btnCart;
    private TextView cartBadge;
    private FrameLayout pkPeerContainer;
    private TextView pkScoreBar;

    /**
     * Marks the next permission result as belonging to the viewer mic flow; permLauncher checks it
     * before the loop-mic and preview branches. It is saved and restored so a result delivered
     * after recreation still routes to the mic request.
     */
    private boolean requestingViewerMicPermission;

    /**
     * Holds "idle", "pending", "onair" or whatever status string the server returned.
     * toggleViewerMic branches on it, any unknown value is treated like idle there, and
     * switchViewerRoom refuses to switch unless it is exactly "idle".
     */
    private String viewerMicState = "idle";
    private final List<CommentItem> comments = new ArrayList<>();
    /**
     * Kept index-aligned with the children of viewerAvatars: entry i is the uid of avatar view i.
     * addViewerAvatar and removeViewerAvatar change both together, and onViewerEnter uses it to
     * skip duplicate entries.
     */
    private final List<String> shownViewerUids = new ArrayList<>();
    /**
     * Local viewer count shown in the strip; it is replaced by server counts on join and fetch and
     * adjusted by one on each enter or leave event.
     */
    private int viewerTotal;
    /**
     * Incremented by watch, switchViewerRoom and onDestroyView. Fetches copy it before the request
     * and ignore the reply if it changed; for example a loadViewers call started at 3 is dropped
     * when a room switch has made it 4 before the reply arrives.
     */
    private int viewerGeneration;
    private int likeTotal;
    private int commentTotal;
    /**
     * Pending fade-out runnable per visible gift banner, so a combo bump or an eviction can cancel
     * the old timer before it fires.
     */
    private final HashMap<View, Runnable> giftDismiss = new HashMap<>();
    private LinearLayout giftLayer;
    private LinearLayout productBubble;
    private ImageView productThumb;
    private TextView productTitle;
    private TextView productPrice;
    private ApiDtos.ProductEvent currentProduct;
    private CommerceDelegate commerceDelegate;
    /**
     * Host products queued for mounting, at most 20 (checked in chooseProduct and in the onCreate
     * restore). mountPendingProducts drains it one request at a time from the head.
     */
    private final List<ApiDtos.MountProductReq> pendingProducts = new ArrayList<>();
    /**
     * True while one fetch-then-mount round trip is in flight; it blocks a second
     * mountPendingProducts run and blocks chooseProduct from adding more.
     */
    private boolean mountingProducts;
    /**
     * Remote renderers keyed by uid; a uid has at most one tile because addPeerTile removes an
     * existing one first.
     */
    private final LinkedHashMap<String, PeerTile> peerTiles = new LinkedHashMap<>();
    private SwitchCompat loopMicSwitch;

    /**
     * The comment being replied to; sendComment reads and clears it, and it is saved with the
     * presentation so a half-written reply survives recreation.
     */
    private ApiDtos.LiveCommentItem replyTarget;

    /**
     * Optional host-injected renderer; when set, it replaces videoView as the main stage and
     * videoView stays hidden.
     */
    private ImMainStageRenderer mainStageRenderer;

    private CommentAdapter commentAdapter;

    /**
     * PK state. pkEndsAt holds epoch milliseconds after startPkLayout normalises it, or 0 when
     * unknown; pkScoreA is shown as this side and pkScoreB as the opponent in updatePkBar.
     */
    private boolean pkActive;
    private String pkPeerHostUid; // 对家主播 uid
    private String pkId;
    private long pkEndsAt;
    private int pkScoreA;
    private int pkScoreB;

    /**
     * The track currently feeding the main stage or videoView, kept so it can be detached when the
     * peer leaves, the session ends or the view is destroyed.
     */
    private VideoTrack renderedTrack;
    private WebRtcMediaDelegate media;
    private ImAudioController audio;
    /**
     * True between videoView.init in onViewCreated and videoView.release in onDestroyView; tracks
     * are sunk into videoView or peer renderers only while it is true.
     */
    private boolean videoInited;
    /**
     * Playout mute flag, used only in mediaPlaybackAudio mode where the speaker button mutes
     * instead of switching routes.
     */
    private boolean playbackMuted;
    /**
     * Viewer-only mode from useMediaPlaybackAudio, fixed in onViewCreated before the view model is
     * initialised because it is passed to initialize.
     */
    private boolean mediaPlaybackAudio;

    /**
     * Marks the next permission result as a loop-mic request; without it a granted permission
     * would not switch the loop microphone on.
     */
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
     * Copy-on-write so an observer can cancel its subscription while ownerUi.state is iterating
     * the list.
     */
    private final CopyOnWriteArrayList<LiveSession.StateObserver> stateObservers = new CopyOnWriteArrayList<>();
    /**
     * Last state pushed by the view model; used to detect quality-only changes, as the snapshot
     * for new observers, and by toggleControls to redraw the network hint. Cleared on view
     * destruction and room switch.
     */
    private LiveState lastSdkState;

    /**
     * These three flags are recomputed from SDK state in renderSdkState; startingLive is also set
     * directly by startLive and cleared on error.
     */
    private boolean startingLive;
    private boolean live;
    private boolean watching;
    private String hostUid;
    private String selfName = "我";

    private boolean audioOnly;
    /**
     * Epoch milliseconds when the broadcast started, from the started callback or restored state;
     * timerTick displays the elapsed time from it.
     */
    private long liveStartMs;

    /**
     * Main-thread handler shared by the live timer, the PK countdown and gift dismissals, so
     * onDestroyView can clear all of them with one removeCallbacksAndMessages call.
     */
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    private final Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            // Elapsed seconds, clamped at 0 if the clock is behind liveStartMs. Minutes are not
            // wrapped at an hour: 125 s shows "02:05" and 3725 s shows "62:05".
            long sec = Math.max(0, (System.currentTimeMillis() - liveStartMs) / 1000);
            if (timerView != null) {
                timerView.setText(String.format(Locale.US, "%02d:%02d", sec / 60, sec % 60));
            }
            // Reposts itself every second; only stopTimer or clearing the handler ends the loop.
            timerHandler.postDelayed(this, 1000L);
        }
    };

    // Counts the PK down once a second; -1 when no end time is known.
    private final Runnable pkTick = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the loop once the PK is over, even if stopPkTick
            // was not called.
            if (!pkActive) return;
            // Example: an end time 90.5 s ahead gives 90 and the bar shows "01:30"; an end time
            // already passed gives 0.
            long remaining = pkEndsAt > 0L
                    ? Math.max(0L, (pkEndsAt - System.currentTimeMillis()) / 1000L) : -1L;
            updatePkBar(remaining);
            timerHandler.postDelayed(this, 1000L);
        }
    };

    /**
     * Registered as a field because activity-result launchers must be registered before the
     * fragment is started. The result map is not read: each branch re-checks the permissions, and
     * the branches are tried in order viewer mic, then loop video, then camera preview.
     */
    private final ActivityResultLauncher<String[]> permLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), map -> {
                if (requestingViewerMicPermission) {
                    requestingViewerMicPermission = false;
                    if (hasCameraMic()) {
                        beginViewerMicRequest();
                    } else {
                        toast("连麦需要摄像头和麦克风权限");
                    }
                    return;
                }
                // In loop mode the grant counts only if it was asked for the loop mic, and the
                // preview starts either way; without the mic only the video's own sound is pushed.
                if (config != null && config.isVideoLoop()) {
                    boolean granted = requestingLoopMic && hasMicrophone();
                    requestingLoopMic = false;
                    if (loopMicSwitch != null) {
                        loopMicSwitch.setChecked(granted);
                    }
                    if (media != null) {
                        media.setMicEnabled(granted);
                    }
                    startPreview();
                    if (!granted) {
                        setStatus("未开启麦克风，仅推送视频自带声音");
                    }
                    return;
                }
                // Ordinary host preview needs both camera and microphone; otherwise a status line
                // explains that broadcasting needs them.
                if (hasCameraMic()) {
                    startPreview();
                } else {
                    setStatus("需要摄像头/麦克风权限才能开播");
                }
            });

    /**
     * Callbacks from the view model, bound in onViewCreated and unbound in onDestroyView, so each
     * one can assume a view exists but still checks getView in case of late delivery.
     */
    private final ImLiveViewModel.Ui ownerUi = new ImLiveViewModel.Ui() {
        @Override
        public void state(LiveState state) {
            // Observers registered through observeLiveState receive every state, including
            // quality-only changes, before the short path below.
            LiveState prev = lastSdkState;
            lastSdkState = state;
            for (LiveSession.StateObserver observer : stateObservers) {
                observer.onStateChanged(state);
            }
            // When phase, role, error and room id match the previous state and onlyQualityDiffers
            // accepts both media states, only the network hint is redrawn. The full renderSdkState
            // path calls applyState, which resets controlsHidden and would bring back controls the
            // user had hidden on every quality update.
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
            // The view model can deliver after the view is gone; views are not touched then.
            if (getView() == null) return;
            liveStartMs = startedAt;
            topTitle.setText(title);
            hostAvatar.setText(Avatars.initial(title));
            viewers.setText("主播");
            // Starts the elapsed-time display from startedAt, and resetViewerStrip zeroes the
            // counters before the fresh viewer and comment fetches fill them.
            startTimer();
            resetViewerStrip();
            loadViewers();
            loadCommentHistory();
            // Only a publisher-only start mounts the queued products and notifies the host
            // listener; a null room id reaches the listener as "".
            if (publisherOnly) {
                mountPendingProducts();
                if (liveListener != null) {
                    liveListener.onLiveStarted(roomId == null ? "" : roomId);
                }
            }
            // Renders the session's current state because the flags and status depend on it rather
            // than on this event alone.
            renderSdkState(owner.session.state());
        }

        @Override
        public void watched(ApiDtos.JoinLiveResp resp) {
            if (getView() == null) return;
            if (mainStageRenderer != null) {
                // The main stage renderer learns the room's source format before any track is
                // rendered.
                mainStageRenderer.setSourceFormat(resp.sourceFormat);
            }
            // hostUid is needed later by follow, setAudioOnly, peer filtering in
            // mediaPlaybackAudio mode, and the smart-QA refresh on host replies.
            hostUid = resp.hostUid;
            if (!TextUtils.isEmpty(hostUid)) {
                // An audio-only viewer asks the media layer not to receive the host's video.
                media.setPeerVideoEnabled(hostUid, !audioOnly);
            }
            String t = TextUtils.isEmpty(resp.title) ? "直播中" : resp.title;
            topTitle.setText(t);
            hostAvatar.setText(Avatars.initial(t));
            viewers.setText("\ud83d\udc41 " + resp.viewerCount + " 人观看");
            resetViewerStrip();
            // Set after resetViewerStrip, which zeroes viewerTotal, so the join response's count
            // is what shows until loadViewers replies.
            viewerTotal = resp.viewerCount;
            updateViewerCountText();
            loadViewers();
            loadCommentHistory();
            loadSmartQATimeline();
            // A viewer rejoining may already be queued or on the mic, so the server's mic status
            // is read back into viewerMicState.
            restoreViewerMicState();
            renderSdkState(owner.session.state());
        }

        @Override
        public void stopped(String reason, boolean explicit) {
            if (getView() == null) return;
            live = false;
            watching = false;
            // Stops the elapsed timer and re-renders with both flags false, which also tears down
            // gifts, the product bubble and PK through applyState.
            stopTimer();
            applyState();
            // A listener takes over navigation. goBack() runs only when there is no listener and
            // the stop was explicit. The listener gets the room id; a null one is passed as "".
            if (liveListener != null) {
                String roomId = owner.session.state().roomId;
                liveListener.onLiveStopped(roomId == null ? "" : roomId);
            } else if (explicit) {
                goBack();
            }
        }

        @Override
        public void error(ImException e) {
            if (getView() == null) return;
            // Clears the starting flag so the host's start button and inputs are enabled again
            // before the error is shown.
            setStartingLive(false);
            reportError(e.getMessage());
        }
    };

    /**
     * Media-layer callbacks; the host renders its local camera on the main stage and remote tracks
     * as tiles, while a viewer renders the host's track on the main stage.
     */
    private final WebRtcMediaDelegate.Listener mediaListener = new WebRtcMediaDelegate.Listener() {
        @Override
        public void onCameraSourcesChanged(java.util.List<CameraSource> sources) {
            if (getView() == null) return;
            // Rebuilds the picker with the new camera list only when it is already open.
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
            // Mirroring follows the front camera; the main stage is re-rendered so its mirroring
            // changes too.
            if (!config.isHost() || getView() == null) return;
            videoView.setMirror(front);
            if (mainStageRenderer != null && renderedTrack != null) {
                mainStageRenderer.render(renderedTrack, front);
            }
        }

        @Override
        public void onLocalVideoTrack(VideoTrack track) {
            // A viewer's own capture (for a mic request) is not rendered on the main stage.
            if (!config.isHost()) return;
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
            // For the host every remote track is a guest or PK opponent and goes into a tile.
            if (config.isHost()) {
                addPeerTile(peerUid, track);
                return;
            }
            // In mediaPlaybackAudio mode only the host's track may replace the main stage; guest
            // tracks are ignored.
            if (mediaPlaybackAudio && !peerUid.equals(hostUid)) {
                return;
            }
            renderedTrack = track;
            if (mainStageRenderer != null) {
                mainStageRenderer.render(track, false);
                // The main stage stays hidden for an audio-only viewer even though the track is
                // attached.
                showMainStage(!audioOnly);
            } else if (videoInited) {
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
            if (mediaPlaybackAudio && !peerUid.equals(hostUid)) {
                return;
            }
            // Detaches whichever surface shows the host; a removeSink failure is ignored so
            // renderedTrack is still cleared.
            if (mainStageRenderer != null) {
                mainStageRenderer.clear();
            } else if (renderedTrack != null && videoView != null) {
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

    /**
     * Room events from the session; every handler runs UI work and assumes the view is present
     * while bound.
     */
    private final LiveSession.Listener sessionListener = new LiveSession.Listener() {
        @Override public void onViewerCountChanged(int n) {
            // The server's count replaces the local total and is forwarded to the host listener.
            viewers.setText("👁 " + n + " 人观看");
            viewerTotal = n;
            updateViewerCountText();
            if (liveListener != null) liveListener.onViewerCountChanged(n);
        }
        @Override public void onViewerEnter(String uid, String name, String avatar, boolean replay) {
            // A uid already in the strip changes neither the count nor the strip, so repeated
            // enter events are not double counted.
            if (shownViewerUids.contains(uid)) return; // 不重复显示
            viewerTotal++;
            updateViewerCountText();
            addViewerAvatar(uid, name, avatar, true);
            // Replayed entries add an avatar without a join tip, so history does not flood the
            // comment list.
            if (!replay) addJoinTip(TextUtils.isEmpty(name) ? "有人" : name);
        }
        @Override public void onViewerLeave(String uid, String name) {
            // Every leave counts, also for viewers pushed out of the avatar strip. The local total
            // never drops below zero.
            if (viewerTotal > 0) viewerTotal--;
            updateViewerCountText();
            removeViewerAvatar(uid);
        }
        // The server's comment total replaces the local one.
        @Override public void onCommentCount(int n) { commentTotal = n; updateStats(); }

        // Merges the comment by id, so a comment already added from a send response is updated in
        // place rather than duplicated.
        @Override public void onCommentItem(ApiDtos.LiveCommentItem roomComment) {
            addCanonicalComment(roomComment);
            // 主播回复某条评论时刷新智能问答时间线。
            if (!TextUtils.isEmpty(roomComment.parentId)
                    && !TextUtils.isEmpty(hostUid)
                    && hostUid.equals(roomComment.fromUid)) {
                loadSmartQATimeline();
            }
        }

        // Delete removes every copy of the comment. A pin with pinned true first unpins all others
        // so at most one stays pinned. The matching entry is then updated and rebuilt, because
        // CommentItem.text is a span prepared once and would otherwise keep the old pin mark and
        // like count.
        @Override public void onCommentChanged(ApiDtos.LiveCommentChange change) {
            if ("delete".equals(change.action)) { removeComment(change.commentId); return; }
            if ("pin".equals(change.action) && change.pinned) {
                for (CommentItem comment : comments) if (comment.comment != null) comment.comment.pinned = false;
            }
            for (int i = 0; i < comments.size(); i++) {
                CommentItem comment = comments.get(i);
                if (comment.comment == null || !change.commentId.equals(comment.comment.commentId)) continue;
                if ("like".equals(change.action)) comment.comment.likeCount = change.likeCount;
                else if ("pin".equals(change.action)) comment.comment.pinned = change.pinned;
                comments.set(i, CommentItem.from(comment.comment));
            }
            commentAdapter.notifyDataSetChanged();
            refreshPinnedComment();
        }
        @Override public void onLike(String uid, int total) {
            // The heart shows for every like event, including the viewer's own like after its
            // local heart.
            spawnHeart();
            likeTotal = total; updateStats();
        }
        @Override public void onGift(ApiDtos.GiftEvent g) { showGiftBanner(g); }
        @Override public void onProductPush(ApiDtos.ProductEvent e) {
            showProductBubble(e);
        }
        // Only the three known actions produce a tip; any other action adds nothing.
        @Override public void onModeration(String uid, String action) {
            String tip = "mute".equals(action) ? "被禁言" : "kick".equals(action) ? "被移出直播间"
                    : "unmute".equals(action) ? "被解除禁言" : null;
            if (tip != null) addSystemTip("🚫 一位观众" + tip);
        }
        @Override public void onMicRequest(String uid, String name) {
            showMicApproval(uid, name);
        }
        @Override public void onMicStarted(String uid, String name, String avatar) {
            addSystemTip("🎤 " + (TextUtils.isEmpty(name) ? "一位嘉宾" : name) + " 上麦了");
            // When the started mic belongs to this user the button switches to the off-mic state.
            if (uid.equals(ImSdk.client().selfUid())) setViewerMicState("onair");
        }
        @Override public void onMicStopped(String uid) {
            // If this user's request was still pending, the stop means the host did not accept, so
            // the viewer is told; in both cases the local publish is stopped.
            if (uid.equals(ImSdk.client().selfUid())) {
                boolean wasPending = "pending".equals(viewerMicState);
                setViewerMicState("idle");
                media.stopPublish();
                if (wasPending) toast("主播暂未同意连麦");
                return;
            }
            // Another user's stop removes that guest's tile on the host side.
            removePeerTile(uid);
            addSystemTip("🎤 一位嘉宾下麦了");
        }
        @Override public void onPkInvited(String pkId, String fromHostUid) { showPkInvite(pkId, ImNames.of(fromHostUid)); }
        @Override public void onPkStarted(ApiDtos.PkInfo p) {
            startPkLayout(p);
        }
        // Passing -1 makes updatePkBar work out the remaining time from pkEndsAt.
        @Override public void onPkScore(int a, int b) { pkScoreA = a; pkScoreB = b; updatePkBar(-1); }
        @Override public void onPkEnded(String winner) { endPkLayout(winner); }
        // Flags are reset before the view check so state stays right even with no view; the
        // overlay needs an attached ViewGroup root.
        @Override public void onLiveEnded(String reason) {
            live = false; watching = false;
            applyState();
            if (!isAdded() || !(getView() instanceof ViewGroup)) return;
            showEndedOverlay(reason);
        }
        @Override public void onError(ImException e) { reportError(e.getMessage()); }
    };

    /**
     * Reads the config from the arguments, falling back to a default host config, and gets the
     * view model scoped to this fragment. The factory ignores the requested class and always
     * builds ImLiveViewModel.
     */
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        config = getArguments() != null
                ? getArguments().getParcelable("im_live_config") : null;
        if (config == null) config = ImLiveConfig.host().build();
        owner = new ViewModelProvider(this,
                new ViewModelProvider.Factory() {
                    @SuppressWarnings("unchecked")
                    public <T extends ViewModel> T create(Class<T> type) {
                        return (T) type.cast(new ImLiveViewModel());
                    }
                }).get(ImLiveViewModel.class);
        // owner.savedUi, written by onDestroyView, is preferred over the system bundle because it
        // is newer when only the view was recreated.
        Bundle restored = owner.savedUi != null ? owner.savedUi : b;
        // 主播端恢复尚未挂载的待上架商品（最多 20 个）。
        if (restored != null && config.isHost()) {
            // Malformed JSON is swallowed and leaves the queue with whatever was added before the
            // failure. Null entries are skipped and only the first 20 are kept, so a saved list of
            // 25 restores 20.
            try {
                ApiDtos.MountProductReq[] mp = new Gson().fromJson(
                        restored.getString("im.pending.products", "[]"), ApiDtos.MountProductReq[].class);
                if (mp != null) {
                    for (ApiDtos.MountProductReq item : mp) {
                        if (item != null && pendingProducts.size() < 20) {
                            pendingProducts.add(item);
                        }
                    }
                }
            } catch (RuntimeException ignored) { }
        }
    }

    /**
     * Takes effect only if set before onCreateView, which is where the factory is used.
     */
    public void setLayoutFactory(ImLiveLayout.Factory factory) { layoutFactory = factory; }
    /**
     * Null when no factory was set, and after onDestroyView clears it.
     */
    public ImLiveLayout liveLayout() { return customLayout; }

    /** 仅主播在未开播时可请求切换开播模式（camera / avatar / video）。 */
    public boolean requestHostMode(String mode) {
        // Forwards only for a host that is neither starting nor live, has a listener and asks for
        // one of the three modes; the return value tells the caller whether it was forwarded.
        if (config != null && config.isHost() && !startingLive && !live && hostModeListener != null
                && ("camera".equals(mode) || "avatar".equals(mode) || "video".equals(mode))) {
            hostModeListener.onModeRequested(mode,
                    etTitle != null ? etTitle.getText().toString().trim() : config.title);
            return true;
        }
        return false;
    }

    /**
     * With a custom layout, legacy ids are resolved through findLegacy; either path can return
     * null, which is why several callers null-check the result.
     */
    private <T extends View> T pageView(View root, int id) {
        return customLayout != null ? customLayout.findLegacy(id) : root.findViewById(id);
    }
    /**
     * Maps the friends-only choice to the radio id of whichever layout is in use; startLive
     * compares against the same mapping.
     */
    private int visibilityId(boolean friendsOnly) {
        return customLayout != null
                ? customLayout.id(friendsOnly ? ImLiveLayout.Role.VIS_FRIEND : ImLiveLayout.Role.VIS_PUBLIC)
                : friendsOnly ? R.id.im_vis_friend : R.id.im_vis_public;
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("im.pending.products", new Gson().toJson(pendingProducts));
        savePresentation(out);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        if (layoutFactory != null) {
            customLayout = layoutFactory.create(inflater, container, config);
            return customLayout.root();
        }
        return inflater.inflate(R.layout.im_fragment_live, container, false);
    }

    public void setHostModeListener(HostModeListener listener) { hostModeListener = listener; }

    public void setCommerceDelegate(CommerceDelegate delegate) { commerceDelegate = delegate; }

    /**
     * The SDK-owned observable live state, or null while there is no session.
     */
    public LiveState liveState() {
        return owner != null && owner.session != null ? owner.session.state() : null;
    }

    /**
     * Adds the observer and schedules the current snapshot for it; later states arrive through
     * ownerUi.state. Cancelling the returned subscription removes the observer.
     */
    public ImSubscription observeLiveState(LiveSession.StateObserver observer) {
        stateObservers.add(observer);
        // Prefers the last delivered state and falls back to the session's state, so an observer
        // added before the first delivery still gets something.
        LiveState snapshot = lastSdkState != null ? lastSdkState : liveState();
        if (snapshot != null) {
            // 当前快照始终排到主线程投递，与后续变化保持一致的投递时序。
            LiveState liveState = snapshot;
            new Handler(Looper.getMainLooper()).post(() -> {
                // An observer cancelled before the posted snapshot runs does not receive it.
                if (stateObservers.contains(observer)) observer.onStateChanged(liveState);
            });
        }
        return new ImSubscription() {
            private volatile boolean cancelled;
            @Override public void cancel() { cancelled = true; stateObservers.remove(observer); }
            @Override public boolean isCancelled() { return cancelled; }
        };
    }

    public void setOnBrowseOtherLives(Runnable runnable) { browseOtherLives = runnable; }

    /**
     * Puts the config in the arguments so it survives recreation and is read back in onCreate.
     */
    public static ImLiveFragment newInstance(ImLiveConfig config) {
        ImLiveFragment fragment = new ImLiveFragment();
        Bundle args = new Bundle();
        args.putParcelable("im_live_config", config);
        fragment.setArguments(args);
        return fragment;
    }

    /** 宿主注册直播监听。 */
    public void setLiveListener(ImLiveListener listener) {
        this.liveListener = listener;
    }

    /** 宿主注入自定义主舞台渲染器。 */
    public void setMainStageRenderer(ImMainStageRenderer renderer) {
        // Must be set before onViewCreated for it to be placed on the stage. onDestroyView
        // releases and clears it, so a recreated view needs a new renderer set again.
        mainStageRenderer = renderer;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Keeps the display awake for the whole time this view is shown.
        view.setKeepScreenOn(true);
        videoView = (SurfaceViewRenderer) pageView(view, R.id.im_preview);
        previewStage = (FrameLayout) pageView(view, R.id.im_preview_stage);
        topBar = pageView(view, R.id.im_top_bar);
        hostConfig = pageView(view, R.id.im_host_config);
        viewerBar = pageView(view, R.id.im_viewer_bar);
        btnFollow = pageView(view, R.id.im_btn_follow);
        btnExit = (TextView) pageView(view, R.id.im_btn_exit);
        railHost = pageView(view, R.id.im_rail_host);
        railViewer = pageView(view, R.id.im_rail_viewer);
        btnBeauty = pageView(view, R.id.im_btn_beauty);
        btnSwitch = pageView(view, R.id.im_btn_switch);
        btnSpeakerHost = pageView(view, R.id.im_btn_speaker_host);
        btnFilter = pageView(view, R.id.im_btn_filter);
        btnShareHost = pageView(view, R.id.im_btn_share_host);
        btnMore = pageView(view, R.id.im_btn_more);
        this.btnCart = pageView(view, R.id.im_btn_cart);
        TextView cartLabel = (TextView) pageView(view, R.id.im_cart_label);
        if (cartLabel != null) {
            cartLabel.setText(commerceLabel());
        }
        // Inset padding is applied only with the default layout; the helpers return at once for a
        // custom one.
        applyTopInset(pageView(view, R.id.im_top_overlay));
        applyBottomInset(pageView(view, R.id.im_host_config));
        applyBottomInset(pageView(view, R.id.im_viewer_bar));
        status = (TextView) pageView(view, R.id.im_status);
        topTitle = (TextView) pageView(view, R.id.im_top_title);
        viewers = (TextView) pageView(view, R.id.im_viewers);
        badge = (TextView) pageView(view, R.id.im_badge);
        hostAvatar = (TextView) pageView(view, R.id.im_host_avatar);
        etTitle = (EditText) pageView(view, R.id.im_et_title);
        etComment = (EditText) pageView(view, R.id.im_et_comment);
        visibility = (RadioGroup) pageView(view, R.id.im_visibility);
        // Any visibility other than "public" preselects friends-only.
        visibility.check(visibilityId(!"public".equals(config.visibility)));
        this.loopMicSwitch = (SwitchCompat) pageView(view, R.id.im_loop_mic_switch);
        heartLayer = (FrameLayout) pageView(view, R.id.im_heart_layer);
        commentList = (RecyclerView) pageView(view, R.id.im_comment_list);
        pinnedCommentView = (TextView) pageView(view, R.id.im_pinned_comment);
        networkQualityView = (TextView) pageView(view, R.id.im_network_quality);
        btnMicViewer = (TextView) pageView(view, R.id.im_btn_mic_viewer);
        smartQACard = pageView(view, R.id.im_smart_qa_card);
        smartQAQuestion = (TextView) pageView(view, R.id.im_smart_qa_question);
        smartQAAnswer = (TextView) pageView(view, R.id.im_smart_qa_answer);
        topOverlay = pageView(view, R.id.im_top_overlay);
        timerView = (TextView) pageView(view, R.id.im_timer);
        viewerStrip = (LinearLayout) pageView(view, R.id.im_viewer_strip);
        viewerAvatars = (LinearLayout) pageView(view, R.id.im_viewer_avatars);
        viewerCountText = (TextView) pageView(view, R.id.im_viewer_count);
        liveStatsText = (TextView) pageView(view, R.id.im_live_stats);
        viewerStrip.setOnClickListener(v -> showViewerListDialog());
        // Taps on the heart layer toggle the overlay controls.
        heartLayer.setOnClickListener(v -> toggleControls());
        micStrip = (LinearLayout) pageView(view, R.id.im_mic_strip);
        pkPeerContainer = (FrameLayout) pageView(view, R.id.im_pk_peer);
        TextView scoreBar = (TextView) pageView(view, R.id.im_pk_score);
        pkScoreBar = scoreBar;
        if (scoreBar != null) {
            scoreBar.setOnClickListener(v -> confirmEndPk());
        }
        giftLayer = (LinearLayout) pageView(view, R.id.im_gift_layer);
        this.productBubble = (LinearLayout) pageView(view, R.id.im_product_bubble);
        productThumb = (ImageView) pageView(view, R.id.im_product_thumb);
        productTitle = (TextView) pageView(view, R.id.im_product_title);
        productPrice = (TextView) pageView(view, R.id.im_product_price);
        cartBadge = (TextView) pageView(view, R.id.im_cart_badge);
        View btnCart = this.btnCart;
        if (btnCart != null) {
            btnCart.setOnClickListener(v -> showProductPicker());
        }
        LinearLayout productBubble = this.productBubble;
        if (productBubble != null) {
            productBubble.setOnClickListener(v -> openCurrentProduct());
        }
        LinearLayoutManager manager = new LinearLayoutManager(requireContext());
        // Newest comments sit at the bottom of the list.
        manager.setStackFromEnd(true);
        commentList.setLayoutManager(manager);
        CommentAdapter adapter = commentAdapter = new CommentAdapter();
        commentList.setAdapter(adapter);
        // 默认标题不回填到输入框
        if (!TextUtils.isEmpty(config.title) && !"\u6211\u7684\u76f4\u64ad".equals(config.title)) {
            etTitle.setText(config.title);
        }
        // Must be decided before initialize because the view model receives it there.
        mediaPlaybackAudio = !config.isHost() && useMediaPlaybackAudio();
        owner.initialize(requireContext().getApplicationContext(), config, mediaPlaybackAudio);
        media = owner.media;
        session = owner.session;
        audio = owner.audio;
        // Runs after media is assigned and after the adapter exists, because restorePresentation
        // calls the media for the loop monitor and notifies the adapter.
        restorePresentation(owner.savedUi != null ? owner.savedUi : bundle);
        // videoView shares the media EGL context and is initialised before videoInited is set, so
        // no track is attached to an uninitialised surface.
        videoView.init(media.eglContext(), null);
        videoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        videoView.setMirror(config.isHost() && media.isFrontCamera());
        videoInited = true;
        ImMainStageRenderer mainStageRenderer = this.mainStageRenderer;
        // The renderer's view is removed from any old parent before being added, since Android
        // throws when adding a view that already has a parent.
        if (mainStageRenderer != null && previewStage != null) {
            mainStageRenderer.setSourceFormat(config.sourceFormat);
            View stageView = this.mainStageRenderer.view();
            ViewGroup stageParent;
            if (stageView.getParent() instanceof ViewGroup) {
                stageParent = (ViewGroup) stageView.getParent();
            } else {
                stageParent = null;
            }
            if (stageParent != null) {
                stageParent.removeView(stageView);
            }
            previewStage.addView(stageView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            View controls = this.mainStageRenderer.controlsView();
            // Controls are attached only when the root is a FrameLayout: into the custom layout's
            // host when it provides one, otherwise at the top end of the root.
            if (controls != null && view instanceof FrameLayout) {
                mainStageControls = controls;
                ViewGroup controlsParent;
                if (controls.getParent() instanceof ViewGroup) {
                    controlsParent = (ViewGroup) controls.getParent();
                } else {
                    controlsParent = null;
                }
                if (controlsParent != null) {
                    controlsParent.removeView(controls);
                }
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP | Gravity.END);
                // Initial margins only; applyResponsiveLayout later sets 64 dp top and 14 dp or
                // 336 dp right.
                params.topMargin = dp(62);
                params.rightMargin = dp(12);
                ImLiveLayout customLayout = this.customLayout;
                View controlsHost;
                if (customLayout != null) {
                    controlsHost = customLayout.find(ImLiveLayout.Role.MAIN_STAGE_CONTROLS_HOST);
                } else {
                    controlsHost = null;
                }
                if (controlsHost instanceof FrameLayout) {
                    ((FrameLayout) controlsHost).addView(controls, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                } else {
                    ((FrameLayout) view).addView(controls, params);
                }
                ImLiveLayout layout = this.customLayout;
                if (layout != null) {
                    layout.bind(ImLiveLayout.Role.MAIN_STAGE_CONTROLS, controls);
                }
            }
            // The stage starts hidden and showMainStage reveals it when capture or playback
            // begins; videoView is hidden because the renderer replaces it.
            this.mainStageRenderer.setVisible(false);
            this.mainStageRenderer.onMediaReady(media);
            videoView.setVisibility(View.GONE);
        }
        icSpeakerHost = (TextView) pageView(view, R.id.im_ic_speaker_host);
        icSpeakerViewer = (TextView) pageView(view, R.id.im_ic_speaker_viewer);
        btnSpeakerHost.setOnClickListener(v -> toggleSpeaker());
        pageView(view, R.id.im_btn_speaker_viewer).setOnClickListener(v -> toggleSpeaker());
        // Route or headset changes redraw the speaker icons.
        audio.setListener(this::updateSpeakerIcons);
        if (mediaPlaybackAudio) {
            updatePlaybackAudio();
        }
        updateSpeakerIcons(audio.currentRoute(), audio.isHeadsetConnected());
        pageView(view, R.id.im_btn_start).setOnClickListener(v -> startLive());
        // Tapping switches directly only with no external camera, exactly two cameras and a
        // preview that has not failed; front plus back switches, front plus back plus a USB camera
        // opens the picker, and a single camera also opens it.
        btnSwitch.setOnClickListener(v -> {
            List<CameraSource> list = media.cameraSources();
            boolean hasExternal = false;
            for (CameraSource source : list) {
                if (source.isExternal()) {
                    hasExternal = true;
                }
            }
            // 仅前后两个内置摄像头时直接切换，否则弹出选择
            if (!hasExternal && list.size() == 2 && media.previewState().phase != MediaState.Phase.FAILED) {
                media.switchCamera();
            } else {
                showCameraPicker();
            }
        });
        // Long press always opens the picker.
        btnSwitch.setOnLongClickListener(v -> {
            showCameraPicker();
            return true;
        });
        btnExit.setOnClickListener(v -> confirmExit());
        btnFollow.setOnClickListener(v -> follow());
        pageView(view, R.id.im_btn_share).setOnClickListener(v -> share());
        pageView(view, R.id.im_btn_like).setOnClickListener(v -> like());
        pageView(view, R.id.im_btn_gift).setOnClickListener(v -> showGiftPicker());
        pageView(view, R.id.im_btn_mic_viewer).setOnClickListener(v -> toggleViewerMic());
        pageView(view, R.id.im_btn_more_viewer).setOnClickListener(v -> showViewerMoreMenu());
        pageView(view, R.id.im_smart_qa_summary).setOnClickListener(v -> showSmartSummary());
        btnShareHost.setOnClickListener(v -> share());
        btnFilter.setOnClickListener(v -> Toast.makeText(requireContext(), "\u6ee4\u955c\u656c\u8bf7\u671f\u5f85",
                Toast.LENGTH_SHORT).show());
        btnMore.setOnClickListener(v -> showMoreMenu());
        btnBeauty.setOnClickListener(v -> toggleBeautyPanel());
        // Loop-video mode hides camera controls and shows the microphone row instead of the beauty
        // sheet.
        if (config.isVideoLoop()) {
            View loopAudioRow = pageView(view, R.id.im_loop_audio_row);
            if (loopAudioRow != null) {
                loopAudioRow.setVisibility(View.VISIBLE);
            }
            SwitchCompat loopMicSwitch = this.loopMicSwitch;
            if (loopMicSwitch != null) {
                // The switch starts from the saved value or the config, but only on if recording
                // is already allowed.
                loopMicSwitch.setChecked((owner.savedUi != null
                        ? owner.savedUi.getBoolean("im.loop.mic", config.microphoneEnabled) : config.microphoneEnabled)
                        && hasMicrophone());
                // 打开麦克风但无录音权限时，先申请权限，授权后再开启
                this.loopMicSwitch.setOnCheckedChangeListener((button, checked) -> {
                    // Turning the switch on without permission reverts it and asks first;
                    // permLauncher sets it on if granted.
                    if (checked && !hasMicrophone()) {
                        requestingLoopMic = true;
                        button.setChecked(false);
                        permLauncher.launch(new String[]{"android.permission.RECORD_AUDIO"});
                        return;
                    }
                    media.setMicEnabled(checked);
                });
                // Applies the switch's initial state to the media layer because the listener only
                // fires on later changes.
                media.setMicEnabled(this.loopMicSwitch.isChecked());
            }
            btnBeauty.setVisibility(View.GONE);
            btnSwitch.setVisibility(View.GONE);
            // The badge text depends on whether the loop source is SBS.
            badge.setText(config.isSbsSource() ? "\u25cf SBS 3D \u5faa\u73af LIVE" : "\u25cf 2D \u5faa\u73af LIVE");
        } else {
            setupBeauty(view);
        }
        // Every editor action sends, whatever its action id.
        etComment.setOnEditorActionListener((v, actionId, event) -> {
            sendComment();
            return true;
        });
        // Back presses ask for confirmation instead of leaving directly; goBack disables this
        // callback to really leave.
        exitBackCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                ImLiveFragment.this.confirmExit();
            }
        };
        // Tied to the view lifecycle so the callback is removed when the view is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), exitBackCallback);
        if (config.isHost()) {
            // Host chrome exists only with the default layout; its mode listener ignores requests
            // while starting or live.
            if (this.customLayout == null) {
                HostModeListener modeListener = null;
                if (hostModeListener != null) {
                    // 开播中或已开播时忽略模式切换
                    modeListener = (mode, detail) -> {
                        if (!startingLive && !live) {
                            hostModeListener.onModeRequested(mode, detail);
                        }
                    };
                }
                hostChrome = new ImLiveHostChrome(view, config, mainStageControls, modeListener);
            }
            pageView(view, R.id.im_prepare_products).setOnClickListener(v -> showProductPicker());
            updatePendingProductLabel();
        } else {
            ImLiveLayout customLayout = this.customLayout;
            TextView productsButton;
            if (customLayout != null) {
                productsButton = (TextView) customLayout.require(ImLiveLayout.Role.LIVE_PRODUCTS_VIEWER);
            } else {
                productsButton = new TextView(requireContext());
            }
            productsButton.setId(R.id.im_live_products_viewer);
            productsButton.setText(commerceLabel());
            productsButton.setTextColor(Color.WHITE);
            productsButton.setTextSize(11.0F);
            productsButton.setGravity(Gravity.CENTER);
            productsButton.setContentDescription("\u67e5\u770b\u76f4\u64ad" + commerceLabel());
            Drawable bagIcon = ContextCompat.getDrawable(requireContext(), R.drawable.im_live_ic_bag);
            if (bagIcon != null) {
                // setCompoundDrawables uses the drawable's own bounds, so 21 dp square bounds are
                // set here.
                bagIcon.setBounds(0, 0, dp(21), dp(21));
            }
            productsButton.setCompoundDrawables(null, bagIcon, null, null);
            if (this.customLayout == null) {
                ((LinearLayout) viewerBar).addView(productsButton, new LinearLayout.LayoutParams(dp(48), dp(44)));
            }
            productsButton.setOnClickListener(v -> showProductPicker());
        }
        if (config.isHost()) {
            badge.setText("\u25cf \u76f4\u64ad\u4e2d");
        }
        // Visibility is set from the restored flags before the PK layout and mic state are
        // reapplied.
        applyState();
        if (pkActive) {
            // startPkLayout 会重置比分，先保存再恢复
            int savedScoreA = this.pkScoreA;
            int savedScoreB = this.pkScoreB;
            ApiDtos.PkInfo info = new ApiDtos.PkInfo();
            info.pkId = pkId;
            info.peerHostUid = pkPeerHostUid;
            info.endsAt = pkEndsAt;
            // Passing false rebuilds the split screen without adding another "PK 开始" tip.
            startPkLayout(info, false);
            this.pkScoreA = savedScoreA;
            this.pkScoreB = savedScoreB;
            updatePkBar(-1L);
        }
        // Redraws the mic button from the restored state.
        setViewerMicState(viewerMicState);
        // Bound only after every view is found and wired, since the callbacks write to them.
        owner.bind(ownerUi, sessionListener, mediaListener);
        // A product pushed before recreation is shown again only while the room is active.
        if (live || watching) {
            ApiDtos.ProductEvent currentProduct = this.currentProduct;
            if (currentProduct != null) {
                showProductBubble(currentProduct);
            }
        }
        // The host starts a preview only when the session has not ended or been released and the
        // preview is idle, so a recreated view with a running preview does not restart capture.
        if (config.isHost() && session.state().phase != LiveState.Phase.ENDED
                && session.state().phase != LiveState.Phase.RELEASED
                && media.previewState().phase == MediaState.Phase.IDLE) {
            // Loop mode needs no camera; it asks only for the microphone and only when the config
            // wants it.
            if (config.isVideoLoop()) {
                if (config.microphoneEnabled && !hasMicrophone()) {
                    requestingLoopMic = true;
                    permLauncher.launch(new String[]{"android.permission.RECORD_AUDIO"});
                } else {
                    startPreview();
                }
            } else if (hasCameraMic()) {
                startPreview();
            } else {
                permLauncher.launch(new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"});
            }
        } else if (!TextUtils.isEmpty(config.roomId) && session.state().phase == LiveState.Phase.IDLE) {
            // A viewer joins only from the idle phase, so a recreated view does not join the room
            // a second time.
            watch();
        }
    }

    public MediaState previewState() {
        // Null before onViewCreated has fetched media from the view model.
        return media == null ? null : media.previewState();
    }

    /**
     * Host only. Before going live it sets the start button label and a preparation status; once
     * live or starting it only reports camera switching.
     */
    private void renderPreviewState(MediaState state) {
        View rootView = getView();
        if (rootView == null || !config.isHost()) {
            return;
        }
        if (!live && !startingLive) {
            TextView start = pageView(rootView, R.id.im_btn_start);
            // After a failed preview the button offers a retry; startLive restarts the preview
            // when no frame has arrived.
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

    /**
     * Lists every camera with a check on the active one, and adds a rotation entry when the active
     * camera is external. Loop mode and viewers have no camera picker.
     */
    public void showCameraPicker() {
        if (media == null || !isAdded() || !config.isHost() || config.isVideoLoop()) {
            return;
        }
        List<CameraSource> cameras = media.cameraSources();
        CameraSource active = media.cameraSource();
        boolean rotateExternal = active != null && active.isExternal();
        // Example: three cameras with an external one active give four items, the fourth being the
        // rotation entry at index 3.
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
        // Only one picker is open at a time.
        if (cameraDialog != null) cameraDialog.dismiss();
        cameraDialog = new AlertDialog.Builder(requireContext())
                .setTitle("选择摄像头")
                .setItems(items, (dialog, which) -> {
                    if (getView() == null || media == null) return;
                    // The rotation entry is the only item at index cameras.size().
                    if (which == cameras.size()) {
                        // Rotate only if the external camera shown in the list is still the active one.
                        if (active != null && active.equals(media.cameraSource())) {
                            // Rotation steps by 90 and wraps, so 270 becomes 0.
                            media.setExternalCameraRotation((media.externalCameraRotation() + 90) % 360);
                        }
                        return;
                    }
                    media.selectCamera(cameras.get(which).id, new ImCallback<CameraSource>() {
                        @Override public void onSuccess(CameraSource source) { }

                        @Override public void onError(ImException error) {
                            // Errors carrying code 9 leave the status unchanged, as do errors
                            // after the view is gone.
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

    /**
     * Derives live, watching and startingLive from phase and role, re-renders visibility, then
     * writes one status line by priority and finally the network hint.
     */
    private void renderSdkState(LiveState state) {
        View rootView = getView();
        if (rootView == null) {
            return;
        }
        // Any phase other than ended or released removes an ended overlay, for example after
        // switching room.
        if (state.phase != LiveState.Phase.ENDED && state.phase != LiveState.Phase.RELEASED) {
            ImLiveEndedOverlay.dismiss((ViewGroup) rootView);
        }
        // ENDING still counts as in session while a room id exists, so controls stay up until the
        // session is really closed.
        boolean inSession = state.phase == LiveState.Phase.HOST_READY
                || state.phase == LiveState.Phase.VIEWER_READY
                || (state.phase == LiveState.Phase.ENDING && state.roomId != null);
        live = inSession && state.role == LiveState.Role.HOST;
        watching = inSession && state.role == LiveState.Role.VIEWER;
        // For the host, STARTING and ENDING both mark the start flow busy, which disables the
        // start button, title and visibility choices.
        setStartingLive(config.isHost() && (state.phase == LiveState.Phase.STARTING
                || state.phase == LiveState.Phase.ENDING));
        applyState();
        // An error status wins and returns before the network hint is drawn.
        if (state.error != null) {
            setStatus(state.error.getMessage());
            return;
        } else if (state.phase == LiveState.Phase.STARTING) {
            setStatus("正在创建直播间…");
        } else if (state.phase == LiveState.Phase.JOINING) {
            setStatus("正在进入直播间…");
        } else if (state.phase == LiveState.Phase.ENDING) {
            setStatus("正在结束会话…");
        } else if (state.phase == LiveState.Phase.ENDED) {
            // Ending clears the timer, PK and peer tiles and detaches the main track before the
            // ended overlay is shown.
            stopTimer();
            teardownInteractive();
            if (mainStageRenderer != null) mainStageRenderer.clear();
            if (renderedTrack != null && videoView != null) {
                try { renderedTrack.removeSink(videoView); } catch (IllegalStateException ignored) { }
            }
            renderedTrack = null;
            showEndedOverlay(owner.endReason(state.endReason));
        } else if (!inSession) {
            // Outside a session the host sees the preview's own status.
            if (config.isHost()) renderPreviewState(media.previewState());
        } else {
            // Host status follows the outgoing stream, viewer status the incoming one.
            MediaState displayed = config.isHost() ? state.publisher : state.playback;
            // A host preview error is shown ahead of the publish stream's state.
            if (config.isHost() && media.previewState().error != null) {
                setStatus(media.previewState().error.getMessage());
            } else if (displayed.error != null) {
                setStatus(displayed.error.getMessage());
            } else if (displayed.phase == MediaState.Phase.RECONNECTING) {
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

    /**
     * Draws the network banner for the current state and, for viewers, a small quality badge.
     */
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
        // The hint is chosen from role, phase, the displayed media state and host presence;
        // ImLiveNetworkBanner.render receives it whatever it is.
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
        networkQualityView.setTextColor(displayed.quality.level == MediaQuality.Level.FAIR ? 0xFFFFFFFF : 0xFFFFB74D);
        networkQualityView.setVisibility(View.VISIBLE);
    }

    // ---- ended overlay -------------------------------------------------------------

    private void showEndedOverlay(String reason) {
        // The network banner is hidden even when the default overlay is disabled.
        if (!(getView() instanceof ViewGroup)) return;
        ImLiveNetworkBanner.hide((ViewGroup) getView());
        if (!config.defaultEndedOverlay) return;
        Runnable browseOtherLives = this.browseOtherLives;
        // The overlay's browse action is offered only when a runnable was set, and it runs only
        // while the fragment is attached.
        ImLiveEndedOverlay.show((ViewGroup) getView(), config.isHost(), reason,
                this::goBack, browseOtherLives == null ? null : () -> {
                    if (isAdded()) {
                        browseOtherLives.run();
                    }
                });
    }

    /**
     * Saves the draft title, counters, mic and audio flags, PK state and server comments. System
     * tips and plain local comments have no server item and are not saved.
     */
    private void savePresentation(Bundle out) {
        if (etTitle != null) out.putString(ARG_DRAFT_TITLE, etTitle.getText().toString());
        out.putLong("im.live.start", liveStartMs);
        out.putString("im.viewer.mic", viewerMicState);
        out.putBoolean("im.audio.only", audioOnly);
        out.putBoolean("im.permission.viewer.mic", requestingViewerMicPermission);
        out.putBoolean("im.permission.loop.mic", requestingLoopMic);
        out.putBoolean("im.playback.muted", playbackMuted);
        // The loop monitor flag is saved only in loop mode, matching restorePresentation.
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
        for (CommentItem item : comments) {
            if (item.comment != null) commentBackup.add(item.comment);
        }
        out.putString(ARG_COMMENTS, new com.google.gson.Gson().toJson(commentBackup));
        out.putString(ARG_PRODUCT, new com.google.gson.Gson().toJson(currentProduct));
        out.putString(ARG_REPLY, new com.google.gson.Gson().toJson(replyTarget));
        if (etComment != null) out.putString(ARG_DRAFT_COMMENT, etComment.getText().toString());
    }

    /**
     * Counterpart of savePresentation. Missing keys fall back to defaults; the title falls back to
     * whatever the field already holds.
     */
    private void restorePresentation(Bundle in) {
        if (in == null) return;
        etTitle.setText(in.getString(ARG_DRAFT_TITLE, etTitle.getText().toString()));
        liveStartMs = in.getLong("im.live.start", 0L);
        viewerMicState = in.getString("im.viewer.mic", "idle");
        audioOnly = in.getBoolean("im.audio.only");
        requestingViewerMicPermission = in.getBoolean("im.permission.viewer.mic");
        requestingLoopMic = in.getBoolean("im.permission.loop.mic");
        playbackMuted = in.getBoolean("im.playback.muted");
        // Calls into media, so it must run after media is taken from the view model; the monitor
        // defaults to on.
        if (config.isVideoLoop()) {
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
        // If any JSON fails to parse, comments, product and reply target are all cleared rather
        // than left half-restored.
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
        // A restored reply target gets its reply hint back.
        if (replyTarget != null) {
            etComment.setHint("回复 " + displayName(replyTarget) + "…");
        }
        commentAdapter.notifyDataSetChanged();
    }

    private void startPreview() {
        // The live scenario is set before capture starts so capture begins with those settings.
        media.setScenario(MediaTuningPolicy.Scenario.LIVE);
        media.startCapture();
        showMainStage(true);
    }

    private void toggleBeautyPanel() {
        if (beautySheet != null) beautySheet.toggle();
    }

    /**
     * While the beauty sheet is open the host and viewer controls are hidden; closing it calls
     * applyState to restore what the current state allows.
     */
    private void setupBeauty(View rootView) {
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
        // Laid out once for the current window size; later size changes arrive through
        // onWindowSizeChanged.
        if (currentWindowSize() != null) applyResponsiveLayout(currentWindowSize());
    }

    /**
     * Ignored while starting, live or without a view. Without a first preview frame it only
     * restarts the preview. An empty title becomes "直播中", and visibility is "friend" only when the
     * friends-only radio is checked.
     */
    private void startLive() {
        if (startingLive || live || getView() == null) return;
        if (!media.previewState().hasFirstFrame()) {
            startPreview();
            return;
        }
        setStartingLive(true);
        String enteredTitle = etTitle.getText().toString().trim();
        String title = enteredTitle.isEmpty() ? "直播中" : enteredTitle;
        String selectedVisibility = visibility.getCheckedRadioButtonId()
                == visibilityId(true) ? "friend" : "public";
        setStatus("正在开播…");
        owner.start(selectedVisibility, title, config.sourceFormat);
    }

    /**
     * The flag is stored even without a view so renderSdkState stays right; the view changes are
     * skipped then.
     */
    private void setStartingLive(boolean value) {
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
        // Host end passes true and viewer leave passes false.
        owner.end(true);
    }

    /**
     * Bumps the generation so replies from a previous join are ignored.
     */
    private void watch() {
        String roomId = config.roomId;
        if (TextUtils.isEmpty(roomId)) {
            setStatus("房间不存在");
            return;
        }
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
        // The view model keeps this bundle so the next onCreate and onViewCreated restore from it
        // even when no system bundle arrives.
        Bundle savedUi = new Bundle();
        savePresentation(savedUi);
        savedUi.putString(ARG_PRODUCTS, new com.google.gson.Gson().toJson(pendingProducts));
        owner.savedUi = savedUi;
        // Unbinding first stops callbacks from writing into views that are about to be released.
        owner.unbind(ownerUi);
        // Bumping the generation marks callbacks started before this point as stale.
        viewerGeneration++;
        stopTimer();
        pkActive = false;
        // Removes every pending task on the shared handler, including gift dismissals, so
        // giftDismiss is cleared to match.
        timerHandler.removeCallbacksAndMessages(null);
        giftDismiss.clear();
        releaseAllPeerTiles();
        // The stage renderer is released and cleared; a new one must be set for the next view.
        if (mainStageRenderer != null) {
            mainStageRenderer.release();
            mainStageRenderer = null;
        }
        mainStageControls = null;
        if (media != null && renderedTrack != null && videoView != null && mainStageRenderer == null) {
            try {
                renderedTrack.removeSink(videoView);
            } catch (Exception ignored) {
            }
        }
        // Releases the surface only if it was initialised, then marks it uninitialised so no later
        // track attaches to it.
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
        super.onDestroyView();
    }

    // ---------- viewer actions ----------

    public boolean switchViewerRoom(String roomId, String title) {
        // Switches only a mediaPlaybackAudio viewer with a view, an idle mic and a different room;
        // it returns true once the switch has started.
        if (!mediaPlaybackAudio || config.isHost() || getView() == null || !"idle".equals(viewerMicState)
                || TextUtils.equals(config.roomId, roomId)) return false;
        // Bumps the generation so replies for the old room are dropped.
        viewerGeneration++;
        hostUid = null;
        if (mainStageRenderer != null) mainStageRenderer.clear();
        else if (renderedTrack != null) renderedTrack.removeSink(videoView);
        renderedTrack = null;
        // A fresh viewer config keeps only the two display flags of the old one.
        config = ImLiveConfig.viewer(roomId).title(title).defaultNetworkHints(config.defaultNetworkHints)
                .defaultEndedOverlay(config.defaultEndedOverlay).build();
        lastSdkState = null;
        if (getView() instanceof ViewGroup) ImLiveNetworkBanner.hide((ViewGroup) getView());
        // Writes the new config back to the arguments so recreation rejoins the new room.
        getArguments().putParcelable("im_live_config", config);
        watching = true;
        audioOnly = false;
        // Clears everything tied to the old room: comments, reply, smart QA, product bubble,
        // quality badge, pin and viewer strip.
        comments.clear();
        commentAdapter.notifyDataSetChanged();
        replyTarget = null;
        etComment.setText("");
        etComment.setHint("说点什么…");
        etComment.setEnabled(true);
        smartQATimeline = null;
        currentProduct = null;
        if (smartQACard != null) smartQACard.setVisibility(View.GONE);
        if (productBubble != null) productBubble.setVisibility(View.GONE);
        if (networkQualityView != null) networkQualityView.setVisibility(View.GONE);
        refreshPinnedComment();
        resetViewerStrip();
        String shownTitle = TextUtils.isEmpty(title) ? "直播中" : title;
        topTitle.setText(shownTitle);
        hostAvatar.setText(Avatars.initial(shownTitle));
        viewers.setText("");
        // The session is read again from the view model because switching may replace it.
        owner.switchRoom(roomId);
        session = owner.session;
        return true;
    }

    private void leave() {
        owner.end(false);
    }

    /**
     * Three cases: a host who is live or starting ends the broadcast, a viewer leaves if watching
     * and otherwise just navigates back, and a host still preparing navigates back.
     */
    private void confirmExit() {
        if (!isAdded()) return;
        boolean stopAction = config.isHost() && (live || startingLive);
        boolean leaveAction = !config.isHost();
        String title = stopAction ? "结束直播？" : leaveAction ? "退出直播间？" : "退出直播准备？";
        String message = stopAction
                ? "退出后本场直播会立即结束，观众也将离开直播间。"
                : leaveAction ? "确定退出当前直播间吗？" : "当前直播设置不会保存，确定退出吗？";
        String continueText = stopAction ? "继续直播" : leaveAction ? "继续观看" : "继续设置";
        String exitText = stopAction ? "结束并退出" : "退出";
        ImConfirmDialog.show(requireContext(), title, message, continueText, exitText, () -> {
            if (stopAction) stopLive();
            else if (leaveAction && watching) leave();
            else goBack();
        });
    }

    /**
     * Builds the reply ids from replyTarget. Replying to top-level comment "42" sends parent 42
     * and reply 42; replying to reply "57" whose parent is "42" sends parent 42 and reply 57.
     * Non-numeric ids become 0.
     */
    private void sendComment() {
        String text = etComment.getText().toString().trim();
        if (text.isEmpty()) return;
        etComment.setText("");
        ApiDtos.LiveCommentItem reply = replyTarget;
        // The reply target is cleared before sending, so a failed send does not keep it.
        replyTarget = null;
        etComment.setHint("说点什么…");
        long parent = parseId(reply != null ? reply.parentId : null);
        if (reply != null && parent == 0) parent = parseId(reply.commentId);
        long replyId = parseId(reply != null ? reply.commentId : null);
        session.sendComment(text, parent, replyId, null, new ImCallback<ApiDtos.LiveCommentSendResp>() {
            @Override public void onSuccess(ApiDtos.LiveCommentSendResp data) {
                // The returned comment is merged by id, so a push event for the same comment does
                // not add it twice.
                if (data != null && data.comment != null) addCanonicalComment(data.comment);
            }
            @Override public void onError(ImException error) {
                toast("发送失败：" + error.getMessage());
            }
        });
    }

    private void like() {
        // The heart appears immediately without waiting for the server.
        spawnHeart();
        session.sendLike(null);
    }

    private void showGiftPicker() {
        // The picker lists every gift plus a final contribution-rank entry, so index items.size()
        // opens the ranking.
        session.fetchGifts(new ImCallback<List<ApiDtos.GiftItem>>() {
            @Override public void onSuccess(List<ApiDtos.GiftItem> items) {
                if (!isAdded()) return;
                if (items == null || items.isEmpty()) { toast("礼物目录暂未配置"); return; }
                String[] labels = new String[items.size() + 1];
                for (int i = 0; i < items.size(); i++) {
                    ApiDtos.GiftItem g = items.get(i);
                    labels[i] = "🎁 " + g.name + "   " + g.coinPrice + " 贡献值";
                }
                labels[items.size()] = "🏆 查看本场贡献榜";
                new AlertDialog.Builder(requireContext())
                        .setTitle("送礼物")
                        .setItems(labels, (d, which) -> {
                            if (which == items.size()) showContributionRank();
                            else showGiftCount(items.get(which));
                        })
                        .show();
            }
            @Override public void onError(ImException error) { toast(error.getMessage()); }
        });
    }

    private void showGiftCount(ApiDtos.GiftItem gift) {
        // Index w picks both label and count; each send gets a new random batch id and event id.
        int[] counts = new int[]{1, 10, 66, 99};
        String[] labels = new String[]{"送 1 个", "连送 10 个", "连送 66 个", "连送 99 个"};
        new AlertDialog.Builder(requireContext())
                .setTitle(gift.name)
                .setItems(labels, (d, w) -> {
                    int count = counts[w];
                    String batch = "combo_" + UUID.randomUUID();
                    String event = "gift_" + UUID.randomUUID();
                    session.sendGift(gift.giftId, count, batch, event, new ImCallback<ApiDtos.GiftSendResp>() {
                        @Override public void onSuccess(ApiDtos.GiftSendResp data) {
                            toast(count > 1 ? "连送成功 ×" + count : "礼物已送出");
                        }
                        @Override public void onError(ImException error) { toast(error.getMessage()); }
                    });
                })
                .setNegativeButton("贡献榜", (d, w) -> showContributionRank())
                .show();
    }

    private void showContributionRank() {
        // Shows the top 20; a missing rank falls back to position, so the third entry without a
        // rank shows "3.".
        session.fetchContribution(20, new ImCallback<List<ApiDtos.ContribItem>>() {
            @Override public void onSuccess(List<ApiDtos.ContribItem> items) {
                if (!isAdded()) return;
                if (items == null || items.isEmpty()) { toast("本场还没有人送礼"); return; }
                String[] labels = new String[items.size()];
                for (int i = 0; i < items.size(); i++) {
                    ApiDtos.ContribItem contribution = items.get(i);
                    int rank = contribution.rank > 0 ? contribution.rank : i + 1;
                    labels[i] = rank + ".  "
                            + (TextUtils.isEmpty(contribution.nickname) ? contribution.uid : contribution.nickname)
                            + "    " + contribution.coinTotal + " 贡献值";
                }
                new AlertDialog.Builder(requireContext())
                        .setTitle("本场贡献榜")
                        .setItems(labels, null)
                        .setPositiveButton("知道了", null)
                        .show();
            }
            @Override public void onError(ImException error) { toast(error.getMessage()); }
        });
    }

    /**
     * Pending cancels the request, on-air leaves the mic, and any other state starts a request,
     * asking for camera and microphone first if needed.
     */
    private void toggleViewerMic() {
        if ("pending".equals(viewerMicState)) {
            session.stopMic(null, new ImCallback<Void>() {
                @Override public void onSuccess(Void data) {
                    setViewerMicState("idle");
                    media.stopPublish();
                    toast("已取消连麦申请");
                }
                @Override public void onError(ImException error) { toast(error.getMessage()); }
            });
            return;
        }
        if ("onair".equals(viewerMicState)) {
            session.stopMic(null, new ImCallback<Void>() {
                @Override public void onSuccess(Void data) {
                    setViewerMicState("idle");
                    media.stopPublish();
                    toast("已结束连麦");
                }
                @Override public void onError(ImException error) { toast(error.getMessage()); }
            });
            return;
        }
        if (!hasCameraMic()) {
            requestingViewerMicPermission = true;
            permLauncher.launch(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
            return;
        }
        beginViewerMicRequest();
    }

    /**
     * Capture starts before the request so publishing can begin when the host accepts. The
     * server's status replaces "pending" when it sends one; a failure resets to idle and stops
     * publishing.
     */
    private void beginViewerMicRequest() {
        media.startCapture();
        setViewerMicState("pending");
        session.requestMic(new ImCallback<ApiDtos.MicStartResp>() {
            @Override public void onSuccess(ApiDtos.MicStartResp data) {
                setViewerMicState(data != null && !TextUtils.isEmpty(data.status) ? data.status : "pending");
                toast("已申请，等待主播同意");
            }
            @Override public void onError(ImException error) {
                setViewerMicState("idle");
                media.stopPublish();
                toast(error.getMessage());
            }
        });
    }

    private void restoreViewerMicState() {
        // Generation-guarded so a reply for an earlier room does not overwrite the current mic
        // state.
        final int generation = viewerGeneration;
        session.fetchMicStatus(new ImCallback<ApiDtos.MicStartResp>() {
            @Override public void onSuccess(ApiDtos.MicStartResp data) {
                if (!isAdded() || generation != viewerGeneration) return;
                setViewerMicState(data != null && !TextUtils.isEmpty(data.status) ? data.status : "idle");
            }
            @Override public void onError(ImException error) {
                if (isAdded() && generation == viewerGeneration) setViewerMicState("idle");
            }
        });
    }

    /**
     * Any state other than pending or on-air shows the request label, including unknown server
     * statuses.
     */
    private void setViewerMicState(String state) {
        viewerMicState = state;
        if (btnMicViewer == null) return;
        if ("pending".equals(state)) btnMicViewer.setText("⏳\n排队中");
        else if ("onair".equals(state)) btnMicViewer.setText("🎤\n下麦");
        else btnMicViewer.setText("🎤\n连麦");
    }

    private void showViewerMoreMenu() {
        String[] items = {
                "清晰度：自动（原画）",
                audioOnly ? "恢复视频画面" : "仅听声音（省流量）",
                "本场贡献榜",
                "刚刚讲了什么"
        };
        new AlertDialog.Builder(requireContext())
                .setTitle("播放与互动")
                .setItems(items, (dialog, which) -> {
                    if (which == 0) toast("当前直播只有一路原画流，已使用自动模式");
                    else if (which == 1) setAudioOnly(!audioOnly);
                    else if (which == 2) showContributionRank();
                    else showSmartSummary();
                })
                .show();
    }

    private void setAudioOnly(boolean enabled) {
        // Toggles the host's incoming video and the main stage together.
        audioOnly = enabled;
        if (!TextUtils.isEmpty(hostUid)) media.setPeerVideoEnabled(hostUid, !enabled);
        showMainStage(!enabled);
        toast(enabled ? "已切换为仅听声音" : "已恢复视频画面");
    }

    private void loadSmartQATimeline() {
        final int generation = viewerGeneration;
        // Requests 12 entries; only the first is shown on the card, and an empty timeline hides
        // it.
        session.fetchSmartQATimeline(12, new ImCallback<ApiDtos.SmartLiveQATimeline>() {
            @Override public void onSuccess(ApiDtos.SmartLiveQATimeline data) {
                if (!isAdded() || generation != viewerGeneration) return;
                smartQATimeline = data;
                java.util.List<ApiDtos.SmartLiveQAItem> items = data != null ? data.items : null;
                if (items == null || items.isEmpty()) {
                    if (smartQACard != null) smartQACard.setVisibility(View.GONE);
                    return;
                }
                ApiDtos.SmartLiveQAItem item = items.get(0);
                smartQAQuestion.setText("问：" + item.question);
                smartQAAnswer.setText("答：" + item.answer);
                smartQACard.setVisibility(View.VISIBLE);
            }
            @Override public void onError(ImException error) {
                // Failures are ignored.
            }
        });
    }

    private void showSmartSummary() {
        // With no summary yet it triggers a reload and tells the user there is nothing yet.
        if (smartQATimeline != null && !TextUtils.isEmpty(smartQATimeline.summary)) {
            new AlertDialog.Builder(requireContext())
                    .setTitle("刚刚讲了什么")
                    .setMessage(smartQATimeline.summary)
                    .setPositiveButton("继续观看", null)
                    .show();
            return;
        }
        loadSmartQATimeline();
        toast("暂时还没有智能问答内容");
    }

    // ---------- comments ----------

    private static long parseId(String value) {
        // Empty or non-numeric input gives 0; "abc" and "" both become 0.
        if (TextUtils.isEmpty(value)) return 0;
        try { return Long.parseLong(value); }
        catch (NumberFormatException ignored) { return 0; }
    }

    /**
     * Replaces the list with 30 comments, walking the page from its last entry to its first, so
     * the page's last entry ends up at the top. Local system tips are cleared too.
     */
    private void loadCommentHistory() {
        final int generation = viewerGeneration;
        session.fetchComments(30, null, new ImCallback<ApiDtos.LiveCommentsPage>() {
            @Override public void onSuccess(ApiDtos.LiveCommentsPage data) {
                if (!isAdded() || generation != viewerGeneration || data == null || data.comments == null) return;
                comments.clear();
                for (int i = data.comments.size() - 1; i >= 0; i--) addCanonicalComment(data.comments.get(i));
                refreshPinnedComment();
            }
            @Override public void onError(ImException error) {
                // Failures are ignored.
            }
        });
    }

    /**
     * Comments without an id are dropped. A known id is replaced in place; a new one is appended
     * through pushComment and may push out the oldest.
     */
    private void addCanonicalComment(ApiDtos.LiveCommentItem comment) {
        if (comment == null || TextUtils.isEmpty(comment.commentId)) return;
        for (int i = 0; i < comments.size(); i++) {
            CommentItem existing = comments.get(i);
            if (existing.comment != null && comment.commentId.equals(existing.comment.commentId)) {
                comments.set(i, CommentItem.from(comment));
                commentAdapter.notifyItemChanged(i);
                refreshPinnedComment();
                return;
            }
        }
        pushComment(CommentItem.from(comment));
        refreshPinnedComment();
    }

    /**
     * Scans from the newest end and shows the first pinned comment found.
     */
    private void refreshPinnedComment() {
        if (pinnedCommentView == null) return;
        ApiDtos.LiveCommentItem pinned = null;
        for (int i = comments.size() - 1; i >= 0; i--) {
            ApiDtos.LiveCommentItem item = comments.get(i).comment;
            if (item != null && item.pinned) { pinned = item; break; }
        }
        if (pinned == null) {
            pinnedCommentView.setVisibility(View.GONE);
            return;
        }
        pinnedCommentView.setText("📌 " + displayName(pinned) + "：" + pinned.text);
        pinnedCommentView.setVisibility(View.VISIBLE);
    }

    private static String displayName(ApiDtos.LiveCommentItem comment) {
        return TextUtils.isEmpty(comment.fromName) ? "观众" : comment.fromName;
    }

    // Speaker toggling
    private void toggleSpeaker() {
        // Three modes: loop mode toggles local monitoring, mediaPlaybackAudio toggles playout
        // mute, and otherwise the route switches unless a headset is connected.
        if (config.isVideoLoop()) {
            media.setLoopingVideoMonitorEnabled(!media.isLoopingVideoMonitorEnabled());
            updateSpeakerIcons(audio.currentRoute(), audio.isHeadsetConnected());
            return;
        }
        if (mediaPlaybackAudio) {
            playbackMuted = !playbackMuted;
            updatePlaybackAudio();
            // After unmuting, a toast warns when the system media volume is muted or at zero,
            // since playout would still be silent.
            if (!playbackMuted) {
                AudioManager am = (AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE);
                if (am != null && (am.isStreamMute(AudioManager.STREAM_MUSIC) || am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0)) {
                    Toast.makeText(requireContext(), "媒体音量已静音，请按音量＋恢复声音", Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        if (audio == null) return;
        if (audio.isHeadsetConnected()) {
            Toast.makeText(requireContext(), "已连接耳机,声音走耳机", Toast.LENGTH_SHORT).show();
            return;
        }
        audio.toggleSpeaker();
    }

    // Speaker icons
    private void updateSpeakerIcons(ImAudioController.Route route, boolean headsetConnected) {
        // Loop mode shows the monitor state, mediaPlaybackAudio shows the mute state, and
        // otherwise the icon follows headset and route. With host chrome the host label shows a
        // fixed word instead of the icon.
        if (config.isVideoLoop()) {
            boolean monitor = media.isLoopingVideoMonitorEnabled();
            String icon = monitor ? "🔊" : "🔇";
            String desc = monitor ? "本地试听已开启，点击静音" : "本地试听已静音，点击开启";
            if (icSpeakerHost != null) {
                icSpeakerHost.setText(icon);
                icSpeakerHost.setContentDescription(desc);
            }
            if (btnSpeakerHost != null) btnSpeakerHost.setContentDescription(desc);
            return;
        }
        if (mediaPlaybackAudio) {
            updatePlaybackAudio();
            return;
        }
        String icon;
        if (headsetConnected) icon = "🎧";
        else if (route == ImAudioController.Route.SPEAKER) icon = "🔊";
        else icon = "🔈";
        if (icSpeakerHost != null) {
            icSpeakerHost.setText(hostChrome == null ? icon : "声音");
            icSpeakerHost.setContentDescription(
                headsetConnected ? "声音：耳机" :
                route == ImAudioController.Route.SPEAKER ? "声音：扬声器" : "声音：听筒");
        }
        if (icSpeakerViewer != null) icSpeakerViewer.setText(icon);
    }

    private void updatePlaybackAudio() {
        // Applies the mute flag to the media layer and describes the action on the icon's parent
        // button.
        media.setPlayoutMuted(playbackMuted);
        if (icSpeakerViewer != null) {
            icSpeakerViewer.setText(playbackMuted ? "🔇" : "🔊");
            ((View) icSpeakerViewer.getParent()).setContentDescription(playbackMuted ? "恢复声音" : "静音");
        }
    }

    // Viewer-side functions
    private void follow() {
        // Sends a friend request to the host and disables the button on success; nothing happens
        // before hostUid is known.
        if (TextUtils.isEmpty(hostUid)) return;
        ImSdk.client().friends().sendRequest(hostUid, "在直播间关注了你", new ImCallback<Void>() {
            @Override public void onSuccess(Void v) {
                ((TextView) btnFollow).setText("已关注");
                btnFollow.setEnabled(false);
            }
            @Override public void onError(ImException e) { setStatus(e.getMessage()); }
        });
    }

    private void share() {
        // Lists friends by display name; the invite's result is not reported.
        ImSdk.client().friends().list(new ImCallback<List<Friend>>() {
            @Override public void onSuccess(List<Friend> list) {
                if (!isAdded()) return;
                if (list == null || list.isEmpty()) { setStatus("还没有好友可分享"); return; }
                String[] names = new String[list.size()];
                for (int i = 0; i < list.size(); i++) names[i] = list.get(i).displayName();
                new AlertDialog.Builder(requireContext()).setTitle("分享直播间给").setItems(names,
                    (d, which) -> session.invite(list.get(which).uid, new ImCallback.Adapter<>())).show();
            }
            @Override public void onError(ImException e) { setStatus(e.getMessage()); }
        });
    }

    // Viewers
    private void loadViewers() {
        // Loads 20 viewers, generation-guarded.
        final int generation = viewerGeneration;
        session.fetchViewers(20, null, new ImCallback<ApiDtos.ViewersResp>() {
            @Override public void onSuccess(ApiDtos.ViewersResp v) {
                if (!isAdded() || generation != viewerGeneration) return;
                fillViewers(v);
            }
            @Override public void onError(ImException e) { /* best-effort */ }
        });
    }

    /**
     * Rebuilds the strip from the server list and takes its count as the total.
     */
    private void fillViewers(ApiDtos.ViewersResp v) {
        if (v == null || viewerAvatars == null) return;
        viewerAvatars.removeAllViews();
        shownViewerUids.clear();
        viewerTotal = v.count;
        if (v.viewers != null) {
            for (UserProfile u : v.viewers) {
                if (u == null) continue;
                addViewerAvatar(u.uid, u.nickname, u.avatar, false);
            }
        }
        updateViewerCountText();
    }

    /**
     * Zeroes viewer, like and comment counters together, used when a new broadcast or room begins.
     */
    private void resetViewerStrip() {
        viewerTotal = 0;
        likeTotal = 0;
        commentTotal = 0;
        if (viewerAvatars != null) viewerAvatars.removeAllViews();
        shownViewerUids.clear();
        updateViewerCountText();
        updateStats();
    }

    /**
     * Negative totals display as 0.
     */
    private void updateViewerCountText() {
        if (viewerCountText != null) viewerCountText.setText("👀 " + Math.max(0, viewerTotal));
    }

    private void updateStats() {
        if (liveStatsText != null) {
            liveStatsText.setText("❤ " + Math.max(0, likeTotal) + "   💬 " + Math.max(0, commentTotal));
        }
    }

    /**
     * Live entries go to the front and fetched ones to the end. Past five avatars the last one is
     * dropped from both lists: five shown plus one at the front makes six, and index 5 is removed
     * from the strip and from shownViewerUids.
     */
    private void addViewerAvatar(@Nullable String uid, @Nullable String nick, @Nullable String avatarUrl, boolean atStart) {
        if (viewerAvatars == null || TextUtils.isEmpty(uid) || shownViewerUids.contains(uid)) return;
        View avatar = makeViewerAvatar(uid, nick, avatarUrl);
        if (atStart) {
            viewerAvatars.addView(avatar, 0);
            shownViewerUids.add(0, uid);
        } else {
            viewerAvatars.addView(avatar);
            shownViewerUids.add(uid);
        }
        while (viewerAvatars.getChildCount() > MAX_AVATARS) {
            int idx = viewerAvatars.getChildCount() - 1;
            viewerAvatars.removeViewAt(idx);
            if (idx < shownViewerUids.size()) shownViewerUids.remove(idx);
        }
        fixAvatarMargins();
    }

    /**
     * Removing at the same index keeps the uid list aligned with the views.
     */
    private void removeViewerAvatar(@Nullable String uid) {
        if (viewerAvatars == null || TextUtils.isEmpty(uid)) return;
        int idx = shownViewerUids.indexOf(uid);
        if (idx >= 0) {
            shownViewerUids.remove(idx);
            if (idx < viewerAvatars.getChildCount()) viewerAvatars.removeViewAt(idx);
            fixAvatarMargins();
        }
    }

    /**
     * Every avatar after the first overlaps its neighbour by 8 dp.
     */
    private void fixAvatarMargins() {
        if (viewerAvatars == null) return;
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < viewerAvatars.getChildCount(); i++) {
            View child = viewerAvatars.getChildAt(i);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
            lp.setMarginStart(i == 0 ? 0 : (int) (-8 * density));
            child.setLayoutParams(lp);
        }
    }

    /**
     * Builds a 26 dp circle with a letter on a colour chosen from the uid; when a URL exists an
     * image view on top covers the letter once Glide loads it.
     */
    private View makeViewerAvatar(String uid, String nick, String avatarUrl) {
        float density = getResources().getDisplayMetrics().density;
        int size = (int) (26 * density);
        FrameLayout frameLayout = new FrameLayout(requireContext());
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(size, size));

        TextView letterAvatar = new TextView(requireContext());
        String source = TextUtils.isEmpty(nick) ? uid : nick;
        letterAvatar.setText(Avatars.initial(source));
        letterAvatar.setTextColor(Color.WHITE);
        letterAvatar.setTextSize(11);
        letterAvatar.setGravity(Gravity.CENTER);
        letterAvatar.setTypeface(null, Typeface.BOLD);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Avatars.colorFor(uid));
        circle.setStroke((int) (1.5f * density), 0x88FFFFFF);
        letterAvatar.setBackground(circle);
        frameLayout.addView(letterAvatar, new FrameLayout.LayoutParams(size, size));

        if (!TextUtils.isEmpty(avatarUrl)) {
            ImageView imageView = new ImageView(requireContext());
            imageView.setLayoutParams(new FrameLayout.LayoutParams(size, size));
            frameLayout.addView(imageView);
            try {
                Glide.with(this).load(avatarUrl).circleCrop().into(imageView);
            } catch (Exception ignored) {}
        }
        return frameLayout;
    }

    private void showViewerListDialog() {
        // Loads up to 50 viewers; only a live host can tap a name to open moderation.
        session.fetchViewers(50, null, new ImCallback<ApiDtos.ViewersResp>() {
            @Override public void onSuccess(ApiDtos.ViewersResp v) {
                if (!isAdded()) return;
                List<UserProfile> viewersList = v != null ? v.viewers : null;
                if (viewersList == null || viewersList.isEmpty()) {
                    Toast.makeText(requireContext(), "还没有观众", Toast.LENGTH_SHORT).show();
                    return;
                }
                String[] names = new String[viewersList.size()];
                for (int i = 0; i < viewersList.size(); i++) {
                    UserProfile u = viewersList.get(i);
                    names[i] = u != null && !TextUtils.isEmpty(u.nickname) ? u.nickname :
                        (u != null && !TextUtils.isEmpty(u.uid) ? u.uid : "观众");
                }
                boolean canModerate = config.isHost() && live;
                AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                    .setTitle("观众 (" + (v.count > 0 ? v.count : viewersList.size()) + ")");
                DialogInterface.OnClickListener listener = canModerate ? (d, which) -> {
                    UserProfile u = viewersList.get(which);
                    if (u != null) showModerationMenu(u.uid, u.nickname);
                } : null;
                builder.setItems(names, listener).show();
            }
            @Override public void onError(ImException e) { /* best-effort */ }
        });
    }

    private void addComment(String nick, String text) {
        addComment(null, nick, text);
    }

    private void addComment(@Nullable String uid, String nick, String text) {
        String name = nick + "：";
        SpannableString ss = new SpannableString(name + text);
        ss.setSpan(new ForegroundColorSpan(0xFFFFD54F), 0, name.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        pushComment(new CommentItem(ss, false, uid, nick));
    }

    /**
     * Adds a tip with its own colour and pill; it is not saved by savePresentation.
     */
    public void addSystemTip(String text) {
        SpannableString ss = new SpannableString(text);
        ss.setSpan(new ForegroundColorSpan(0xFF9BE7F5), 0, text.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        pushComment(new CommentItem(ss, true));
    }

    public void addJoinTip(@Nullable String nick) {
        addSystemTip("👋 " + (TextUtils.isEmpty(nick) ? "有人" : nick) + " 来了");
    }

    public void addGiftTip(@Nullable String nick, @Nullable String gift) {
        addSystemTip("🎁 " + (TextUtils.isEmpty(nick) ? "有人" : nick) +
            " 送了" + (TextUtils.isEmpty(gift) ? "礼物" : gift));
    }

    /**
     * Appends, drops the oldest past sixty, scrolls to the newest and makes the list visible.
     */
    private void pushComment(CommentItem item) {
        comments.add(item);
        if (comments.size() > MAX_COMMENTS) comments.remove(0);
        commentAdapter.notifyDataSetChanged();
        commentList.scrollToPosition(comments.size() - 1);
        if (commentList.getVisibility() != View.VISIBLE) {
            commentList.setVisibility(View.VISIBLE);
        }
    }

    private void showMoreMenu() {
        // The sound item's label follows the route, and the PK item appears only for a live host;
        // the choice is dispatched by label text.
        List<String> itemsList = new ArrayList<>();
        itemsList.add(audio != null && audio.isSpeakerOn() ? "声音：切到听筒" : "声音：切到外放");
        itemsList.add("滤镜");
        itemsList.add("镜像");
        if (config.isHost() && live) itemsList.add(pkActive ? "结束 PK" : "发起 PK");
        String[] items = itemsList.toArray(new String[0]);
        new AlertDialog.Builder(requireContext())
            .setTitle("更多设置")
            .setItems(items, (d, which) -> {
                String choice = items[which];
                if (choice.startsWith("声音：")) {
                    toggleSpeaker();
                } else if ("发起 PK".equals(choice)) {
                    showPkInviteInput();
                } else if ("结束 PK".equals(choice)) {
                    confirmEndPk();
                } else {
                    Toast.makeText(requireContext(), choice + "敬请期待", Toast.LENGTH_SHORT).show();
                }
            }).show();
    }

    // Floating heart animation
    private void spawnHeart() {
        // Each heart rises 560 px while drifting up to 60 px left or right, fades and is removed
        // when its animation ends.
        if (heartLayer == null) return;
        TextView heart = new TextView(requireContext());
        heart.setText("❤");
        heart.setTextSize(28);
        heart.setTextColor(0xFFFF4D6D);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.END | Gravity.BOTTOM;
        lp.setMargins(0, 0, 30, 80);
        heart.setLayoutParams(lp);
        heartLayer.addView(heart);
        float dx = (float) ((Math.random() - 0.5) * 120);
        heart.animate().translationYBy(-560).translationXBy(dx).alpha(0f).scaleX(1.6f).scaleY(1.6f)
            .setDuration(1600).setInterpolator(new AccelerateInterpolator()).withEndAction(() -> {
                heartLayer.removeView(heart);
            }).start();
    }

    // Host-only moderation menu for a viewer
    private void showModerationMenu(@Nullable String uid, @Nullable String name) {
        // Only a live host can moderate; the three items map to mute, kick and report.
        if (!config.isHost() || !live || TextUtils.isEmpty(uid)) return;
        final String displayName = TextUtils.isEmpty(name) ? "该观众" : name;
        String[] items = {"禁言 10 分钟", "踢出直播间", "举报"};
        new AlertDialog.Builder(requireContext()).setTitle(displayName).setItems(items, (d, i) -> {
            if (i == 0) doModerate(uid, "mute", 600, displayName + " 已被禁言 10 分钟");
            else if (i == 1) doModerate(uid, "kick", 0, displayName + " 已被踢出直播间");
            else if (i == 2) showReportDialog(uid, displayName);
        }).show();
    }

    /**
     * Options depend on the comment's flags. The like branch matches with contains, so both
     * "赞这条评论" and "取消赞这条评论" reach it.
     */
    private void showCommentActions(ApiDtos.LiveCommentItem c) {
        List<String> opts = new ArrayList<>();
        opts.add("回复 " + displayName(c));
        opts.add(c.likedByMe ? "取消赞这条评论" : "赞这条评论");
        if (c.canPin && TextUtils.isEmpty(c.parentId)) opts.add(
                c.pinned ? "取消置顶" : "置顶评论");
        if (c.canDelete) opts.add("删除评论");
        opts.add("举报评论");
        if (config.isHost() && live && !TextUtils.isEmpty(c.fromUid)) opts.add("管理该观众");
        String[] o = opts.toArray(new String[0]);
        new AlertDialog.Builder(requireContext()).setTitle(displayName(c) + "：" + c.text)
                .setItems(o, (d, w) -> {
                    if (o[w].startsWith("回复")) {
                        replyTarget = c;
                        etComment.setHint("回复 " + displayName(c) + "…");
                        etComment.requestFocus();
                        InputMethodManager im = (InputMethodManager) requireContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (im != null) im.showSoftInput(etComment, InputMethodManager.SHOW_IMPLICIT);
                    } else if (o[w].contains("赞这条评论")) {
                        // Sends the opposite of the current like, then merges the server's like
                        // state back by id.
                        session.likeComment(c.commentId, !c.likedByMe,
                                new ImCallback<ApiDtos.LiveCommentLikeResp>() {
                                    @Override public void onSuccess(ApiDtos.LiveCommentLikeResp r) {
                                        c.likedByMe = r.liked;
                                        c.likeCount = r.likeCount;
                                        addCanonicalComment(c);
                                    }
                                    @Override public void onError(ImException e) { toast(e.getMessage()); }
                                });
                    } else if ("置顶评论".equals(o[w]) || "取消置顶".equals(o[w])) {
                        // Pins or unpins against the current flag. On success shouldPin is read
                        // before c changes, other pins are cleared when pinning, and every server
                        // item is rebuilt so pin marks redraw.
                        session.pinComment(c.commentId, !c.pinned, new ImCallback<Void>() {
                            @Override public void onSuccess(Void v) {
                                boolean shouldPin = !c.pinned;
                                if (shouldPin) {
                                    for (CommentItem old : comments) {
                                        if (old.comment != null) old.comment.pinned = false;
                                    }
                                }
                                c.pinned = shouldPin;
                                for (int index = 0; index < comments.size(); index++) {
                                    if (comments.get(index).comment != null) {
                                        comments.set(index, CommentItem.from(comments.get(index).comment));
                                    }
                                }
                                refreshPinnedComment();
                                commentAdapter.notifyDataSetChanged();
                            }
                            @Override public void onError(ImException e) { toast(e.getMessage()); }
                        });
                    } else if ("删除评论".equals(o[w])) {
                        session.deleteComment(c.commentId, new ImCallback<Void>() {
                            @Override public void onSuccess(Void v) {
                                removeComment(c.commentId);
                            }
                            @Override public void onError(ImException e) { toast(e.getMessage()); }
                        });
                    } else if ("举报评论".equals(o[w])) {
                        showCommentReport(c);
                    } else if ("管理该观众".equals(o[w])) {
                        showModerationMenu(c.fromUid, c.fromName);
                    }
                }).show();
    }

    private void showCommentReport(ApiDtos.LiveCommentItem c) {
        String[] reasons = {"垃圾广告", "辱骂骚扰", "色情低俗", "违法违规", "其他"};
        new AlertDialog.Builder(requireContext()).setTitle("举报评论")
                .setItems(reasons, (d, w) -> session.reportComment(c.commentId, reasons[w], null,
                        new ImCallback<Void>() {
                            @Override public void onSuccess(Void v) { toast("举报已提交"); }
                            @Override public void onError(ImException e) { toast(e.getMessage()); }
                        })).show();
    }

    /**
     * Walks backwards so removals do not shift the indices still to visit.
     */
    private void removeComment(String commentId) {
        for (int i = comments.size() - 1; i >= 0; i--) {
            CommentItem item = comments.get(i);
            if (item.comment != null && commentId.equals(item.comment.commentId)) comments.remove(i);
        }
        commentAdapter.notifyDataSetChanged();
        refreshPinnedComment();
    }

    private void doModerate(String uid, String name, int scope, String okMsg) {
        // The action name and the scope value are passed to the session as given; the toast text
        // is chosen by the caller.
        session.moderate(uid, name, scope, new ImCallback<Void>() {
            @Override public void onSuccess(Void v) { toast(okMsg); }
            @Override public void onError(ImException e) { toast(e.getMessage()); }
        });
    }

    private void showReportDialog(String targetUid, String targetName) {
        String[] reasons = {"垃圾广告", "色情低俗", "辱骂骚扰", "违法违规", "其他"};
        new AlertDialog.Builder(requireContext()).setTitle("举报 " + targetName)
                .setItems(reasons, (d, w) -> session.report(targetUid, reasons[w], null, new ImCallback<Void>() {
                    @Override public void onSuccess(Void v) { toast("举报已提交,感谢反馈"); }
                    @Override public void onError(ImException e) { toast(e.getMessage()); }
                })).show();
    }

    // ================= 送礼 =================

    /** 送礼横幅:同 comboId 的横幅累加数量,否则新建横幅,最多同时保留 3 条。 */
    private void showGiftBanner(ApiDtos.GiftEvent g) {
        // Ignored without a gift layer, event or attachment; a count below 1 is shown as 1.
        if (giftLayer == null || g == null || !isAdded()) return;
        int count = Math.max(1, g.count);
        String comboId = g.comboId;
        int shown = 0;
        if (!TextUtils.isEmpty(comboId)) {
            for (int i = 0; i < giftLayer.getChildCount(); i++) {
                View banner = giftLayer.getChildAt(i);
                // Banners are tagged with their combo id, so a repeat of the same combo updates
                // the existing banner.
                if (comboId.equals(banner.getTag())) {
                    View countView = banner.findViewWithTag("count");
                    boolean isText = countView instanceof TextView;
                    if (isText) {
                        TextView countTv = (TextView) countView;
                        try {
                            // Reads the shown count back from the text: "×10" plus an event of 66
                            // shows "×76". If parsing fails the count starts from 0.
                            shown = Integer.parseInt(countTv.getText().toString().replace("×", "").trim());
                        } catch (Exception ignored) {
                        }
                        countTv.setText("×" + (shown + count));
                    }
                    bumpGift(banner, isText ? (TextView) countView : null);
                    return;
                }
            }
        }
        View banner = buildGiftBanner(g, count);
        // A null combo id still tags the banner, but such banners never match a later event.
        banner.setTag(comboId);
        giftLayer.addView(banner);
        // Eviction cancels the evicted banner's pending dismissal before removing it.
        while (giftLayer.getChildCount() > MAX_GIFT_BANNERS) {
            View oldest = giftLayer.getChildAt(0);
            Runnable pending = giftDismiss.remove(oldest);
            if (pending != null) timerHandler.removeCallbacks(pending);
            giftLayer.removeViewAt(0);
        }
        animateGiftIn(banner);
    }

    /** 连击:角标回弹放大,并重新排定消失。 */
    private void bumpGift(View banner, TextView countTv) {
        // Combo bumps restart the dismissal timer, so an active combo stays on screen.
        if (countTv != null) {
            countTv.animate().scaleX(1.4f).scaleY(1.4f).setDuration(120)
                    .withEndAction(() -> countTv.animate().scaleX(1f).scaleY(1f).setDuration(120).start())
                    .start();
        }
        scheduleGiftDismiss(banner);
    }

    /** 礼物横幅:头像 · "XXX 送出 礼物名" · 最右的礼物数量。 */
    private View buildGiftBanner(ApiDtos.GiftEvent g, int count) {
        // Builds the card: avatar, sender and gift name, gift icon and a count tagged "count" for
        // later combo updates. The avatar colour uses the sender uid, or the shown name when there
        // is no uid.
        float d = getResources().getDisplayMetrics().density;
        LinearLayout card = new LinearLayout(requireContext());
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundResource(R.drawable.im_gift_banner_bg);
        int pv = (int) (6 * d);
        int ph = (int) (5 * d);
        card.setPadding(pv, ph, (int) (12 * d), ph);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = pv;
        card.setLayoutParams(lp);
        // 头像
        String fromN = TextUtils.isEmpty(g.fromName) ? "神秘人" : g.fromName;
        card.addView(makeViewerAvatar(
                TextUtils.isEmpty(g.fromUid) ? fromN : g.fromUid,
                fromN, g.avatar));
        // 中间: 用户名 / 送出 礼物名
        LinearLayout mid = new LinearLayout(requireContext());
        mid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams midLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        midLp.setMarginStart((int) (8 * d));
        mid.setLayoutParams(midLp);
        TextView who = new TextView(requireContext());
        who.setText(fromN);
        who.setTextColor(0xFFFFF3C4);
        who.setTextSize(12);
        who.setMaxWidth((int) (110 * d));
        who.setSingleLine(true);
        who.setEllipsize(android.text.TextUtils.TruncateAt.END);
        who.setTypeface(null, Typeface.BOLD);
        TextView what = new TextView(requireContext());
        what.setText("送出 " + (TextUtils.isEmpty(g.giftName) ? "礼物" : g.giftName));
        what.setTextColor(0xFFFFFFFF);
        what.setTextSize(12);
        mid.addView(who);
        mid.addView(what);
        card.addView(mid);
        // 礼物图样 + 数量
        TextView em = new TextView(requireContext());
        em.setText("🎁");
        em.setTextSize(22);
        LinearLayout.LayoutParams emLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        emLp.setMarginStart((int) (8 * d));
        em.setLayoutParams(emLp);
        card.addView(em);
        TextView num = new TextView(requireContext());
        num.setText("×" + count);
        num.setTag("count");
        num.setTextColor(0xFFFFE082);   // 礼物数,醒目
        num.setTextSize(18);
        num.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams nLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nLp.setMarginStart((int) (4 * d));
        num.setLayoutParams(nLp);
        card.addView(num);
        return card;
    }

    /** 进场动效:从左滑入 + 渐显,然后排定停留后渐隐移除。 */
    private void animateGiftIn(View banner) {
        // Slides in from half a screen width to the left while fading in, then schedules
        // dismissal.
        int w = getResources().getDisplayMetrics().widthPixels;
        banner.setTranslationX(-w * 0.5f);
        banner.setAlpha(0f);
        banner.animate().translationX(0f).alpha(1f).setDuration(280).start();
        scheduleGiftDismiss(banner);
    }

    /** (重)排定消失:连击刷新会取消上一个计时。 */
    private void scheduleGiftDismiss(View banner) {
        // Any earlier timer for the banner is cancelled first; after 3200 ms it fades for 300 ms
        // and is removed from the layer and the map.
        Runnable old = giftDismiss.remove(banner);
        if (old != null) timerHandler.removeCallbacks(old);
        Runnable dismiss = () -> banner.animate().alpha(0f).translationX(-60f).setDuration(300)
                .withEndAction(() -> {
                    if (giftLayer != null) giftLayer.removeView(banner);
                    giftDismiss.remove(banner);
                }).start();
        giftDismiss.put(banner, dismiss);
        timerHandler.postDelayed(dismiss, 3200);
    }

    // ================= 商品 =================

    /**
     * 商品入口。
     * <ul>
     *   <li>主播未开播—直接添加商品;</li>
     *   <li>主播开播后或观众观看中—拉取商品列表并打开面板,主播可推荐/下架,观众可打开商品。</li>
     * </ul>
     */
    private void showProductPicker() {
        // Viewers must be watching. A host not yet live goes straight to adding a product; a live
        // host first submits queued products, then both roles see the fetched list.
        if (!config.isHost() && !watching) return;
        if (config.isHost() && !live) {
            chooseProduct();
            return;
        }
        if (config.isHost()) mountPendingProducts();      // 主播先提交待挂载的商品
        // Generation-guarded so a product list from an earlier room is not shown.
        final int generation = viewerGeneration;
        session.fetchProducts(new ImCallback<List<ApiDtos.ProductItem>>() {
            @Override public void onSuccess(List<ApiDtos.ProductItem> items) {
                if (!isAdded() || getView() == null || generation != viewerGeneration) return;
                updateCartCount(items == null ? 0 : items.size());
                // The sheet gets an add action, a primary action (host pushes, viewer opens) and
                // an unmount action that reopens the picker to refresh the list.
                ImLiveProductSheet.show(requireContext(), commerceLabel(), config.isHost(), items,
                        () -> chooseProduct(),
                        item -> {
                            if (config.isHost()) {
                                session.pushProduct(item.productId, new ImCallback<Void>() {
                                    @Override public void onSuccess(Void v) {
                                        showProductBubble(productEvent(item));
                                    }
                                    @Override public void onError(ImException e) { toast(e.getMessage()); }
                                });
                            } else {
                                openProduct(item.productId, item.url);
                            }
                        },
                        item -> session.unmountProduct(item.productId, new ImCallback<Void>() {
                            @Override public void onSuccess(Void v) {
                                // Unmounting the product in the bubble also clears the bubble.
                                if (currentProduct != null && TextUtils.equals(
                                        currentProduct.productId, item.productId)) {
                                    currentProduct = null;
                                    if (productBubble != null) productBubble.setVisibility(View.GONE);
                                }
                                showProductPicker();
                            }
                            @Override public void onError(ImException e) { toast(e.getMessage()); }
                        }));
            }
            @Override public void onError(ImException e) { toast(e.getMessage()); }
        });
    }

    private String commerceLabel() {
        // Falls back to the built-in label when no delegate is set.
        return commerceDelegate == null ? "\u5546\u54c1" : commerceDelegate.productLabel();
    }

    /**
     * Copies the fields the bubble needs, so a host push can show the bubble without waiting for
     * the room event.
     */
    private static ApiDtos.ProductEvent productEvent(ApiDtos.ProductItem item) {
        ApiDtos.ProductEvent event = new ApiDtos.ProductEvent();
        event.productId = item.productId;
        event.title = item.title;
        event.image = item.image;
        event.price = item.price;
        event.url = item.url;
        return event;
    }

    /**
     * 主播添加商品:加入待挂载列表,直播中立即挂载,未开播则开播后展示。
     */
    private void chooseProduct() {
        // Only a host that is not starting and not mounting can add. The delegate supplies the
        // request when set, otherwise the built-in add sheet does.
        if (!config.isHost() || startingLive || mountingProducts) return;
        ImCallback<ApiDtos.MountProductReq> productCallback = new ImCallback<ApiDtos.MountProductReq>() {
            @Override public void onSuccess(ApiDtos.MountProductReq p) {
                if (!isAdded() || getView() == null) return;
                if (p == null) return;
                // A request needs a product id, or both title and url.
                if (TextUtils.isEmpty(p.productId) && (TextUtils.isEmpty(p.title) || TextUtils.isEmpty(p.url))) {
                    toast("请填写商品名称和链接");
                    return;
                }
                // A duplicate has the same url and the same product id; two requests that differ
                // in either field are both kept.
                for (ApiDtos.MountProductReq old : pendingProducts) {
                    if (TextUtils.equals(old.url, p.url)
                            && TextUtils.equals(old.productId, p.productId)) {
                        toast("已添加该" + commerceLabel());
                        return;
                    }
                }
                if (pendingProducts.size() >= 20) {
                    toast("一次最多添加20个" + commerceLabel());
                    return;
                }
                pendingProducts.add(p);
                updatePendingProductLabel();
                // While live the new item is mounted right away; otherwise it waits for the start.
                if (live) mountPendingProducts();
                else toast("已添加，开播后展示");
            }
            @Override public void onError(ImException e) { toast(e.getMessage()); }
        };
        if (commerceDelegate != null) commerceDelegate.chooseProduct(productCallback);
        else ImLiveProductSheet.add(requireContext(), productCallback);
    }

    /** 添加入口显示待挂载商品的数量。 */
    private void updatePendingProductLabel() {
        // Shows the add label when empty, else the label with the queued count.
        if (getView() == null) return;
        TextView label = pageView(getView(), R.id.im_prepare_products);
        if (label != null) label.setText(pendingProducts.isEmpty()
                ? "添加" + commerceLabel() : commerceLabel() + " · " + pendingProducts.size());
    }

    // ---------- 商品挂载 ----------

    /** 依次上架待挂载商品；已存在（按 id 或 url 匹配）则不重复上架。 */
    private void mountPendingProducts() {
        // Runs only when live, idle, non-empty and with a view; it takes the head request and
        // checks the mounted list first.
        if (!live || mountingProducts || pendingProducts.isEmpty() || getView() == null) return;
        mountingProducts = true;
        final ApiDtos.MountProductReq req = pendingProducts.get(0);
        session.fetchProducts(new ImCallback<List<ApiDtos.ProductItem>>() {
            @Override public void onSuccess(List<ApiDtos.ProductItem> items) {
                if (!isAdded() || getView() == null) {
                    mountingProducts = false;
                    return;
                }
                if (items != null) {
                    for (ApiDtos.ProductItem item : items) {
                        // A non-empty id or url that matches a mounted item counts as already
                        // mounted, and the list size becomes the cart count.
                        if ((!TextUtils.isEmpty(req.productId) && TextUtils.equals(req.productId, item.productId))
                                || (!TextUtils.isEmpty(req.url) && TextUtils.equals(req.url, item.url))) {
                            productMounted(req, items.size());
                            return;
                        }
                    }
                }
                final int count = items != null ? items.size() : 0;
                session.mountProduct(req, new ImCallback<Void>() {
                    // The cart count is the fetched size plus the one just mounted.
                    @Override public void onSuccess(Void v) { productMounted(req, count + 1); }
                    @Override public void onError(ImException e) {
                        mountingProducts = false;
                        toast("商品上架失败，可在商品入口重试：" + e.getMessage());
                    }
                });
            }
            @Override public void onError(ImException e) {
                mountingProducts = false;
                toast("暂时无法读取商品，请稍后从商品入口重试");
            }
        });
    }

    /**
     * Removes the finished request and continues with the next, so the queue drains one round trip
     * at a time until the final toast.
     */
    private void productMounted(ApiDtos.MountProductReq req, int count) {
        mountingProducts = false;
        pendingProducts.remove(req);
        updatePendingProductLabel();
        updateCartCount(count);
        if (!isAdded() || getView() == null) return;
        if (!pendingProducts.isEmpty()) {
            mountPendingProducts();
        } else {
            toast(commerceLabel() + "已上架");
        }
    }

    private void updateCartCount(int count) {
        // A zero count hides the badge.
        if (cartBadge == null) return;
        cartBadge.setText(String.valueOf(count));
        cartBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /** 商品气泡从左侧滑入。 */
    private void showProductBubble(ApiDtos.ProductEvent item) {
        // Remembers the product for reopening and restore, fills the bubble, and slides it in from
        // half a screen width.
        if (productBubble == null || item == null || !isAdded()) return;
        currentProduct = item;
        if (productTitle != null) {
            productTitle.setText(TextUtils.isEmpty(item.title) ? "商品" : item.title);
        }
        if (productPrice != null) {
            // An empty price shows nothing; otherwise it is prefixed with the yuan sign.
            productPrice.setText(TextUtils.isEmpty(item.price) ? "" : "¥" + item.price);
        }
        if (productThumb != null) {
            if (!TextUtils.isEmpty(item.image)) {
                try {
                    Glide.with(this).load(item.image).centerCrop().into(productThumb);
                } catch (Exception ignore) {
                    // 图片加载失败不影响商品气泡
                }
            } else {
                productThumb.setImageDrawable(null);
            }
        }
        productBubble.setVisibility(View.VISIBLE);
        productBubble.setTranslationX(-getResources().getDisplayMetrics().widthPixels * 0.5f);
        productBubble.setAlpha(0f);
        productBubble.animate().translationX(0f).alpha(1f).setDuration(280).start();
    }

    /**
     * Opens the product in the bubble, if any.
     */
    private void openCurrentProduct() {
        if (currentProduct == null) return;
        openProduct(currentProduct.productId, currentProduct.url);
    }

    /**
     * With an id, the session supplies the link and the fallback url is used when it returns none
     * or fails; without an id the fallback is opened directly.
     */
    private void openProduct(String productId, final String fallbackUrl) {
        if (TextUtils.isEmpty(productId)) {
            openUrl(fallbackUrl);
            return;
        }
        session.clickProduct(productId, new ImCallback<String>() {
            @Override public void onSuccess(String url) {
                openUrl(TextUtils.isEmpty(url) ? fallbackUrl : url);
            }
            @Override public void onError(ImException e) {
                openUrl(fallbackUrl);
            }
        });
    }

    private void openUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            toast("暂无商品链接");
            return;
        }
        if (commerceDelegate != null && commerceDelegate.openProduct(url)) return;
        Uri uri = Uri.parse(url);
        if (!"https".equalsIgnoreCase(uri.getScheme())
                && !"http".equalsIgnoreCase(uri.getScheme())) {
            toast("暂不支持该商品链接");
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            toast("无法打开链接");
        }
    }

    // ========== 连麦 / PK ==========

    private void toast(String text) {
        // An empty message falls back to a generic failure text; nothing shows when detached.
        if (isAdded()) Toast.makeText(requireContext(),
                TextUtils.isEmpty(text) ? "操作失败" : text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 把一路远端视频接入渲染：PK 对方主播进 PK 大窗，其余进连麦小窗。
     */
    private void addPeerTile(String uid, VideoTrack track) {
        // Host only, and only after videoView is initialised. A tile for the same uid is replaced,
        // and the PK opponent goes into the PK container when PK is active.
        if (!config.isHost() || !videoInited || media == null || TextUtils.isEmpty(uid)) return;
        if (peerTiles.containsKey(uid)) removePeerTile(uid);
        boolean pkTile = pkActive && uid.equals(pkPeerHostUid);
        SurfaceViewRenderer renderer = new SurfaceViewRenderer(requireContext());
        // Media-overlay z-order lets the tile's surface draw above the main preview surface.
        renderer.setZOrderMediaOverlay(true);
        renderer.init(media.eglContext(), null);
        renderer.setEnableHardwareScaler(true);
        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
        renderer.setMirror(false);
        track.addSink(renderer);

        PeerTile tile;
        if (pkTile && pkPeerContainer != null) {
            pkPeerContainer.removeAllViews();
            pkPeerContainer.addView(renderer, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            pkPeerContainer.setVisibility(View.VISIBLE);
            tile = new PeerTile(renderer, renderer, true);
        } else if (micStrip != null) {
            View box = buildMicTile(uid, renderer);
            micStrip.addView(box);
            micStrip.setVisibility(View.VISIBLE);
            tile = new PeerTile(renderer, box, false);
        } else {
            try { track.removeSink(renderer); } catch (Exception ignore) {}
            renderer.release();
            return;
        }
        tile.track = track;
        peerTiles.put(uid, tile);
    }

    /**
     * Detaches the sink before removing the view and releasing the renderer; an empty mic strip is
     * hidden.
     */
    private void removePeerTile(String uid) {
        if (TextUtils.isEmpty(uid)) return;
        PeerTile tile = peerTiles.remove(uid);
        if (tile == null) return;
        if (tile.track != null) {
            try { tile.track.removeSink(tile.renderer); } catch (Exception ignore) {}
        }
        if (tile.pk) {
            if (pkPeerContainer != null) pkPeerContainer.removeView(tile.renderer);
        } else if (micStrip != null) {
            micStrip.removeView(tile.container);
            if (micStrip.getChildCount() == 0) micStrip.setVisibility(View.GONE);
        }
        try { tile.renderer.release(); } catch (Exception ignore) {}
    }

    /**
     * Releases every tile and hides both containers; called from view destruction and interactive
     * teardown.
     */
    private void releaseAllPeerTiles() {
        for (PeerTile tile : peerTiles.values()) {
            if (tile.track != null) {
                try { tile.track.removeSink(tile.renderer); } catch (Exception ignore) {}
            }
            try { tile.renderer.release(); } catch (Exception ignore) {}
        }
        peerTiles.clear();
        if (micStrip != null) { micStrip.removeAllViews(); micStrip.setVisibility(View.GONE); }
        if (pkPeerContainer != null) { pkPeerContainer.removeAllViews(); pkPeerContainer.setVisibility(View.GONE); }
    }

    /**
     * Builds an 84 by 112 dp tile with a label; tapping it asks whether to remove that guest from
     * the mic.
     */
    private View buildMicTile(final String uid, SurfaceViewRenderer renderer) {
        float dp = getResources().getDisplayMetrics().density;
        FrameLayout box = new FrameLayout(requireContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                (int) (84 * dp), (int) (112 * dp));
        lp.setMarginStart((int) (6 * dp));
        box.setLayoutParams(lp);
        box.setBackgroundResource(R.drawable.im_gc_tile_bg);
        box.addView(renderer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView label = new TextView(requireContext());
        label.setText("🎤 嘉宾");
        label.setTextColor(0xFFFFFFFF);
        label.setTextSize(10f);
        label.setSingleLine(true);
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.gravity = Gravity.START | Gravity.BOTTOM;
        tp.setMargins((int) (4 * dp), 0, 0, (int) (3 * dp));
        label.setLayoutParams(tp);
        box.addView(label);
        // 主播点小窗：请该嘉宾下麦
        box.setOnClickListener(v -> confirmStopMic(uid));
        return box;
    }

    /** 弹窗审批连麦申请。 */
    private void showMicApproval(final String uid, String nick) {
        // Only a live host sees requests; rejecting gives no feedback.
        if (!config.isHost() || !live || !isAdded()) return;
        final String who = TextUtils.isEmpty(nick) ? "观众" : nick;
        new AlertDialog.Builder(requireContext())
                .setTitle("连麦申请")
                .setMessage(who + " 申请连麦")
                .setPositiveButton("同意", (d, w) -> session.handleMic(uid, true, new ImCallback<Void>() {
                    @Override public void onSuccess(Void v) { toast(who + " 已上麦"); }
                    @Override public void onError(ImException e) { toast(e.getMessage()); }
                }))
                .setNegativeButton("拒绝", (d, w) -> session.handleMic(uid, false, new ImCallback.Adapter<>()))
                .show();
    }

    private void confirmStopMic(final String uid) {
        // Hosts only; the removal result is shown in a toast.
        if (!config.isHost() || !isAdded()) return;
        new AlertDialog.Builder(requireContext())
                .setTitle("嘉宾管理")
                .setMessage("请该嘉宾下麦?")
                .setPositiveButton("请下麦", (d, w) -> session.stopMic(uid, new ImCallback<Void>() {
                    @Override public void onSuccess(Void v) { toast("已请嘉宾下麦"); }
                    @Override public void onError(ImException e) { toast(e.getMessage()); }
                }))
                .setNegativeButton("取消", null)
                .show();
    }

    /** 主播输入对方主播 UID 发起 PK 邀请。 */
    private void showPkInviteInput() {
        // Only a live host can invite; an empty uid is refused before any request.
        if (!config.isHost() || !live || !isAdded()) return;
        final EditText input = new EditText(requireContext());
        input.setHint("对方主播 UID");
        input.setSingleLine(true);
        new AlertDialog.Builder(requireContext())
                .setTitle("发起 PK")
                .setView(input)
                .setPositiveButton("邀请", (d, w) -> {
                    final String uid = input.getText().toString().trim();
                    if (uid.isEmpty()) { toast("请输入对方主播 UID"); return; }
                    session.invitePk(uid, new ImCallback<Void>() {
                        @Override public void onSuccess(Void v) { toast("已发送 PK 邀请"); }
                        @Override public void onError(ImException e) { toast(e.getMessage()); }
                    });
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 收到对方 PK 邀请时弹窗确认，接受后等待 PK 开始。 */
    private void showPkInvite(final String pkId, String hostName) {
        // Accepting only confirms; the split screen starts when the PK-start event arrives.
        if (!isAdded()) return;
        final String who = TextUtils.isEmpty(hostName) ? "对方主播" : hostName;
        new AlertDialog.Builder(requireContext())
                .setTitle("PK 邀请")
                .setMessage("主播 " + who + " 邀你 PK")
                .setPositiveButton("接受", (d, w) -> session.acceptPk(pkId, new ImCallback<Void>() {
                    @Override public void onSuccess(Void v) { toast("已接受,等待 PK 开始"); }
                    @Override public void onError(ImException e) { toast(e.getMessage()); }
                }))
                .setNegativeButton("拒绝", null)
                .show();
    }

    /** PK 开始：进入左右分屏。 */
    private void startPkLayout(ApiDtos.PkInfo pk) {
        // A PK start from the room event announces itself in the comment list.
        startPkLayout(pk, true);
    }

    /**
     * Stores the PK, resets scores, splits the screen and moves an existing guest tile of the
     * opponent into the PK container. Restores pass announce false.
     */
    private void startPkLayout(ApiDtos.PkInfo pk, boolean announce) {
        if (pk == null || !isAdded()) return;
        pkActive = true;
        pkId = pk.pkId;
        pkPeerHostUid = pk.peerHostUid;
        // 秒级 endsAt 归一化为毫秒
        pkEndsAt = pk.endsAt > 0 ? (pk.endsAt < 1_000_000_000_000L ? pk.endsAt * 1000L : pk.endsAt) : 0L;
        pkScoreB = 0;
        pkScoreA = 0;
        // 本方预览舞台占左半屏
        setPreviewHalf(true);
        // 对方大窗占右半屏
        if (pkPeerContainer != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) pkPeerContainer.getLayoutParams();
            lp.width = getResources().getDisplayMetrics().widthPixels / 2;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            pkPeerContainer.setLayoutParams(lp);
            pkPeerContainer.setVisibility(View.VISIBLE);
        }
        if (pkScoreBar != null) pkScoreBar.setVisibility(View.VISIBLE);
        // 若对方画面已作为小窗连入，把它迁到 PK 大窗
        PeerTile existing = pkPeerHostUid != null ? peerTiles.get(pkPeerHostUid) : null;
        // The old tile is removed and re-added so addPeerTile places it in the PK container now
        // that pkActive is true.
        if (existing != null && !existing.pk && existing.track != null) {
            VideoTrack track = existing.track;
            removePeerTile(pkPeerHostUid);
            addPeerTile(pkPeerHostUid, track);
        }
        startPkTick();
        updatePkBar(-1L);
        if (announce) addSystemTip("⚔️ PK 开始");
    }

    /** PK 结束：还原全屏预览，释放对方大窗。 */
    private void endPkLayout(String winnerHostUid) {
        // Removes the opponent's tile while its uid is still known, then clears PK state and
        // restores the full-screen preview.
        stopPkTick();
        if (pkPeerHostUid != null) removePeerTile(pkPeerHostUid);
        String result;
        // An empty winner is a draw, the opponent's uid is a loss, and any other uid counts as a
        // win for this side.
        if (TextUtils.isEmpty(winnerHostUid)) result = "PK 结束:平局";
        else if (pkPeerHostUid != null && pkPeerHostUid.equals(winnerHostUid)) result = "PK 结束:对方获胜";
        else result = "PK 结束:我方获胜";
        pkActive = false;
        pkId = null;
        pkPeerHostUid = null;
        pkEndsAt = 0L;
        setPreviewHalf(false);
        if (pkPeerContainer != null) {
            pkPeerContainer.removeAllViews();
            pkPeerContainer.setVisibility(View.GONE);
        }
        if (pkScoreBar != null) pkScoreBar.setVisibility(View.GONE);
        toast(result);
    }

    /** 主播主动结束 PK 前确认。 */
    private void confirmEndPk() {
        // Needs an active PK with an id; the id is copied so the dialog ends the PK it was opened
        // for.
        if (!pkActive || TextUtils.isEmpty(pkId) || !isAdded()) return;
        final String id = pkId;
        new AlertDialog.Builder(requireContext())
                .setTitle("结束 PK")
                .setMessage("确定结束本场 PK?")
                .setPositiveButton("结束", (d, w) -> session.endPk(id, new ImCallback<Void>() {
                    @Override public void onSuccess(Void v) { }
                    @Override public void onError(ImException e) { toast(e.getMessage()); }
                }))
                .setNegativeButton("取消", null)
                .show();
    }

    /** PK 中预览舞台占左半屏，否则铺满。 */
    private void setPreviewHalf(boolean half) {
        // Half mode sets the preview to half the screen width on the left; otherwise it fills the
        // parent.
        if (previewStage == null) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) previewStage.getLayoutParams();
        if (half) {
            lp.width = getResources().getDisplayMetrics().widthPixels / 2;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        } else {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.NO_GRAVITY;
        }
        previewStage.setLayoutParams(lp);
    }

    /**
     * A non-negative override is used as is; -1 computes the time from pkEndsAt, and with no end
     * time only the score shows.
     */
    private void updatePkBar(long remainOverride) {
        if (pkScoreBar == null) return;
        long remainSec = remainOverride >= 0 ? remainOverride
                : (pkEndsAt > 0 ? Math.max(0, (pkEndsAt - System.currentTimeMillis()) / 1000) : -1);
        StringBuilder sb = new StringBuilder();
        if (remainSec >= 0) {
            sb.append(String.format(Locale.US, "⏱ %02d:%02d   ", remainSec / 60, remainSec % 60));
        }
        sb.append("我 ").append(pkScoreA).append(" : ").append(pkScoreB).append(" 对方");
        pkScoreBar.setText(sb.toString());
    }

    /**
     * Removes any queued tick first so only one countdown loop runs.
     */
    private void startPkTick() {
        timerHandler.removeCallbacks(pkTick);
        timerHandler.post(pkTick);
    }

    private void stopPkTick() {
        timerHandler.removeCallbacks(pkTick);
    }

    /**
     * 互动状态（PK 分数、远端画面）整体清理；本地小画面也一并收起。
     */
    private void teardownInteractive() {
        // Clears PK state and all remote tiles together; applyState runs it whenever the room is
        // not active.
        stopPkTick();
        pkActive = false;
        pkId = null;
        pkPeerHostUid = null;
        pkEndsAt = 0L;
        releaseAllPeerTiles();
        setPreviewHalf(false);
        if (pkScoreBar != null) pkScoreBar.setVisibility(View.GONE);
    }

    /**
     * With a stage renderer, videoView stays hidden and only the renderer's visibility changes.
     */
    private void showMainStage(boolean visible) {
        if (mainStageRenderer != null) {
            mainStageRenderer.setVisible(visible);
            if (videoView != null) videoView.setVisibility(View.GONE);
        } else if (videoView != null) {
            videoView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets every control from the role and the live or watching flags and shows the controls
     * again. When the room is not active it also removes gifts, the product bubble and the cart
     * badge and tears down PK.
     */
    private void applyState() {
        boolean host = config.isHost();
        boolean active = host ? live : watching;
        showMainStage(host || !audioOnly);
        controlsHidden = false;
        if (giftLayer != null) giftLayer.setVisibility(View.VISIBLE);
        if (currentProduct != null && productBubble != null) productBubble.setVisibility(View.VISIBLE);
        if (topOverlay != null) topOverlay.setVisibility(View.VISIBLE);
        if (timerView != null) timerView.setVisibility(host && live ? View.VISIBLE : View.GONE);
        if (viewerStrip != null) viewerStrip.setVisibility(active ? View.VISIBLE : View.GONE);
        btnExit.setVisibility(View.VISIBLE);
        topBar.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
        badge.setVisibility(active ? View.VISIBLE : View.GONE);
        viewers.setVisibility(active ? View.VISIBLE : View.GONE);
        btnFollow.setVisibility(!host && watching ? View.VISIBLE : View.GONE);
        railHost.setVisibility(host ? View.VISIBLE : View.GONE);
        railViewer.setVisibility(!host && watching ? View.VISIBLE : View.GONE);
        configureHostActions(host, live);
        hostConfig.setVisibility(host && !live ? View.VISIBLE : View.GONE);
        viewerBar.setVisibility(!host && watching ? View.VISIBLE : View.GONE);
        // The comment list shows only while active and non-empty.
        commentList.setVisibility(active && !comments.isEmpty()
                ? View.VISIBLE : View.GONE);
        if (active) refreshPinnedComment();
        else if (pinnedCommentView != null) pinnedCommentView.setVisibility(View.GONE);
        if (smartQACard != null) {
            boolean hasQA = smartQATimeline != null && smartQATimeline.items != null && !smartQATimeline.items.isEmpty();
            // The smart-QA card shows only to a watching viewer with at least one entry.
            smartQACard.setVisibility(!host && watching && hasQA ? View.VISIBLE : View.GONE);
        }
        if (!active) {
            if (giftLayer != null) giftLayer.removeAllViews();
            giftDismiss.clear();
            currentProduct = null;
            if (productBubble != null) productBubble.setVisibility(View.GONE);
            if (cartBadge != null) cartBadge.setVisibility(View.GONE);
            teardownInteractive();
        }
        ImWindowSize.Spec spec = currentWindowSize();
        if (spec != null) applyResponsiveLayout(spec);
    }

    /**
     * Hosts only. Loop mode hides camera controls; going live swaps the speaker button for share,
     * more and cart.
     */
    private void configureHostActions(boolean host, boolean running) {
        if (!host) return;
        boolean loop = config.isVideoLoop();
        btnBeauty.setVisibility(loop ? View.GONE : View.VISIBLE);
        btnSwitch.setVisibility(loop ? View.GONE : View.VISIBLE);
        btnSpeakerHost.setVisibility(running ? View.GONE : View.VISIBLE);
        btnShareHost.setVisibility(running ? View.VISIBLE : View.GONE);
        btnMore.setVisibility(running ? View.VISIBLE : View.GONE);
        btnFilter.setVisibility(View.GONE);
        btnCart.setVisibility(running ? View.VISIBLE : View.GONE);
    }

    /**
     * Only while live or watching. Hiding covers overlays, rails, comments, badges, gifts and the
     * bubble; showing runs applyState and redraws the network hint.
     */
    private void toggleControls() {
        if (!(config.isHost() ? live : watching)) return;
        controlsHidden = !controlsHidden;
        if (controlsHidden) {
            if (topOverlay != null) topOverlay.setVisibility(View.GONE);
            railHost.setVisibility(View.GONE);
            railViewer.setVisibility(View.GONE);
            viewerBar.setVisibility(View.GONE);
            commentList.setVisibility(View.GONE);
            if (pinnedCommentView != null) pinnedCommentView.setVisibility(View.GONE);
            if (smartQACard != null) smartQACard.setVisibility(View.GONE);
            if (networkQualityView != null) networkQualityView.setVisibility(View.GONE);
            if (timerView != null) timerView.setVisibility(View.GONE);
            if (giftLayer != null) giftLayer.setVisibility(View.GONE);
            if (productBubble != null) productBubble.setVisibility(View.GONE);
        } else {
            if (giftLayer != null) giftLayer.setVisibility(View.VISIBLE);
            if (currentProduct != null && productBubble != null) productBubble.setVisibility(View.VISIBLE);
            applyState();
            renderNetworkHint(lastSdkState);
        }
    }

    private void startTimer() {
        // Removes any queued tick first so only one timer loop runs.
        timerHandler.removeCallbacks(timerTick);
        timerHandler.post(timerTick);
    }

    private void stopTimer() {
        timerHandler.removeCallbacks(timerTick);
    }

    /**
     * Disables this fragment's back callback so the dispatcher reaches the next handler, then
     * re-enables it on the next frame in case the fragment stays.
     */
    private void goBack() {
        if (!isAdded()) return;
        if (exitBackCallback != null) exitBackCallback.setEnabled(false);
        requireActivity().getOnBackPressedDispatcher().onBackPressed();
        if (getView() != null) {
            getView().post(() -> {
                if (isAdded() && exitBackCallback != null) exitBackCallback.setEnabled(true);
            });
        }
    }

    /** 顶栏按状态栏高度加上内边距，避免与状态栏重叠。 */
    private void applyTopInset(View v) {
        // Only for the default layout. The original padding is captured once so repeated inset
        // passes add the status bar height to it instead of accumulating.
        if (customLayout != null) return;
        if (v == null) return;
        final int basePad = v.getPaddingTop();
        ViewCompat.setOnApplyWindowInsetsListener(v, (view, insets) -> {
            int top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            view.setPadding(view.getPaddingLeft(), basePad + top, view.getPaddingRight(), view.getPaddingBottom());
            return insets;
        });
    }

    /**
     * Same as the top inset, using the system bars' bottom inset.
     */
    private void applyBottomInset(View v) {
        if (customLayout != null) return;
        if (v == null) return;
        final int basePad = v.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(v, (view, insets) -> {
            int bot = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), basePad + bot);
            return insets;
        });
    }

    /**
     * Both camera and recording permissions are needed.
     */
    private boolean hasCameraMic() {
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && hasMicrophone();
    }

    private boolean hasMicrophone() {
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private void setStatus(String text) {
        // An empty or null text hides the status line.
        if (TextUtils.isEmpty(text)) {
            status.setVisibility(View.GONE);
        } else {
            status.setText(text);
            status.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The listener receives "error" when the message is null.
     */
    private void reportError(String message) {
        setStatus(TextUtils.isEmpty(message) ? "出错了" : message);
        if (liveListener != null) liveListener.onError(message == null ? "error" : message);
    }

    /**
     * Default is off; subclasses turn on the viewer playback mode.
     */
    protected boolean useMediaPlaybackAudio() {
        return false;
    }

    /**
     * The beauty sheet and the responsive layout follow the new window size.
     */
    @Override
    protected void onWindowSizeChanged(@NonNull ImWindowSize.Spec oldSpec, @NonNull ImWindowSize.Spec newSpec) {
        if (beautySheet != null) beautySheet.updateLayout(newSpec);
        applyResponsiveLayout(newSpec);
    }

    /**
     * A custom layout renders itself from config, state and size. Otherwise landscape puts the
     * host panel at 320 dp on the right and the viewer bar at 340 dp, and the stage controls move
     * 336 dp from the right while a host prepares, clearing the panel.
     */
    private void applyResponsiveLayout(@NonNull ImWindowSize.Spec spec) {
        if (customLayout != null) {
            customLayout.render(config, owner != null ? owner.session.state() : null, spec);
            return;
        }
        boolean landscape = spec.orientation == ImWindowSize.Orientation.LANDSCAPE;
        if (hostConfig != null && hostConfig.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            if (hostChrome != null) hostChrome.state(live);
            else {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) hostConfig.getLayoutParams();
            lp.width = landscape ? dp(320) : FrameLayout.LayoutParams.MATCH_PARENT;
            lp.height = landscape ? FrameLayout.LayoutParams.MATCH_PARENT : FrameLayout.LayoutParams.WRAP_CONTENT;
            lp.gravity = landscape ? Gravity.END : Gravity.BOTTOM;
            hostConfig.setLayoutParams(lp);
            hostConfig.setPadding(hostConfig.getPaddingLeft(),
                    dp(landscape ? 30 : 8),
                    hostConfig.getPaddingRight(),
                    hostConfig.getPaddingBottom());
            }
        }
        if (viewerBar != null && viewerBar.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) viewerBar.getLayoutParams();
            lp.width = landscape ? dp(340) : FrameLayout.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.START | Gravity.BOTTOM;
            viewerBar.setLayoutParams(lp);
        }
        positionHostRail(landscape);
        if (mainStageControls != null && mainStageControls.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mainStageControls.getLayoutParams();
            lp.gravity = Gravity.END | Gravity.TOP;
            lp.topMargin = dp(64);
            lp.rightMargin = dp(landscape && config.isHost() && !live ? 336 : 14);
            mainStageControls.setLayoutParams(lp);
        }
    }

    /**
     * With host chrome the chrome places itself. Live: vertical rail at the right centre.
     * Preparing: a horizontal rail at the bottom, 336 dp from the right in landscape.
     */
    private void positionHostRail(boolean landscape) {
        if (config == null || !config.isHost()) return;
        if (hostChrome != null) {
            hostChrome.state(live);
            return;
        }
        if (!(railHost instanceof LinearLayout) || !(railHost.getLayoutParams() instanceof FrameLayout.LayoutParams)) return;
        LinearLayout rail = (LinearLayout) railHost;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) rail.getLayoutParams();
        if (live) {
            // 直播中：右侧竖排，垂直居中。
            rail.setOrientation(LinearLayout.VERTICAL);
            lp.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
            lp.rightMargin = dp(14);
            lp.bottomMargin = 0;
        } else {
            rail.setOrientation(LinearLayout.HORIZONTAL);
            lp.gravity = Gravity.BOTTOM | (landscape ? Gravity.END : Gravity.CENTER_HORIZONTAL);
            lp.rightMargin = landscape ? dp(336) : 0;
            // 竖屏时底边距按入口面板实测高度加间距计算，并限定在上下界之间。
            final int panelH = hostConfig != null ? hostConfig.getHeight() : 0;
            final int gap = dp(8), safeGap = dp(225);
            // Portrait margin is the panel height plus 8 dp, at least 225 dp and at most 260 dp;
            // at density 1 a 240 px panel gives 248, a 300 px panel 260 and a 100 px panel 225.
            int anchorHeight = Math.max(safeGap, panelH + gap);
            lp.bottomMargin = landscape ? dp(18) : Math.min(dp(260), anchorHeight);
            // 面板还没测量好且必须依赖它定位时，布局完成后重算一次。
            if (!landscape && hostConfig != null && panelH == 0) {
                final View guard = getView();
                hostConfig.postOnAnimation(() -> {
                    // Skips the re-run when the view changed, the fragment is detached, the host
                    // went live or the panel still has no height.
                    if (guard == null || getView() != guard || !isAdded() || live || hostConfig.getHeight() <= 0) return;
                    positionHostRail(false);
                });
            }
        }
        lp.leftMargin = 0;
        rail.setLayoutParams(lp);
    }

    /**
     * Rounds to the nearest pixel: 62 dp at density 2.625 is 162.75 and becomes 163.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * One row in the comment list. Server comments keep their item, so actions and saving work;
     * tips and plain comments have none.
     */
    private static class CommentItem {
        final CharSequence text;
        final boolean system;
        final String uid;
        final String name;
        final ApiDtos.LiveCommentItem comment;

        CommentItem(CharSequence text, boolean system) { this(text, system, null, null, null); }
        CommentItem(CharSequence text, boolean system, String uid, String name) { this(text, system, uid, name, null); }
        CommentItem(CharSequence text, boolean system, String uid, String name, ApiDtos.LiveCommentItem comment) { this.text = text; this.system = system; this.uid = uid; this.name = name; this.comment = comment; }

        /**
         * Builds the row text once with the prefix coloured; a pinned reply from "A" to "B" with
         * three likes reads "📌 A 回复 B：text  ♡ 3". Changes to pin or likes need a new item.
         */
        static CommentItem from(ApiDtos.LiveCommentItem c) {
            String name = displayName(c);
            String reply = TextUtils.isEmpty(c.replyToName) ? "" : " 回复 " + c.replyToName;
            String mark = c.pinned ? "📌 " : "";
            String likes = c.likeCount > 0 ? "  ♡ " + c.likeCount : "";
            String prefix = mark + name + reply + "：";
            SpannableString s = new SpannableString(prefix + c.text + likes);
            s.setSpan(new ForegroundColorSpan(0xffffd54f), 0, prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return new CommentItem(s, false, c.fromUid, c.fromName, c);
        }
    }

    private static class CommentVH extends RecyclerView.ViewHolder {
        CommentVH(@NonNull View itemView) { super(itemView); }
    }

    /**
     * Binds rows from the shared comments list; only rows with a server comment are clickable and
     * open the actions dialog.
     */
    private class CommentAdapter extends RecyclerView.Adapter<CommentVH> {
        @NonNull
        @Override
        public CommentVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.im_item_live_comment, parent, false);
            return new CommentVH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull CommentVH holder, int position) {
            CommentItem item = comments.get(position);
            TextView view = (TextView) holder.itemView;
            view.setText(item.text);
            view.setBackgroundResource(item.system ? R.drawable.im_live_tip_pill : R.drawable.im_live_viewers_pill);
            if (item.comment != null) {
                view.setOnClickListener(v -> showCommentActions(item.comment));
                view.setClickable(true);
            } else {
                view.setOnClickListener(null);
                view.setClickable(false);
            }
        }

        @Override
        public int getItemCount() {
            return comments.size();
        }
    }
}
