/*
 * Seek bar that draws the current value as text above the thumb. The constructor prepares one
 * shared Paint and enlarges the top padding so the text fits, onDraw then asks getTipText for the
 * string on every redraw and centres it horizontally at the progress position. Subclasses change
 * only the text by overriding getTipText.
 */
package com.e3d.e3dplayer.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * 横向拖动条，滑块上方显示当前数值（android:max 为上限）。
 */
public class HNumTipSeekBar extends AppCompatSeekBar {
    /**
     * Reused on every onDraw so drawing allocates no Paint; text is centred on the x passed to
     * drawText.
     */
    private final Paint tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch rectangle filled by getTextBounds each frame to find the text height.
     */
    private final Rect textBounds = new Rect();

    public HNumTipSeekBar(Context context) {
        this(context, null);
    }

    public HNumTipSeekBar(Context context, AttributeSet attrs) {
        // Uses the platform seek bar style so the bar looks like a stock SeekBar when no style is
        // given.
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public HNumTipSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 12sp converted to pixels with the display metrics, so the tip scales with the user's
        // font size setting.
        tipPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        tipPaint.setColor(getCurrentTextColor(context));
        tipPaint.setTextAlign(Paint.Align.CENTER);
        // 给上方的数值留出位置
        int tipSpace = (int) (tipPaint.getTextSize() * 1.6f);
        // The extra top padding is 1.6 times the text size, e.g. 24px text adds 38px (38.4
        // truncated); the progress drawable is laid out below it, leaving the text band free.
        setPadding(getPaddingLeft(), getPaddingTop() + tipSpace, getPaddingRight(), getPaddingBottom());
    }

    /**
     * Resolves the theme's primary text colour; when the attribute points at a resource that
     * colour is loaded, otherwise its data already holds an inline colour value.
     */
    private static int getCurrentTextColor(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true)) {
            return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
        }
        // Fallback opaque colour when the theme defines no primary text colour.
        return 0xFF333333;
    }

    /**
     * Alias for setProgress, so values outside 0..max are clamped as by ProgressBar.
     */
    public void setSelectProgress(int progress) {
        setProgress(progress);
    }

    public int getSelectProgress() {
        return getProgress();
    }

    /** 滑块上方显示的文字。 */
    protected String getTipText(int progress) {
        return String.valueOf(progress);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The bar and thumb are drawn first so the text lands on top of them.
        super.onDraw(canvas);
        String text = getTipText(getProgress());
        int available = getWidth() - getPaddingLeft() - getPaddingRight();
        // x runs linearly across the padded width: width 500 with 20px side padding gives 460
        // available, progress 50 of max 100 puts the text at 20 + 230 = 250; a max of 0 pins it to
        // the left padding instead of dividing by zero.
        float x = getPaddingLeft() + (getMax() > 0 ? available * (float) getProgress() / getMax() : 0);
        tipPaint.getTextBounds(text, 0, text.length(), textBounds);
        // The baseline sits half a text height above the top padding, inside the band reserved in
        // the constructor.
        canvas.drawText(text, x, getPaddingTop() - textBounds.height() * 0.5f, tipPaint);
    }
}
