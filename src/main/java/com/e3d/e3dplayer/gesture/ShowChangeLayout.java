/*
 * Builds all of its content in code: a rounded translucent background holding an icon above a
 * horizontal bar. Callers may set the icon and progress before or after calling show. Each call to
 * show cancels the pending hide and posts a fresh one on the view's own queue.
 */
package com.e3d.e3dplayer.gesture;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * Small centre panel shown while a brightness or volume gesture runs: an icon and a 0..100 bar.
 * It hides itself a second after the last show().
 */
public class ShowChangeLayout extends LinearLayout {

    private static final long HIDE_DELAY = 1000;
    private final ImageView iv;
    private final ProgressBar progressBar;
    private final Runnable hideRunnable = () -> setVisibility(GONE);

    public ShowChangeLayout(Context context) {
        this(context, null);
    }

    public ShowChangeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // 12 dp converted to pixels. At density 2.0 this is 24 px, which gives a 96 px square icon
        // and a 240 px wide bar.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x99000000);
        bg.setCornerRadius(pad);
        setBackground(bg);
        iv = new ImageView(context);
        addView(iv, new LayoutParams(pad * 4, pad * 4));
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        addView(progressBar, new LayoutParams(pad * 10, LayoutParams.WRAP_CONTENT));
        setVisibility(GONE);
    }

    public void setImageResource(int resId) {
        iv.setImageResource(resId);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void show() {
        setVisibility(VISIBLE);
        // Removing first keeps only one hide pending, so repeated calls during a drag keep the
        // panel visible until 1000 ms after the last one.
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, HIDE_DELAY);
    }
}
