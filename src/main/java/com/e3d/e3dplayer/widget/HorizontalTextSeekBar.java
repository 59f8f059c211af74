/*
 * Builds a horizontal slider out of child views: a full-width track, a secondary-progress bar, a
 * progress bar and a round thumb holding a TextView, added in that order so the thumb draws on
 * top. Progress runs from 0 to mMax and starts at 50, and the thumb label shows progress minus 50,
 * so the midpoint reads 0. dispatchTouchEvent turns the touch x position into a progress value,
 * setProgress clamps it, and updateProgress resizes the bar and moves the thumb by changing layout
 * params. Lifting the finger snaps the value back to 50. Sizes are applied only once the view has
 * a width, so onSizeChanged repeats the layout.
 */
package com.e3d.e3dplayer.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelvevik.base.utitls.SizeUtils;

public class HorizontalTextSeekBar extends FrameLayout {
    private View mBg, mSecondaryProgressBg, mProgressBg;
    private FrameLayout mSlider;

    /**
     * Starts at the midpoint of the default range; the label is this value minus 50, and every
     * finished touch returns here.
     */
    private int mProgress = 50;
    private int mSecondaryProgress = 0;
    private int mMax = 100;
    /**
     * True from the first progress change of a gesture until its release, so onStartTrackingTouch
     * fires at most once per gesture.
     */
    private boolean mTrackingTouch = false;
    /**
     * Track thickness and thumb diameter are replaced with dp-based values in initialize, so these
     * defaults only hold before that runs; mBGRadius stays a raw pixel corner radius.
     */
    private int mBGSize = 30;
    private int mBGRadius = 25;
    private int mCircleSize = 60;
    private OnSeekBarChangeListener mOnSeekBarChangeListener;
    private TextView mTextView;

    public HorizontalTextSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    public HorizontalTextSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public HorizontalTextSeekBar(Context context) {
        super(context);
        initialize(context);
    }

    /**
     * Called by every constructor. Each child gets CENTER_VERTICAL gravity and a fixed height, and
     * both progress bars start at zero width until updateProgress or updateSecondaryProgress sizes
     * them.
     */
    private void initialize(Context context) {
        mBGSize = SizeUtils.dp2px(context,15);
        mCircleSize = SizeUtils.dp2px(context,50);

        // 初始化背景
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, mBGSize);
        lp.gravity = Gravity.CENTER_VERTICAL;
        mBg = new View(context);
        addView(mBg, lp);
        GradientDrawable shape = new GradientDrawable();//创建drawable
        shape.setColor(Color.BLACK);
        shape.setCornerRadius(mBGRadius);
        mBg.setBackgroundDrawable(shape);

        lp = new LayoutParams(0, mBGSize);
        lp.gravity = Gravity.CENTER_VERTICAL;
        mSecondaryProgressBg = new View(context);
        addView(mSecondaryProgressBg, lp);
        shape = new GradientDrawable();//创建drawable
        shape.setColor(Color.BLACK);
        shape.setCornerRadius(mBGRadius);
        mSecondaryProgressBg.setBackgroundDrawable(shape);

        lp = new LayoutParams(0, mBGSize);
        lp.gravity = Gravity.CENTER_VERTICAL;
        shape = new GradientDrawable();//创建drawable
        shape.setColor(Color.BLACK);
        shape.setCornerRadius(mBGRadius);
        mProgressBg = new View(context);
        mProgressBg.setBackgroundDrawable(shape);
        addView(mProgressBg, lp);

        // 滑块
        lp = new LayoutParams(mCircleSize, mCircleSize);
        lp.gravity = Gravity.CENTER_VERTICAL;
        mSlider = new FrameLayout(context);
        addView(mSlider, lp);
        shape = new GradientDrawable();//创建drawable
        shape.setColor(Color.BLACK);
        shape.setShape(GradientDrawable.OVAL);
        // The label is centred inside the thumb frame and starts as "0", matching the default
        // progress of 50 minus 50.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        mTextView = new TextView(context);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setTextSize(11);
        mTextView.setIncludeFontPadding(false);
        mTextView.setText("0");
        mTextView.setPadding(8, 8, 8, 8);
        mTextView.setTextColor(Color.WHITE);
        mSlider.addView(mTextView, params);
        mSlider.setBackgroundDrawable(shape);


        // A DOWN that no child consumes would otherwise make this view return false, and the later
        // MOVE and UP events of that gesture would not reach dispatchTouchEvent.
        setClickable(true);
    }

    public String getText() {
        return mTextView.getText().toString();
    }

    /**
     * Replaces the thumb label, but any later setProgress call overwrites it with progress minus
     * 50.
     */
    public void setmText(String text) {
        mTextView.setText(text);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        mOnSeekBarChangeListener = l;
    }

    public void setThumb(Drawable drawable) {
        mSlider.setBackgroundDrawable(drawable);
    }

    /**
     * updateProgress reads lp.width to keep the thumb inside the track, so a new width changes
     * thumb placement from the next progress update on.
     */
    public void setThumbSize(int width, int height) {
        LayoutParams lp = (LayoutParams) mSlider.getLayoutParams();
        lp.width = width;
        lp.height = height;
        mSlider.setLayoutParams(lp);
    }

    /**
     * Gives all three bars the same height so they stay equally thick; the thumb size is
     * unaffected.
     */
    public void setProgressSize(int size) {
        LayoutParams lp = (LayoutParams) mProgressBg.getLayoutParams();
        lp.height = size;
        mProgressBg.setLayoutParams(lp);

        lp = (LayoutParams) mSecondaryProgressBg.getLayoutParams();
        lp.height = size;
        mSecondaryProgressBg.setLayoutParams(lp);

        lp = (LayoutParams) mBg.getLayoutParams();
        lp.height = size;
        mBg.setLayoutParams(lp);
    }

    public void setProgressBackground(Drawable background) {
        mBg.setBackgroundDrawable(background);
    }

    public void setProgressDrawable(Drawable progress) {
        mProgressBg.setBackgroundDrawable(progress);
    }

    public void setSecondaryProgressDrawable(Drawable progress) {
        mSecondaryProgressBg.setBackgroundDrawable(progress);
    }

    /**
     * Only stores the new maximum; current progress is neither clamped nor laid out again until
     * the next setProgress or size change.
     */
    public void setMax(int max) {
        mMax = max;
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    public int getMax() {
        return mMax;
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * Clamps to the range 0 to mMax, and only lays out and notifies the listener when the value
     * changed, but refreshes the label on every call. Example: 130 with mMax 100 becomes 100, and
     * the label reads 50.
     */
    private void setProgress(int progress, boolean fromUser) {
        if (progress < 0)
            progress = 0;
        if (progress > mMax)
            progress = mMax;
        if (mProgress != progress) {
            mProgress = progress;
            updateProgress(fromUser);
        }

        mTextView.setText(mProgress - 50 + "");
    }

    /**
     * Bar length is the view width less horizontal padding. With w 400, mMax 100, progress 75 and
     * a 150 px thumb, the bar gets 400*75/100 = 300 px and the thumb margin is (400-150)*75/100 =
     * 187, so at 100 the thumb ends flush with the right edge. With no width yet, only the
     * listener is notified.
     */
    private void updateProgress(boolean fromUser) {
        final int left = getPaddingLeft();
        final int right = getPaddingRight();
        final int w = getWidth() - left - right;
        if (w > 0 && mMax > 0) {
            LayoutParams lp = (LayoutParams) mProgressBg.getLayoutParams();
            lp.width = w * mProgress / mMax;
            mProgressBg.setLayoutParams(lp);
            lp = (LayoutParams) mSlider.getLayoutParams();
            lp.leftMargin = (w - lp.width) * mProgress / mMax;
            mSlider.setLayoutParams(lp);
        }
        if (mOnSeekBarChangeListener != null)
            mOnSeekBarChangeListener.onProgressChanged(this, mProgress, fromUser);
    }

    /**
     * Clamped like the main progress but always laid out, with no listener call and no label
     * change.
     */
    public void setSecondaryProgress(int secondaryProgress) {
        if (secondaryProgress < 0)
            secondaryProgress = 0;
        mSecondaryProgress = secondaryProgress > mMax ? mMax : secondaryProgress;
        updateSecondaryProgress();
    }

    private void updateSecondaryProgress() {
        final int left = getPaddingLeft();
        final int right = getPaddingRight();
        final int w = getWidth() - left - right;
        if (w > 0 && mMax > 0) {
            LayoutParams lp = (LayoutParams) mSecondaryProgressBg.getLayoutParams();
            lp.width = w * mSecondaryProgress / mMax;
            mSecondaryProgressBg.setLayoutParams(lp);
        }
    }

    /**
     * Runs before children see the touch. x is clamped to the padded track and made relative to
     * it, then mapped as mMax*x/w in integer maths: with w 400 and mMax 100, a touch 100 px into
     * the track gives 25, and the label reads -25.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        final int left = getPaddingLeft();
        final int right = getPaddingRight();
        final int w = getWidth() - left - right;
        if (x < left) {
            x = left;
        }
        if (x > left + w) {
            x = left + w;
        }
        int progress;
        x -= left;
        // DOWN and MOVE behave the same way: start tracking on the first change, then apply the
        // value as user input.
        if (action == MotionEvent.ACTION_DOWN) {
            progress = (int) (mMax * x / w);
            if (progress != mProgress) {
                if (!mTrackingTouch) {
                    mTrackingTouch = true;
                    if (mOnSeekBarChangeListener != null)
                        mOnSeekBarChangeListener.onStartTrackingTouch(this);
                }
                setProgress(progress, true);
            }
        } else if (action == MotionEvent.ACTION_MOVE) {

            progress = (int) (mMax * x / w);
            if (progress != mProgress) {
                if (!mTrackingTouch) {
                    mTrackingTouch = true;
                    if (mOnSeekBarChangeListener != null)
                        mOnSeekBarChangeListener.onStartTrackingTouch(this);
                }
                setProgress(progress, true);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Release or cancel always springs back to the midpoint, reported as not from the
            // user, before onStopTrackingTouch.
            setProgress(50, false);

            mTrackingTouch = false;
            if (mOnSeekBarChangeListener != null)
                mOnSeekBarChangeListener.onStopTrackingTouch(this);
        }
        // The super call still routes the event to the children and to this view's own touch
        // handling.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Repeats both layouts once a width exists, since earlier updates skipped resizing while the
     * width was zero.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateProgress(false);
        updateSecondaryProgress();
    }

    /**
     * Start fires when a gesture first changes progress, change fires for each new value, and stop
     * fires on every release or cancel.
     */
    public static interface OnSeekBarChangeListener {
        public void onProgressChanged(HorizontalTextSeekBar seekBar, int progress, boolean fromUser);

        public void onStartTrackingTouch(HorizontalTextSeekBar seekBar);

        public void onStopTrackingTouch(HorizontalTextSeekBar seekBar);
    }

}
