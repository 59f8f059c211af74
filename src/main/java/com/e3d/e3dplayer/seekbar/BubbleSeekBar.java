/*
 * Horizontal slider over a float range. Touch positions map linearly onto min..max and the value
 * is clamped to that range. The view draws a track, the filled part and a thumb, plus a bubble
 * with the formatted value while a finger is down. Every value change passes through
 * setProgressInternal, which calls onProgressChanged only when the value really differs. A
 * finished drag also fires getProgressOnActionUp and then getProgressOnFinally with fromUser true,
 * and setProgress from code fires getProgressOnFinally with fromUser false. Listeners receive both
 * the rounded and the exact value.
 */
package com.e3d.e3dplayer.seekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.e3d.e3dplayer.R;

import java.util.Locale;

/**
 * Float seek bar with a value bubble over the thumb while it is dragged. Range and start value
 * come from the bsb_min / bsb_max / bsb_progress attributes (0..100 by default); setRange
 * replaces the range.
 */
public class BubbleSeekBar extends View {

    private float min;
    private float max;
    private float progress;
    private boolean dragging;
    private final float density;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnProgressChangedListener listener;

    public BubbleSeekBar(Context context) {
        this(context, null);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BubbleSeekBar);
        min = a.getFloat(R.styleable.BubbleSeekBar_bsb_min, 0f);
        max = a.getFloat(R.styleable.BubbleSeekBar_bsb_max, 100f);
        // The start value defaults to min, so without attributes the bar starts at 0 of 0..100;
        // this attribute value is not clamped, unlike values that go through setProgressInternal.
        progress = a.getFloat(R.styleable.BubbleSeekBar_bsb_progress, min);
        // The TypedArray goes back to the framework here and must not be read afterwards.
        a.recycle();
        trackPaint.setColor(Color.LTGRAY);
        trackPaint.setStrokeWidth(3 * density);
        progressPaint.setColor(0xFF2F80ED);
        progressPaint.setStrokeWidth(3 * density);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        setClickable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is 48dp unless the parent's spec forces or caps it; width takes whatever size the
        // parent offers.
        int h = (int) (48 * density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(h, heightMeasureSpec));
    }

    private float thumbRadius() {
        return 8 * density;
    }

    /**
     * Thumb centres are inset by one radius at each end so the whole circle stays inside the
     * padding; with a width of 200 px, no padding and a radius of 8 the range is 8..192, and
     * progress 25 of 0..100 puts the thumb at 8 + 184 × 0.25 = 54.
     */
    private float thumbX() {
        float left = getPaddingLeft() + thumbRadius();
        float right = getWidth() - getPaddingRight() - thumbRadius();
        // An empty range (max == min) pins the thumb at the left instead of dividing by zero.
        float f = max == min ? 0 : (progress - min) / (max - min);
        return left + (right - left) * f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The track sits at 65% of the height, which leaves room above it for the bubble.
        float cy = getHeight() * 0.65f;
        float left = getPaddingLeft() + thumbRadius();
        float right = getWidth() - getPaddingRight() - thumbRadius();
        float x = thumbX();
        canvas.drawLine(left, cy, right, cy, trackPaint);
        canvas.drawLine(left, cy, x, cy, progressPaint);
        canvas.drawCircle(x, cy, thumbRadius(), progressPaint);
        if (dragging) {
            // The bubble circle is 1.4 radii wide and centred 2.4 radii above the track; the text
            // baseline at 2.1 radii sits a little below that centre so the digits look centred.
            canvas.drawCircle(x, cy - 2.4f * thumbRadius(), 1.4f * thumbRadius(), progressPaint);
            canvas.drawText(format(progress), x, cy - 2.1f * thumbRadius(), textPaint);
        }
    }

    private String format(float value) {
        // Ranges wider than 10 show whole numbers and narrower ones show two decimals, so 0.456 on
        // 0..1 shows "0.46"; Locale.US keeps a dot as the decimal separator.
        return max - min > 10 ? String.valueOf(Math.round(value)) : String.format(Locale.US, "%.2f", value);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar consumes no touches, so they pass on to the parent.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the gesture once a drag starts.
                getParent().requestDisallowInterceptTouchEvent(true);
                dragging = true;
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // The lift position is applied before reporting, so the final callbacks see the
                // value where the finger left.
                moveTo(event.getX());
                if (listener != null) {
                    listener.getProgressOnActionUp(this, getProgress(), getProgressFloat());
                    listener.getProgressOnFinally(this, getProgress(), getProgressFloat(), true);
                }
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveTo(float x) {
        float left = getPaddingLeft() + thumbRadius();
        float right = getWidth() - getPaddingRight() - thumbRadius();
        // Maps x inside the inset track to a 0..1 fraction, clamped so drags past either end stop
        // at min or max; x 100 on 8..192 gives (100 − 8) / 184 = 0.5, which is 50 on 0..100.
        // Before layout the width is 0, so right <= left and the fraction is 0.
        float f = right <= left ? 0 : (x - left) / (right - left);
        f = Math.max(0f, Math.min(1f, f));
        setProgressInternal(min + (max - min) * f, true);
    }

    private void setProgressInternal(float value, boolean fromUser) {
        value = Math.max(min, Math.min(max, value));
        // This is an exact float compare: repeated moves to the same spot send no notification,
        // but the view still redraws.
        boolean changed = value != progress;
        progress = value;
        invalidate();
        if (changed && listener != null) {
            listener.onProgressChanged(this, getProgress(), getProgressFloat(), fromUser);
        }
    }

    public void setProgress(float progress) {
        setProgressInternal(progress, false);
        // Fires getProgressOnFinally even when the value did not change.
        if (listener != null) {
            listener.getProgressOnFinally(this, getProgress(), getProgressFloat(), false);
        }
    }

    /** The value rounded to a whole number. */
    public float getProgress() {
        // Math.round(float) returns an int, which is widened back to float; 49.5 gives 50.
        return Math.round(progress);
    }

    public float getProgressFloat() {
        return progress;
    }

    /** Replaces the range from the attributes; the value is kept inside it. */
    public void setRange(float min, float max) {
        this.min = min;
        this.max = max;
        // Re-clamps the current value into the new range; onProgressChanged fires only if clamping
        // moved it.
        setProgressInternal(progress, false);
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    public interface OnProgressChangedListener {
        void onProgressChanged(BubbleSeekBar bubbleSeekBar, float progress, float progressFloat, boolean fromUser);

        void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, float progress, float progressFloat);

        /**
         * This is a default no-op, so a listener only has to implement the other two methods.
         */
        default void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, float progress, float progressFloat, boolean fromUser) {
        }
    }
}
