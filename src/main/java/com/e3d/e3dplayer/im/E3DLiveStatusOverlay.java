/*
 * Decides which status hint, if any, to show over live playback, and draws it as a banner at the
 * top of the activity's content view, plus a full-screen page for when the live has ended. hintFor
 * is a pure function of room phase, media phase, cause, error, host presence and video quality;
 * render feeds it the fields of one LiveState snapshot and shows or hides the single banner.
 * showEnded builds the ended page once and stores it in endedPage, which also keeps render from
 * showing the banner. hideEnded and reset take it down again.
 */
package com.e3d.e3dplayer.im;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bellemex.im.media.MediaQuality;
import com.bellemex.im.media.MediaState;
import com.bellemex.im.session.LiveState;

/**
 * Live playback status overlay: a hint banner over the content view and the
 * page shown once the live has ended.
 */
final class E3DLiveStatusOverlay {
    static final String RECONNECTING = "网络不佳，正在努力加载…";
    static final String HOST_AWAY = "主播暂时离开，请稍候";
    static final String HOST_UNSTABLE = "主播网络不稳定，画面可能卡顿";
    static final String HOST_UNSTABLE_WAITING = "主播网络不稳定，正在等待画面…";
    static final String POOR = "当前网络不佳，画面可能卡顿";

    /**
     * Upper bounds for treating poor video as the host's uplink problem rather than the viewer's:
     * loss is in permille and RTT in milliseconds, and both must be strictly below these.
     */
    private static final int UPSTREAM_MAX_LOSS_PERMILLE = 20;
    private static final int UPSTREAM_MAX_RTT_MS = 300;

    private final Activity activity;
    private final LinearLayout banner;
    private final TextView bannerText;
    private final android.widget.ProgressBar bannerProgress;
    /**
     * Non-null only while the ended page is attached; showEnded, render and hideEnded all test it.
     */
    private FrameLayout endedPage;

    /**
     * Banner content: the text, and whether the small spinner shows beside it.
     */
    static final class Hint {
        final String text;
        final boolean loading;

        Hint(String text, boolean loading) {
            this.text = text;
            this.loading = loading;
        }
    }

    /**
     * The banner to show right now, or null when there is none. A playback
     * error suppresses every hint.
     */
    static Hint hintFor(LiveState.Phase roomPhase, MediaState.Phase phase,
                        MediaState.Cause cause, Object error,
                        LiveState.HostPresence hostPresence,
                        MediaQuality videoQuality) {
        // Nothing shows before the viewer is ready, and an error hides every hint, including
        // host-away.
        if (roomPhase != LiveState.Phase.VIEWER_READY || error != null) {
            return null;
        }
        // Host-away wins over reconnecting, but not once a first frame is on screen, so a stream
        // that is still playing keeps its own quality hint.
        if (hostPresence == LiveState.HostPresence.AWAY
                && phase != MediaState.Phase.FIRST_FRAME) {
            return new Hint(HOST_AWAY, true);
        }
        if (phase == MediaState.Phase.RECONNECTING) {
            // Reconnecting on STREAM_NOT_FOUND while the host is not PUBLISHING is blamed on the
            // host side; any other cause, or a publishing host, gets the plain RECONNECTING text.
            boolean hostSide = cause == MediaState.Cause.STREAM_NOT_FOUND
                    && hostPresence != LiveState.HostPresence.PUBLISHING;
            return new Hint(hostSide ? HOST_UNSTABLE_WAITING : RECONNECTING, true);
        }
        // Poor quality with low loss and RTT points at the host's uplink; only
        // surfaced while a frame is on screen, never stacked on top of a
        // reconnect banner.
        if (phase == MediaState.Phase.FIRST_FRAME && videoQuality.level.isPoorOrWorse()) {
            // Negative loss or RTT counts as unknown and falls to POOR. For example, loss 5 and
            // RTT 120 give HOST_UNSTABLE, while loss 25, RTT 350, or loss -1 give POOR.
            // videoQuality is only read in this branch.
            boolean hostUplink = videoQuality.lossPermille >= 0
                    && videoQuality.lossPermille < UPSTREAM_MAX_LOSS_PERMILLE
                    && videoQuality.rttMs >= 0
                    && videoQuality.rttMs < UPSTREAM_MAX_RTT_MS;
            return new Hint(hostUplink ? HOST_UNSTABLE : POOR, false);
        }
        return null;
    }

    /**
     * Maps a known end reason to its subtitle. Any other value, including null, gets the generic
     * text, because equals is called on the literal.
     */
    static String endedSubtitle(String reason) {
        if ("host_offline".equals(reason) || "host_stopped".equals(reason)) {
            return "主播已下播，感谢观看";
        }
        if ("admin_stopped".equals(reason)) {
            return "本场直播已结束";
        }
        return "直播已结束，感谢观看";
    }

    /**
     * Builds the banner once and adds it hidden to the content root. It is centred horizontally,
     * 96dp from the top, on a translucent rounded black background, with a spinner and white 13sp
     * text.
     */
    E3DLiveStatusOverlay(Activity activity) {
        this.activity = activity;
        ViewGroup root = activity.findViewById(android.R.id.content);
        banner = new LinearLayout(activity);
        banner.setOrientation(LinearLayout.HORIZONTAL);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setPadding(dp(14), dp(7), dp(14), dp(7));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xB3000000);
        bg.setCornerRadius(dp(18));
        banner.setBackground(bg);
        bannerProgress = new android.widget.ProgressBar(activity, null,
                android.R.attr.progressBarStyleSmall);
        LinearLayout.LayoutParams progressLp = new LinearLayout.LayoutParams(dp(14), dp(14));
        progressLp.rightMargin = dp(8);
        banner.addView(bannerProgress, progressLp);
        bannerText = new TextView(activity);
        bannerText.setTextColor(Color.WHITE);
        bannerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        banner.addView(bannerText);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = dp(96);
        banner.setVisibility(View.GONE);
        root.addView(banner, lp);
    }

    /**
     * Call on every state change. The banner is reused, and only its text, spinner and visibility
     * change.
     */
    void render(LiveState state) {
        MediaState playback = state.playback;
        Hint hint = hintFor(state.phase, playback.phase, playback.cause,
                playback.error, state.hostPresence, playback.quality);
        // The ended page takes over the screen, so the banner stays hidden while it is attached,
        // even if a hint applies.
        if (hint == null || endedPage != null) {
            banner.setVisibility(View.GONE);
            return;
        }
        bannerText.setText(hint.text);
        bannerProgress.setVisibility(hint.loading ? View.VISIBLE : View.GONE);
        banner.setVisibility(View.VISIBLE);
        // Raises the banner above views added to the content root after it, such as the player
        // surface.
        banner.bringToFront();
    }

    /**
     * Calling again while a page is already showing does nothing, so the first reason and
     * callbacks win. A null onNext drops the next button and makes back the primary button.
     */
    void showEnded(String reason, Runnable onNext, Runnable onBack) {
        if (endedPage != null) {
            return;
        }
        banner.setVisibility(View.GONE);
        ViewGroup root = activity.findViewById(android.R.id.content);
        FrameLayout layer = new FrameLayout(activity);
        layer.setBackgroundColor(0xCC000000);
        // A clickable full-screen layer takes the touches, so the content underneath can't be used
        // while the page is up.
        layer.setClickable(true);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView title = new TextView(activity);
        title.setText("主播已下播");
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.getPaint().setFakeBoldText(true);
        column.addView(title);
        TextView subtitle = new TextView(activity);
        subtitle.setText(endedSubtitle(reason));
        subtitle.setTextColor(0xCCFFFFFF);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = dp(8);
        column.addView(subtitle, subLp);
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams buttonsLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonsLp.topMargin = dp(28);
        boolean hasNext = onNext != null;
        if (hasNext) {
            // The next action removes this page before running onNext, so the caller starts the
            // next live without the old page on top. onBack runs as given and leaves the page in
            // place.
            buttons.addView(button("看下一场", true, () -> {
                hideEnded();
                onNext.run();
            }));
        }
        TextView back = button("返回", !hasNext, onBack);
        if (hasNext) {
            ((LinearLayout.LayoutParams) back.getLayoutParams()).leftMargin = dp(16);
        }
        buttons.addView(back);
        column.addView(buttons, buttonsLp);
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        layer.addView(column, clp);
        root.addView(layer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Set last, so a failure while building leaves endedPage null and a later call can try
        // again.
        endedPage = layer;
    }

    void hideEnded() {
        // The field is cleared before the view is removed, so a second call, or render during
        // removal, sees no page. Detached layers are skipped.
        FrameLayout layer = endedPage;
        endedPage = null;
        if (layer != null && layer.getParent() instanceof ViewGroup) {
            ((ViewGroup) layer.getParent()).removeView(layer);
        }
    }

    void reset() {
        banner.setVisibility(View.GONE);
        hideEnded();
    }

    /**
     * A primary button gets a solid blue fill, any other a thin translucent white outline. The
     * LinearLayout params set here are the ones showEnded later casts.
     */
    private TextView button(String text, boolean primary, Runnable action) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        view.setTextColor(primary ? Color.WHITE : 0xE6FFFFFF);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(26), dp(10), dp(26), dp(10));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(22));
        if (primary) {
            bg.setColor(0xFF2F7CF6);
        } else {
            bg.setStroke(dp(1), 0x99FFFFFF);
        }
        view.setBackground(bg);
        view.setOnClickListener(v -> action.run());
        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return view;
    }

    /**
     * Converts dp to pixels, rounding to nearest. For example, 14dp at density 2.75 is 38.5, plus
     * 0.5, truncated to 39.
     */
    private int dp(int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }
}
