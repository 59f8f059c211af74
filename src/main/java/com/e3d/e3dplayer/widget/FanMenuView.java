/*
 * Shows a radial popup menu as overlay views added straight into a caller-supplied container, with
 * a translucent scrim under them. Callers configure it with addItem, setAnchorView and optionally
 * setSeekBarSubPanel before show(), which inflates one view per item and animates each one from
 * the anchor's centre out along an arc. Tapping the configured trigger item collapses the buttons
 * and swaps in a seek bar panel. dismiss() flies everything back to the anchor and then removes
 * it. The showing and subPanelShowing flags, the single currentAnimator and a main-thread
 * auto-dismiss timer together coordinate these phases.
 */
package com.e3d.e3dplayer.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.seekbar.BubbleSeekBar;
import com.pelvevik.base.utitls.SizeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 扇形操作菜单
 * - 挂在传入的顶层容器上，覆盖在其内容之上
 * - 按钮从 anchorView 位置展开，沿弧线散射到最终位置
 * - 支持自定义 Seekbar 子面板
 */
public class FanMenuView {

    /** Seekbar 进度回调 */
    public interface OnProgressChangedListener {
        /**
         * Receives the float progress reported by the BubbleSeekBar, whether the change came from
         * the user or not.
         */
        void onProgressChanged(float progress);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    private final Context context;
    private final ViewGroup rootContainer;
    private View anchorView;

    /**
     * Item definitions in insertion order; they are read again on every show(), so items added
     * while the menu is open only appear the next time it opens.
     */
    private final List<MenuItem> items = new ArrayList<MenuItem>();
    /**
     * Inflated views in the same order as items, so an index here matches the addItem order;
     * filled by show() and emptied by removeAllViews().
     */
    private final List<View> itemViews = new ArrayList<View>();

    /**
     * Only one sub-panel is supported; a later setSeekBarSubPanel call replaces the earlier
     * config.
     */
    private SeekBarConfig seekBarConfig;

    /**
     * Becomes false as soon as dismiss() starts, not when the views are finally removed, so show()
     * may run again during the exit animation.
     */
    private boolean showing = false;
    private boolean subPanelShowing = false;
    private OnDismissListener dismissListener;
    /**
     * Bound to the main looper, so the runnable and its dismiss() always run on the UI thread.
     */
    private final Handler autoDismissHandler = new Handler(Looper.getMainLooper());
    private final Runnable autoDismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    /**
     * The one animation owned by the menu at any moment; each phase cancels it before replacing
     * it, so only one phase's callbacks stay live.
     */
    private AnimatorSet currentAnimator;
    private View scrimView;
    private View seekBarPanelView;

    // 展开半径（dp）
    private static final int RADIUS_DP = 100;
    // 扇形张角（度）
    private static final float ARC_DEGREES = 120f;
    // 入场动画时长
    private static final int ANIM_SHOW_DURATION = 250;
    // 收回动画时长
    private static final int ANIM_HIDE_DURATION = 200;
    // 逐个出现延迟
    private static final int ANIM_STAGGER = 40;

    // 半透明遮罩颜色
    private static final int SCRIM_COLOR = 0x66000000;
    // Seekbar 子面板偏移距离（dp）
    private static final int SEEKBAR_PANEL_OFFSET_DP = 65;
    // 自动收起延迟
    private static final long AUTO_DISMISS_DELAY = 8000;

    public FanMenuView(Context context, ViewGroup rootContainer) {
        this.context = context;
        this.rootContainer = rootContainer;
    }

    /** 设置锚点View（菜单展开的起始位置） */
    public void setAnchorView(View view) {
        // Must be set before show(), which returns without doing anything while this is null.
        this.anchorView = view;
    }

    /** 添加一个扇形菜单项 */
    public void addItem(int iconResId, String label, View.OnClickListener listener) {
        MenuItem item = new MenuItem();
        item.iconResId = iconResId;
        item.label = label;
        item.listener = listener;
        items.add(item);
    }

    /** 设置Seekbar子面板 */
    public void setSeekBarSubPanel(int itemIndex, String label, int min, int max,
                                   float currentValue, OnProgressChangedListener listener) {
        // itemIndex is a position in items. The stored progress is never written back when the
        // user drags, so each opening of the panel starts from currentValue.
        seekBarConfig = new SeekBarConfig();
        seekBarConfig.triggerIndex = itemIndex;
        seekBarConfig.label = label;
        seekBarConfig.min = min;
        seekBarConfig.max = max;
        seekBarConfig.progress = currentValue;
        seekBarConfig.listener = listener;
    }

    /** 动态更新指定菜单项的图标 */
    public void updateItemIcon(int index, int iconResId) {
        // Checks against itemViews rather than items, so calls made before show() or after the
        // views are removed are ignored.
        if (index < 0 || index >= itemViews.size()) return;
        View v = itemViews.get(index);
        ImageView iv = v.findViewById(R.id.iv_fan_icon);
        if (iv != null) iv.setImageResource(iconResId);
    }

    /** 动态更新指定菜单项的标签 */
    public void updateItemLabel(int index, String label) {
        if (index < 0 || index >= itemViews.size()) return;
        View v = itemViews.get(index);
        android.widget.TextView tv = v.findViewById(R.id.tv_fan_label);
        if (tv != null) tv.setText(label);
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Removing the callback first keeps at most one pending run; each call restarts the full 8 s
     * countdown.
     */
    private void scheduleAutoDismiss() {
        autoDismissHandler.removeCallbacks(autoDismissRunnable);
        autoDismissHandler.postDelayed(autoDismissRunnable, AUTO_DISMISS_DELAY);
    }

    private void cancelAutoDismiss() {
        autoDismissHandler.removeCallbacks(autoDismissRunnable);
    }

    /**
     * 获取 anchorView 在 rootContainer 中的中心点坐标（rootContainer坐标系）
     */
    private float[] getAnchorCenter() {
        // Both views' window positions are subtracted to get container-relative coordinates.
        // Example: anchor at window (300, 900), container at (0, 100), anchor 80×80 gives cx = 300
        // + 40 = 340 and cy = 800 + 40 = 840.
        int[] anchorLoc = new int[2];
        anchorView.getLocationInWindow(anchorLoc);
        int[] rootLoc = new int[2];
        rootContainer.getLocationInWindow(rootLoc);
        float cx = anchorLoc[0] - rootLoc[0] + anchorView.getWidth() / 2f;
        float cy = anchorLoc[1] - rootLoc[1] + anchorView.getHeight() / 2f;
        return new float[]{cx, cy};
    }

    /**
     * 展开扇形菜单。
     * 扇形方向随锚点所在象限变化，朝向屏幕中心。
     */
    public void show() {
        if (showing || anchorView == null) return;
        // Ends a running exit animation first, so its end callback removes only the old views.
        if (currentAnimator != null) currentAnimator.cancel();
        // Set after the cancel above, because the cancelled exit animation's end callback runs
        // removeAllViews, which also resets subPanelShowing.
        showing = true;
        subPanelShowing = false;

        // 创建全屏半透明遮罩，拦截底层触摸
        scrimView = new View(context);
        scrimView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        scrimView.setBackgroundColor(SCRIM_COLOR);
        scrimView.setAlpha(0f);
        // Returning true consumes every touch that reaches the scrim, so views underneath never
        // get it; dismissal waits for ACTION_UP so a whole tap is swallowed.
        scrimView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    dismiss();
                }
                return true;
            }
        });
        // Added before the item views, so the items draw above the scrim and get touches first.
        rootContainer.addView(scrimView);
        scrimView.animate().alpha(1f).setDuration(200).start();

        float[] center = getAnchorCenter();
        final float cx = center[0];
        final float cy = center[1];
        int rootW = rootContainer.getWidth();
        int rootH = rootContainer.getHeight();

        // 扇形中心角：沿对角线朝向屏幕中心
        boolean onLeft = cx < rootW / 2f;
        boolean onTop = cy < rootH / 2f;
        float centerAngle;
        if (onLeft && !onTop) centerAngle = -45f;
        else if (!onLeft && !onTop) centerAngle = 180f + 45f;
        else if (onLeft) centerAngle = 45f;
        else centerAngle = 180.0f - 45f;

        int count = items.size();
        float startAngle = centerAngle - ARC_DEGREES / 2f;
        // The 120° arc is split evenly between the ends. Example: 3 items around -45° give -105°,
        // -45° and 15°.
        float angleStep = count > 1 ? ARC_DEGREES / (count - 1) : 0;
        int radiusPx = SizeUtils.dp2px(context, RADIUS_DP);
        LayoutInflater inflater = LayoutInflater.from(context);

        List<Animator> animators = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            final MenuItem item = items.get(i);
            // Inflating against the container supplies its layout attributes, but attachToRoot is
            // false because the view is added below with explicit params.
            View itemView = inflater.inflate(R.layout.item_fan_menu, rootContainer, false);
            ImageView iv = itemView.findViewById(R.id.iv_fan_icon);
            TextView tv = itemView.findViewById(R.id.tv_fan_label);
            iv.setImageResource(item.iconResId);
            tv.setText(item.label);

            // 触发项点击 → 进入自定义 Seekbar 页面
            if (seekBarConfig != null && seekBarConfig.triggerIndex == i) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSeekBarSubPanel();
                    }
                });
            } else {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A normal item click keeps the menu open and restarts the auto-dismiss
                        // countdown before calling the item's listener, which may be null.
                        scheduleAutoDismiss();
                        if (item.listener != null) {
                            item.listener.onClick(v);
                        }
                    }
                });
            }

            ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            rootContainer.addView(itemView, lp);
            itemViews.add(itemView);

            // The view has not been laid out yet, so it is measured by hand to get the size needed
            // for centring it on its target point.
            itemView.measure(
                    View.MeasureSpec.makeMeasureSpec(rootW, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(rootH, View.MeasureSpec.AT_MOST));
            int w = itemView.getMeasuredWidth();
            int h = itemView.getMeasuredHeight();

            // Example: cx = 340, cy = 840, radius 300 px, angle -45°. This gives a target centre
            // of (340 + 212, 840 - 212) = (552, 628), and half the measured size is then
            // subtracted to get the top-left corner.
            double rad = Math.toRadians(startAngle + angleStep * i);
            double targetCx = cx + radiusPx * Math.cos(rad);
            float targetX = (float) targetCx - w / 2f;
            float targetY = cy + (float) (radiusPx * Math.sin(rad)) - h / 2f;

            int margin = SizeUtils.dp2px(context, 4);
            // Keeps the whole view at least 4 dp inside the container. If a view is wider than the
            // container minus both margins, min() drops below the margin and max() pins it at the
            // margin.
            float clampedX = Math.max(margin, Math.min(rootW - w - margin, targetX));
            float clampedY = Math.max(margin, Math.min(rootH - h - margin, targetY));

            // Each item starts collapsed and invisible at the anchor centre, matching the first
            // value of each animator below.
            itemView.setX(cx - w / 2f);
            itemView.setY(cy - h / 2f);
            itemView.setScaleX(0f);
            itemView.setScaleY(0f);
            itemView.setAlpha(0f);

            AnimatorSet set = new AnimatorSet();
            set.playTogether(
                    ObjectAnimator.ofFloat(itemView, "x", cx - w / 2f, clampedX),
                    ObjectAnimator.ofFloat(itemView, "y", cy - h / 2f, clampedY),
                    ObjectAnimator.ofFloat(itemView, "scaleX", 0f, 1f),
                    ObjectAnimator.ofFloat(itemView, "scaleY", 0f, 1f),
                    ObjectAnimator.ofFloat(itemView, "alpha", 0f, 1f));
            set.setDuration(ANIM_SHOW_DURATION);
            // Overshoot lets each button pass its target slightly and settle back.
            set.setInterpolator(new OvershootInterpolator(1.2f));
            // Item i waits i × 40 ms. With 4 items the last one starts at 120 ms and finishes at
            // 370 ms.
            set.setStartDelay(i * ANIM_STAGGER);
            animators.add(set);
        }

        if (currentAnimator != null) currentAnimator.cancel();
        currentAnimator = new AnimatorSet();
        currentAnimator.playTogether(animators);
        currentAnimator.start();

        // Starts the 8 s countdown; the menu closes by itself unless an interaction restarts it.
        scheduleAutoDismiss();
    }

    /**
     * 显示自定义Seekbar子面板（替换菜单按钮）：
     * 1. 按钮淡出并缩小至 0
     * 2. Seekbar 面板从锚点展开 scale 0→1，飞向屏幕中心方向的偏移位置
     */
    private void showSeekBarSubPanel() {
        // Guards against a second tap on the trigger while the collapse or panel is already
        // running.
        if (seekBarConfig == null || subPanelShowing) return;
        subPanelShowing = true;
        // Paused while the buttons collapse; the end callback restarts it once the panel exists.
        cancelAutoDismiss();

        // Cancelling leaves the buttons mid-animation; the collapse reads each view's current
        // alpha and scale, so nothing jumps.
        if (currentAnimator != null) currentAnimator.cancel();

        float[] center = getAnchorCenter();
        final float cx = center[0], cy = center[1];

        // 1. 菜单按钮 scale→0 缩回
        List<Animator> collapseAnims = new ArrayList<>();
        // Buttons only fade and shrink in place; their positions are left as they are.
        for (final View iv : itemViews) {
            AnimatorSet set = new AnimatorSet();
            set.playTogether(
                    ObjectAnimator.ofFloat(iv, "alpha", iv.getAlpha(), 0f),
                    ObjectAnimator.ofFloat(iv, "scaleX", iv.getScaleX(), 0f),
                    ObjectAnimator.ofFloat(iv, "scaleY", iv.getScaleY(), 0f));
            set.setDuration(150);
            set.setInterpolator(new DecelerateInterpolator());
            collapseAnims.add(set);
        }

        // 2. 按钮收回 → 展开 Seekbar 面板
        AnimatorSet collapseSet = new AnimatorSet();
        collapseSet.playTogether(collapseAnims);
        collapseSet.addListener(new AnimatorListenerAdapter() {
            // AnimatorSet.cancel() calls onAnimationCancel and then onAnimationEnd. The flag makes
            // the end callback skip building the panel when dismiss() cancels the collapse.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) return;
                // 隐藏所有菜单项
                for (View v : itemViews) v.setVisibility(View.GONE);

                // 创建自定义 Seekbar 面板
                LayoutInflater inflater = LayoutInflater.from(context);
                // A new panel is inflated every time the sub-panel opens; the previous one was
                // removed by removeAllViews.
                seekBarPanelView = inflater.inflate(R.layout.item_fan_menu_seekbar, rootContainer, false);
                TextView label = seekBarPanelView.findViewById(R.id.tv_seekbar_label);
                label.setText(seekBarConfig.label);

                BubbleSeekBar sb = seekBarPanelView.findViewById(R.id.seekbar_fan);
                sb.setRange(seekBarConfig.min, seekBarConfig.max);
                sb.setProgress(seekBarConfig.progress);
                sb.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
                    @Override
                    public void onProgressChanged(BubbleSeekBar bubbleSeekBar, float progress, float progressFloat, boolean fromUser) {
                        // Only user drags pause the timer, and the finger-lift callback below
                        // restarts it. The listener is forwarded every change.
                        if (fromUser) {
                            cancelAutoDismiss();
                        }
                        if (seekBarConfig.listener != null) {
                            seekBarConfig.listener.onProgressChanged(progressFloat);
                        }
                    }

                    @Override
                    public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, float progress, float progressFloat) {
                        // Restarts the countdown when the user lifts the finger from the seek bar.
                        scheduleAutoDismiss();
                    }

                    @Override
                    public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, float progress, float progressFloat, boolean fromUser) {
                        // no-op
                    }
                });

                // 触摸面板时重置自动收起计时
                seekBarPanelView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Returning false lets the touch carry on to the panel's normal handling;
                        // it only restarts the timer.
                        scheduleAutoDismiss();
                        return false;
                    }
                });

                // A clickable panel consumes taps on its background, so they do not reach the
                // scrim beneath and dismiss the menu.
                seekBarPanelView.setClickable(true);
                rootContainer.addView(seekBarPanelView);

                // 测量尺寸
                int rootW = rootContainer.getWidth();
                int rootH = rootContainer.getHeight();
                seekBarPanelView.measure(
                        View.MeasureSpec.makeMeasureSpec(rootW, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(rootH, View.MeasureSpec.AT_MOST));
                int w = seekBarPanelView.getMeasuredWidth();
                int h = seekBarPanelView.getMeasuredHeight();

                // 朝屏幕中心方向偏移，并限制在容器内
                boolean onLeft = cx < rootW / 2f;
                boolean onTop = cy < rootH / 2f;
                int offset = SizeUtils.dp2px(context, SEEKBAR_PANEL_OFFSET_DP);
                int margin = SizeUtils.dp2px(context, 8);

                float targetDx = onLeft ? offset : -offset;
                float targetDy = onTop ? offset : -offset;

                // Same clamping as the buttons but with an 8 dp margin, measured on the panel's
                // own size.
                float clampedX = Math.max(margin,
                        Math.min(rootW - w - margin, cx + targetDx - w / 2f));
                float clampedY = Math.max(margin,
                        Math.min(rootH - h - margin, cy + targetDy - h / 2f));

                // 从锚点展开
                seekBarPanelView.setX(cx - w / 2f);
                seekBarPanelView.setY(cy - h / 2f);
                seekBarPanelView.setScaleX(0f);
                seekBarPanelView.setScaleY(0f);
                seekBarPanelView.setAlpha(0f);

                AnimatorSet panelSet = new AnimatorSet();
                panelSet.playTogether(
                        ObjectAnimator.ofFloat(seekBarPanelView, "x", cx - w / 2f, clampedX),
                        ObjectAnimator.ofFloat(seekBarPanelView, "y", cy - h / 2f, clampedY),
                        ObjectAnimator.ofFloat(seekBarPanelView, "scaleX", 0f, 1f),
                        ObjectAnimator.ofFloat(seekBarPanelView, "scaleY", 0f, 1f),
                        ObjectAnimator.ofFloat(seekBarPanelView, "alpha", 0f, 1f));
                panelSet.setDuration(ANIM_SHOW_DURATION);
                panelSet.setInterpolator(new OvershootInterpolator(1.0f));
                // Stored before starting so that dismiss() can cancel the panel's entrance.
                currentAnimator = panelSet;
                panelSet.start();

                scheduleAutoDismiss();
            }
        });
        // Stored before starting so that dismiss() during the collapse cancels it, and the
        // cancelled flag then stops the panel from being built.
        currentAnimator = collapseSet;
        collapseSet.start();
    }

    /**
     * 收起扇形菜单：按钮 + 面板一起飞回锚点并同时消失。
     */
    public void dismiss() {
        // Repeated calls are ignored. Clearing the flag first lets show() start a new menu while
        // this exit animation runs.
        if (!showing) return;
        showing = false;
        cancelAutoDismiss();

        // Stops whichever phase is running: the entrance, the collapse (whose listener then skips
        // the panel) or the panel's entrance.
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }

        float[] center = getAnchorCenter();
        final float cx = center[0], cy = center[1];

        List<Animator> animators = new ArrayList<>();

        // Seekbar 面板存在时一并收起
        if (seekBarPanelView != null) {
            // Uses the laid-out size so the panel's centre lands on the anchor as it shrinks.
            int w = seekBarPanelView.getWidth();
            int h = seekBarPanelView.getHeight();
            AnimatorSet set = new AnimatorSet();
            set.playTogether(
                    ObjectAnimator.ofFloat(seekBarPanelView, "x", seekBarPanelView.getX(), cx - w / 2f),
                    ObjectAnimator.ofFloat(seekBarPanelView, "y", seekBarPanelView.getY(), cy - h / 2f),
                    ObjectAnimator.ofFloat(seekBarPanelView, "scaleX", 1f, 0f),
                    ObjectAnimator.ofFloat(seekBarPanelView, "scaleY", 1f, 0f),
                    ObjectAnimator.ofFloat(seekBarPanelView, "alpha", 1f, 0f));
            set.setDuration(ANIM_HIDE_DURATION);
            set.setInterpolator(new DecelerateInterpolator());
            animators.add(set);
        }

        // 菜单按钮
        if (!subPanelShowing) {
            for (final View iv : itemViews) {
                int w = iv.getWidth(), h = iv.getHeight();
                AnimatorSet set = new AnimatorSet();
                set.playTogether(
                        ObjectAnimator.ofFloat(iv, "x", iv.getX(), cx - w / 2f),
                        ObjectAnimator.ofFloat(iv, "y", iv.getY(), cy - h / 2f),
                        ObjectAnimator.ofFloat(iv, "scaleX", 1f, 0f),
                        ObjectAnimator.ofFloat(iv, "scaleY", 1f, 0f),
                        ObjectAnimator.ofFloat(iv, "alpha", 1f, 0f));
                set.setDuration(ANIM_HIDE_DURATION);
                set.setInterpolator(new DecelerateInterpolator());
                animators.add(set);
            }
        }

        // 遮罩淡出
        if (scrimView != null) {
            // The scrim fades on its own animator, outside currentAnimator, and is removed when
            // the exit set ends.
            scrimView.animate().alpha(0f).setDuration(200).start();
        }

        // Reached with no items and no panel, or when dismiss() interrupts the collapse before the
        // panel exists; the views are then removed at once.
        if (animators.isEmpty()) {
            removeAllViews();
            if (dismissListener != null) dismissListener.onDismiss();
            return;
        }

        currentAnimator = new AnimatorSet();
        currentAnimator.playTogether(animators);
        // onAnimationEnd also fires on cancel, for example when show() cancels this exit, so the
        // old views are removed and onDismiss is called in that case too.
        currentAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                removeAllViews();
                if (dismissListener != null) dismissListener.onDismiss();
            }
        });
        currentAnimator.start();
    }

    /**
     * Removes every overlay view this class added and resets subPanelShowing, but leaves showing
     * and currentAnimator untouched.
     */
    private void removeAllViews() {
        for (View v : itemViews) {
            rootContainer.removeView(v);
        }
        itemViews.clear();
        if (seekBarPanelView != null) {
            rootContainer.removeView(seekBarPanelView);
            seekBarPanelView = null;
        }
        if (scrimView != null) {
            rootContainer.removeView(scrimView);
            scrimView = null;
        }
        subPanelShowing = false;
    }

    /** 销毁 */
    public void destroy() {
        // Removing the pending runnable stops a later auto-dismiss on a destroyed menu. Cancelling
        // an exit animation here may still trigger its onDismiss callback.
        cancelAutoDismiss();
        if (currentAnimator != null) {
            currentAnimator.cancel();
            currentAnimator = null;
        }
        removeAllViews();
        // Cleared directly without calling onDismiss, unlike a normal dismiss().
        showing = false;
    }

    // ==================== 数据结构 ====================

    private static class MenuItem {
        /**
         * Plain holder filled by addItem; listener may be null, which the click handler allows.
         */
        int iconResId;
        String label;
        View.OnClickListener listener;
    }

    /** Seekbar子面板配置 */
    private static class SeekBarConfig {
        /**
         * Compared with each item's position in show(); an index matching no item means no item
         * opens the panel.
         */
        int triggerIndex;
        String label;
        int min, max;
        float progress;
        OnProgressChangedListener listener;
    }
}
