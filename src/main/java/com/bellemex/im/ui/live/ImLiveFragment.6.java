package com.bellemex.im.ui.live;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bellemex.im.ImSdk;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.media.ImAudioController;
import com.bellemex.im.media.WebRtcMediaDelegate;
import com.bellemex.im.model.Friend;
import com.bellemex.im.model.UserProfile;
import com.bellemex.im.rest.ApiDtos;
import com.bellemex.im.session.LiveSession;
import com.bellemex.im.ui.ImResponsiveMediaFragment;
import com.bellemex.im.ui.internal.Avatars;

import java.util.ArrayList;
import java.util.List;

public class ImLiveFragment extends ImResponsiveMediaFragment {

    private ImLiveConfig config;
    private ImAudioController audio;
    private WebRtcMediaDelegate media;
    private ImLiveHostChrome hostChrome;
    private LiveSession session;
    private boolean live;
    private String hostUid;

    private View btnSpeakerHost;
    private TextView icSpeakerHost, icSpeakerViewer, liveStatsText, viewerCountText;
    private RecyclerView commentList;
    private TextView viewers;
    private LinearLayout viewerAvatars;
    private View btnFollow;
    private FrameLayout heartLayer;

    private int likeTotal, commentTotal, viewerTotal;
    private int viewerGeneration;
    private boolean mediaPlaybackAudio;
    private boolean playbackMuted;

    private final List<CommentItem> comments = new ArrayList<>();
    private final List<String> shownViewerUids = new ArrayList<>();
    private CommentAdapter commentAdapter;
    private boolean pkActive;

    // Speaker toggling
    private void toggleSpeaker() {
        // Checked before the playback and route modes, so a looping-video session only ever
        // toggles the local monitor and never touches the audio route or playout mute.
        if (config.isVideoLoop()) {
            media.setLoopingVideoMonitorEnabled(!media.isLoopingVideoMonitorEnabled());
            updateSpeakerIcons(audio.currentRoute(), audio.isHeadsetConnected());
            return;
        }
        // Playback mode mutes playout locally instead of switching the route.
        if (mediaPlaybackAudio) {
            playbackMuted = !playbackMuted;
            updatePlaybackAudio();
            // Unmuting is silent when the system music stream is muted or at volume 0, so the user
            // is told to raise the volume.
            if (!playbackMuted) {
                AudioManager am = (AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE);
                if (am != null && (am.isStreamMute(AudioManager.STREAM_MUSIC) || am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0)) {
                    Toast.makeText(requireContext(), "媒体音量已静音，请按音量＋恢复声音", Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        if (audio == null) return;
        // With a headset connected the route is not toggled at all; the user only gets a hint.
        if (audio.isHeadsetConnected()) {
            Toast.makeText(requireContext(), "已连接耳机,声音走耳机", Toast.LENGTH_SHORT).show();
            return;
        }
        audio.toggleSpeaker();
    }

    // Speaker icons
    private void updateSpeakerIcons(ImAudioController.Route route, boolean headsetConnected) {
        // In looping-video mode the icon shows the monitor state, not the route or headset
        // arguments.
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
            // When a host chrome is present the button shows a fixed text label; the route is
            // still exposed through the content description.
            icSpeakerHost.setText(hostChrome == null ? icon : "声音");
            icSpeakerHost.setContentDescription(
                headsetConnected ? "声音：耳机" :
                route == ImAudioController.Route.SPEAKER ? "声音：扬声器" : "声音：听筒");
        }
        if (icSpeakerViewer != null) icSpeakerViewer.setText(icon);
    }

    private void updatePlaybackAudio() {
        media.setPlayoutMuted(playbackMuted);
        if (icSpeakerViewer != null) {
            icSpeakerViewer.setText(playbackMuted ? "🔇" : "🔊");
            ((View) icSpeakerViewer.getParent()).setContentDescription(playbackMuted ? "恢复声音" : "静音");
        }
    }

    // Viewer-side functions
    private void follow() {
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
        ImSdk.client().friends().list(new ImCallback<List<Friend>>() {
            @Override public void onSuccess(List<Friend> list) {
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
        // Snapshot of the generation at request time; a reply arriving after viewerGeneration has
        // changed, or after the fragment is detached, is dropped so stale viewers never overwrite
        // a newer strip.
        final int generation = viewerGeneration;
        session.fetchViewers(20, null, new ImCallback<ApiDtos.ViewersResp>() {
            @Override public void onSuccess(ApiDtos.ViewersResp v) {
                if (!isAdded() || generation != viewerGeneration) return;
                fillViewers(v);
            }
            @Override public void onError(ImException e) { /* best-effort */ }
        });
    }

    private void fillViewers(ApiDtos.ViewersResp v) {
        if (v == null || viewerAvatars == null) return;
        viewerAvatars.removeAllViews();
        shownViewerUids.clear();
        // The total comes from the server count, not the list size, so it can exceed the at most
        // five avatars shown.
        viewerTotal = v.count;
        if (v.viewers != null) {
            for (UserProfile u : v.viewers) {
                // Null entries are skipped; empty or duplicate uids are filtered again in
                // addViewerAvatar.
                if (u == null) continue;
                addViewerAvatar(u.uid, u.nickname, u.avatar, false);
            }
        }
        updateViewerCountText();
    }

    private void resetViewerStrip() {
        viewerTotal = 0;
        likeTotal = 0;
        commentTotal = 0;
        if (viewerAvatars != null) viewerAvatars.removeAllViews();
        shownViewerUids.clear();
        updateViewerCountText();
        updateStats();
    }

    private void updateViewerCountText() {
        if (viewerCountText != null) viewerCountText.setText("👀 " + Math.max(0, viewerTotal));
    }

    private void updateStats() {
        if (liveStatsText != null) {
            liveStatsText.setText("❤ " + Math.max(0, likeTotal) + "   💬 " + Math.max(0, commentTotal));
        }
    }

    private void addViewerAvatar(@Nullable String uid, @Nullable String nick, @Nullable String avatarUrl, boolean atStart) {
        // shownViewerUids mirrors the avatar children index for index; every insert and removal
        // below must keep both lists in the same order.
        if (viewerAvatars == null || TextUtils.isEmpty(uid) || shownViewerUids.contains(uid)) return;
        View avatar = makeViewerAvatar(uid, nick, avatarUrl);
        if (atStart) {
            viewerAvatars.addView(avatar, 0);
            shownViewerUids.add(0, uid);
        } else {
            viewerAvatars.addView(avatar);
            shownViewerUids.add(uid);
        }
        // The strip holds at most five avatars; extras are trimmed from the end, so an avatar
        // added at the start pushes the last one out.
        while (viewerAvatars.getChildCount() > 5) {
            int idx = viewerAvatars.getChildCount() - 1;
            viewerAvatars.removeViewAt(idx);
            // The guard keeps the uid list from throwing if it is ever shorter than the child
            // list.
            if (idx < shownViewerUids.size()) shownViewerUids.remove(idx);
        }
        fixAvatarMargins();
    }

    private void removeViewerAvatar(@Nullable String uid) {
        if (viewerAvatars == null || TextUtils.isEmpty(uid)) return;
        int idx = shownViewerUids.indexOf(uid);
        if (idx >= 0) {
            shownViewerUids.remove(idx);
            // Relies on the same index pairing as addViewerAvatar.
            if (idx < viewerAvatars.getChildCount()) viewerAvatars.removeViewAt(idx);
            fixAvatarMargins();
        }
    }

    /**
     * Must run after every insert or removal because which child is first changes; the first sits
     * flush and each later one overlaps its neighbour by 8dp, e.g. -24px at density 3.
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

    private View makeViewerAvatar(String uid, String nick, String avatarUrl) {
        float density = getResources().getDisplayMetrics().density;
        // 26dp, e.g. 78px at density 3.
        int size = (int) (26 * density);
        FrameLayout frameLayout = new FrameLayout(requireContext());
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(size, size));

        // The letter circle is always added first, so it stays visible underneath when there is no
        // URL or the image never loads.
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
                // Without moderation rights the listener is null, so tapping a name only dismisses
                // the dialog.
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

    private void pushComment(CommentItem item) {
        comments.add(item);
        // Keeps at most 60 entries by dropping the oldest one each time the cap is passed.
        if (comments.size() > 60) comments.remove(0);
        commentAdapter.notifyDataSetChanged();
        // Always jumps to the newest entry; the list stays hidden until the first entry arrives.
        commentList.scrollToPosition(comments.size() - 1);
        if (commentList.getVisibility() != View.VISIBLE) {
            commentList.setVisibility(View.VISIBLE);
        }
    }

    private void showMoreMenu() {
        List<String> itemsList = new ArrayList<>();
        itemsList.add(audio != null && audio.isSpeakerOn() ? "声音：切到听筒" : "声音：切到外放");
        itemsList.add("滤镜");
        itemsList.add("镜像");
        // The PK entry is offered only to a live host; its label flips with pkActive.
        if (config.isHost() && live) itemsList.add(pkActive ? "结束 PK" : "发起 PK");
        String[] items = itemsList.toArray(new String[0]);
        new AlertDialog.Builder(requireContext())
            .setTitle("更多设置")
            .setItems(items, (d, which) -> {
                // Actions are chosen by label text, so any label change must be matched in the
                // comparisons below; unmatched labels fall through to the placeholder toast.
                String choice = items[which];
                // Matches both speaker labels from the first item.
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
        // Horizontal drift is spread evenly between -60 and +60.
        float dx = (float) ((Math.random() - 0.5) * 120);
        heart.animate().translationYBy(-560).translationXBy(dx).alpha(0f).scaleX(1.6f).scaleY(1.6f)
            .setDuration(1600).setInterpolator(new AccelerateInterpolator()).withEndAction(() -> {
                heartLayer.removeView(heart);
            }).start();
    }

    // Host-only moderation menu for a viewer
    private void showModerationMenu(@Nullable String uid, @Nullable String name) {
        // Rechecked here because host or live state can change while the viewer list dialog is
        // open.
        if (!config.isHost() || !live || TextUtils.isEmpty(uid)) return;
        final String displayName = TextUtils.isEmpty(name) ? "该观众" : name;
        String[] items = {"禁言 10 分钟", "踢出直播间", "举报"};
        new AlertDialog.Builder(requireContext()).setTitle(displayName).setItems(items, (d, i) -> {
            // 600 is 10 × 60, matching the ten-minute label if the duration is in seconds; kick
            // passes 0.
            if (i == 0) doModerate(uid, "mute", 600, displayName + " 已被禁言 10 分钟");
            else if (i == 1) doModerate(uid, "kick", 0, displayName + " 已被踢出直播间");
            else if (i == 2) showReportDialog(uid, displayName);
        }).show();
    }

}
