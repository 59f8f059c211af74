/*
 * Draws a horizontal track with three dots and optional bold labels beneath them, and lets a touch
 * pick one dot. onDraw lays the dots out from the current width and stores their x coordinates in
 * pointPositions, which handleTouch reads to snap a touch to the nearest dot. Hit-testing
 * therefore depends on a prior draw: before it, all positions are 0 and every touch resolves to
 * index 0. During a drag, selection changes only repaint; the listener is called on finger-up, and
 * setSelectedPosition never calls it.
 */
package com.e3d.e3dplayer.widget.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.e3d.e3dplayer.R;

public class ThreePointSeekBar extends View {
    // 点的数量为3
    private static final int POINT_COUNT = 3;
    // 点的半径
    private float pointRadius;
    // 点的颜色
    private int pointColor;
    // 选中点的颜色
    private int selectedPointColor;
    // 线的高度
    private float lineHeight;
    // 线的颜色
    private int lineColor;
    // 文字大小
    private float textSize;
    // 文字颜色
    private int textColor;
    // 默认的3个点的文本描述
    private String[] pointTexts = new String[POINT_COUNT];

    // 当前选中的点索引
    private int selectedPosition = 0;

    // 各点在视图中的位置
    private float[] pointPositions = new float[POINT_COUNT];

    // 画笔
    private Paint pointPaint;
    private Paint selectedPointPaint;
    private Paint linePaint;
    private Paint textPaint;

    // 点变化监听器
    private OnPointChangeListener listener;

    public ThreePointSeekBar(Context context) {
        this(context, null);
    }

    public ThreePointSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThreePointSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // 读取自定义属性（按样式属性索引）
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ThreePointSeekBar);
        // The integers are positional indices into the R.styleable.ThreePointSeekBar array, so
        // reordering that styleable changes which value each call reads. Defaults are converted
        // from dp, e.g. an 8dp radius becomes 16px at density 2.
        pointRadius = ta.getDimension(6, dp2px(8));
        pointColor = ta.getColor(5, Color.GRAY);
        selectedPointColor = ta.getColor(7, Color.BLUE);
        lineHeight = ta.getDimension(1, dp2px(2));
        lineColor = ta.getColor(0, Color.GRAY);
        textSize = ta.getDimension(9, dp2px(12));
        textColor = ta.getColor(8, Color.BLACK);

        // 读取文本描述（若未配置则为null）
        pointTexts[0] = ta.getString(2);
        pointTexts[1] = ta.getString(3);
        pointTexts[2] = ta.getString(4);
        ta.recycle();

        // 初始化点画笔
        pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointPaint.setColor(pointColor);
        pointPaint.setStyle(Paint.Style.FILL);

        // 选中点画笔
        selectedPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedPointPaint.setColor(selectedPointColor);
        selectedPointPaint.setStyle(Paint.Style.FILL);

        // 线画笔
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(lineColor);
        linePaint.setStyle(Paint.Style.FILL);
        // drawLine uses the stroke width as the line's thickness.
        linePaint.setStrokeWidth(lineHeight); // 设置线的宽度（高度）

        // 文本画笔
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD); // 文字加粗
        // With centred alignment, the x passed to drawText is the label's midpoint, so each label
        // sits under its dot's centre.
        textPaint.setTextAlign(Paint.Align.CENTER); // 文字居中对齐点
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 计算视图高度（包含点、线、文字的总高度）
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Only the width size is used, whatever its mode; height is fixed by content. At density 2
        // with a 16px radius and 24px text, 32 + 24 + 84 = 140px.
        int height = (int) (pointRadius * 2 + textSize + dp2px(12 + 30)); // 预留边距
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();

        // 根据宽度计算3点位置：线的左右端点 + 中间点
        float leftX = width * 0.13f;    // 左侧端点X（距视图左边13%）
        float rightX = width * 0.87f;   // 右侧端点X（距视图右边13%）
        float middleX = width * 0.5f;    // 中间点X（正中间）
        // Positions are recomputed on every draw, so they follow resizes; at width 1000 they are
        // 130, 500 and 870.
        pointPositions[0] = leftX;
        pointPositions[1] = middleX;
        pointPositions[2] = rightX;

        // 点和线的垂直位置（预留文字空间在底部）
        float centerY = height - pointRadius - textSize - dp2px(8 + 16);

        // 1. 绘制线（连接左右端点）
        float lineTop = centerY;
        float lineBottom = centerY;
        // centerY leaves the radius, the text size and 24dp below the track; in the 140px example
        // it is 140 - 16 - 24 - 48 = 52.
        canvas.drawLine(pointPositions[0], lineTop, pointPositions[2], lineBottom, linePaint);

        // 2. 绘制3个点 + 文本
        for (int i = 0; i < POINT_COUNT; i++) {
            // 绘制点（选中点用不同颜色和大小）
            if (i == selectedPosition) {
                // The selected dot is drawn 1.5 times larger, so a 16px radius becomes 24px.
                canvas.drawCircle(pointPositions[i], centerY, pointRadius * 1.5f, selectedPointPaint);
            } else {
                canvas.drawCircle(pointPositions[i], centerY, pointRadius, pointPaint);
            }

            // 绘制文本（仅当文本不为null时）
            if (pointTexts[i] != null) {
                // In the example the baseline is 52 + 16 + 24 + 20 = 112px, inside the 140px
                // height.
                float textY = centerY + pointRadius + textSize + dp2px(10);
                canvas.drawText(pointTexts[i], pointPositions[i], textY, textPaint);
            }
        }
    }

    // 触摸事件处理：计算点击位置最近的点并选中
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Returning true for DOWN makes the view receive the following MOVE and UP events.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                handleTouch(event.getX());
                break;
            // UP re-snaps to the release point and notifies even if the selection is unchanged, so
            // listeners may see the same index repeatedly.
            case MotionEvent.ACTION_UP:
                handleTouch(event.getX());
                // 通知监听器点已变化
                if (listener != null) {
                    listener.onPointChanged(selectedPosition);
                }
                break;
            // Other actions, such as cancel, go to the base View without notifying, and any
            // selection made during the drag stays.
            default:
                return super.onTouchEvent(event);
        }
        return true;
    }

    // 根据触摸X坐标计算最近的点并选中
    private void handleTouch(float touchX) {
        // Only x distance counts; the touch's y is ignored.
        int nearestIndex = 0;
        float minDistance = Math.abs(touchX - pointPositions[0]);

        // 找出距离触摸点最近的点
        for (int i = 1; i < POINT_COUNT; i++) {
            float distance = Math.abs(touchX - pointPositions[i]);
            // The strict comparison breaks ties toward the lower index. With dots at 130 and 500,
            // a touch at 315 is 185 from both and keeps dot 0; a touch at 700 picks dot 2
            // (distances 570, 200, 170).
            if (distance < minDistance) {
                minDistance = distance;
                nearestIndex = i;
            }
        }

        // 若选中的点发生变化，更新并重绘
        if (nearestIndex != selectedPosition) {
            // The view repaints only on a real change, so dragging within one dot's zone does not
            // redraw.
            selectedPosition = nearestIndex;
            invalidate();
        }
    }

    // 设置选中的点索引（程序化调用）
    public void setSelectedPosition(int position) {
        // Out-of-range or unchanged positions are ignored silently.
        if (position >= 0 && position < POINT_COUNT && position != selectedPosition) {
            selectedPosition = position;
            invalidate();
        }
    }

    // 获取当前选中的点索引
    public int getSelectedPosition() {
        return selectedPosition;
    }

    // 动态设置点的文本描述
    public void setPointText(int position, String text) {
        if (position >= 0 && position < POINT_COUNT) {
            pointTexts[position] = text; // 若要清空文本，传入null即可
            // Passing null hides the label, because onDraw skips null entries.
            invalidate(); // 重绘生效
        }
    }

    // 设置点变化监听器
    public void setOnPointChangeListener(OnPointChangeListener listener) {
        this.listener = listener;
    }

    // 点变化监听接口
    public interface OnPointChangeListener {
        /**
         * The index is 0, 1 or 2, counted from the left.
         */
        void onPointChanged(int selectedPosition);
    }

    // dp转px
    private float dp2px(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return dp * density;
    }
}
