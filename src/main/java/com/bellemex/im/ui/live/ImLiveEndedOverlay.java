/*
 * Builds a full-screen dark overlay in code and adds it on top of a container, marking it with a
 * fixed tag so that show() skips when one already exists and dismiss() can find and remove it. The
 * title depends only on whether the caller is the host, and subtitleFor picks an optional second
 * line from the reason string. A viewer given an onOthers callback gets a filled button for other
 * lives above an outlined back button. Everyone else gets a single filled back button. The overlay
 * fades in after being attached.
 */
package com.bellemex.im.ui.live;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 直播结束时盖在页面之上的结束态蒙层。
 *
 * <p>{@code reason} 决定提示文案。{@link #show} 在已存在同 tag 的蒙层时会安静返回，
 * 避免重复叠加。</p>
 */
final class ImLiveEndedOverlay {

    private ImLiveEndedOverlay() {}

    private static final String TAG = "im_live_ended_overlay";

    /**
     * Passes no second action, so the button for other lives is never shown.
     */
    static void show(ViewGroup container, boolean isHost, String reason, Runnable onBack) {
        show(container, isHost, reason, onBack, null);
    }

    static void show(ViewGroup container, boolean isHost, String reason, Runnable onBack, Runnable onOthers) {
        // A second call while the overlay is attached does nothing, even when the reason or
        // callbacks differ.
        if (container.findViewWithTag(TAG) != null) return;
        Context ctx = container.getContext();
        FrameLayout root = new FrameLayout(ctx);
        root.setTag(TAG);
        // Alpha 0xE6 is 230 of 255, so the black backdrop is about 90% opaque.
        root.setBackgroundColor(0xE6000000);
        // A clickable root consumes touches, so views underneath cannot be tapped while the
        // overlay is up.
        root.setClickable(true);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        body.setLayoutParams(lp);

        TextView title = new TextView(ctx);
        title.setText(isHost ? "本场直播已结束" : "直播已结束");
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setGravity(Gravity.CENTER);
        body.addView(title);

        // A null tip adds no subtitle view at all, e.g. for a host whose reason is not
        // admin_stopped.
        String tip = subtitleFor(isHost, reason);
        if (tip != null) {
            TextView sub = new TextView(ctx);
            sub.setText(tip);
            sub.setTextColor(0xB3FFFFFF);
            sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            sub.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            subLp.topMargin = dp(ctx, 8);
            sub.setLayoutParams(subLp);
            body.addView(sub);
        }

        TextView back = new TextView(ctx);
        back.setText("返回");
        back.setTextColor(0xFFFFFFFF);
        back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        back.setGravity(Gravity.CENTER);
        back.setPadding(dp(ctx, 40), dp(ctx, 11), dp(ctx, 40), dp(ctx, 11));
        GradientDrawable darkFill = new GradientDrawable();
        darkFill.setColor(0xFF2AC1BC);
        darkFill.setCornerRadius(dp(ctx, 22));
        back.setBackground(darkFill);
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        bl.topMargin = dp(ctx, 28);
        back.setLayoutParams(bl);
        // onBack is only run when tapped, so a null one fails on the click, not while the overlay
        // is built.
        back.setOnClickListener(v -> onBack.run());

        // With the second button present, back switches from the filled style to a transparent
        // fill with a 1dp half-white outline, and its top margin shrinks from 28dp to 12dp so that
        // it sits just under the new button.
        if (!isHost && onOthers != null) {
            TextView others = new TextView(ctx);
            others.setText("看看其他直播");
            others.setTextColor(0xFFFFFFFF);
            others.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            others.setGravity(Gravity.CENTER);
            others.setPadding(dp(ctx, 40), dp(ctx, 11), dp(ctx, 40), dp(ctx, 11));
            GradientDrawable cta = new GradientDrawable();
            cta.setColor(0xFF2AC1BC);
            cta.setCornerRadius(dp(ctx, 22));
            others.setBackground(cta);
            LinearLayout.LayoutParams ol = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            ol.topMargin = dp(ctx, 28);
            others.setLayoutParams(ol);
            others.setOnClickListener(v -> onOthers.run());
            body.addView(others);
            GradientDrawable secondary = new GradientDrawable();
            secondary.setColor(0x00000000);
            secondary.setStroke(dp(ctx, 1), 0x80FFFFFF);
            secondary.setCornerRadius(dp(ctx, 22));
            back.setBackground(secondary);
            bl.topMargin = dp(ctx, 12);
            back.setLayoutParams(bl);
        }

        // back is added after the optional button in both branches, so it always ends up at the
        // bottom.
        body.addView(back);

        root.addView(body);
        container.addView(root);
        // Setting alpha to 0 after attaching makes the overlay fade in over 180 ms instead of
        // appearing at once; it already blocks touches during the fade.
        root.setAlpha(0f);
        root.animate().alpha(1f).setDuration(180).start();
    }

    static void dismiss(ViewGroup container) {
        View existing = container.findViewWithTag(TAG);
        // show() adds the tagged view as a direct child of the container, which is what removeView
        // expects.
        if (existing != null) container.removeView(existing);
    }

    /**
     * admin_stopped gives the same line for both roles; any other reason gives a host no subtitle.
     * For viewers, unknown reasons share the default thank-you line, e.g. "network" yields it,
     * while viewer_left yields none.
     */
    static String subtitleFor(boolean isHost, String reason) {
        if ("admin_stopped".equals(reason)) return "该直播已被管理员结束";
        if (isHost) return null;
        // Checked before the switch, because switching on a null String throws
        // NullPointerException.
        if (reason == null) return "主播已下播，感谢观看";
        switch (reason) {
            case "host_stopped":
                return "主播已结束直播";
            case "viewer_left":
                return null;
            case "kicked":
                return "你已被移出直播间";
            default:
                return "主播已下播，感谢观看";
        }
    }

    private static int dp(Context ctx, int v) {
        // Converts dp to pixels with rounding, e.g. 22dp at density 2.75 is 60.5, which rounds to
        // 61px.
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }
}
