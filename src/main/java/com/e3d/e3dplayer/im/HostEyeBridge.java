/*
 * Converts pupil pixel coordinates into normalised eye positions plus a viewer distance, and hands
 * them to the playback view on the main thread. onEyes is called from a worker thread. It reads
 * the volatile calibration, flip and enabled settings, runs the pure static convert, and posts the
 * result through a main-looper Handler. attach sets or clears the target view, and clearing it
 * drops any queued deliveries that have not run yet.
 */
package com.e3d.e3dplayer.im;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixlavio.qas.ASPlaybackView;

/**
 * 把 {@link HostEyeTracker} 输出的瞳孔像素坐标换算为归一化眼位和距离,
 * 再转主线程交给 {@code ASPlaybackView#onEyetracking}。
 */
public final class HostEyeBridge {

    private static final String TAG = "HostEyeBridge";

    /**
     * Every delivery goes through this handler, so the view is only touched on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile ASPlaybackView playbackView;
    /**
     * The two calibration coefficients; when both are zero, convert returns null and onEyes logs
     * the missing calibration once.
     */
    private volatile float coefD1;
    private volatile float coefD2;
    /** 归一化后 x 取反(左右镜像)。 */
    private volatile boolean flipX;
    /** 适配层总开关。 */
    private volatile boolean enabled = true;
    /** 标定缺失（coefD1/coefD2 均 0）只告警一次,免日志刷屏。 */
    private boolean warnedUncalibrated;

    public void attach(ASPlaybackView view) {
        playbackView = view;
        // Detaching removes every pending post, so queued results never reach the old view.
        if (view == null) main.removeCallbacksAndMessages(null);
    }

    public void setCalibration(float d1, float d2) {
        coefD1 = d1;
        coefD2 = d2;
        warnedUncalibrated = false; // 重新标定后允许重新告警一次
    }

    public void setFlipX(boolean flip) {
        flipX = flip;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * 瞳孔帧像素坐标 → {@link Eyes};帧尺寸无效、未标定或两点重合时返回 null。
     * 距离 = coefD1 / d + coefD2,d 为按帧宽高归一化后的两点间距离。
     *
     * @param fromLeft       一只眼的帧像素 x
     * @param fromTop        一只眼的帧像素 y
     * @param toLeft         另一只眼的帧像素 x
     * @param toTop          另一只眼的帧像素 y
     * @param frameWidth     帧像素宽
     * @param frameHeight    帧像素高
     * @param coefD1         标定系数(乘 1/d)
     * @param coefD2         标定偏移
     * @param flipX          归一化后 x 取反
     */
    public static Eyes convert(float fromLeft, float fromTop, float toLeft, float toTop,
                               int frameWidth, int frameHeight,
                               float coefD1, float coefD2, boolean flipX) {
        if (frameWidth <= 0 || frameHeight <= 0) return null;
        if (coefD1 == 0 && coefD2 == 0) return null; // 尚未标定
        // d is measured in frame-normalised units, so it does not depend on resolution; pupils 128
        // px apart horizontally in a 1280-wide frame give d = 0.1, and with coefD1 = 3 and coefD2
        // = 0.5 the distance becomes 30.5.
        double dist = Math.hypot((double) (fromLeft - toLeft) / frameWidth,
                (double) (fromTop - toTop) / frameHeight);
        // If the two points coincide, 1/d would be infinite.
        if (dist == 0) return null;
        float eyeDistance = (float) (1.0 / dist) * coefD1 + coefD2;
        float l = fromLeft / frameWidth;
        float r = toLeft / frameWidth;
        if (flipX) { l = 1f - l; r = 1f - r; }
        // y is inverted so that 0 is the bottom edge, matching the bottom-up convention of Eyes.
        return new Eyes(l, 1f - fromTop / frameHeight, r, 1f - toTop / frameHeight,
                eyeDistance);
    }

    /** 工作线程回调:转主线程喂 SDK。 */
    public void onEyes(float fromLeft, float fromTop, float toLeft, float toTop,
                       int frameWidth, int frameHeight) {
        if (!enabled) return;
        ASPlaybackView view = playbackView;
        if (view == null) return;
        Eyes eyes = convert(fromLeft, fromTop, toLeft, toTop, frameWidth, frameHeight,
                coefD1, coefD2, flipX);
        // convert also returns null for a bad frame size or coincident points; only the
        // uncalibrated case logs, and only once until setCalibration resets the flag.
        if (eyes == null) {
            if (!warnedUncalibrated && coefD1 == 0 && coefD2 == 0) {
                warnedUncalibrated = true;
                Log.w(TAG, "设备未标定(distCoefDs={0,0}),主播端维持 2D —— 眼位算得再准也没有物理距离");
            }
            return;
        }
        main.post(() -> {
            // Checked again on the main thread because the bridge may have been disabled, or
            // attached to another view, after the post.
            if (enabled && playbackView == view) deliver(view, eyes);
        });
    }

    private void deliver(ASPlaybackView view, Eyes e) {
        view.onEyetracking(new PointF(e.leftX, e.leftY), new PointF(e.rightX, e.rightY),
                e.distance);
    }

    /** {@link #convert} 的输出:归一化眼位(y 自下而上)及距离。 */
    public static final class Eyes {
        public final float leftX;
        public final float leftY;
        public final float rightX;
        public final float rightY;
        public final float distance;

        Eyes(float leftX, float leftY, float rightX, float rightY, float distance) {
            this.leftX = leftX;
            this.leftY = leftY;
            this.rightX = rightX;
            this.rightY = rightY;
            this.distance = distance;
        }
    }
}
