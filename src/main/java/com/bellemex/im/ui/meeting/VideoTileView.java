/*
 * Builds one participant tile for a meeting video grid entirely in code. A WebRTC surface renderer
 * fills the tile; a spinner, initials avatar, signal icon, name chip with mute and camera-off
 * icons, hand badge, border foreground and active-speaker ring are stacked above it in the order
 * they are added. Callers fill the tile through initParticipant or bind and adjust it through
 * setters. The loading, cameraOff and noVideo flags are kept as fields and combined in
 * updateOverlays, so every setter that touches them ends by calling it to recompute the spinner,
 * avatar and camera icon together.
 */
package com.bellemex.im.ui.meeting;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bellemex.im.R;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

/** 视频卡片：渲染 + 镜像 + 说话中描边 + 信号格 + 角标。 */
public class VideoTileView extends FrameLayout {

    private final SurfaceViewRenderer renderer;
    private final ProgressBar spinner;
    private final TextView avatar;
    private final ImageView signalIcon;
    private final ImageView muteIcon;
    private final ImageView camIcon;
    private final TextView nameText;
    private final TextView handBadge;
    private final View ring;
    /**
     * Non-null only while the speaker ring is pulsing; it is cancelled and cleared when speaking
     * stops or the view is detached.
     */
    private ObjectAnimator breathAnim;

    private boolean loading;
    private boolean cameraOff;
    private boolean noVideo;
    private String nickname;

    public VideoTileView(Context context) {
        super(context);
        setBackgroundResource(R.drawable.bg_video);

        // Added first, so every child added later stacks above it; aspect-fill scales the frame to
        // cover the whole tile.
        renderer = new SurfaceViewRenderer(context);
        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        addView(renderer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        spinner = new ProgressBar(context);
        LayoutParams spLp = new LayoutParams(dp(28), dp(28));
        spLp.gravity = android.view.Gravity.CENTER;
        addView(spinner, spLp);

        avatar = new TextView(context);
        avatar.setBackgroundResource(R.drawable.bg_tile_avatar);
        avatar.setGravity(android.view.Gravity.CENTER);
        avatar.setTextColor(Color.WHITE);
        avatar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        avatar.setTypeface(avatar.getTypeface(), android.graphics.Typeface.BOLD);
        avatar.setVisibility(GONE);
        LayoutParams avLp = new LayoutParams(dp(44), dp(44));
        avLp.gravity = android.view.Gravity.CENTER;
        addView(avatar, avLp);

        signalIcon = new ImageView(context);
        signalIcon.setImageResource(R.drawable.ic_signal);
        signalIcon.setColorFilter(Color.parseColor("#86EFAC"));
        LayoutParams sigLp = new LayoutParams(dp(13), dp(13));
        sigLp.gravity = android.view.Gravity.TOP | android.view.Gravity.END;
        sigLp.setMargins(0, dp(4), dp(4), 0);
        addView(signalIcon, sigLp);

        LinearLayout bottomBar = new LinearLayout(context);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setGravity(android.view.Gravity.CENTER_VERTICAL);
        bottomBar.setBackgroundResource(R.drawable.bg_chip_dark);
        bottomBar.setPadding(dp(5), dp(1), dp(6), dp(1));
        LayoutParams barLp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        barLp.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.START;
        barLp.setMargins(dp(4), 0, dp(4), dp(4));

        muteIcon = new ImageView(context);
        muteIcon.setImageResource(R.drawable.ic_mic_off);
        muteIcon.setColorFilter(Color.parseColor("#FCA5A5"));
        muteIcon.setVisibility(GONE);
        LinearLayout.LayoutParams muteLp = new LinearLayout.LayoutParams(dp(12), dp(12));
        muteLp.setMarginEnd(dp(3));
        bottomBar.addView(muteIcon, muteLp);

        camIcon = new ImageView(context);
        camIcon.setImageResource(R.drawable.ic_videocam_off);
        camIcon.setColorFilter(Color.parseColor("#FCA5A5"));
        camIcon.setVisibility(GONE);
        LinearLayout.LayoutParams camLp = new LinearLayout.LayoutParams(dp(12), dp(12));
        camLp.setMarginEnd(dp(3));
        bottomBar.addView(camIcon, camLp);

        nameText = new TextView(context);
        nameText.setTextColor(Color.WHITE);
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        nameText.setMaxLines(1);
        nameText.setEllipsize(TextUtils.TruncateAt.END);
        bottomBar.addView(nameText);

        addView(bottomBar, barLp);

        handBadge = new TextView(context);
        handBadge.setText("✋");
        handBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        handBadge.setVisibility(GONE);
        LayoutParams hbLp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        hbLp.gravity = android.view.Gravity.TOP | android.view.Gravity.START;
        hbLp.setMargins(dp(4), dp(3), 0, 0);
        addView(handBadge, hbLp);

        // The border is the FrameLayout foreground, so it draws over all children. The ring is a
        // separate child so it can be shown and animated on its own.
        setForeground(ContextCompat.getDrawable(context, R.drawable.im_mtg_tile_border));

        ring = new View(context);
        ring.setBackgroundResource(R.drawable.im_mtg_tile_ring);
        ring.setVisibility(GONE);
        addView(ring, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // A new tile starts loading, so only the spinner shows until setLoading(false), a
        // camera-off state or a no-video state is applied.
        loading = true;
        updateOverlays();
    }

    public SurfaceViewRenderer renderer() {
        return renderer;
    }

    /** 预填卡片的名字与头像。 */
    public void initParticipant(String nick) {
        // Unlike bind, this sets only the name and avatar and leaves the mute icon and overlay
        // flags unchanged.
        this.nickname = nick;
        nameText.setText(safeName(nick));
        avatar.setText(initial(nick));
        avatar.setBackground(avatarGradient(nick));
    }

    /** 刷新状态，nick==null 时沿用已知名字。 */
    public void bind(String nick, boolean muted, boolean camOff) {
        // A null nick keeps the stored nickname, so a status-only refresh does not blank the name.
        // muted only toggles the mic icon, while camOff goes through updateOverlays.
        if (nick != null) this.nickname = nick;
        String name = safeName(nick != null ? nick : nickname);
        nameText.setText(name);
        avatar.setText(initial(nick != null ? nick : nickname));
        avatar.setBackground(avatarGradient(nick != null ? nick : nickname));
        muteIcon.setVisibility(muted ? VISIBLE : GONE);
        this.cameraOff = camOff;
        updateOverlays();
    }

    public void setLoading(boolean value) {
        this.loading = value;
        updateOverlays();
    }

    public void setNoVideo(boolean value) {
        this.noVideo = value;
        updateOverlays();
    }

    /** 信号档位着色：0 红、1 橙、2 黄、其余绿。 */
    public void setSignal(int bars) {
        // Out-of-range values such as 3 or -1 fall to the default green, the same color the
        // constructor starts with.
        int color = switch (bars) {
            case 0 -> 0xFFF87171;
            case 1 -> 0xFFFB923C;
            case 2 -> 0xFFFACC15;
            default -> 0xFF86EFAC;
        };
        signalIcon.setColorFilter(color);
    }

    public void setMirror(boolean mirror) {
        renderer.setMirror(mirror);
    }

    /** 正在说话：显示描边并做 alpha 呼吸动画（1↔0.35）。 */
    public void setActiveSpeaker(boolean active) {
        if (active) {
            // The visibility check stops repeated true calls from starting a second animator on
            // the same ring.
            if (ring.getVisibility() != VISIBLE) {
                ring.setVisibility(VISIBLE);
                ring.setAlpha(1f);
                // Each half-cycle lasts 800 ms, so one fade out and back takes 1.6 s; it repeats
                // until cancelled.
                breathAnim = ObjectAnimator.ofFloat(ring, "alpha", 1f, 0.35f);
                breathAnim.setDuration(800);
                breathAnim.setRepeatMode(ObjectAnimator.REVERSE);
                breathAnim.setRepeatCount(ObjectAnimator.INFINITE);
                breathAnim.start();
            }
        } else {
            if (breathAnim != null) {
                breathAnim.cancel();
                breathAnim = null;
            }
            ring.setVisibility(GONE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the endless animator when the tile leaves the window so it does not keep
        // running.
        if (breathAnim != null) {
            breathAnim.cancel();
            breathAnim = null;
        }
        super.onDetachedFromWindow();
    }

    /** 举手角标（左上）。 */
    public void setHandRaised(boolean raised) {
        handBadge.setVisibility(raised ? VISIBLE : GONE);
    }

    private void updateOverlays() {
        // Loading beats the avatar, and camera-off or no-video beats the spinner. For example,
        // loading with the camera off shows neither, and the camera off after loading shows the
        // avatar. The camera icon follows cameraOff alone.
        boolean showAvatar = (cameraOff || noVideo) && !loading;
        boolean showSpinner = loading && !cameraOff && !noVideo;
        spinner.setVisibility(showSpinner ? VISIBLE : GONE);
        avatar.setVisibility(showAvatar ? VISIBLE : GONE);
        camIcon.setVisibility(cameraOff ? VISIBLE : GONE);
    }

    private static String safeName(String nick) {
        // Null or blank names become a dash and all others are trimmed, so initial always has at
        // least one character to take.
        return (nick == null || nick.trim().isEmpty()) ? "—" : nick.trim();
    }

    private static String initial(String nick) {
        String name = safeName(nick);
        // Takes the first char of the trimmed name and uppercases it with the default locale; for
        // example, "  anna " gives "A".
        return name.substring(0, 1).toUpperCase();
    }

    private static final int[][] AVATAR_GRADIENTS = {
            {0xFF1D4ED8, 0xFF3B82F6},
            {0xFF7C3AED, 0xFFA855F7},
            {0xFFDB2777, 0xFFF472B6},
            {0xFF059669, 0xFF34D399},
            {0xFFEA580C, 0xFFFB923C},
            {0xFF0891B2, 0xFF22D3EE},
            {0xFF4F46E5, 0xFF818CF8},
            {0xFFB45309, 0xFFF59E0B},
    };

    /** 昵称哈希取固定渐变。 */
    public static GradientDrawable avatarGradient(String nick) {
        // Picks a palette row from the string hash, so the same nick always gets the same colors,
        // and null maps to row 0. For example, "a" hashes to 97, and 97 % 8 = 1 selects the purple
        // pair.
        int h = nick == null ? 0 : Math.abs(nick.hashCode());
        int[] pick = AVATAR_GRADIENTS[h % AVATAR_GRADIENTS.length];
        GradientDrawable g = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, pick);
        g.setShape(GradientDrawable.OVAL);
        return g;
    }

    /**
     * Converts density-independent pixels to whole pixels for this display, rounding to the
     * nearest value; at density 2.0, dp(13) gives 26.
     */
    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }
}
