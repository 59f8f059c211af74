package com.bellemex.im.ui.live;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bellemex.im.R;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.media.WebRtcMediaDelegate;
import com.bellemex.im.rest.ApiDtos;
import com.bellemex.im.session.LiveSession;
import com.bellemex.im.ui.ImResponsiveMediaFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

public class ImLiveFragment extends ImResponsiveMediaFragment {

    private TextView cartBadge;
    private CommerceDelegate commerceDelegate;
    private ImLiveConfig config;
    private ApiDtos.ProductEvent currentProduct;
    private boolean live;
    private WebRtcMediaDelegate media;
    private LinearLayout micStrip;
    private boolean mountingProducts;
    private boolean pkActive;
    private long pkEndsAt;
    private String pkId;
    private FrameLayout pkPeerContainer;
    private String pkPeerHostUid;
    private int pkScoreA;
    private int pkScoreB;
    private TextView pkScoreBar;
    private FrameLayout previewStage;
    private LinearLayout productBubble;
    private TextView productPrice;
    private ImageView productThumb;
    private TextView productTitle;
    private LiveSession session;
    private boolean videoInited;
    private final List<ApiDtos.MountProductReq> pendingProducts = new ArrayList<>();
    private final LinkedHashMap<String, PeerTile> peerTiles = new LinkedHashMap<>();

    /**
     * 接入方提供的商品能力。
     */
    public interface CommerceDelegate {
        // ========== 商品挂载（主播）==========

        /**
         * 接入方提供商品选择器；回调中返回所选商品。
         */
        void chooseProduct(ImCallback<ApiDtos.MountProductReq> callback);

        /** 返回 true 表示已由接入方处理，false 时按 http(s) 链接外部打开。 */
        boolean openProduct(String url);

        // ========== 展示 / 行为 ==========

        /** 商品的展示名（默认“商品”）。 */
        default String productLabel() { return "商品"; }
    }

    // ---------- 商品挂载 ----------

    /** 依次上架待挂载商品；已存在（按 id 或 url 匹配）则不重复上架。 */
    private void mountPendingProducts() {
        // Only one mount runs at a time. Every callback path resets mountingProducts, otherwise
        // the queue would stall for good.
        if (!live || mountingProducts || pendingProducts.isEmpty() || getView() == null) return;
        mountingProducts = true;
        // The head is only peeked here. It leaves the queue in productMounted, so on any error it
        // stays queued for a later retry.
        final ApiDtos.MountProductReq req = pendingProducts.get(0);
        session.fetchProducts(new ImCallback<List<ApiDtos.ProductItem>>() {
            @Override public void onSuccess(List<ApiDtos.ProductItem> items) {
                // The flag is reset even when the view is gone, so a later call can start again.
                if (!isAdded() || getView() == null) {
                    mountingProducts = false;
                    return;
                }
                if (items != null) {
                    for (ApiDtos.ProductItem item : items) {
                        // A match needs a non-empty id or url equal to the server item. Two empty
                        // fields never count as a match.
                        if ((!TextUtils.isEmpty(req.productId) && TextUtils.equals(req.productId, item.productId))
                                || (!TextUtils.isEmpty(req.url) && TextUtils.equals(req.url, item.url))) {
                            // A product already on the server counts as mounted without a second
                            // request, and the badge shows the server list size.
                            productMounted(req, items.size());
                            return;
                        }
                    }
                }
                final int count = items != null ? items.size() : 0;
                session.mountProduct(req, new ImCallback<Void>() {
                    // The badge assumes the new product adds exactly one item, e.g. 3 existing
                    // items show 4.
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

    private void productMounted(ApiDtos.MountProductReq req, int count) {
        mountingProducts = false;
        // The request leaves the queue and the badge is updated before the attachment check, so
        // the queue shrinks even after the view is gone.
        pendingProducts.remove(req);
        updatePendingProductLabel();
        updateCartCount(count);
        if (!isAdded() || getView() == null) return;
        if (!pendingProducts.isEmpty()) {
            // The next product is mounted only after this one finishes, which keeps requests
            // strictly sequential.
            mountPendingProducts();
        } else {
            toast(commerceLabel() + "已上架");
        }
    }

    private void updateCartCount(int count) {
        if (cartBadge == null) return;
        cartBadge.setText(String.valueOf(count));
        cartBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /** 商品气泡从左侧滑入。 */
    private void showProductBubble(ApiDtos.ProductEvent item) {
        if (productBubble == null || item == null || !isAdded()) return;
        currentProduct = item;
        if (productTitle != null) {
            productTitle.setText(TextUtils.isEmpty(item.title) ? "商品" : item.title);
        }
        if (productPrice != null) {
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
        // The bubble starts off-screen by half the screen width, e.g. -540px on a 1080px-wide
        // display, then slides to 0.
        productBubble.setTranslationX(-getResources().getDisplayMetrics().widthPixels * 0.5f);
        productBubble.setAlpha(0f);
        productBubble.animate().translationX(0f).alpha(1f).setDuration(280).start();
    }

    private void openCurrentProduct() {
        if (currentProduct == null) return;
        openProduct(currentProduct.productId, currentProduct.url);
    }

    /**
     * Without a productId no click is reported and the fallback url is opened directly. A url
     * returned by the click call takes priority over the fallback.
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
        // The delegate sees every url, whatever its scheme. The http/https check below applies
        // only when the delegate declines it.
        if (commerceDelegate != null && commerceDelegate.openProduct(url)) return;
        Uri uri = Uri.parse(url);
        if (!"https".equalsIgnoreCase(uri.getScheme())
                && !"http".equalsIgnoreCase(uri.getScheme())) {
            toast("暂不支持该商品链接");
            return;
        }
        try {
            // The catch covers devices with no activity that can handle the link.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            toast("无法打开链接");
        }
    }

    // ========== 连麦 / PK ==========

    private void toast(String text) {
        // Nothing is shown once the fragment is detached, and an empty message falls back to a
        // generic text.
        if (isAdded()) Toast.makeText(requireContext(),
                TextUtils.isEmpty(text) ? "操作失败" : text, Toast.LENGTH_SHORT).show();
    }

    private static class PeerTile {
        final SurfaceViewRenderer renderer;
        final View container; // mic 小窗容器（pk 大窗不用）
        final boolean pk;
        VideoTrack track;
        PeerTile(SurfaceViewRenderer r, View c, boolean pk) { renderer = r; container = c; this.pk = pk; }
    }

    /**
     * 把一路远端视频接入渲染：PK 对方主播进 PK 大窗，其余进连麦小窗。
     */
    private void addPeerTile(String uid, VideoTrack track) {
        // Only the host renders peers, and only after video setup, because the renderer needs the
        // media EGL context.
        if (!config.isHost() || !videoInited || media == null || TextUtils.isEmpty(uid)) return;
        // A second track for the same uid replaces the old tile, and the old renderer is released
        // first.
        if (peerTiles.containsKey(uid)) removePeerTile(uid);
        boolean pkTile = pkActive && uid.equals(pkPeerHostUid);
        SurfaceViewRenderer renderer = new SurfaceViewRenderer(requireContext());
        // The peer surface must sit above the local preview surface, or it can be hidden behind
        // it.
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
            // A PK tile has no separate box, so the renderer is also its container.
            tile = new PeerTile(renderer, renderer, true);
        } else if (micStrip != null) {
            View box = buildMicTile(uid, renderer);
            micStrip.addView(box);
            micStrip.setVisibility(View.VISIBLE);
            tile = new PeerTile(renderer, box, false);
        } else {
            // With nowhere to attach it, the sink is undone and the renderer released, so nothing
            // untracked is left behind.
            try { track.removeSink(renderer); } catch (Exception ignore) {}
            renderer.release();
            return;
        }
        tile.track = track;
        peerTiles.put(uid, tile);
    }

    private void removePeerTile(String uid) {
        if (TextUtils.isEmpty(uid)) return;
        // The tile leaves the map before it is released, so the map never holds a released
        // renderer.
        PeerTile tile = peerTiles.remove(uid);
        if (tile == null) return;
        if (tile.track != null) {
            try { tile.track.removeSink(tile.renderer); } catch (Exception ignore) {}
        }
        if (tile.pk) {
            if (pkPeerContainer != null) pkPeerContainer.removeView(tile.renderer);
        } else if (micStrip != null) {
            micStrip.removeView(tile.container);
            // The strip is hidden once its last guest tile is gone.
            if (micStrip.getChildCount() == 0) micStrip.setVisibility(View.GONE);
        }
        try { tile.renderer.release(); } catch (Exception ignore) {}
    }

    /**
     * Renderers are released one by one, but views are cleared from both containers at once.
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
        // Mic requests are handled only by the host during a live show.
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
        if (!config.isHost() || !live || !isAdded()) return;
        final EditText input = new EditText(requireContext());
        input.setHint("对方主播 UID");
        input.setSingleLine(true);
        new AlertDialog.Builder(requireContext())
                .setTitle("发起 PK")
                .setView(input)
                .setPositiveButton("邀请", (d, w) -> {
                    // Surrounding spaces are trimmed, and an empty UID is rejected before any
                    // request is sent.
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
    private void showPkInvite(final String hostUid, String hostName) {
        if (!isAdded()) return;
        final String who = TextUtils.isEmpty(hostName) ? "对方主播" : hostName;
        new AlertDialog.Builder(requireContext())
                .setTitle("PK 邀请")
                .setMessage("主播 " + who + " 邀你 PK")
                .setPositiveButton("接受", (d, w) -> session.acceptPk(hostUid, new ImCallback<Void>() {
                    @Override public void onSuccess(Void v) { toast("已接受,等待 PK 开始"); }
                    @Override public void onError(ImException e) { toast(e.getMessage()); }
                }))
                .setNegativeButton("拒绝", null)
                .show();
    }

    /** PK 开始：进入左右分屏。 */
    private void startPkLayout(ApiDtos.PkInfo pk) {
        startPkLayout(pk, true);
    }

    /**
     * With announce set to false, the layout is restored without posting the start tip.
     */
    private void startPkLayout(ApiDtos.PkInfo pk, boolean announce) {
        if (pk == null || !isAdded()) return;
        pkActive = true;
        pkId = pk.pkId;
        pkPeerHostUid = pk.peerHostUid;
        // 秒级 endsAt 归一化为毫秒
        pkEndsAt = pk.endsAt > 0 ? (pk.endsAt < 1_000_000_000_000L ? pk.endsAt * 1000L : pk.endsAt) : 0L;
        // Scores restart from zero each time the layout starts.
        pkScoreB = 0;
        pkScoreA = 0;
        // 本方预览舞台占左半屏
        setPreviewHalf(true);
        // 对方大窗占右半屏
        if (pkPeerContainer != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) pkPeerContainer.getLayoutParams();
            // The peer window takes the right half of the screen, matching the half-width preview
            // stage.
            lp.width = getResources().getDisplayMetrics().widthPixels / 2;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            pkPeerContainer.setLayoutParams(lp);
            pkPeerContainer.setVisibility(View.VISIBLE);
        }
        if (pkScoreBar != null) pkScoreBar.setVisibility(View.VISIBLE);
        // 若对方画面已作为小窗连入，把它迁到 PK 大窗
        PeerTile existing = pkPeerHostUid != null ? peerTiles.get(pkPeerHostUid) : null;
        // pkActive and pkPeerHostUid must be set before this point, so that the re-add below goes
        // into the PK container instead of back into the mic strip.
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
        stopPkTick();
        // The tile is removed and the winner compared before pkPeerHostUid is cleared below;
        // moving the reset earlier would leave the PK tile in place and report every non-empty
        // winner as our win.
        if (pkPeerHostUid != null) removePeerTile(pkPeerHostUid);
        String result;
        // An empty winner means a draw; any winner other than the peer host counts as our win.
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
        if (!pkActive || TextUtils.isEmpty(pkId) || !isAdded()) return;
        // The id is captured now, so the dialog ends the PK that was active when it opened.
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
        if (previewStage == null) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) previewStage.getLayoutParams();
        // In PK mode the stage is pinned to the left half. Full mode drops the gravity so the
        // stage fills its parent.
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
}
