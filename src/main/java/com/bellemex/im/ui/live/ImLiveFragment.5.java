package com.bellemex.im.ui.live;

import android.Manifest;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.media.WebRtcMediaDelegate;
import com.bellemex.im.rest.ApiDtos;
import com.bellemex.im.session.LiveSession;
import com.bellemex.im.session.LiveState;
import com.bellemex.im.ui.ImResponsiveMediaFragment;
import com.bellemex.im.ui.internal.Avatars;
import com.bellemex.im.ui.internal.ImConfirmDialog;
import com.bellemex.im.ui.media.ImMainStageRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

public class ImLiveFragment extends ImResponsiveMediaFragment {

    private boolean audioOnly;
    private TextView btnMicViewer;
    private CommentAdapter commentAdapter;
    private ImLiveConfig config;
    private ApiDtos.ProductEvent currentProduct;
    private EditText etComment;
    private TextView hostAvatar;
    private String hostUid;
    /** The SDK live-state previously rendered. */
    private LiveState lastSdkState;
    private boolean live;
    private ImMainStageRenderer mainStageRenderer;
    private WebRtcMediaDelegate media;
    private boolean mediaPlaybackAudio;
    private TextView networkQualityView;
    private ImLiveViewModel owner;
    private TextView pinnedCommentView;
    private LinearLayout productBubble;
    private VideoTrack renderedTrack;
    private ApiDtos.LiveCommentItem replyTarget;
    private boolean requestingViewerMicPermission;
    private LiveSession session;
    private TextView smartQAAnswer;
    private View smartQACard;
    private TextView smartQAQuestion;
    private ApiDtos.SmartLiveQATimeline smartQATimeline;
    private boolean startingLive;
    private TextView status;
    private TextView topTitle;
    private SurfaceViewRenderer videoView;
    private int viewerGeneration;
    private TextView viewers;
    private boolean watching;
    private final List<CommentItem> comments = new ArrayList<>();
    private String viewerMicState = "idle";

    // ---------- viewer actions ----------

    public boolean switchViewerRoom(String roomId, String title) {
        // A switch happens only for a viewer with the view attached, mediaPlaybackAudio set, no
        // mic request or link in progress, and a different room id; returning false leaves
        // everything untouched.
        if (!mediaPlaybackAudio || config.isHost() || getView() == null || !"idle".equals(viewerMicState)
                || TextUtils.equals(config.roomId, roomId)) return false;
        // Every async callback that captures viewerGeneration drops its result once this
        // increments, so a late reply from the previous room can't overwrite state for the new
        // one.
        viewerGeneration++;
        hostUid = null;
        // The stage renderer owns the track when present; otherwise the track was sunk directly
        // into videoView and must be detached from it.
        if (mainStageRenderer != null) mainStageRenderer.clear();
        else if (renderedTrack != null) renderedTrack.removeSink(videoView);
        renderedTrack = null;
        // The network-hint and ended-overlay defaults are read from the old config before it is
        // replaced, so they carry over to the new room.
        config = ImLiveConfig.viewer(roomId).title(title).defaultNetworkHints(config.defaultNetworkHints)
                .defaultEndedOverlay(config.defaultEndedOverlay).build();
        lastSdkState = null;
        if (getView() instanceof ViewGroup) ImLiveNetworkBanner.hide((ViewGroup) getView());
        // Keeps the fragment arguments in step with the room now shown rather than the one it was
        // opened with.
        getArguments().putParcelable("im_live_config", config);
        watching = true;
        audioOnly = false;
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
        // The owner replaces its session on switchRoom, so session must be read back only after
        // this call.
        owner.switchRoom(roomId);
        session = owner.session;
        return true;
    }

    private void leave() {
        owner.end(false);
    }

    private void confirmExit() {
        if (!isAdded()) return;
        // stopAction applies to a host who is live or still starting; leaveAction to any viewer;
        // otherwise it is a host still preparing.
        boolean stopAction = config.isHost() && (live || startingLive);
        boolean leaveAction = !config.isHost();
        String title = stopAction ? "结束直播？" : leaveAction ? "退出直播间？" : "退出直播准备？";
        String message = stopAction
                ? "退出后本场直播会立即结束，观众也将离开直播间。"
                : leaveAction ? "确定退出当前直播间吗？" : "当前直播设置不会保存，确定退出吗？";
        String continueText = stopAction ? "继续直播" : leaveAction ? "继续观看" : "继续设置";
        String exitText = stopAction ? "结束并退出" : "退出";
        ImConfirmDialog.show(requireContext(), title, message, continueText, exitText, () -> {
            // A viewer who isn't watching just navigates back instead of ending the session.
            if (stopAction) stopLive();
            else if (leaveAction && watching) leave();
            else goBack();
        });
    }

    private void sendComment() {
        String text = etComment.getText().toString().trim();
        if (text.isEmpty()) return;
        // The input and reply target are cleared before the send completes; on failure only a
        // toast is shown.
        etComment.setText("");
        ApiDtos.LiveCommentItem reply = replyTarget;
        replyTarget = null;
        etComment.setHint("说点什么…");
        // Replies always attach to the top-level comment. If the target already has a parentId,
        // that is the parent; if not (0 from parseId), the target is itself top-level and becomes
        // the parent. For example, replying to "42" with parentId "7" gives parent 7, reply 42,
        // while replying to top-level "42" gives parent 42, reply 42. With no target, both are 0.
        long parent = parseId(reply != null ? reply.parentId : null);
        if (reply != null && parent == 0) parent = parseId(reply.commentId);
        long reply2 = parseId(reply != null ? reply.commentId : null);
        session.sendComment(text, parent, reply2, null, new ImCallback<ApiDtos.LiveCommentSendResp>() {
            @Override public void onSuccess(ApiDtos.LiveCommentSendResp data) {
                if (data != null && data.comment != null) addCanonicalComment(data.comment);
            }
            @Override public void onError(ImException error) {
                toast("发送失败：" + error.getMessage());
            }
        });
    }

    private void like() {
        spawnHeart();
        session.sendLike(null);
    }

    private void showGiftPicker() {
        session.fetchGifts(new ImCallback<List<ApiDtos.GiftItem>>() {
            @Override public void onSuccess(List<ApiDtos.GiftItem> items) {
                if (!isAdded()) return;
                if (items == null || items.isEmpty()) { toast("礼物目录暂未配置"); return; }
                // One extra slot at the end for the contribution-rank entry; the click handler
                // checks which == items.size() for it.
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
        // counts and labels are parallel arrays; the dialog index picks from both.
        int[] counts = new int[]{1, 10, 66, 99};
        String[] labels = new String[]{"送 1 个", "连送 10 个", "连送 66 个", "连送 99 个"};
        new AlertDialog.Builder(requireContext())
                .setTitle(gift.name)
                .setItems(labels, (d, w) -> {
                    int count = counts[w];
                    // Fresh batch and event ids on every tap, so repeating the same choice still
                    // sends distinct ids.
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
        session.fetchContribution(20, new ImCallback<List<ApiDtos.ContribItem>>() {
            @Override public void onSuccess(List<ApiDtos.ContribItem> items) {
                if (!isAdded()) return;
                if (items == null || items.isEmpty()) { toast("本场还没有人送礼"); return; }
                String[] labels = new String[items.size()];
                for (int i = 0; i < items.size(); i++) {
                    ApiDtos.ContribItem contribution = items.get(i);
                    // A rank of 0 or below from the server falls back to the 1-based list
                    // position.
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

    private void toggleViewerMic() {
        // Tapping while queued or on air withdraws via stopMic; only the idle state starts a new
        // request.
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
            // Marks that the permission result should continue into the mic request.
            requestingViewerMicPermission = true;
            permLauncher.launch(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
            return;
        }
        beginViewerMicRequest();
    }

    private void beginViewerMicRequest() {
        media.startCapture();
        setViewerMicState("pending");
        session.requestMic(new ImCallback<ApiDtos.MicStartResp>() {
            @Override public void onSuccess(ApiDtos.MicStartResp data) {
                // An empty or missing server status keeps the state at "pending".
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
        final int generation = viewerGeneration;
        session.fetchMicStatus(new ImCallback<ApiDtos.MicStartResp>() {
            @Override public void onSuccess(ApiDtos.MicStartResp data) {
                if (!isAdded() || generation != viewerGeneration) return;
                // Without a status from the server the mic is treated as idle.
                setViewerMicState(data != null && !TextUtils.isEmpty(data.status) ? data.status : "idle");
            }
            @Override public void onError(ImException error) {
                if (isAdded() && generation == viewerGeneration) setViewerMicState("idle");
            }
        });
    }

    /**
     * Any state other than "pending" or "onair" is rendered as the idle request button.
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
                    // Indices match the order of items above.
                    if (which == 0) toast("当前直播只有一路原画流，已使用自动模式");
                    else if (which == 1) setAudioOnly(!audioOnly);
                    else if (which == 2) showContributionRank();
                    else showSmartSummary();
                })
                .show();
    }

    private void setAudioOnly(boolean enabled) {
        audioOnly = enabled;
        // hostUid is null right after a room switch, in which case only the stage visibility
        // changes.
        if (!TextUtils.isEmpty(hostUid)) media.setPeerVideoEnabled(hostUid, !enabled);
        showMainStage(!enabled);
        toast(enabled ? "已切换为仅听声音" : "已恢复视频画面");
    }

    private void loadSmartQATimeline() {
        final int generation = viewerGeneration;
        session.fetchSmartQATimeline(12, new ImCallback<ApiDtos.SmartLiveQATimeline>() {
            @Override public void onSuccess(ApiDtos.SmartLiveQATimeline data) {
                if (!isAdded() || generation != viewerGeneration) return;
                // Stored even when empty so showSmartSummary can tell there is nothing to
                // summarise.
                smartQATimeline = data;
                java.util.List<ApiDtos.SmartLiveQAItem> items = data != null ? data.items : null;
                if (items == null || items.isEmpty()) {
                    if (smartQACard != null) smartQACard.setVisibility(View.GONE);
                    return;
                }
                // Only the first of up to 12 items is shown on the card.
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
        if (smartQATimeline != null && !TextUtils.isEmpty(smartQATimeline.summary)) {
            new AlertDialog.Builder(requireContext())
                    .setTitle("刚刚讲了什么")
                    .setMessage(smartQATimeline.summary)
                    .setPositiveButton("继续观看", null)
                    .show();
            return;
        }
        // With no summary yet, this triggers a reload; the dialog only appears on a later tap.
        loadSmartQATimeline();
        toast("暂时还没有智能问答内容");
    }

    // ---------- comments ----------

    private static long parseId(String value) {
        // Null, empty and non-numeric ids all map to 0, which callers treat as "no id".
        if (TextUtils.isEmpty(value)) return 0;
        try { return Long.parseLong(value); }
        catch (NumberFormatException ignored) { return 0; }
    }

    private void loadCommentHistory() {
        final int generation = viewerGeneration;
        session.fetchComments(30, null, new ImCallback<ApiDtos.LiveCommentsPage>() {
            @Override public void onSuccess(ApiDtos.LiveCommentsPage data) {
                if (!isAdded() || generation != viewerGeneration || data == null || data.comments == null) return;
                // History replaces the whole list; comments shown so far are discarded and the
                // page is re-added through addCanonicalComment.
                comments.clear();
                for (int i = data.comments.size() - 1; i >= 0; i--) addCanonicalComment(data.comments.get(i));
                refreshPinnedComment();
            }
            @Override public void onError(ImException error) {
                // Failures are ignored.
            }
        });
    }

    private void addCanonicalComment(ApiDtos.LiveCommentItem comment) {
        // Comments without an id are dropped. A comment whose id is already listed replaces that
        // entry in place, so a send response and a history load never show the same comment twice.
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

    private void refreshPinnedComment() {
        if (pinnedCommentView == null) return;
        ApiDtos.LiveCommentItem pinned = null;
        // Scans from the end, so when several comments are pinned the last one in the list is
        // shown.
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
}
