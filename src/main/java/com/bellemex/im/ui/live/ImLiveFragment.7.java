package com.bellemex.im.ui.live;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.bellemex.im.R;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.rest.ApiDtos;
import com.bellemex.im.session.LiveSession;
import com.bellemex.im.ui.ImResponsiveMediaFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImLiveFragment extends ImResponsiveMediaFragment {
    private CommentAdapter commentAdapter;
    private CommerceDelegate commerceDelegate;
    private ImLiveConfig config;
    private ApiDtos.ProductEvent currentProduct;
    private EditText etComment;
    private LinearLayout giftLayer;
    private boolean live;
    private boolean mountingProducts;
    private LinearLayout productBubble;
    private ApiDtos.LiveCommentItem replyTarget;
    private LiveSession session;
    private boolean startingLive;
    /**
     * Guards async product-list results against a viewer session that has since changed.
     */
    private int viewerGeneration;
    private boolean watching;
    /**
     * Products chosen but not yet mounted: no duplicates, at most 20.
     */
    private final List<ApiDtos.MountProductReq> pendingProducts = new ArrayList<>();
    private final List<CommentItem> comments = new ArrayList<>();
    /**
     * Maps each banner to its pending dismiss task. An entry is removed on reschedule, on
     * eviction, or when the fade ends.
     */
    private final HashMap<View, Runnable> giftDismiss = new HashMap<>();
    private final Handler timerHandler = new Handler(Looper.getMainLooper());

    /**
     * 直播间商品能力的外部实现。
     */
    public interface CommerceDelegate {
        /**
         * 商品的显示名称,默认为「商品」。
         */
        default String productLabel() {
            return "\u5546\u54c1";
        }

        /**
         * 让主播选择要添加的商品。
         */
        void chooseProduct(ImCallback<ApiDtos.MountProductReq> callback);

        /**
         * 打开商品。
         *
         * @param productId 商品 ID
         */
        boolean openProduct(String productId);
    }

    private void showCommentActions(ApiDtos.LiveCommentItem c) {
        List<String> opts = new ArrayList<>();
        opts.add("回复 " + displayName(c));
        opts.add(c.likedByMe ? "取消赞这条评论" : "赞这条评论");
        // Only top-level comments, those with no parentId, can be pinned.
        if (c.canPin && TextUtils.isEmpty(c.parentId)) opts.add(
                c.pinned ? "取消置顶" : "置顶评论");
        if (c.canDelete) opts.add("删除评论");
        opts.add("举报评论");
        // Viewer moderation is offered only to the host, only during a live broadcast, and only
        // when the comment has a sender uid.
        if (config.isHost() && live && !TextUtils.isEmpty(c.fromUid)) opts.add("管理该观众");
        String[] o = opts.toArray(new String[0]);
        new AlertDialog.Builder(requireContext()).setTitle(displayName(c) + "：" + c.text)
                .setItems(o, (d, w) -> {
                    // Actions are dispatched by label text, so these checks must match the strings
                    // added to opts above. contains("赞这条评论") catches both the like and the unlike
                    // label.
                    if (o[w].startsWith("回复")) {
                        replyTarget = c;
                        etComment.setHint("回复 " + displayName(c) + "…");
                        etComment.requestFocus();
                        InputMethodManager im = (InputMethodManager) requireContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (im != null) im.showSoftInput(etComment, InputMethodManager.SHOW_IMPLICIT);
                    } else if (o[w].contains("赞这条评论")) {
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
                        session.pinComment(c.commentId, !c.pinned, new ImCallback<Void>() {
                            @Override public void onSuccess(Void v) {
                                // c.pinned is still the old value here, so this matches the
                                // request sent. Clearing every other pin first keeps at most one
                                // pinned comment in the list.
                                boolean shouldPin = !c.pinned;
                                if (shouldPin) {
                                    for (CommentItem old : comments) {
                                        if (old.comment != null) old.comment.pinned = false;
                                    }
                                }
                                c.pinned = shouldPin;
                                // Rebuild every item from its comment so the old pinned item and
                                // the new one both show the updated flags.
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

    private void removeComment(String commentId) {
        // Iterate backwards so removing an entry does not skip the next one. Every item with this
        // id is removed.
        for (int i = comments.size() - 1; i >= 0; i--) {
            CommentItem item = comments.get(i);
            if (item.comment != null && commentId.equals(item.comment.commentId)) comments.remove(i);
        }
        commentAdapter.notifyDataSetChanged();
        refreshPinnedComment();
    }

    private void doModerate(String uid, String name, int scope, String okMsg) {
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
        if (giftLayer == null || g == null || !isAdded()) return;
        // A count of zero or less is shown as 1.
        int count = Math.max(1, g.count);
        String comboId = g.comboId;
        int shown = 0;
        // A null or empty comboId never merges into an existing banner; every such event gets its
        // own banner.
        if (!TextUtils.isEmpty(comboId)) {
            for (int i = 0; i < giftLayer.getChildCount(); i++) {
                View banner = giftLayer.getChildAt(i);
                if (comboId.equals(banner.getTag())) {
                    View countView = banner.findViewWithTag("count");
                    boolean isText = countView instanceof TextView;
                    if (isText) {
                        TextView countTv = (TextView) countView;
                        try {
                            // Add to the count already shown: "×3" plus a combo of 2 gives "×5".
                            // If the text cannot be parsed, shown stays 0 and the text becomes
                            // just this event's count.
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
        // The comboId tag is what later combo events match against.
        banner.setTag(comboId);
        giftLayer.addView(banner);
        // Keep at most 3 banners and evict the oldest at index 0. Its pending dismiss is cancelled
        // first, so the timer never animates a removed view and the map does not keep it.
        while (giftLayer.getChildCount() > 3) {
            View oldest = giftLayer.getChildAt(0);
            Runnable pending = giftDismiss.remove(oldest);
            if (pending != null) timerHandler.removeCallbacks(pending);
            giftLayer.removeViewAt(0);
        }
        animateGiftIn(banner);
    }

    /** 连击:角标回弹放大,并重新排定消失。 */
    private void bumpGift(View banner, TextView countTv) {
        if (countTv != null) {
            countTv.animate().scaleX(1.4f).scaleY(1.4f).setDuration(120)
                    .withEndAction(() -> countTv.animate().scaleX(1f).scaleY(1f).setDuration(120).start())
                    .start();
        }
        scheduleGiftDismiss(banner);
    }

    /** 礼物横幅:头像 · "XXX 送出 礼物名" · 最右的礼物数量。 */
    private View buildGiftBanner(ApiDtos.GiftEvent g, int count) {
        float d = getResources().getDisplayMetrics().density;
        LinearLayout card = new LinearLayout(requireContext());
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundResource(R.drawable.im_gift_banner_bg);
        // Left padding and top margin are 6 dp, vertical padding is 5 dp, and right padding is 12
        // dp.
        int pv = (int) (6 * d);
        int ph = (int) (5 * d);
        card.setPadding(pv, ph, (int) (12 * d), ph);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = pv;
        card.setLayoutParams(lp);
        // 头像
        String fromN = TextUtils.isEmpty(g.fromName) ? "神秘人" : g.fromName;
        // When there is no sender uid, the display name is used as the avatar key.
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
        // The "count" tag lets showGiftBanner find this view and update it during a combo.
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
        int w = getResources().getDisplayMetrics().widthPixels;
        // Start half a screen width to the left, fully transparent, then slide in over 280 ms.
        banner.setTranslationX(-w * 0.5f);
        banner.setAlpha(0f);
        banner.animate().translationX(0f).alpha(1f).setDuration(280).start();
        scheduleGiftDismiss(banner);
    }

    /** (重)排定消失:连击刷新会取消上一个计时。 */
    private void scheduleGiftDismiss(View banner) {
        // Each bump cancels the previous timer, so a combo stays visible until 3200 ms after its
        // last event.
        Runnable old = giftDismiss.remove(banner);
        if (old != null) timerHandler.removeCallbacks(old);
        Runnable dismiss = () -> banner.animate().alpha(0f).translationX(-60f).setDuration(300)
                .withEndAction(() -> {
                    // The layer may be gone by the time the fade ends. The map entry is removed
                    // here so a finished banner is not kept.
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
        // Viewers can only browse products while watching.
        if (!config.isHost() && !watching) return;
        // Before going live there is no list to fetch, so the host goes straight to adding a
        // product.
        if (config.isHost() && !live) {
            chooseProduct();
            return;
        }
        if (config.isHost()) mountPendingProducts();      // 主播先提交待挂载的商品
        // Capture the generation now so the callback can detect that the session it belongs to is
        // stale.
        final int generation = viewerGeneration;
        session.fetchProducts(new ImCallback<List<ApiDtos.ProductItem>>() {
            @Override public void onSuccess(List<ApiDtos.ProductItem> items) {
                // Drop the result if the fragment is detached, its view is gone, or
                // viewerGeneration changed after the request started; a late list must not open a
                // sheet for a viewer session that has since changed.
                if (!isAdded() || getView() == null || generation != viewerGeneration) return;
                updateCartCount(items == null ? 0 : items.size());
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
                                // If the product just taken down is the one in the bubble, clear
                                // it and hide the bubble.
                                if (currentProduct != null && TextUtils.equals(
                                        currentProduct.productId, item.productId)) {
                                    currentProduct = null;
                                    if (productBubble != null) productBubble.setVisibility(View.GONE);
                                }
                                // Reopen the picker so the sheet shows the list without the
                                // removed product.
                                showProductPicker();
                            }
                            @Override public void onError(ImException e) { toast(e.getMessage()); }
                        }));
            }
            @Override public void onError(ImException e) { toast(e.getMessage()); }
        });
    }

    /**
     * Without a delegate, this uses the same default label as CommerceDelegate.productLabel().
     */
    private String commerceLabel() {
        return commerceDelegate == null ? "\u5546\u54c1" : commerceDelegate.productLabel();
    }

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
        // Only the host can add products, and not while a start or a mount is in progress.
        if (!config.isHost() || startingLive || mountingProducts) return;
        ImCallback<ApiDtos.MountProductReq> productCallback = new ImCallback<ApiDtos.MountProductReq>() {
            @Override public void onSuccess(ApiDtos.MountProductReq p) {
                // The chooser can return after the fragment has left the screen; the result is
                // then ignored.
                if (!isAdded() || getView() == null) return;
                if (p == null) return;
                // Valid input needs a productId, or else both a title and a url. For example, a
                // title without a url is rejected.
                if (TextUtils.isEmpty(p.productId) && (TextUtils.isEmpty(p.title) || TextUtils.isEmpty(p.url))) {
                    toast("请填写商品名称和链接");
                    return;
                }
                // A duplicate has the same url and the same productId. TextUtils.equals treats two
                // nulls as equal, so two entries without ids match on url alone.
                for (ApiDtos.MountProductReq old : pendingProducts) {
                    if (TextUtils.equals(old.url, p.url)
                            && TextUtils.equals(old.productId, p.productId)) {
                        toast("已添加该" + commerceLabel());
                        return;
                    }
                }
                // At most 20 products can be pending at once; further picks are refused with a
                // toast.
                if (pendingProducts.size() >= 20) {
                    toast("一次最多添加20个" + commerceLabel());
                    return;
                }
                pendingProducts.add(p);
                updatePendingProductLabel();
                // Mount immediately when live; otherwise the product waits in pendingProducts
                // until the broadcast starts.
                if (live) mountPendingProducts();
                else toast("已添加，开播后展示");
            }
            @Override public void onError(ImException e) { toast(e.getMessage()); }
        };
        // A delegate, if set, supplies the product; otherwise the built-in sheet asks for it.
        if (commerceDelegate != null) commerceDelegate.chooseProduct(productCallback);
        else ImLiveProductSheet.add(requireContext(), productCallback);
    }

    /** 添加入口显示待挂载商品的数量。 */
    private void updatePendingProductLabel() {
        if (getView() == null) return;
        TextView label = pageView(getView(), R.id.im_prepare_products);
        // With 3 pending products this shows the label followed by " · 3"; with none it shows the
        // add prompt.
        if (label != null) label.setText(pendingProducts.isEmpty()
                ? "添加" + commerceLabel() : commerceLabel() + " · " + pendingProducts.size());
    }
}
