/*
 * Builds a horizontal bar in code from a left image button, a title that takes the remaining width
 * and a right image button. init picks which buttons are visible from the style. The set methods
 * fill in the title, icon and click handler but leave visibility alone, so a button shows only
 * after init is called with a style that includes it.
 */
package com.pelvevik.base.headerlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Top bar of the base screens: an optional left image button, the title and an optional right
 * image button, shown according to the style given to init.
 */
public class HeaderLayout extends LinearLayout {

    public enum HeaderStyle {
        DEFAULT_TITLE, TITLE_LIFT_IMAGEBUTTON, TITLE_RIGHT_IMAGEBUTTON, TITLE_DOUBLE_IMAGEBUTTON
    }

    public interface onLeftImageButtonClickListener {
        void onClick();
    }

    public interface onRightImageButtonClickListener {
        void onClick();
    }

    private final ImageButton leftButton;
    private final TextView titleView;
    private final ImageButton rightButton;

    public HeaderLayout(Context context) {
        this(context, null);
    }

    public HeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        leftButton = new ImageButton(context);
        leftButton.setBackground(null);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(18);
        rightButton = new ImageButton(context);
        rightButton.setBackground(null);
        addView(leftButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Width 0 with weight 1 lets the title take all the space the buttons leave, so it sits
        // between them.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(rightButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Starts with both buttons hidden until the caller picks a style.
        init(HeaderStyle.DEFAULT_TITLE);
    }

    public void init(HeaderStyle style) {
        // TITLE_DOUBLE_IMAGEBUTTON sets both flags; DEFAULT_TITLE sets neither.
        boolean left = style == HeaderStyle.TITLE_LIFT_IMAGEBUTTON || style == HeaderStyle.TITLE_DOUBLE_IMAGEBUTTON;
        boolean right = style == HeaderStyle.TITLE_RIGHT_IMAGEBUTTON || style == HeaderStyle.TITLE_DOUBLE_IMAGEBUTTON;
        // INVISIBLE rather than GONE keeps each button's slot in the row, so the title keeps its
        // place whatever the style.
        leftButton.setVisibility(left ? View.VISIBLE : View.INVISIBLE);
        rightButton.setVisibility(right ? View.VISIBLE : View.INVISIBLE);
    }

    public void setDefaultTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setTitleAndLeftImageButton(CharSequence title, int resId, final onLeftImageButtonClickListener listener) {
        setDefaultTitle(title);
        leftButton.setImageResource(resId);
        leftButton.setOnClickListener(v -> {
            // A null listener leaves the button clickable but doing nothing.
            if (listener != null) listener.onClick();
        });
    }

    public void setTitleAndRightImageButton(CharSequence title, int resId, final onRightImageButtonClickListener listener) {
        setDefaultTitle(title);
        rightButton.setImageResource(resId);
        rightButton.setOnClickListener(v -> {
            if (listener != null) listener.onClick();
        });
    }
}
