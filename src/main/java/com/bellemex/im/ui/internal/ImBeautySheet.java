/*
 * A beauty-adjustment panel is layered over a host FrameLayout as a dimming scrim plus a card
 * holding a BeautyPanel. The card sits at the bottom in portrait and floats at the bottom-right in
 * landscape. show binds the panel to the media delegate's current beauty engine and refuses while
 * that is null. hide and a scrim tap remove both layers. An optional listener hears each
 * visibility change. Orientation and system-bar insets are stored in fields, and
 * applyMeasuredLayout turns them into the card's layout params; it runs after insets arrive and
 * after each updateLayout.
 */
package com.bellemex.im.ui.internal;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bellemex.beauty.BeautyEngine;
import com.bellemex.beauty.ui.BeautyPanel;
import com.bellemex.im.media.WebRtcMediaDelegate;
import com.bellemex.im.ui.ImWindowSize;

/**
 * 美颜调节面板 sheet（竖屏底部上抬，横屏右侧悬浮）。
 *
 * <p>内容是 {@link BeautyPanel}，绑定 {@link WebRtcMediaDelegate#beautyEngine()}。
 * 图层放在根 {@link FrameLayout}：scrim（点空白收起）+ card（面板）。
 */
public final class ImBeautySheet {

    public interface VisibilityListener {
        void onBeautyVisibilityChanged(boolean showing);
    }

    private final FrameLayout host;
    private final WebRtcMediaDelegate media;
    private final Context context;
    private final VisibilityListener listener;

    private final View scrim;
    private final FrameLayout card;
    private final BeautyPanel panel;

    /**
     * Remembers which engine the panel is bound to, so attach runs again only when the delegate
     * returns a different instance.
     */
    private BeautyEngine attachedEngine;
    private boolean landscape;
    private int bottomInset;   // systemBars.bottom
    private int rightInset;    // systemBars.right

    public ImBeautySheet(@NonNull FrameLayout host, @NonNull WebRtcMediaDelegate media,
                         @Nullable VisibilityListener listener) {
        this.context = host.getContext();
        this.host = host;
        this.media = media;
        this.listener = listener;

        scrim = new View(context);
        // The scrim is clickable and focusable, so touches outside the card close the sheet
        // instead of reaching views underneath.
        scrim.setBackgroundColor(0x52000000);   // 点空白处收起
        scrim.setClickable(true);
        scrim.setFocusable(true);
        scrim.setVisibility(View.GONE);
        scrim.setOnClickListener(v -> hide());
        host.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        card = new FrameLayout(context);
        card.setBackgroundColor(Color.rgb(22, 24, 30));
        card.setElevation(dp(12));
        card.setVisibility(View.GONE);

        panel = new BeautyPanel(context);
        card.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        host.addView(card);

        // Records the bottom and right system-bar insets and lays the card out again, so it stays
        // clear of the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(card, (v, insets) -> {
            Insets sys = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            bottomInset = sys.bottom;
            rightInset  = sys.right;
            applyMeasuredLayout();
            return insets;
        });
        ViewCompat.requestApplyInsets(card);
        // Without a Spec, orientation falls back to the current resource configuration.
        updateLayout(null);
    }

    public boolean show() {
        BeautyEngine engine = media.beautyEngine();
        if (engine == null) {
            Toast.makeText(context, "摄像头就绪后才能调节美颜", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (attachedEngine != engine) {
            panel.attach(engine);
            attachedEngine = engine;
        }
        scrim.setVisibility(View.VISIBLE);
        card.setVisibility(View.VISIBLE);
        bringToFront();
        if (listener != null) listener.onBeautyVisibilityChanged(true);
        return true;
    }

    public void toggle() {
        if (isShowing()) hide(); else show();
    }

    public void hide() {
        // The guard means the listener hears false only when the sheet was actually visible.
        if (!isShowing()) return;
        card.setVisibility(View.GONE);
        scrim.setVisibility(View.GONE);
        if (listener != null) listener.onBeautyVisibilityChanged(false);
    }

    public boolean isShowing() {
        return card.getVisibility() == View.VISIBLE;
    }

    /** 横竖屏切换时重新布局（横屏右侧悬浮 / 竖屏底部）。 */
    public void updateLayout(@Nullable ImWindowSize.Spec spec) {
        landscape = spec != null
                ? spec.orientation == ImWindowSize.Orientation.LANDSCAPE
                : context.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE;
        // Posted so the host has a measured width by the time the layout runs.
        host.post(this::applyMeasuredLayout);
    }

    private void applyMeasuredLayout() {
        // Before the host is laid out, the screen width stands in for its width.
        int hw = host.getWidth() > 0 ? host.getWidth() : context.getResources().getDisplayMetrics().widthPixels;
        FrameLayout.LayoutParams lp;
        if (landscape) {
            // 44% of the host width, clamped to 320 to 420dp. At density 2.5 with a 2000px host:
            // 880px, which falls between 800 and 1050.
            int w = Math.min(dp(420), Math.max(dp(320), Math.round(hw * 0.44f)));
            lp = new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.END | Gravity.BOTTOM);
            lp.setMargins(dp(12), dp(12), dp(12) + rightInset, dp(12) + bottomInset);
        } else {
            // Wide portrait windows of at least 600dp get a centered card of up to 560dp with at
            // least 16dp each side. At density 2 and 1400px that is min(1120, 1336), so 1120px.
            // Narrower windows get the full width.
            int w = hw >= dp(600) ? Math.min(dp(560), hw - dp(32)) : ViewGroup.LayoutParams.MATCH_PARENT;
            lp = new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            lp.bottomMargin = bottomInset;
        }
        card.setLayoutParams(lp);
        bringToFront();
    }

    private void bringToFront() {
        // The scrim is raised first and the card second, so the card stays above the scrim and
        // both sit over other host children.
        scrim.bringToFront();
        card.bringToFront();
    }

    private int dp(int v) {
        return Math.round(v * context.getResources().getDisplayMetrics().density);
    }
}
