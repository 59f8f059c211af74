/*
 * Subclass of the numeric-tip seek bar that only changes the tip text to the progress divided by
 * 100 with one decimal, for example progress 250 shows "2.5" and 1234 shows "12.3"; the stored and
 * returned progress stay integers.
 */
package com.e3d.e3dplayer.widget.view;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Locale;

/**
 * 同 {@link HNumTipSeekBar}，数值以小数显示（进度 / 100，一位小数），取值仍是进度本身。
 */
public class HFNumTipSeekBar extends HNumTipSeekBar {

    public HFNumTipSeekBar(Context context) {
        super(context);
    }

    public HFNumTipSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HFNumTipSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected String getTipText(int progress) {
        // Locale.ROOT keeps the decimal separator a dot whatever the device language, and the 100d
        // divisor forces floating-point division so 5 becomes 0.05 rather than 0, shown as "0.1"
        // or "0.0" after rounding.
        return String.format(Locale.ROOT, "%.1f", progress / 100d);
    }
}
