/*
 * Draws a slider entirely in onDraw on a canvas turned by -90 degrees, with the track along the
 * canvas y axis over the height field and a black circle carrying the value as the thumb. Progress
 * is a float from 0 to maxProgress, default 50, and the label shows progress minus 50. A touch
 * that lands on the thumb drives onTouchEvent: moves set locationY, which is turned into progress
 * and reported to SlideChangeListener, and release resets progress to 50. onDraw then derives
 * locationY back from progress, so progress is what persists between frames.
 */
package com.e3d.e3dplayer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.e3d.e3dplayer.R;
import com.pelvevik.base.utitls.SizeUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class LandscapeSeekBar extends View {
    /**
     * With 0, larger progress gives smaller locationY; 1 reverses that mapping in both
     * onTouchEvent and onDraw and also switches the track colour.
     */
    private int orientation;
    private RectF progressRect, mDestRect;
    private Paint paint, mCircleButtonPaint, mCircleButtonTextPaint;
    private int width, height;
    private int maxProgress = 100;
    private float progress = 50;
    /**
     * Only locationY starts at -1, which marks that onSizeChanged has not yet placed the thumb;
     * locationX starts at 0.
     */
    private int locationX, locationY = -1;
    private float downX, downY;
    protected Bitmap mThumb;
    private boolean isInnerClick;
    /**
     * Track thickness in dp; mInnerProgressWidthPx holds the pixel value onDraw uses, and the two
     * setters below set them separately or together.
     */
    private int mInnerProgressWidth = 16;
    private int mInnerProgressWidthPx;
    private int unSelectColor = 0xcc000000;
    private SlideChangeListener listener;
    private int select_color = 0xAA0980ED;
    /**
     * Thumb size in pixels; it sets the hit box, the track ends and the circle radius.
     */
    private int intrinsicWidth, intrinsicHeight;
    private Context context;

    public LandscapeSeekBar(Context context) {
        super(context);
        init(context, null, 0);
    }

    public LandscapeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public LandscapeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void setUnSelectColor(int unSelectColor) {
        this.unSelectColor = unSelectColor;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        invalidate();
    }

    /**
     * Super measures with the two specs swapped, then the result is swapped back; with exact specs
     * of 600 by 80 the view ends 600 by 80.
     */
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    /**
     * After the turn and shift, a drawing point (x, y) lands at view position (y, getHeight() -
     * x), which keeps the drawing inside the view.
     */
    protected void rotate90(Canvas canvas) {
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
    }

    public void setSelectColor(int select_color) {
        this.select_color = select_color;
    }

    /**
     * Sets the pixel thickness directly and leaves mInnerProgressWidth unchanged.
     */
    public void setmInnerProgressWidthPx(int mInnerProgressWidthPx) {
        this.mInnerProgressWidthPx = mInnerProgressWidthPx;
    }

    /**
     * Stores the dp thickness and recomputes the pixel value onDraw uses from it through
     * SizeUtils.dp2px.
     */
    public void setmInnerProgressWidth(int mInnerProgressWidth) {
        this.mInnerProgressWidth = mInnerProgressWidth;
        this.mInnerProgressWidthPx = SizeUtils.dp2px(context, mInnerProgressWidth);
    }

    /**
     * Decodes the resource into mThumb and sets the thumb box to the bitmap's pixel size, which
     * then drives the hit test and drawing.
     */
    public void setThumb(int thumb) {
        mThumb = BitmapFactory.decodeResource(getResources(), thumb);
        intrinsicHeight = mThumb.getHeight();
        intrinsicWidth = mThumb.getWidth();
        mDestRect.set(0, 0, intrinsicWidth, intrinsicHeight);
        invalidate();
    }

    public void setThumbSize(int width_dp, int height_dp) {
        setThumbSizePx(SizeUtils.dp2px(context, width_dp), SizeUtils.dp2px(context, height_dp));
    }

    public void setThumbSizePx(int width, int height) {
        intrinsicHeight = height;
        intrinsicWidth = width;
        mDestRect.set(0, 0, width, height);
        invalidate();
    }

    /**
     * Shared by all constructors. The thumb box defaults to 25 dp square, and the text paint
     * centres text on its x coordinate so drawText can place the label at the thumb centre.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        paint = new Paint();
        mThumb = BitmapFactory.decodeResource(getResources(), R.mipmap.color_seekbar_thum);
        intrinsicHeight = SizeUtils.dp2px(context, 25);
        intrinsicWidth = SizeUtils.dp2px(context, 25);
        mDestRect = new RectF(0, 0, intrinsicWidth, intrinsicHeight);
        progressRect = new RectF(0, 0, 0, 0);
        mInnerProgressWidthPx = SizeUtils.dp2px(context, mInnerProgressWidth);
        mCircleButtonTextPaint = new Paint();
        mCircleButtonTextPaint.setTextAlign(Paint.Align.CENTER);
        mCircleButtonTextPaint.setColor(0xFFFFFFFF);
        mCircleButtonTextPaint.setStyle(Paint.Style.FILL);
        mCircleButtonTextPaint.setTextSize(38);
        mCircleButtonTextPaint.setAntiAlias(true);

        mCircleButtonPaint = new Paint();
        mCircleButtonPaint.setColor(0xFF000000);
        mCircleButtonPaint.setStyle(Paint.Style.FILL);
        mCircleButtonPaint.setAntiAlias(true);

    }

    /**
     * Stores the new measured size, which every conversion uses; the thumb centre is set to the
     * middle only on the first call, while locationY is still -1.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        height = getMeasuredHeight();
        width = getMeasuredWidth();
        if (locationY == -1) {
            locationX = width / 2;
            locationY = height / 2;
            Log.i("LandscapeSeekBar", locationY + ":" + height);
        }
    }

    /**
     * Always returns true so the view keeps the whole gesture; whether the DOWN landed on the
     * thumb decides whether the later MOVE and UP events do anything.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isInnerClick = isInnerMthum(event);
                if (isInnerClick && listener != null)
                    listener.onStart(this, progress);
                downX = event.getX();
                downY = event.getY();
                break;

            case MotionEvent.ACTION_UP:
                if (isInnerClick) {
                    // Resets only when the gesture started on the thumb, so the label then reads
                    // 0.
                    progress = 50;
                    if (listener != null)
                        listener.onStop(this, progress);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isInnerClick) {
                    locationY = (int) event.getY();
                    fixLocationY();
                    // Maps the clamped position onto the travel length, height minus thumb size.
                    // Example: height 500, thumb 100 and locationY 150 give 100 - (150-50)/400*100
                    // = 75, or 25 with orientation 1.
                    progress = (float) (maxProgress - (locationY - intrinsicHeight * 0.5) / (height - intrinsicHeight) * maxProgress);
                    if (orientation == 1)
                        progress = maxProgress - progress;
                    downY = event.getY();
                    downX = event.getX();
                    if (listener != null)
                        listener.onProgress(this, progress);
                    invalidate();

                }
                break;

        }
        return true;
    }

    /**
     * Keeps the thumb centre at least half a thumb from either end, so the formula above yields
     * maxProgress at the top limit and 0 at the bottom.
     */
    private void fixLocationY() {
        if (locationY <= intrinsicHeight / 2) {
            locationY = (int) (intrinsicHeight / 2);
        } else if (locationY >= height - (intrinsicHeight / 2)) {
            locationY = height - intrinsicHeight / 2;
        }
    }

    /**
     * The hit box is the thumb rectangle centred on width/2 across and on the current locationY
     * along the track, edges included.
     */
    private boolean isInnerMthum(MotionEvent event) {
        boolean b = event.getX() >= (width / 2 - intrinsicWidth / 2) && event.getX() <= (width / 2 + intrinsicWidth / 2)
                && event.getY() >= (locationY - intrinsicHeight / 2) && event.getY() <= (locationY + intrinsicHeight / 2);
        return b;
    }

    /**
     * Recomputes locationY from progress on every frame, the inverse of the touch formula: height
     * 500, thumb 100 and progress 75 in orientation 0 give 50 + 25*400/100 = 150. The track is two
     * rounded bars meeting at locationY, both in the one colour chosen by orientation.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        rotate90(canvas);
        if (orientation == 0)
            locationY = (int) (intrinsicHeight * 0.5f + (maxProgress - progress) * (height - intrinsicHeight) / maxProgress);
        else
            locationY = (int) (intrinsicHeight * 0.5f + progress * (height - intrinsicHeight) / maxProgress);
        paint.setColor(orientation == 0 ? unSelectColor : select_color);
        progressRect.set((width / 2 - mInnerProgressWidthPx / 2), mDestRect.height() / 2, (width / 2 + mInnerProgressWidthPx / 2), locationY);
        canvas.drawRoundRect(progressRect, width / 2, width / 2, paint);
        progressRect.set((width / 2 - mInnerProgressWidthPx / 2), locationY, (width / 2 + mInnerProgressWidthPx / 2), height - mDestRect.height() / 2);
        canvas.drawRoundRect(progressRect, width / 2, width / 2f, paint);
        canvas.save();
        // Moves the origin so the thumb box is centred on (width/2, locationY); save and restore
        // undo this afterwards.
        canvas.translate((-mDestRect.width() / 2) + (width / 2), locationY - (mDestRect.height() / 2));
        canvas.drawCircle(mDestRect.centerX(), mDestRect.centerY(), intrinsicHeight, mCircleButtonPaint);
        // The label is turned +90 degrees about its anchor, the opposite of the canvas turn,
        // lowered 15 px, and shows the rounded progress minus 50.
        drawText(canvas, (int) (getProgress() - 50) + "", mDestRect.centerX(), mDestRect.centerY() + 15, mCircleButtonTextPaint, 90);
        canvas.restore();
        super.onDraw(canvas);
    }

    /**
     * Rotates about the text anchor, draws, then rotates back so the canvas is left as it was; an
     * angle of 0 skips both rotations.
     */
    void drawText(Canvas canvas, String s, float x, float y, Paint paint, float angle) {
        if (angle != 0) {
            canvas.rotate(angle, x, y);
        }
        canvas.drawText(s, x, y, paint);
        if (angle != 0) {
            canvas.rotate(-angle, x, y);
        }
    }

    /**
     * Reads the measured height if no size has been recorded yet, then stores the value, notifies
     * the listener and redraws.
     */
    public void setProgress(float progress) {
        if (height == 0)
            height = getMeasuredHeight();
        this.progress = progress;
        if (listener != null) listener.onProgress(this, progress);
        invalidate();
    }

    /**
     * Rounds to one decimal with US symbols, so the string always uses '.' and Float.parseFloat
     * can read it under any default locale. Example: 62.37 formats as "62.4" and returns 62.4.
     */
    public float getProgress() {
        DecimalFormat decimalFormat = new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.US));
        return Float.parseFloat(decimalFormat.format(progress));
    }

    @Override
    protected void onDetachedFromWindow() {
        // Frees the bitmap's pixels when the view leaves the window.
        if (mThumb != null) mThumb.recycle();
        super.onDetachedFromWindow();
    }

    /**
     * onStart and onStop fire only for gestures that begin on the thumb, and onStop always carries
     * the reset value 50; onProgress also fires from setProgress.
     */
    public interface SlideChangeListener {
        void onProgress(LandscapeSeekBar view, float progress);

        void onStop(LandscapeSeekBar view, float progress);

        void onStart(LandscapeSeekBar view, float progress);
    }

    /**
     * Only stores the maximum for the next draw and touch; the release reset stays at 50 whatever
     * the maximum.
     */
    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setOnSlideChangeListener(SlideChangeListener listener) {
        this.listener = listener;
    }

}
