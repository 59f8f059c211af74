/*
 * Shows the current frame with the eye points and face box from Camera_helper drawn on top,
 * mapping their coordinates from the drawable's intrinsic pixel size to the view's measured size.
 * FIT_XY stretches the image on each axis separately, which is what makes the independent per-axis
 * scaling in the draw helpers match the displayed image.
 */
package com.ixlavio.qas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class Camera_imageview extends androidx.appcompat.widget.AppCompatImageView {
    private Paint facePaint;
    private Paint eyePaint;
    private Paint eyePaint2;
    private Paint eyePaint3;

    public Camera_imageview(Context context) {
        super(context);
        init();
    }

    public Camera_imageview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Camera_imageview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Paints are built once here rather than in onDraw, so drawing a frame allocates none; the
     * left eye is red, the right eye blue, the face outline a red stroke.
     */
    private void init() {
        setScaleType(ScaleType.FIT_XY);
        facePaint = new Paint();
        facePaint.setColor(Color.RED);
        facePaint.setStyle(Paint.Style.STROKE);
        facePaint.setStrokeWidth(4.0f); // Line width of the rectangle outline.
        facePaint.setAntiAlias(true);

        eyePaint = new Paint();
        eyePaint.setColor(Color.RED);
        eyePaint.setStyle(Paint.Style.FILL);
        eyePaint.setAntiAlias(true);

        eyePaint2 = new Paint();
        eyePaint2.setColor(Color.BLUE);
        eyePaint2.setStyle(Paint.Style.FILL);
        eyePaint2.setAntiAlias(true);

        eyePaint3 = new Paint();
        eyePaint3.setColor(Color.GREEN);
        eyePaint3.setStyle(Paint.Style.FILL);
        eyePaint3.setAntiAlias(true);
    }

    /**
     * Takes px, py in drawable pixels and scales each axis by view size over intrinsic size: a
     * 640x480 image in a 1280x720 view gives scaleX 2 and scaleY 1.5, so (100, 200) lands at (200,
     * 300). Without a drawable there is nothing to map against, so nothing is drawn.
     */
    private void drawPointOnImageView(Canvas canvas, float px, float py, Paint paint) {
        Drawable drawable = getDrawable();
        if (drawable == null) return;

        float imageWidth = drawable.getIntrinsicWidth();
        float imageHeight = drawable.getIntrinsicHeight();

        float scaleX = (float) getMeasuredWidth() / imageWidth;
        float scaleY = (float) getMeasuredHeight() / imageHeight;

        float scaledPx = px * scaleX;
        float scaledPy = py * scaleY;

        float radius = 5;  // 你可以調整這個數值來改變點的大小
        canvas.drawCircle(scaledPx, scaledPy, radius, paint);
    }

    /**
     * Applies the same per-axis scaling as drawPointOnImageView to all four edges, then strokes a
     * plain rectangle.
     */
    private void drawRoundRectOnImageView(Canvas canvas, android.graphics.Rect rect, Paint paint) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        float imageWidth = drawable.getIntrinsicWidth();
        float imageHeight = drawable.getIntrinsicHeight();

        float scaleX = (float) getMeasuredWidth() / imageWidth;
        float scaleY = (float) getMeasuredHeight() / imageHeight;

        float left = rect.left * scaleX;
        float top = rect.top * scaleY;
        float right = rect.right * scaleX;
        float bottom =  rect.bottom * scaleY;

        // 定義區域
        RectF rectF = new RectF(left, top, right, bottom);
        canvas.drawRect(rectF, paint);
    }
    @Override
    public void onDraw(Canvas canvas) {
        // The image is drawn first so the overlay lands on top of it.
        super.onDraw(canvas);

        if (Camera_helper.face_found) {
            drawPointOnImageView(canvas, Camera_helper.left_x, Camera_helper.left_y, eyePaint);
            drawPointOnImageView(canvas, Camera_helper.right_x, Camera_helper.right_y, eyePaint2);;
            if (Camera_helper.face_bbox_for_this_frame != null) {
                drawRoundRectOnImageView(canvas, Camera_helper.face_bbox_for_this_frame, facePaint);
            }
        }
    }
}
