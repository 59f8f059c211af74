/*
 * Shows a network status banner as a tagged child of a given view group, found again by that tag
 * so that later calls update it in place instead of adding another. render creates the banner on
 * the first non-null status through create, which adds a hidden LinearLayout holding a spinner as
 * child 0 and a message as child 1; render reads the children by that order. A null status goes to
 * hide, which cancels a running fade and sets the banner GONE, and isShowing reads the same tag
 * and visibility.
 */
package com.bellemex.im.ui.live;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Renders the live network status banner as a layer inside a view group.
 *
 * <p>The view is created once and then updated in place on later calls.
 */
final class ImLiveNetworkBanner {
  /**
   * findViewWithTag also searches descendants, so any view under root carrying this tag is treated
   * as the banner.
   */
  private static final String TAG = "im_live_network_banner";
  private static final int WARNING_COLOR = 0xffffb74d;

  private ImLiveNetworkBanner() {}

  /**
   * Replaces the banner contents, or hides the layer when {@code status} is null.
   */
  static void render(ViewGroup root, ImLiveStatusHint status) {
    if (status == null) {
      hide(root);
      return;
    }
    View existing = root.findViewWithTag(TAG);
    // If a view with the tag exists but is not a LinearLayout, a fresh banner is created and added
    // next to it.
    LinearLayout banner = existing instanceof LinearLayout
        ? (LinearLayout) existing
        : create(root);
    ProgressBar progress = (ProgressBar) banner.getChildAt(0);
    TextView message = (TextView) banner.getChildAt(1);
    progress.setVisibility(status.loading ? View.VISIBLE : View.GONE);
    message.setTextColor(status.warning ? WARNING_COLOR : Color.WHITE);
    // Skips setText when the text is unchanged, so repeated renders of the same status leave the
    // TextView alone.
    if (!TextUtils.equals(message.getText(), status.text)) {
      message.setText(status.text);
    }
    // The fade runs only when the banner goes from hidden to shown; a banner that is already
    // visible just updates, so a stream of renders does not restart the animation.
    if (banner.getVisibility() != View.VISIBLE) {
      banner.setVisibility(View.VISIBLE);
      banner.setAlpha(0f);
      banner.animate().alpha(1f).setDuration(160).start();
    }
    // Moving the banner to the last child position makes it draw above siblings added after it.
    banner.bringToFront();
  }

  /**
   * Cancels any fade transition and hides the banner.
   */
  static void hide(ViewGroup root) {
    View existing = root.findViewWithTag(TAG);
    // A missing or already GONE banner is left untouched.
    if (existing != null && existing.getVisibility() == View.VISIBLE) {
      existing.animate().cancel();
      existing.setVisibility(View.GONE);
    }
  }

  static boolean isShowing(ViewGroup root) {
    View existing = root.findViewWithTag(TAG);
    return existing != null && existing.getVisibility() == View.VISIBLE;
  }

  private static LinearLayout create(ViewGroup root) {
    Context context = root.getContext();
    LinearLayout banner = new LinearLayout(context);
    banner.setTag(TAG);
    banner.setOrientation(LinearLayout.HORIZONTAL);
    banner.setGravity(Gravity.CENTER_VERTICAL);
    banner.setPadding(dp(context, 14), dp(context, 8), dp(context, 16), dp(context, 8));
    banner.setClickable(false);
    banner.setFocusable(false);
    GradientDrawable background = new GradientDrawable();
    background.setColor(0xb3000000);
    background.setCornerRadius(dp(context, 20));
    banner.setBackground(background);

    ProgressBar progress = new ProgressBar(context);
    progress.setIndeterminate(true);
    progress.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
    LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
        dp(context, 14), dp(context, 14));
    progressParams.setMarginEnd(dp(context, 8));
    banner.addView(progress, progressParams);

    TextView message = new TextView(context);
    message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
    message.setTextColor(Color.WHITE);
    message.setMaxLines(2);
    message.setEllipsize(TextUtils.TruncateAt.END);
    banner.addView(message, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // Only a FrameLayout parent honours gravity and margins here: top-centred, 92dp down, 24dp
    // side margins; other parents get plain wrap-content params.
    if (root instanceof FrameLayout) {
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
          Gravity.TOP | Gravity.CENTER_HORIZONTAL);
      params.topMargin = dp(context, 92);
      params.leftMargin = params.rightMargin = dp(context, 24);
      banner.setLayoutParams(params);
    } else {
      banner.setLayoutParams(new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    // Starting hidden lets render's visibility check run the first fade-in.
    banner.setVisibility(View.GONE);
    root.addView(banner);
    return banner;
  }

  private static int dp(Context context, int value) {
    // Converts dp to pixels, e.g. 14dp at density 2.75 gives 38.5, rounded to 39 px.
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }
}
