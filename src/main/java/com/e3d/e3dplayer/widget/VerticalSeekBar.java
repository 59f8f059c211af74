/*
 * Spring-loaded vertical slider: the thumb follows the finger only on moves. On release or cancel,
 * onStop reports the last position, then progress snaps back to 50 and the view redraws.
 * ACTION_DOWN only reports the current value to onStart and does not move the thumb, so a press
 * without movement reports 50 at both start and stop.
 */
package com.e3d.e3dplayer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical slider 0..100 (top = 100) that rests at 50; dragging reports the position and it
 * springs back to 50 when released.
 */
public class VerticalSeekBar extends View {

    private float progress = 50;
    private final float density;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SlideChangeListener listener;

    public VerticalSeekBar(Context context) {
        this(context, null);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        trackPaint.setColor(Color.LTGRAY);
        trackPaint.setStrokeWidth(4 * density);
        thumbPaint.setColor(0xFF2F80ED);
        setClickable(true);
    }

    private float radius() {
        return 12 * density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float top = getPaddingTop() + radius();
        float bottom = getHeight() - getPaddingBottom() - radius();
        canvas.drawLine(cx, top, cx, bottom, trackPaint);
        // Progress 100 puts the thumb at the top and 0 at the bottom; with top 12, bottom 212 and
        // progress 75 the thumb sits at 212 − 200 × 0.75 = 62.
        canvas.drawCircle(cx, bottom - (bottom - top) * progress / 100f, radius(), thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float top = getPaddingTop() + radius();
        float bottom = getHeight() - getPaddingBottom() - radius();
        // Converts finger y to 0..100 measured from the bottom, then clamps it; y 112 on 12..212
        // gives (212 − 112) / 200 × 100 = 50, and a track with no height gives 50.
        float p = bottom <= top ? 50 : (bottom - event.getY()) / (bottom - top) * 100f;
        p = Math.max(0, Math.min(100, p));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStart(this, progress);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                progress = p;
                invalidate();
                if (listener != null) {
                    listener.onProgress(this, progress);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    // onStop receives the value before the reset; getProgress afterwards returns
                    // 50.
                    listener.onStop(this, progress);
                }
                progress = 50;
                invalidate();
                return true;
        }
        // Other actions, such as extra pointers going down, are left to View's own handling.
        return super.onTouchEvent(event);
    }

    public float getProgress() {
        return progress;
    }

    public void setOnSlideChangeListener(SlideChangeListener listener) {
        this.listener = listener;
    }

    public interface SlideChangeListener {
        void onStart(VerticalSeekBar v, float progress);

        void onProgress(VerticalSeekBar v, float progress);

        void onStop(VerticalSeekBar v, float progress);
    }
}
