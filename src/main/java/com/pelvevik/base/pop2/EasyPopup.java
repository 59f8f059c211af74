/*
 * Collects settings through chained setters. The content, size, animation and focus settings take
 * effect when apply builds the PopupWindow, so apply must run before any show, findViewById or
 * setFocusable call. When dimming is on, showing adds a translucent color drawable to the activity
 * root view's overlay, and the dismiss listener removes it. showAtAnchorView turns the VERTICAL_
 * and HORIZONTAL_ constants into offsets for showAsDropDown.
 */
package com.pelvevik.base.pop2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;
import android.widget.PopupWindow;

/**
 * A PopupWindow set up through chained calls: content layout, size, animation, outside-touch
 * dismissal and an optional dim over the activity behind it. apply() builds the window; the
 * show calls place it against an anchor view.
 */
public class EasyPopup {

    // vertical gravity of showAtAnchorView
    public static final int VERTICAL_CENTER = 0;
    /**
     * VERTICAL_BELOW has no case of its own in showAtAnchorView, so y is kept as given and the
     * popup's top sits at the anchor's bottom.
     */
    public static final int VERTICAL_ABOVE = 1;
    public static final int VERTICAL_BELOW = 2;
    public static final int VERTICAL_ALIGN_TOP = 3;
    public static final int VERTICAL_ALIGN_BOTTOM = 4;
    // horizontal gravity of showAtAnchorView
    public static final int HORIZONTAL_CENTER = 0;
    public static final int HORIZONTAL_LEFT = 1;
    public static final int HORIZONTAL_RIGHT = 2;
    /**
     * HORIZONTAL_ALIGN_LEFT falls to the default case, so x is unchanged and the popup's left edge
     * lines up with the anchor's.
     */
    public static final int HORIZONTAL_ALIGN_LEFT = 3;
    public static final int HORIZONTAL_ALIGN_RIGHT = 4;

    private PopupWindow popupWindow;
    private Context context;
    private View contentView;
    private int layoutId;
    /**
     * WRAP_CONTENT is negative, so with it showAtAnchorView measures the content instead of using
     * this value.
     */
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int animationStyle;
    /**
     * Controls both focus and outside touch in apply; false means taps outside do not close the
     * popup.
     */
    private boolean focusAndOutsideEnable = true;
    private boolean backgroundDimEnable;
    /**
     * Fraction of full opacity for the dim layer: 0.7 gives alpha (int)(255 × 0.7) = 178.
     */
    private float dimValue = 0.7f;
    private int dimColor = Color.BLACK;
    private ColorDrawable dimDrawable;
    /**
     * Root view whose overlay holds dimDrawable; clearDim keeps this reference and drops only the
     * drawable.
     */
    private ViewGroup dimView;

    public static EasyPopup create() {
        return new EasyPopup();
    }

    public EasyPopup setContentView(Context context, int layoutId) {
        this.context = context;
        this.layoutId = layoutId;
        return this;
    }

    public EasyPopup setContentView(Context context, int layoutId, int width, int height) {
        // The size is stored before delegating, so these are the values apply uses.
        this.width = width;
        this.height = height;
        return setContentView(context, layoutId);
    }

    public EasyPopup setWidth(int width) {
        this.width = width;
        return this;
    }

    public EasyPopup setHeight(int height) {
        this.height = height;
        return this;
    }

    public EasyPopup setAnimationStyle(int animationStyle) {
        this.animationStyle = animationStyle;
        return this;
    }

    public EasyPopup setFocusAndOutsideEnable(boolean enable) {
        this.focusAndOutsideEnable = enable;
        return this;
    }

    public EasyPopup setBackgroundDimEnable(boolean enable) {
        this.backgroundDimEnable = enable;
        return this;
    }

    public EasyPopup setDimValue(float dimValue) {
        this.dimValue = dimValue;
        return this;
    }

    public EasyPopup setDimColor(int dimColor) {
        this.dimColor = dimColor;
        return this;
    }

    public EasyPopup apply() {
        contentView = LayoutInflater.from(context).inflate(layoutId, null);
        popupWindow = new PopupWindow(contentView, width, height);
        if (animationStyle != 0) {
            popupWindow.setAnimationStyle(animationStyle);
        }
        // A background is needed for outside touches to reach the window.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setFocusable(focusAndOutsideEnable);
        popupWindow.setOutsideTouchable(focusAndOutsideEnable);
        // Removes the dim layer however the popup closes, whether by dismiss or by a tap outside.
        popupWindow.setOnDismissListener(this::clearDim);
        return this;
    }

    public View getContentView() {
        return contentView;
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    public <T extends View> T findViewById(int id) {
        // contentView is set by apply, so this lookup is for use after it.
        return contentView.findViewById(id);
    }

    public void setFocusable(boolean focusable) {
        popupWindow.setFocusable(focusable);
    }

    public boolean isShowing() {
        // False before apply, because no window exists yet.
        return popupWindow != null && popupWindow.isShowing();
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    public void showAsDropDown(View anchor) {
        showAsDropDown(anchor, 0, 0);
    }

    public void showAsDropDown(View anchor, int xOff, int yOff) {
        applyDim();
        popupWindow.showAsDropDown(anchor, xOff, yOff);
    }

    /**
     * Places the popup against the anchor: vertGravity one of VERTICAL_*, horizGravity one of
     * HORIZONTAL_*, then moved by x and y.
     */
    public void showAtAnchorView(View anchor, int vertGravity, int horizGravity, int x, int y) {
        // UNSPECIFIED lets the content report its natural size, which the offsets need when width
        // or height is not fixed.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // A width above 0 is a fixed pixel size; WRAP_CONTENT and MATCH_PARENT are both negative
        // and fall back to the measured size.
        int popW = width > 0 ? width : contentView.getMeasuredWidth();
        int popH = height > 0 ? height : contentView.getMeasuredHeight();
        int anchorW = anchor.getWidth();
        int anchorH = anchor.getHeight();
        // offsets relative to the anchor's bottom-left corner, as showAsDropDown expects
        switch (vertGravity) {
            case VERTICAL_ABOVE:
                // Offsets count from the anchor's bottom-left corner, so "above" moves up by the
                // anchor's height plus the popup's: anchorH 100 and popH 40 give y − 140.
                y += -anchorH - popH;
                break;
            case VERTICAL_ALIGN_TOP:
                y += -anchorH;
                break;
            case VERTICAL_ALIGN_BOTTOM:
                // Moves up by the popup's height so the two bottoms line up.
                y += -popH;
                break;
            case VERTICAL_CENTER:
                // Integer halves: anchorH 100 and popH 40 give −50 − 20 = −70, which puts the
                // popup's top 30 px below the anchor's top so their centers meet.
                y += -anchorH / 2 - popH / 2;
                break;
            default:
                break;
        }
        switch (horizGravity) {
            case HORIZONTAL_LEFT:
                x += -popW;
                break;
            case HORIZONTAL_RIGHT:
                x += anchorW;
                break;
            case HORIZONTAL_ALIGN_RIGHT:
                // Right edges meet: anchorW 200 and popW 80 give x + 120.
                x += anchorW - popW;
                break;
            case HORIZONTAL_CENTER:
                // anchorW 200 and popW 80 give 100 − 40 = 60, so the two centers line up.
                x += anchorW / 2 - popW / 2;
                break;
            default:
                break;
        }
        applyDim();
        popupWindow.showAsDropDown(anchor, x, y);
    }

    private void applyDim() {
        // Dimming needs an Activity window; when dimming is off or the context is anything else,
        // the popup shows without it.
        if (!backgroundDimEnable || !(context instanceof Activity)) {
            return;
        }
        // Removes a layer left by an earlier show, so repeated shows never stack dim layers.
        clearDim();
        dimView = (ViewGroup) ((Activity) context).getWindow().getDecorView().getRootView();
        dimDrawable = new ColorDrawable(dimColor);
        // Bounds take the root view's size once, at show time.
        dimDrawable.setBounds(0, 0, dimView.getWidth(), dimView.getHeight());
        dimDrawable.setAlpha((int) (255 * dimValue));
        ViewGroupOverlay overlay = dimView.getOverlay();
        overlay.add(dimDrawable);
    }

    private void clearDim() {
        if (dimView != null && dimDrawable != null) {
            dimView.getOverlay().remove(dimDrawable);
            dimDrawable = null;
        }
    }
}
