/*
 * Rebuilds the host's pre-live setup screen and bottom tool rail at runtime from views already
 * inflated under a root view. The constructor pulls the title field, visibility group, loop-audio
 * row, heading and start button out of their parents. It empties the config panel and reassembles
 * them as a title card, a flexible spacer and a footer holding the visibility chip, product
 * button, optional mode bar and start button. It also restyles the header and the rail icons.
 * Inset changes, root size changes and footer height changes all call resize, which places the
 * panel and rail for portrait or landscape and for the pre-live or live state set through state.
 */
package com.bellemex.im.ui.live;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bellemex.im.R;

final class ImLiveHostChrome {
    private final View root;
    private final LinearLayout panel;
    private final LinearLayout tools;
    private final TextView scope;
    private final TextView heading;
    private final TextView start;
    /**
     * The footer; its measured height sets how far above the bottom the rail sits before going
     * live, and busy dims it.
     */
    private final View options;
    /**
     * Set only through state; resize reads it to switch the rail between fixed-width pre-live
     * buttons and full-width equal shares, and mode chips ignore clicks while it is true.
     */
    private boolean live;
    /**
     * Last insets from the panel's inset listener, added to the panel padding and the rail
     * margins; safeBottom also covers the keyboard.
     */
    private int safeTop;
    private int safeBottom;
    private int safeLeft;
    private int safeRight;

    /**
     * The root must contain every looked-up id; detach tolerates a null view, but the setter calls
     * that follow do not.
     */
    ImLiveHostChrome(@NonNull final View root, @NonNull final ImLiveConfig config,
                     @Nullable final View beautyButton,
                     @Nullable final ImLiveFragment.HostModeListener modeListener) {
        this.root = root;
        panel = root.findViewById(R.id.im_host_config);
        tools = root.findViewById(R.id.im_rail_host);
        final EditText title = root.findViewById(R.id.im_et_title);
        final RadioGroup visibility = root.findViewById(R.id.im_visibility);
        final View looping = root.findViewById(R.id.im_loop_audio_row);
        heading = root.findViewById(R.id.im_host_setup_heading);
        start = root.findViewById(R.id.im_btn_start);
        final View legacyBeta = root.findViewById(R.id.im_host_preview_badge);
        // A view that still has a parent cannot be added to another ViewGroup, so each reused view
        // is detached first. legacyBeta is detached and never re-added, so it leaves the screen.
        detach(title);
        detach(visibility);
        detach(looping);
        detach(heading);
        detach(start);
        detach(legacyBeta);
        // Clears whatever is left in the panel; the detached views survive because locals and
        // fields still hold them.
        panel.removeAllViews();
        panel.setBackgroundColor(Color.TRANSPARENT);
        // Initial padding only; resize replaces it with the same sides plus the safe insets.
        panel.setPadding(dp(20), dp(78), dp(20), dp(20));

        final LinearLayout titleCard = new LinearLayout(root.getContext());
        titleCard.setOrientation(LinearLayout.VERTICAL);
        titleCard.setPadding(dp(16), dp(12), dp(16), dp(10));
        titleCard.setBackground(shape(0x6621252A, 16));
        heading.setText("直播标题");
        heading.setTextSize(11f);
        heading.setTextColor(0xccffffff);
        titleCard.addView(heading, new LinearLayout.LayoutParams(-1, -2));
        title.setBackgroundColor(Color.TRANSPARENT);
        title.setTextColor(Color.WHITE);
        title.setHintTextColor(0xb3ffffff);
        title.setTextSize(18f);
        title.setTypeface(null, Typeface.BOLD);
        title.setSingleLine(true);
        title.setHint("给直播起个名字");
        title.setPadding(0, 0, 0, 0);
        title.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Caps the title at 40 characters.
        title.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        titleCard.addView(title, new LinearLayout.LayoutParams(-1, dp(44)));
        panel.addView(titleCard, new LinearLayout.LayoutParams(-1, -2));

        final View spacer = new View(root.getContext());
        // Zero height with weight 1 makes this spacer take all leftover height, pushing the footer
        // to the bottom of the panel.
        panel.addView(spacer, new LinearLayout.LayoutParams(1, 0, 1));

        final LinearLayout footer = new LinearLayout(root.getContext());
        footer.setOrientation(LinearLayout.VERTICAL);
        options = footer;
        final LinearLayout controls = new LinearLayout(root.getContext());
        controls.setGravity(Gravity.CENTER_VERTICAL);
        scope = new TextView(root.getContext());
        scope.setTextSize(13f);
        scope.setTextColor(Color.WHITE);
        scope.setGravity(Gravity.CENTER);
        scope.setBackground(shape(0x6621252A, 20));
        // The dialog preselects index 1 when the friend radio button is checked, otherwise 0. A
        // choice is written back into the hidden RadioGroup, which stays the holder of the
        // setting, and updateScope re-reads it for the chip label.
        scope.setOnClickListener(value -> new AlertDialog.Builder(root.getContext())
                .setTitle("谁可以观看")
                .setSingleChoiceItems(
                        new String[]{"公开 · 所有人可见", "好友 · 仅好友可见"},
                        visibility.getCheckedRadioButtonId() == R.id.im_vis_friend ? 1 : 0,
                        (dialog, choice) -> {
                            visibility.check(choice == 1 ? R.id.im_vis_friend : R.id.im_vis_public);
                            dialog.dismiss();
                            updateScope(visibility);
                        }).show());
        controls.addView(scope, new LinearLayout.LayoutParams(0, dp(40), 1));
        final TextView productButton = new TextView(root.getContext());
        productButton.setId(R.id.im_prepare_products);
        productButton.setText("添加商品");
        productButton.setTextSize(13f);
        productButton.setTextColor(Color.WHITE);
        productButton.setGravity(Gravity.CENTER);
        productButton.setBackground(shape(0x6621252A, 20));
        final LinearLayout.LayoutParams commerceParams =
                new LinearLayout.LayoutParams(0, dp(40), 1);
        commerceParams.setMarginStart(dp(10));
        controls.addView(productButton, commerceParams);
        footer.addView(controls, new LinearLayout.LayoutParams(-1, -2));
        // The group stays in the tree but is gone and 1×1, so it keeps its checked state without
        // taking space.
        visibility.setVisibility(View.GONE);
        footer.addView(visibility, new LinearLayout.LayoutParams(1, 1));
        updateScope(visibility);

        // The loop-audio row is shown full width only for a video-loop config; otherwise it is
        // attached but gone.
        if (config.isVideoLoop()) {
            looping.setVisibility(View.VISIBLE);
            footer.addView(looping, new LinearLayout.LayoutParams(-1, dp(42)));
        } else {
            looping.setVisibility(View.GONE);
            footer.addView(looping, new LinearLayout.LayoutParams(1, 1));
        }

        final LinearLayout modeBar = new LinearLayout(root.getContext());
        modeBar.setGravity(Gravity.CENTER);
        final String[] labels = {"真人", "数字人", "视频"};
        final String[] modes = {"camera", "avatar", "video"};
        // Video loop wins over a preset. Example: isVideoLoop false and digitalHumanPresetId 5
        // gives "avatar"; 0 gives "camera".
        final String selectedMode = config.isVideoLoop() ? "video"
                : config.digitalHumanPresetId > 0L ? "avatar" : "camera";
        for (int i = 0; i < modes.length; i++) {
            final String mode = modes[i];
            final TextView chip = new TextView(root.getContext());
            chip.setText(labels[i]);
            chip.setGravity(Gravity.CENTER);
            chip.setTextSize(14f);
            final boolean selected = selectedMode.equals(mode);
            chip.setTextColor(selected ? Color.WHITE : 0x99ffffff);
            chip.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            if (selected) chip.setBackground(shape(0x33ffffff, 20));
            chip.setContentDescription(labels[i] + "直播" + (selected ? "，已选择" : ""));
            // Unselected chips are always enabled; the selected chip is enabled only when a
            // listener exists. Clicks still do nothing for the selected chip.
            chip.setEnabled(!selected || modeListener != null);
            chip.setOnClickListener(value -> {
                if (!live && !selected && modeListener != null) {
                    // Passes the mode key together with the trimmed title text.
                    modeListener.onModeRequested(mode, title.getText().toString().trim());
                }
            });
            modeBar.addView(chip, new LinearLayout.LayoutParams(0, dp(40), 1));
        }
        // Without a listener the mode bar is built but never attached.
        if (modeListener != null) {
            final LinearLayout.LayoutParams modeParams =
                    new LinearLayout.LayoutParams(-1, dp(44));
            modeParams.topMargin = dp(14);
            footer.addView(modeBar, modeParams);
        }

        start.setTextSize(17f);
        start.setTypeface(null, Typeface.BOLD);
        start.setTextColor(Color.WHITE);
        start.setBackground(shape(0xfffa574b, 28));
        final LinearLayout.LayoutParams startParams = new LinearLayout.LayoutParams(-1, dp(54));
        startParams.topMargin = dp(14);
        footer.addView(start, startParams);
        panel.addView(footer, new LinearLayout.LayoutParams(-1, -2));

        composeHeader();

        tools.setBackground(null);
        tools.setPadding(0, 0, 0, 0);
        icon(R.id.im_btn_beauty, "美颜", R.drawable.im_live_ic_beauty);
        icon(R.id.im_btn_switch, "翻转", R.drawable.im_live_ic_flip);
        icon(R.id.im_btn_share_host, "分享", R.drawable.im_live_ic_share);
        icon(R.id.im_btn_more, "更多", R.drawable.im_live_ic_more);
        // Requires im_btn_cart to be a FrameLayout whose first child is a TextView; otherwise the
        // casts throw ClassCastException.
        final TextView cart = (TextView) ((FrameLayout) root.findViewById(R.id.im_btn_cart))
                .getChildAt(0);
        cart.setText("商品");
        cart.setTextSize(10f);
        cart.setGravity(Gravity.CENTER);
        final Drawable cartIcon = ContextCompat.getDrawable(root.getContext(), R.drawable.im_live_ic_bag);
        if (cartIcon != null) cartIcon.setBounds(0, 0, dp(22), dp(22));
        cart.setCompoundDrawables(null, cartIcon, null, null);
        cart.setCompoundDrawablePadding(dp(4));
        final TextView speakerButton = root.findViewById(R.id.im_ic_speaker_host);
        speakerButton.setText("声音");
        speakerButton.setTextSize(10f);
        speakerButton.setGravity(Gravity.CENTER);
        speakerButton.setPadding(dp(4), dp(5), dp(4), 0);
        final Drawable speakerIcon = ContextCompat.getDrawable(root.getContext(), R.drawable.im_live_ic_sound);
        if (speakerIcon != null) speakerIcon.setBounds(0, 0, dp(22), dp(22));
        speakerButton.setCompoundDrawables(null, speakerIcon, null, null);
        speakerButton.setCompoundDrawablePadding(dp(4));
        // The optional beauty button is moved to the end of the rail. Its 52dp size lasts only
        // until resize, which resets every rail child to 56dp high.
        if (beautyButton != null) {
            detach(beautyButton);
            tools.addView(beautyButton, new LinearLayout.LayoutParams(dp(52), dp(52)));
        }

        // The bottom inset takes the larger of the system bars and the keyboard, so the footer
        // lifts above an open IME. The four values are stored before resize reads them.
        ViewCompat.setOnApplyWindowInsetsListener(panel, (view, insets) -> {
            final Insets system = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            final Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            safeBottom = Math.max(system.bottom, keyboard.bottom);
            safeTop = system.top;
            safeLeft = system.left;
            safeRight = system.right;
            resize();
            return insets;
        });
        root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop,
                                        oldRight, oldBottom) -> {
            // Only width or height changes re-run resize; layouts where the root merely moved are
            // ignored.
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                resize();
            }
        });
        options.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop,
                                           oldRight, oldBottom) -> {
            // A footer height change alters the pre-live rail bottom margin, so it recomputes the
            // layout.
            if (bottom - top != oldBottom - oldTop) resize();
        });
        // The root has zero width before its first layout, so resize would return early; the inset
        // request and the posted call run it again once sizes exist.
        ViewCompat.requestApplyInsets(panel);
        root.post(this::resize);
    }

    /**
     * Stores the live flag and immediately re-lays out the panel and rail for it.
     */
    void state(final boolean liveState) {
        live = liveState;
        resize();
    }

    /**
     * Only the visibility chip is disabled; the rest of the footer is just dimmed to 65% opacity.
     */
    void busy(final boolean working) {
        scope.setEnabled(!working);
        options.setAlpha(working ? 0.65f : 1f);
    }

    /**
     * Keeps only the top bar and close button in the header row, then gives the top bar the
     * leftover width beside a 44dp close button. The viewer strip becomes a second line with the
     * live badge and timer at its end.
     */
    private void composeHeader() {
        final LinearLayout top = root.findViewById(R.id.im_top_bar);
        final LinearLayout headerRoot = (LinearLayout) top.getParent();
        final TextView close = root.findViewById(R.id.im_btn_exit);
        final TextView timer = root.findViewById(R.id.im_timer);
        final TextView badge = root.findViewById(R.id.im_badge);
        // Walks backwards so removing a child does not shift the indices still to be visited.
        for (int i = headerRoot.getChildCount() - 1; i >= 0; i--) {
            final View child = headerRoot.getChildAt(i);
            if (child != top && child != close) headerRoot.removeViewAt(i);
        }
        top.setLayoutParams(new LinearLayout.LayoutParams(0, dp(44), 1));
        top.setBackground(shape(0x6621252A, 24));
        final TextView title = root.findViewById(R.id.im_top_title);
        final LinearLayout titleHost = (LinearLayout) title.getParent();
        final LinearLayout.LayoutParams titleHostParams =
                new LinearLayout.LayoutParams(0, -2, 1);
        titleHostParams.setMarginStart(dp(8));
        titleHost.setLayoutParams(titleHostParams);
        // Lifts any maximum-width limit so the title can fill its weighted host.
        title.setMaxWidth(Integer.MAX_VALUE);
        title.setTextSize(14f);
        title.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        close.setText("×");
        close.setTextSize(26f);
        close.setTypeface(null, Typeface.NORMAL);
        close.setMinWidth(0);
        close.setPadding(0, 0, 0, 0);
        close.setContentDescription("关闭直播");
        close.setBackground(shape(0x6621252A, 24));
        final LinearLayout.LayoutParams closeParams =
                new LinearLayout.LayoutParams(dp(44), dp(44));
        closeParams.setMarginStart(dp(12));
        close.setLayoutParams(closeParams);

        final LinearLayout secondLine = root.findViewById(R.id.im_viewer_strip);
        secondLine.setBackground(null);
        secondLine.setPadding(0, 0, 0, 0);
        secondLine.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(36)));
        // A weight-1 spacer pushes the badge and timer to the end of the strip.
        secondLine.addView(new View(root.getContext()), new LinearLayout.LayoutParams(0, 1, 1));
        detach(badge);
        badge.setText("● 直播中");
        badge.setBackground(null);
        badge.setTextColor(0xffff6a61);
        badge.setTextSize(10f);
        badge.setPadding(dp(8), 0, dp(8), 0);
        secondLine.addView(badge, new LinearLayout.LayoutParams(-2, dp(28)));
        detach(timer);
        timer.setBackground(null);
        timer.setPadding(0, 0, 0, 0);
        timer.setTextSize(11f);
        timer.setTextColor(0xccffffff);
        secondLine.addView(timer, new LinearLayout.LayoutParams(-2, dp(28)));
    }

    /**
     * Returns early until the root has been measured. Landscape means strictly wider than tall, so
     * a square root is laid out as portrait.
     */
    void resize() {
        if (root.getWidth() == 0) return;
        final boolean landscape = root.getWidth() > root.getHeight();
        final FrameLayout.LayoutParams panelParams =
                (FrameLayout.LayoutParams) panel.getLayoutParams();
        final int panelWidth = landscape ? dp(320) : -1;
        // Layout params are only reassigned when they differ, because setLayoutParams requests a
        // new layout and would keep firing the layout listeners.
        if (panelParams.width != panelWidth || panelParams.height != -1
                || panelParams.gravity != (landscape ? Gravity.END : Gravity.FILL)) {
            panelParams.width = panelWidth;
            panelParams.height = -1;
            panelParams.gravity = landscape ? Gravity.END : Gravity.FILL;
            panel.setLayoutParams(panelParams);
        }
        // Top padding is 64dp in landscape and 78dp in portrait, plus the top inset.
        panel.setPadding(dp(20) + safeLeft, dp(landscape ? 64 : 78) + safeTop,
                dp(20) + safeRight, dp(20) + safeBottom);

        final FrameLayout.LayoutParams toolParams =
                (FrameLayout.LayoutParams) tools.getLayoutParams();
        final int toolWidth = live ? -1 : -2;
        final int toolHeight = dp(56);
        // Live: 12dp above the bottom inset. Pre-live: the larger of 190dp and footer height plus
        // 34dp. Example at density 2: a 300px footer gives max(380, 368) = 380px plus safeBottom;
        // a 400px footer gives 434px.
        final int bottom = (live ? dp(12)
                : Math.max(dp(190), options.getHeight() + dp(34))) + safeBottom;
        tools.setOrientation(LinearLayout.HORIZONTAL);
        if (toolParams.width != toolWidth || toolParams.height != toolHeight
                || toolParams.gravity != (Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM)
                || toolParams.bottomMargin != bottom
                || toolParams.rightMargin != dp(12) + safeRight) {
            toolParams.width = toolWidth;
            toolParams.height = toolHeight;
            toolParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            toolParams.bottomMargin = bottom;
            toolParams.rightMargin = 0;
            toolParams.leftMargin = dp(12) + safeLeft;
            toolParams.rightMargin = dp(12) + safeRight;
            tools.setLayoutParams(toolParams);
        }
        // Live children get width 0 and weight 1, sharing the rail equally; pre-live children are
        // a fixed 56dp wide. Each child is always 56dp high.
        for (int i = 0; i < tools.getChildCount(); i++) {
            final View child = tools.getChildAt(i);
            final LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) child.getLayoutParams();
            final int childWidth = live ? 0 : dp(56);
            final float childWeight = live ? 1f : 0f;
            if (params.width != childWidth || params.height != dp(56)
                    || params.weight != childWeight) {
                params.width = childWidth;
                params.height = dp(56);
                params.weight = childWeight;
                child.setLayoutParams(params);
            }
        }

        // Applied after the general rail setup and written on every call. Landscape pre-live moves
        // the rail to the bottom end, 280dp wide and 220dp above the bottom inset, replacing the
        // footer-based margin.
        if (landscape && !live) {
            toolParams.width = dp(280);
            toolParams.gravity = Gravity.END | Gravity.BOTTOM;
            toolParams.rightMargin = dp(20) + safeRight;
            toolParams.bottomMargin = dp(220) + safeBottom;
            tools.setLayoutParams(toolParams);
        }
    }

    /**
     * The label follows whichever radio button is checked; any id other than the friend one reads
     * as public.
     */
    private void updateScope(final RadioGroup visibility) {
        scope.setText(visibility.getCheckedRadioButtonId() == R.id.im_vis_friend
                ? "好友可见  ›" : "公开直播  ›");
    }

    /**
     * Turns a rail button into a caption under a 22dp icon, using the caption as its content
     * description.
     */
    private void icon(final int id, final String text, final int drawable) {
        final TextView view = root.findViewById(id);
        view.setText(text);
        view.setTextSize(10f);
        view.setGravity(Gravity.CENTER);
        view.setContentDescription(text);
        view.setBackground(null);
        view.setPadding(dp(4), dp(5), dp(4), 0);
        final Drawable icon = ContextCompat.getDrawable(root.getContext(), drawable);
        if (icon != null) icon.setBounds(0, 0, dp(22), dp(22));
        view.setCompoundDrawables(null, icon, null, null);
        view.setCompoundDrawablePadding(dp(4));
    }

    /**
     * Builds a filled rounded background; the radius is given in dp and converted.
     */
    private GradientDrawable shape(final int color, final int radius) {
        final GradientDrawable value = new GradientDrawable();
        value.setColor(color);
        value.setCornerRadius(dp(radius));
        return value;
    }

    /**
     * Converts dp to pixels with rounding. Example: density 2.75 turns 20 into 55.
     */
    private int dp(final int value) {
        return Math.round(value * root.getResources().getDisplayMetrics().density);
    }

    /**
     * Does nothing for null or for a view without a ViewGroup parent, so it is safe to call on a
     * view that was never attached.
     */
    private static void detach(@Nullable final View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
