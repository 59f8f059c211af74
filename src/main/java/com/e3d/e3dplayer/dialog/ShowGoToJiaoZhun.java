/*
 * Shows a dialog with an automatic-correction button and a hidden gesture: enough taps on the 3D
 * icon's area call onOKClick and dismiss. handleClick counts taps in clickCount, drops taps under
 * 50 ms apart, and restarts the count at 1 when a gap reaches 2 s. After each counted tap it
 * schedules resetRunnable on a main-looper handler to zero the counters after 3 s without taps.
 * The auto button instead calls onCancelClick and dismisses. The counters are read and written
 * only from click callbacks and that handler, all on the main thread.
 */
package com.e3d.e3dplayer.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.e3d.e3dplayer.R;
import com.pelvevik.base.base.BaseDialogBuild;

/**
 * 特定按键点击进入大自定义校准弹窗
 */
public class ShowGoToJiaoZhun extends BaseDialogBuild {

    private Context context;
    private View iv3d;
    /**
     * The auto button calls onCancelClick without a null check, so a listener must be supplied
     * whenever that button can be pressed.
     */
    private CommonDialogClickListener listener = null;
    
    // 快速多次点击监听
    private int clickCount = 0;
    /**
     * Zero means no tap has been counted since start or the last reset, and handleClick then
     * treats the next tap as a first tap.
     */
    private long lastClickTime = 0;
    /**
     * Compared with ==, so the trigger fires exactly once per sequence; the count is zeroed right
     * after it fires.
     */
    private final int MAX_CLICKS = 6;
    /**
     * This limit applies to each gap between two taps, not to the whole sequence: a gap this long
     * or longer restarts the count at 1.
     */
    private final int CLICK_INTERVAL = 2000; // 2秒内必须完成所有点击
    private final int RESET_TIMEOUT = 3000; // 重置超时时间3秒
    private final int MIN_CLICK_INTERVAL = 50; // 最小点击间隔50毫秒，用于快速多次点击检测
    
    /**
     * Bound to the main looper so resetRunnable changes the counters on the same thread as the
     * click callbacks.
     */
    private Handler resetHandler = new Handler(Looper.getMainLooper());
    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            // 超时后重置计数
            clickCount = 0;
            lastClickTime = 0;
        }
    };
    
    public interface CommonDialogClickListener {
        void onOKClick(ShowGoToJiaoZhun dialog);
        void onCancelClick(ShowGoToJiaoZhun dialog);
    }

    public ShowGoToJiaoZhun(Context context, CommonDialogClickListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_go_to_jiao_zhun;
    }

    @Override
    public void bindView(View view) {
        // 自动矫正按钮
        view.findViewById(R.id.tv_zidong).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancelClick(ShowGoToJiaoZhun.this);
                ShowGoToJiaoZhun.this.dismiss();
            }
        });
        
        // 找到3D按钮
        iv3d = view.findViewById(R.id.iv_3d);
        
        // 获取iv_3d的父容器（FrameLayout），因为iv_3d是叠加的图标，父容器更适合处理点击事件
        View parentView = (View) iv3d.getParent();
        // The parent is used only when it is a FrameLayout; otherwise the icon itself takes the
        // click.
        if (parentView != null && parentView instanceof FrameLayout) {
            // 在父容器上设置OnClickListener，这样即使有叠加图标也能正确响应
            parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleClick();
                }
            });
            
            // 确保父容器可点击和可触摸
            parentView.setClickable(true);
            parentView.setFocusable(true);
            parentView.setFocusableInTouchMode(true);
            // Returning false leaves the touch unconsumed, so the click listener above still
            // receives the tap; this listener only dims the views while pressed.
            parentView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // 添加视觉反馈（可选）
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setAlpha(0.7f);
                        if (iv3d != null) {
                            iv3d.setAlpha(0.7f);
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP || 
                               event.getAction() == MotionEvent.ACTION_CANCEL) {
                        v.setAlpha(1.0f);
                        if (iv3d != null) {
                            iv3d.setAlpha(1.0f);
                        }
                    }
                    return false;
                }
            });
        } else {
            // 如果无法获取父容器，也在iv_3d上设置（作为备用方案）
            iv3d.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleClick();
                }
            });
            iv3d.setClickable(true);
            iv3d.setFocusable(true);
            iv3d.setFocusableInTouchMode(true);
            iv3d.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setAlpha(0.7f);
                    } else if (event.getAction() == MotionEvent.ACTION_UP || 
                               event.getAction() == MotionEvent.ACTION_CANCEL) {
                        v.setAlpha(1.0f);
                    }
                    return false;
                }
            });
        }
    }
    
    /**
     * 处理点击事件
     */
    private void handleClick() {
        // elapsedRealtime is monotonic, so wall-clock changes cannot make a gap negative or huge.
        long currentTime = SystemClock.elapsedRealtime();
        
        // 过滤快速重复点击（防抖）
        if (lastClickTime > 0 && (currentTime - lastClickTime) < MIN_CLICK_INTERVAL) {
            return;
        }
        
        // 取消之前的重置任务（每次点击都重置超时）
        resetHandler.removeCallbacks(resetRunnable);
        
        // 检查是否在CLICK_INTERVAL时间内点击（第一次点击除外）
        if (lastClickTime != 0 && (currentTime - lastClickTime) >= CLICK_INTERVAL) {
            // 如果距离上次点击超过指定时间，重置计数
            clickCount = 1;
            resetHandler.postDelayed(resetRunnable, RESET_TIMEOUT);
        } else {
            // 正常累计点击（包括快速多次点击）
            clickCount++;
            
            // 添加点击反馈动画
            if (iv3d != null) {
                iv3d.animate().scaleX(0.9f).scaleY(0.9f).setDuration(50).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (iv3d != null) {
                            iv3d.animate().scaleX(1.0f).scaleY(1.0f).setDuration(50).start();
                        }
                    }
                }).start();
            }
            
            // 如果达到目标点击次数，立即处理（不需要等待间隔）
            if (clickCount == MAX_CLICKS) {
                // 已达到目标次数，通知监听器并关闭弹窗
                if (listener != null) {
                    listener.onOKClick(ShowGoToJiaoZhun.this);
                }
                ShowGoToJiaoZhun.this.dismiss();
                // 重置计数
                clickCount = 0;
                lastClickTime = 0;
                resetHandler.removeCallbacks(resetRunnable);
            } else {
                // 启动重置超时计时器（每次点击都重置，防止部分点击后长时间不点导致计数卡住）
                resetHandler.postDelayed(resetRunnable, RESET_TIMEOUT);
            }
        }
        // This runs for every accepted tap, including the triggering one, so lastClickTime holds
        // this tap's time even after the reset above.
        lastClickTime = currentTime;
    }
}
