package com.bellemex.im.ui.live;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import com.bellemex.im.ImSdk;
import com.bellemex.im.R;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.core.ImSubscription;
import com.bellemex.im.media.WebRtcMediaDelegate;
import com.bellemex.im.rest.ApiDtos;
import com.bellemex.im.session.LiveSession;
import com.bellemex.im.session.LiveState;
import com.bellemex.im.ui.ImResponsiveMediaFragment;
import com.bellemex.im.ui.media.ImMainStageRenderer;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImLiveFragment extends ImResponsiveMediaFragment {

    private ImLiveConfig config;
    private ImLiveListener liveListener;
    private HostModeListener hostModeListener;
    private CommerceDelegate commerceDelegate;
    private Runnable browseOtherLives;
    private ImLiveLayout customLayout;
    private final CopyOnWriteArrayList<LiveSession.StateObserver> stateObservers =
            new CopyOnWriteArrayList<>();
    private ImLiveLayout.Factory layoutFactory;
    private LiveState lastSdkState;

    private boolean live;
    private boolean startingLive;
    private boolean watching;

    private CommentAdapter commentAdapter;
    private int commentTotal;
    private int likeTotal;
    private int viewerTotal;
    private int pkScoreA;
    private int pkScoreB;
    private EditText etTitle;
    private TextView viewers;
    private String hostUid;
    private ImMainStageRenderer mainStageRenderer;
    private WebRtcMediaDelegate media;
    private ImLiveViewModel owner;
    private final List<ApiDtos.MountProductReq> pendingProducts = new ArrayList<>();
    private final List<CommentItem> comments = new ArrayList<>();

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        config = getArguments() != null
                ? getArguments().getParcelable("im_live_config") : null;
        // Without arguments the fragment falls back to a default host configuration.
        if (config == null) config = ImLiveConfig.host().build();
        owner = new ViewModelProvider(this,
                new ViewModelProvider.Factory() {
                    @SuppressWarnings("unchecked")
                    public <T extends ViewModel> T create(Class<T> type) {
                        // Always builds an ImLiveViewModel whatever type is asked for. type.cast
                        // throws for any other class.
                        return (T) type.cast(new ImLiveViewModel());
                    }
                }).get(ImLiveViewModel.class);
        // A non-null savedUi on the ViewModel takes precedence over the framework bundle b when
        // restoring.
        Bundle restored = owner.savedUi != null ? owner.savedUi : b;
        // 主播端恢复尚未挂载的待上架商品（最多 20 个）。
        if (restored != null && config.isHost()) {
            try {
                // A missing key parses as "[]", giving nothing. Null entries are skipped and at
                // most 20 items are kept. Malformed JSON is caught, and because parsing fails
                // before the loop, pendingProducts stays empty.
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

    public void setLayoutFactory(ImLiveLayout.Factory factory) { layoutFactory = factory; }
    public ImLiveLayout liveLayout() { return customLayout; }

    /** 仅主播在未开播时可请求切换开播模式（camera / avatar / video）。 */
    public boolean requestHostMode(String mode) {
        // Only a host that is neither live nor starting may switch, and only to one of the three
        // listed modes.
        if (config != null && config.isHost() && !startingLive && !live && hostModeListener != null
                && ("camera".equals(mode) || "avatar".equals(mode) || "video".equals(mode))) {
            hostModeListener.onModeRequested(mode,
                    etTitle != null ? etTitle.getText().toString().trim() : config.title);
            return true;
        }
        return false;
    }

    private <T extends View> T pageView(View root, int id) {
        return customLayout != null ? customLayout.findLegacy(id) : root.findViewById(id);
    }
    private int visibilityId(boolean friendsOnly) {
        return customLayout != null
                ? customLayout.id(friendsOnly ? ImLiveLayout.Role.VIS_FRIEND : ImLiveLayout.Role.VIS_PUBLIC)
                : friendsOnly ? R.id.im_vis_friend : R.id.im_vis_public;
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Written without the 20-item cap. The cap is applied when onCreate reads this key back.
        out.putString("im.pending.products", new Gson().toJson(pendingProducts));
        savePresentation(out);
    }

    private String viewerMicState = "idle";

    private final List<String> shownViewerUids = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        // The factory must be set before onCreateView to take effect. pageView and visibilityId
        // then resolve ids through customLayout.
        if (layoutFactory != null) {
            customLayout = layoutFactory.create(inflater, container, config);
            return customLayout.root();
        }
        return inflater.inflate(R.layout.im_fragment_live, container, false);
    }

    private final LiveSession.Listener sessionListener = new LiveSession.Listener() {
        @Override public void onViewerCountChanged(int n) {
            viewers.setText("👁 " + n + " 人观看");
            // The server count replaces the local total. Enter and leave events adjust it between
            // updates.
            viewerTotal = n;
            updateViewerCountText();
            if (liveListener != null) liveListener.onViewerCountChanged(n);
        }
        @Override public void onViewerEnter(String uid, String name, String avatar, boolean replay) {
            // Repeated enters for a shown uid are ignored. Replayed enters add the avatar but no
            // join tip.
            if (shownViewerUids.contains(uid)) return; // 不重复显示
            viewerTotal++;
            updateViewerCountText();
            addViewerAvatar(uid, name, avatar, true);
            if (!replay) addJoinTip(TextUtils.isEmpty(name) ? "有人" : name);
        }
        @Override public void onViewerLeave(String uid, String name) {
            // A leave for a uid that was never shown is ignored.
            if (!shownViewerUids.contains(uid)) return; // 未入场不退场
            // The local total never drops below zero.
            if (viewerTotal > 0) viewerTotal--;
            updateViewerCountText();
            removeViewerAvatar(uid);
        }
        @Override public void onCommentCount(int n) { commentTotal = n; updateStats(); }

        @Override public void onCommentItem(ApiDtos.LiveCommentItem roomComment) {
            addCanonicalComment(roomComment);
            // 主播回复某条评论时刷新智能问答时间线。
            if (!TextUtils.isEmpty(roomComment.parentId)
                    && !TextUtils.isEmpty(hostUid)
                    && hostUid.equals(roomComment.fromUid)) {
                loadSmartQATimeline();
            }
        }

        @Override public void onCommentChanged(ApiDtos.LiveCommentChange change) {
            if ("delete".equals(change.action)) { removeComment(change.commentId); return; }
            // Pinning clears the flag on every loaded comment first, so at most one loaded comment
            // stays pinned. Unpinning only touches the matching comment.
            if ("pin".equals(change.action) && change.pinned) {
                for (CommentItem comment : comments) if (comment.comment != null) comment.comment.pinned = false;
            }
            for (int i = 0; i < comments.size(); i++) {
                CommentItem comment = comments.get(i);
                if (comment.comment == null || !change.commentId.equals(comment.comment.commentId)) continue;
                if ("like".equals(change.action)) comment.comment.likeCount = change.likeCount;
                else if ("pin".equals(change.action)) comment.comment.pinned = change.pinned;
                // The item is rebuilt from the mutated comment. The loop does not break, so every
                // entry with this commentId is updated.
                comments.set(i, CommentItem.from(comment.comment));
            }
            commentAdapter.notifyDataSetChanged();
            refreshPinnedComment();
        }
        @Override public void onLike(String uid, int total) {
            spawnHeart();
            likeTotal = total; updateStats();
        }
        @Override public void onGift(ApiDtos.GiftEvent g) { showGiftBanner(g); }
        @Override public void onProductPush(ApiDtos.ProductEvent e) {
            showProductBubble(e);
        }
        @Override public void onModeration(String uid, String action) {
            // Unknown actions produce no tip.
            String tip = "mute".equals(action) ? "被禁言" : "kick".equals(action) ? "被移出直播间"
                    : "unmute".equals(action) ? "被解除禁言" : null;
            if (tip != null) addSystemTip("🚫 一位观众" + tip);
        }
        @Override public void onMicRequest(String uid, String name) {
            showMicApproval(uid, name);
        }
        @Override public void onMicStarted(String uid, String name, String avatar) {
            addSystemTip("🎤 " + (TextUtils.isEmpty(name) ? "一位嘉宾" : name) + " 上麦了");
            // Only the local user's own mic start moves viewerMicState to "onair".
            if (uid.equals(ImSdk.client().selfUid())) setViewerMicState("onair");
        }
        @Override public void onMicStopped(String uid) {
            if (uid.equals(ImSdk.client().selfUid())) {
                // Read before the reset. A stop that arrives while still pending means the host
                // did not accept, so only then is the toast shown.
                boolean wasPending = "pending".equals(viewerMicState);
                setViewerMicState("idle");
                media.stopPublish();
                if (wasPending) toast("主播暂未同意连麦");
                return;
            }
            removePeerTile(uid);
            addSystemTip("🎤 一位嘉宾下麦了");
        }
        @Override public void onPkInvited(String uid, String name) { showPkInvite(uid, name); }
        @Override public void onPkStarted(ApiDtos.PkInfo p) {
            startPkLayout(p);
        }
        @Override public void onPkScore(int a, int b) { pkScoreA = a; pkScoreB = b; updatePkBar(-1); }
        @Override public void onPkEnded(String winner) { endPkLayout(winner); }
        @Override public void onLiveEnded(String reason) {
            // The flags and applyState run even when the fragment is detached. The overlay needs
            // an attached fragment whose root is a ViewGroup.
            live = false; watching = false;
            applyState();
            if (!isAdded() || !(getView() instanceof ViewGroup)) return;
            showEndedOverlay(reason);
        }
        @Override public void onError(ImException e) { reportError(e.getMessage()); }
    };

    public void setHostModeListener(HostModeListener listener) { hostModeListener = listener; }
    /**
     * Bridge for host-app product workflows: chooseProduct lets the host pick a product
     * to mount, and openProduct lets the host open a product when it is tapped.
     */
    public interface CommerceDelegate {
        void chooseProduct(ImCallback<ApiDtos.MountProductReq> callback);
        boolean openProduct(String productId);
        default String productLabel() { return "商品"; }
    }

    public void setCommerceDelegate(CommerceDelegate delegate) { commerceDelegate = delegate; }

    /**
     * The SDK-owned observable live state, or null while there is no session.
     */
    public LiveState liveState() {
        // Null until the ViewModel exists and holds a session.
        return owner != null && owner.session != null ? owner.session.state() : null;
    }

    public ImSubscription observeLiveState(LiveSession.StateObserver observer) {
        stateObservers.add(observer);
        // lastSdkState is preferred over the session's state. Nothing is delivered when both are
        // null.
        LiveState snapshot = lastSdkState != null ? lastSdkState : liveState();
        if (snapshot != null) {
            // 当前快照始终排到主线程投递，与后续变化保持一致的投递时序。
            LiveState liveState = snapshot;
            new Handler(Looper.getMainLooper()).post(() -> {
                // An observer cancelled before the post runs never receives the snapshot.
                if (stateObservers.contains(observer)) observer.onStateChanged(liveState);
            });
        }
        return new ImSubscription() {
            private volatile boolean cancelled;
            // Removes one occurrence. An observer added twice stays registered until it is
            // cancelled twice.
            @Override public void cancel() { cancelled = true; stateObservers.remove(observer); }
            @Override public boolean isCancelled() { return cancelled; }
        };
    }

    public void setOnBrowseOtherLives(Runnable runnable) { browseOtherLives = runnable; }

    /**
     * The argument key must match the one read in onCreate.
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

    public interface HostModeListener {
        /** mode: camera / avatar / video；title: 标题输入框内容或配置中的标题。 */
        void onModeRequested(String mode, String title);
    }


    /** 宿主注入自定义主舞台渲染器。 */
    public void setMainStageRenderer(ImMainStageRenderer renderer) {
        mainStageRenderer = renderer;
    }

}
