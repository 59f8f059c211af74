/*
 * Builder collects the layout, size, outside-touch flag, animation, dim level and a view callback.
 * create hands it to the private constructor, which inflates the layout as the content, applies
 * the settings and passes the content view to the callback. Both show overrides lower the activity
 * window's alpha to the dim level before showing, and the dismiss listener sets it back to 1.0.
 */
package com.pelvevik.base.pop;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * PopupWindow built from a layout through a Builder; the caller wires the inflated views in
 * ViewInterface.getChildView. The background level (1.0 = unchanged) dims the activity window
 * while the popup shows.
 */
public class CommonPopupWindow extends PopupWindow {

    public interface ViewInterface {
        void getChildView(View view, int layoutResId);
    }

    private final Context context;
    private final float backGroundLevel;

    private CommonPopupWindow(Builder builder) {
        // The layout is inflated inside the super call, so setView has to come before create.
        super(LayoutInflater.from(builder.context).inflate(builder.layoutResId, null), builder.width, builder.height);
        this.context = builder.context;
        this.backGroundLevel = builder.backGroundLevel;
        // A transparent background lets touches outside the popup reach it, so the outside-touch
        // setting can close it.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(builder.outsideTouchable);
        // Always focusable, so while shown the popup takes key events such as back.
        setFocusable(true);
        // 0 is the builder's default and leaves the platform's animation in place.
        if (builder.animationStyle != 0) {
            setAnimationStyle(builder.animationStyle);
        }
        if (builder.listener != null) {
            // Runs after the window is set up, so the callback can find views in the content and
            // attach their listeners.
            builder.listener.getChildView(getContentView(), builder.layoutResId);
        }
        // Restores full opacity on every dismissal, whatever dim level was used.
        setOnDismissListener(() -> setWindowAlpha(1.0f));
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        // Dims before showing: with level 0.5 the activity window is drawn at half opacity until
        // the popup closes.
        setWindowAlpha(backGroundLevel);
        super.showAsDropDown(anchor, xoff, yoff, gravity);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        setWindowAlpha(backGroundLevel);
        super.showAtLocation(parent, gravity, x, y);
    }

    private void setWindowAlpha(float alpha) {
        // Only an Activity has a window to dim; with any other context the screen stays as it is.
        if (context instanceof Activity) {
            WindowManager.LayoutParams params = ((Activity) context).getWindow().getAttributes();
            params.alpha = alpha;
            ((Activity) context).getWindow().setAttributes(params);
        }
    }

    public static class Builder {
        private final Context context;
        private int layoutResId;
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        private boolean outsideTouchable = true;
        /**
         * 1.0 means no dimming unless setBackGroundLevel lowers it.
         */
        private float backGroundLevel = 1.0f;
        /**
         * Stays 0 unless set, and then the constructor applies no animation.
         */
        private int animationStyle;
        private ViewInterface listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setView(int layoutResId) {
            this.layoutResId = layoutResId;
            return this;
        }

        public Builder setWidthAndHeight(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setOutsideTouchable(boolean touchable) {
            this.outsideTouchable = touchable;
            return this;
        }

        public Builder setBackGroundLevel(float level) {
            this.backGroundLevel = level;
            return this;
        }

        public Builder setAnimationStyle(int animationStyle) {
            this.animationStyle = animationStyle;
            return this;
        }

        public Builder setViewOnclickListener(ViewInterface listener) {
            this.listener = listener;
            return this;
        }

        public CommonPopupWindow create() {
            return new CommonPopupWindow(this);
        }
    }
}
