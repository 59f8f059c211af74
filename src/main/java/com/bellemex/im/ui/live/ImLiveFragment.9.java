package com.bellemex.im.ui.live;
import android.Manifest;
import android.content.pm.PackageManager;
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.bellemex.im.R;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.rest.ApiDtos;
import com.bellemex.im.session.LiveState;
import com.bellemex.im.ui.ImResponsiveMediaFragment;
import com.bellemex.im.ui.ImWindowSize;
import com.bellemex.im.ui.internal.ImBeautySheet;
import com.bellemex.im.ui.media.ImMainStageRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * Screen for a live room, serving both host and viewer. Which controls are visible follows from
 * config.isHost() together with live (host streaming) or watching (viewer joined).
 */
public class ImLiveFragment extends ImResponsiveMediaFragment {
    public interface CommerceDelegate {
        boolean openProduct(String productId);

        void chooseProduct(ImCallback<ApiDtos.MountProductReq> callback);

        /**
         * Used as the product label when a delegate does not override it.
         */
        default String productLabel() { return "商品"; }
    }

    private ImLiveConfig config;
    private ImLiveViewModel owner;
    private ImLiveLayout customLayout;
    private ImLiveListener liveListener;
    private ImBeautySheet beautySheet;
    private OnBackPressedCallback exitBackCallback;
    private LiveState lastSdkState;
    private boolean audioOnly;
    private ImMainStageRenderer mainStageRenderer;
    private SurfaceViewRenderer videoView;
    private LinearLayout productBubble;
    private TextView cartBadge;
    private ApiDtos.ProductEvent currentProduct;
    private View topOverlay;
    private View topBar;
    private TextView badge;
    private TextView viewers;
    private TextView timerView;
    private LinearLayout viewerStrip;
    private LinearLayout giftLayer;
    private TextView pkScoreBar;
    private RecyclerView commentList;
    private final List<CommentItem> comments = new ArrayList<>();
    private TextView status;
    private View btnCart;
    private View btnFollow;
    private View btnShareHost;
    private View btnSwitch;
    private View btnSpeakerHost;
    private View btnBeauty;
    private View btnFilter;
    private View btnMore;
    private View viewerBar;
    private View mainStageControls;
    private View hostConfig;
    private View railHost;
    private View railViewer;
    private ImLiveHostChrome hostChrome;
    private TextView pinnedCommentView;
    private View smartQACard;
    private TextView networkQualityView;
    private ApiDtos.SmartLiveQATimeline smartQATimeline;
    /**
     * Maps each gift view shown in giftLayer to its dismiss action. It is cleared together with
     * the layer when the room goes inactive.
     */
    private final HashMap<View, Runnable> giftDismiss = new HashMap<>();
    private boolean live;
    private boolean watching;
    private boolean controlsHidden;
    private TextView btnExit;
    /**
     * Bound to the main looper, so the timer and PK ticks run on the UI thread and can touch views
     * directly.
     */
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    /**
     * Wall-clock end time in milliseconds. A value of 0 means no end is known, and the PK bar then
     * shows no countdown.
     */
    private long pkEndsAt;
    private boolean pkActive;
    private String pkId;
    private String pkPeerHostUid;
    private int pkScoreA;
    private int pkScoreB;

    private void updatePkBar(long remainOverride) {
        if (pkScoreBar == null) return;
        // A non-negative override wins. Otherwise the time left is taken from pkEndsAt and clamped
        // at 0. With no end time the result is -1, which drops the clock segment. For example, an
        // end 95,000 ms away gives 95 s, shown as "01:35".
        long remainSec = remainOverride >= 0 ? remainOverride
                : (pkEndsAt > 0 ? Math.max(0, (pkEndsAt - System.currentTimeMillis()) / 1000) : -1);
        StringBuilder sb = new StringBuilder();
        if (remainSec >= 0) {
            // Locale.US keeps the digits ASCII whatever the device locale is.
            sb.append(String.format(Locale.US, "⏱ %02d:%02d   ", remainSec / 60, remainSec % 60));
        }
        sb.append("我 ").append(pkScoreA).append(" : ").append(pkScoreB).append(" 对方");
        pkScoreBar.setText(sb.toString());
    }

    private void startPkTick() {
        // Removing the callback before posting means repeated starts never leave two ticks
        // running.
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
        // Resets every PK field, so a later updatePkBar(-1) shows only scores with no countdown.
        stopPkTick();
        pkActive = false;
        pkId = null;
        pkPeerHostUid = null;
        pkEndsAt = 0L;
        releaseAllPeerTiles();
        setPreviewHalf(false);
        if (pkScoreBar != null) pkScoreBar.setVisibility(View.GONE);
    }

    private void showMainStage(boolean visible) {
        if (mainStageRenderer != null) {
            mainStageRenderer.setVisible(visible);
            // When the shared renderer exists it owns the stage, so the legacy view stays hidden
            // either way.
            if (videoView != null) videoView.setVisibility(View.GONE);
        } else if (videoView != null) {
            videoView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void applyState() {
        boolean host = config.isHost();
        boolean active = host ? live : watching;
        // The host always sees the stage. Viewers lose it only in audio-only mode.
        showMainStage(host || !audioOnly);
        // Every call shows the chrome again, which undoes any hidden-controls state.
        controlsHidden = false;
        if (topOverlay != null) topOverlay.setVisibility(View.VISIBLE);
        if (timerView != null) timerView.setVisibility(host && live ? View.VISIBLE : View.GONE);
        if (viewerStrip != null) viewerStrip.setVisibility(active ? View.VISIBLE : View.GONE);
        // These views are dereferenced without null checks, so applyState must run only after they
        // are bound.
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
        commentList.setVisibility(active && !comments.isEmpty()
                ? View.VISIBLE : View.GONE);
        if (active) refreshPinnedComment();
        else if (pinnedCommentView != null) pinnedCommentView.setVisibility(View.GONE);
        if (smartQACard != null) {
            boolean hasQA = smartQATimeline != null && smartQATimeline.items != null && !smartQATimeline.items.isEmpty();
            smartQACard.setVisibility(!host && watching && hasQA ? View.VISIBLE : View.GONE);
        }
        // Leaving the active state drops gifts, the pinned product and all PK or peer state, so
        // nothing stale reappears on the next start.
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

    private void configureHostActions(boolean host, boolean running) {
        // Only the host has these actions, so this does nothing for viewers.
        if (!host) return;
        boolean loop = config.isVideoLoop();
        btnBeauty.setVisibility(loop ? View.GONE : View.VISIBLE);
        btnSwitch.setVisibility(loop ? View.GONE : View.VISIBLE);
        btnSpeakerHost.setVisibility(running ? View.GONE : View.VISIBLE);
        btnShareHost.setVisibility(running ? View.VISIBLE : View.GONE);
        btnMore.setVisibility(running ? View.VISIBLE : View.GONE);
        // Filter is always hidden here, whatever the state.
        btnFilter.setVisibility(View.GONE);
        btnCart.setVisibility(running ? View.VISIBLE : View.GONE);
    }

    private void toggleControls() {
        // Toggling is ignored until the host is live or the viewer is watching.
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
            // applyState recomputes visibility from scratch. The network hint hidden above is then
            // restored separately.
            applyState();
            renderNetworkHint(lastSdkState);
        }
    }

    private void startTimer() {
        timerHandler.removeCallbacks(timerTick);
        timerHandler.post(timerTick);
    }

    private void stopTimer() {
        timerHandler.removeCallbacks(timerTick);
    }

    private void goBack() {
        if (!isAdded()) return;
        // The own callback is disabled first, so the dispatcher falls through to the next handler
        // instead of looping back here.
        if (exitBackCallback != null) exitBackCallback.setEnabled(false);
        requireActivity().getOnBackPressedDispatcher().onBackPressed();
        if (getView() != null) {
            // Re-enabled on the next frame, after the back press has been handled, and only if
            // still attached.
            getView().post(() -> {
                if (isAdded() && exitBackCallback != null) exitBackCallback.setEnabled(true);
            });
        }
    }

    /** 顶栏按状态栏高度加上内边距，避免与状态栏重叠。 */
    private void applyTopInset(View v) {
        // With a custom layout, no inset padding is applied from here.
        if (customLayout != null) return;
        if (v == null) return;
        // The original padding is captured once, so repeated inset dispatches replace the extra
        // padding instead of accumulating it.
        final int basePad = v.getPaddingTop();
        ViewCompat.setOnApplyWindowInsetsListener(v, (view, insets) -> {
            int top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            view.setPadding(view.getPaddingLeft(), basePad + top, view.getPaddingRight(), view.getPaddingBottom());
            return insets;
        });
    }

    private void applyBottomInset(View v) {
        if (customLayout != null) return;
        if (v == null) return;
        final int basePad = v.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(v, (view, insets) -> {
            // systemBars() includes the navigation bar, so the bottom edge clears it.
            int bot = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), basePad + bot);
            return insets;
        });
    }

    private boolean hasCameraMic() {
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && hasMicrophone();
    }

    private boolean hasMicrophone() {
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private void setStatus(String text) {
        if (TextUtils.isEmpty(text)) {
            status.setVisibility(View.GONE);
        } else {
            status.setText(text);
            status.setVisibility(View.VISIBLE);
        }
    }

    private void reportError(String message) {
        // Empty or null text shows a generic message on screen. The listener gets "error" only for
        // null, and an empty string is passed through unchanged.
        setStatus(TextUtils.isEmpty(message) ? "出错了" : message);
        if (liveListener != null) liveListener.onError(message == null ? "error" : message);
    }

    protected boolean useMediaPlaybackAudio() {
        return false;
    }

    @Override
    protected void onWindowSizeChanged(@NonNull ImWindowSize.Spec oldSpec, @NonNull ImWindowSize.Spec newSpec) {
        if (beautySheet != null) beautySheet.updateLayout(newSpec);
        applyResponsiveLayout(newSpec);
    }

    private void applyResponsiveLayout(@NonNull ImWindowSize.Spec spec) {
        if (customLayout != null) {
            // A custom layout takes over entirely. It receives a null state when there is no
            // owner.
            customLayout.render(config, owner != null ? owner.session.state() : null, spec);
            return;
        }
        boolean landscape = spec.orientation == ImWindowSize.Orientation.LANDSCAPE;
        if (hostConfig != null && hostConfig.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            // When host chrome exists it positions the panel itself and only needs the live flag.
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
            // In landscape before going live, the config panel is 320 dp wide at the right edge. A
            // 336 dp margin keeps these controls 16 dp clear of it.
            lp.rightMargin = dp(landscape && config.isHost() && !live ? 336 : 14);
            mainStageControls.setLayoutParams(lp);
        }
    }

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
            // Same 336 dp offset as the stage controls, clearing the 320 dp landscape panel.
            lp.rightMargin = landscape ? dp(336) : 0;
            // 竖屏时底边距按入口面板实测高度加间距计算，并限定在上下界之间。
            final int panelH = hostConfig != null ? hostConfig.getHeight() : 0;
            final int gap = dp(8), safeGap = dp(225);
            int anchorHeight = Math.max(safeGap, panelH + gap);
            // The margin is clamped between 225 dp and 260 dp. Panel heights of 180, 240 and 300
            // dp give margins of 225, 248 and 260 dp.
            lp.bottomMargin = landscape ? dp(18) : Math.min(dp(260), anchorHeight);
            // 面板还没测量好且必须依赖它定位时，布局完成后重算一次。
            if (!landscape && hostConfig != null && panelH == 0) {
                final View guard = getView();
                hostConfig.postOnAnimation(() -> {
                    // The retry is dropped if the view was recreated, the fragment detached, the
                    // stream went live or the panel is still unmeasured. It therefore runs at most
                    // once per call.
                    if (guard == null || getView() != guard || !isAdded() || live || hostConfig.getHeight() <= 0) return;
                    positionHostRail(false);
                });
            }
        }
        lp.leftMargin = 0;
        rail.setLayoutParams(lp);
    }

    private int dp(int value) {
        // Rounded to the nearest pixel. For example, 14 dp at density 2.75 is 38.5 px, which
        // becomes 39.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * The track may be swapped while the renderer and container stay fixed for the tile's
     * lifetime.
     */
    private static class PeerTile {
        VideoTrack track;
        final SurfaceViewRenderer renderer;
        final View container;
        final boolean pk;

        PeerTile(SurfaceViewRenderer renderer, View container, boolean pk) {
            this.renderer = renderer;
            this.container = container;
            this.pk = pk;
        }
    }

    private static class CommentItem {
        final CharSequence text;
        final boolean system;
        final String uid;
        final String name;
        final ApiDtos.LiveCommentItem comment;

        CommentItem(CharSequence text, boolean system) { this(text, system, null, null, null); }
        CommentItem(CharSequence text, boolean system, String uid, String name) { this(text, system, uid, name, null); }
        CommentItem(CharSequence text, boolean system, String uid, String name, ApiDtos.LiveCommentItem comment) { this.text = text; this.system = system; this.uid = uid; this.name = name; this.comment = comment; }

        static CommentItem from(ApiDtos.LiveCommentItem c) {
            String name = displayName(c);
            // The reply, pin and like segments appear only when present. Likes show only above
            // zero.
            String reply = TextUtils.isEmpty(c.replyToName) ? "" : " 回复 " + c.replyToName;
            String mark = c.pinned ? "📌 " : "";
            String likes = c.likeCount > 0 ? "  ♡ " + c.likeCount : "";
            String prefix = mark + name + reply + "：";
            SpannableString s = new SpannableString(prefix + c.text + likes);
            // Only the prefix (pin, name, reply target and colon) is colored. prefix.length()
            // counts UTF-16 units, the same units the span indices use, so the two-unit pin emoji
            // still lines up.
            s.setSpan(new ForegroundColorSpan(0xffffd54f), 0, prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The raw fromName is stored rather than the formatted display name.
            return new CommentItem(s, false, c.fromUid, c.fromName, c);
        }
    }

    private static class CommentVH extends RecyclerView.ViewHolder {
        CommentVH(@NonNull View itemView) { super(itemView); }
    }

    public interface HostModeListener {
        void onModeRequested(String mode, @Nullable String roomId);
    }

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
            // Views are recycled, so the background and click state are set on every bind, both
            // when a comment is present and when it is absent.
            view.setBackgroundResource(item.system ? R.drawable.im_live_tip_pill : R.drawable.im_live_viewers_pill);
            if (item.comment != null) {
                // Only rows backed by a server comment open the action menu. System rows are not
                // clickable.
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
