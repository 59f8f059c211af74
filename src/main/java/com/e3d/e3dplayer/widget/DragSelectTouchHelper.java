/*
 * Turns touches on a RecyclerView into drag-to-select while the callback reports edit mode. A
 * press records its point. A move past the touch slop starts a drag anchored on the item under
 * that press point. Later moves, and edge auto-scroll frames, re-apply one selection state across
 * the range from that anchor to the item under the finger. Interception and handling share the two
 * flags, the recorded coordinates and the anchor and end positions. attachToRecyclerView must run
 * before any event, because it sets the view, the slop and the edge band.
 */
package com.e3d.e3dplayer.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 基于 RecyclerView.OnItemTouchListener 的拖动多选实现。
 * <p>
 * 核心职责：
 * 1. 在编辑模式下拦截与处理拖动多选相关的触摸事件
 * 2. 通过 Callback 提供的数据与动作来维护所选项状态
 * 3. 边缘自动滚动提高高效选择体验
 * <p>
 * 交互设计：
 * - 编辑模式：滑动超过触摸阈值时启动拖动多选
 * - 拖动过程：拖动范围内的元素的选中状态根据初始触碰项的状态统一设定，拖动范围缩小后离开范围的元素设为相反状态
 */
public class DragSelectTouchHelper implements RecyclerView.OnItemTouchListener {

    private static final int EDGE_SCROLL_DISTANCE_DP = 50;   // 边缘自动滚动区域高度（dp，后面转换为像素）
    /**
     * The speed applies per posted animation frame, so the scroll rate in pixels per second
     * follows the display's frame rate.
     */
    private static final int EDGE_SCROLL_SPEED = 15;         // 自动滚动速度（每帧滚动像素）

    private final Callback callback;

    /**
     * Stays null until attachToRecyclerView runs, and startDrag and updateDragSelection
     * dereference it without a check.
     */
    private RecyclerView recyclerView;

    // 触摸相关状态
    private int touchSlop;                          // 触摸滑动阈值
    private float downX;                            // 事件按下的横坐标
    private float downY;                            // 事件按下的纵坐标
    private float lastX;                            // 事件变化时的横坐标
    private float lastY;                            // 事件变化时的纵坐标

    /**
     * 是否拖动多选模式已经开始
     */
    private boolean isDragging = false;

    /**
     * 是否正在检测拖动多选是否启动
     */
    private boolean isDetecting = false;

    /**
     * 拖动多选模式下起始项的索引
     */
    private int dragStartPosition = RecyclerView.NO_POSITION;
    /**
     * 拖动多选模式下的终点索引
     */
    private int dragEndPosition = RecyclerView.NO_POSITION;

    // 选择状态
    private boolean selectState = true;              // true: 选中, false: 取消选中

    // 边缘自动滚动
    private int edgeScrollDistance;
    /**
     * Re-posts itself each animation frame while the last finger Y stays inside the top or bottom
     * band. Each frame it re-selects at the unchanged finger point, because the list moves under a
     * still finger. It stops once the finger leaves the band or the drag ends, and stopDrag also
     * removes it.
     */
    private final Runnable edgeScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // 检查是否还在拖动状态，如果不在则直接返回
            if (!isDragging || recyclerView == null) {
                return;
            }

            // 计算需要滚动的方向和距离
            int scrollDirection = 0;
            // Example: at density 2.0 the band is 100 px, so lastY 40 scrolls up 15 px per frame,
            // and on a 1000 px tall list lastY 950 scrolls down.
            if (lastY < edgeScrollDistance) {
                scrollDirection = -EDGE_SCROLL_SPEED;
            } else if (lastY > recyclerView.getHeight() - edgeScrollDistance) {
                scrollDirection = EDGE_SCROLL_SPEED;
            }

            if (scrollDirection != 0) {
                // 使用滚动偏移量来实现滚动效果
                recyclerView.scrollBy(0, scrollDirection);

                // 根据新的位置更新选择
                updateDragSelection(lastX, lastY);

                // 下一帧继续滚动
                recyclerView.postOnAnimation(this);
            }
        }
    };

    /**
     * 回调接口：提供数据与操作选中集合
     */
    public interface Callback {
        /**
         * 是否处于编辑模式（拖动多选模式）
         *
         * @return 如果处于编辑模式返回true，否则返回false
         */
        boolean isEditMode();

        /**
         * 是否已经选中指定位置的元素
         *
         * @param position 要检查的元素位置
         * @return 如果已选中返回true，否则返回false
         */
        boolean isSelected(int position);

        /**
         * 设置指定位置元素的选中状态
         *
         * @param position 要设置的元素位置
         * @param selected 选中状态，true表示选中，false表示取消选中
         */
        void setSelected(int position, boolean selected);

        /**
         * 获取总项数
         *
         * @return 数据集中的总项数
         */
        int getItemCount();
    }

    /**
     * The callback is queried on every intercepted event, so it must not be null.
     */
    public DragSelectTouchHelper(Callback callback) {
        this.callback = callback;
    }

    /**
     * 将当前 helper 绑定到 RecyclerView
     * 该方法保存 recyclerView 引用并添加 OnItemTouchListener
     *
     * @param rv 要绑定的 RecyclerView
     */
    public void attachToRecyclerView(RecyclerView rv) {
        // Re-attaching first unhooks the previous list, so one helper never listens to two views.
        if (this.recyclerView != null) {
            this.recyclerView.removeOnItemTouchListener(this);
        }
        this.recyclerView = rv;

        // 初始化一些参数
        final android.view.ViewConfiguration vc = android.view.ViewConfiguration.get(rv.getContext());
        touchSlop = vc.getScaledTouchSlop();
        // Example: 50 dp at density 3.0 gives 150 px, and the int cast truncates fractions.
        edgeScrollDistance = (int) (EDGE_SCROLL_DISTANCE_DP * rv.getContext().getResources().getDisplayMetrics().density);

        this.recyclerView.addOnItemTouchListener(this);
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        // Outside edit mode only the two flags are cleared and the event is left to the list's
        // normal scrolling.
        if (!callback.isEditMode()) {
            reset();
            return false;
        }

        final int action = e.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The press point is kept because the anchor item is looked up here later, not
                // where the slop was crossed.
                downX = e.getX();
                downY = e.getY();
                // 记录原始触摸点
                isDetecting = true;   // 只有按下时才进入拖动模式检测模式
                isDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (isDragging) {
                    return true;
                }
                if (isDetecting) {
                    final float dx = e.getX() - downX;
                    final float dy = e.getY() - downY;
                    // Squared distances avoid a square root. With a slop of 8 px a move of (5, 5)
                    // gives 50, which is below 64, while (6, 6) gives 72 and starts the drag.
                    if (dx * dx + dy * dy > touchSlop * touchSlop) {
                        // 超过滑动阈值，启动拖动多选
                        startDrag();
                        // startDrag clears isDragging when no adapter item lies under the press
                        // point. isDetecting is already false by then, so this gesture never
                        // retries.
                        return isDragging;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // An up or cancel here while dragging ends the drag and claims the event;
                // otherwise only the detection flags are dropped.
                if (isDragging) {
                    stopDrag();
                    return true;
                }
                reset();
                break;
        }
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        // Gestures that never started a drag pass through untouched.
        if (!isDragging) {
            return;  // 如果未拖动则不消费点击事件
        }
        // 记录当前触摸点
        lastX = e.getX();
        lastY = e.getY();

        final int action = e.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // 根据起始项状态统一设置拖动过的元素状态
                updateDragSelection(lastX, lastY);
                // Auto-scroll is started only by a move inside the band. Removing before posting
                // keeps at most one pending runnable when several moves arrive in one frame.
                if (lastY < edgeScrollDistance || lastY > rv.getHeight() - edgeScrollDistance) {
                    rv.removeCallbacks(edgeScrollRunnable);
                    rv.postOnAnimation(edgeScrollRunnable);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // 不需要处理
    }

    /**
     * 启动拖动多选模式（滑动超过阈值时触发）
     */
    private void startDrag() {
        isDragging = true;
        isDetecting = false;

        // 禁用父View的滑动事件
        if (recyclerView.getParent() != null) {
            // Keeps an enclosing scrolling parent from taking over the gesture until stopDrag
            // releases it.
            recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
        }

        // 找到被触摸的项目
        View childView = recyclerView.findChildViewUnder(downX, downY);
        if (childView == null) {
            isDragging = false;
            return;
        }

        int position = recyclerView.getChildAdapterPosition(childView);
        if (position == RecyclerView.NO_POSITION) {
            isDragging = false;
            return;
        }

        dragStartPosition = position;
        dragEndPosition = position;

        // 默认设置选择状态为与起始项相反（选中转为取消选中，取消选中转为选中）
        selectState = !callback.isSelected(position);

        // 立即对起始项进行操作
        callback.setSelected(position, selectState);
    }

    /**
     * 停止拖动多选模式
     */
    private void stopDrag() {
        isDragging = false;
        isDetecting = false;
        dragStartPosition = RecyclerView.NO_POSITION;
        dragEndPosition = RecyclerView.NO_POSITION;

        if (recyclerView != null) {
            recyclerView.removeCallbacks(edgeScrollRunnable);
            // 重新启用父View的滑动事件
            if (recyclerView.getParent() != null) {
                recyclerView.getParent().requestDisallowInterceptTouchEvent(false);
            }
        }
    }

    /**
     * 重置所有状态
     */
    private void reset() {
        isDetecting = false;
        isDragging = false;
    }

    /**
     * 更新拖动选择
     * <p>
     * 将从起始位置到当前位置的区间设为选择状态，并将离开该区间的旧区间项目设为相反状态
     *
     * @param x 当前手指的x坐标
     * @param y 当前手指的y坐标
     */
    private void updateDragSelection(float x, float y) {
        View childView = recyclerView.findChildViewUnder(x, y);
        if (childView == null) {
            return;
        }

        int currentPosition = recyclerView.getChildAdapterPosition(childView);
        // A null child (the finger over a gap) or an unchanged end leaves the selection as it is,
        // so moves within one item do no work.
        if (currentPosition == RecyclerView.NO_POSITION || currentPosition == dragEndPosition) {
            return;
        }

        // 保存旧的拖动终点
        int oldEndPosition = dragEndPosition;
        // 更新拖动终点
        dragEndPosition = currentPosition;

        // 计算新的操作区间
        int newStart = Math.min(dragStartPosition, dragEndPosition);
        int newEnd = Math.max(dragStartPosition, dragEndPosition);

        // 计算旧的操作区间
        int oldStart = Math.min(dragStartPosition, oldEndPosition);
        // Example: anchor 5, old end 9, new end 7, selectState true. Items 5 to 7 are set
        // selected, then 8 and 9 are set unselected. Items that leave the range get the inverse
        // state, not the state they had before the drag.
        int oldEnd = Math.max(dragStartPosition, oldEndPosition);

        // 直接应用新的选中状态到新区间
        for (int i = newStart; i <= newEnd; i++) {
            // Every item in the range is set again on each change, including ones already in that
            // state, so setSelected must tolerate repeats.
            callback.setSelected(i, selectState);
        }

        // 处理旧区间中不在新区间的那些项目
        for (int i = oldStart; i <= oldEnd; i++) {
            // 当前项不在新区间内
            if (i < newStart || i > newEnd) {
                // 设置为与当前操作相反的状态
                callback.setSelected(i, !selectState);
            }
        }
    }

    /**
     * 是否正在拖动多选模式中
     *
     * @return 如果正在拖动多选模式中返回true，否则返回false
     */
    public boolean isDragging() {
        // Stays false during slop detection and becomes true only once an anchor item was found.
        return isDragging;
    }
}
