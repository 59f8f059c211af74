package com.bellemex.eyez;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.bellemex.eyez.internal.EyezLog;

/**
 * Eyez 库对外入口。
 *
 * <p>外部帧模式({@link #start(int, int, EyeListener)} + {@link #push(int[], int, int)}):
 * 宿主自己采集帧,通过 {@link #push} 把 ARGB_8888 喂进来。SDK 不开相机,纯推理管线。
 *
 * <p>线程模型:
 * <ul>
 *   <li>started 为 volatile,其余状态不做同步。</li>
 *   <li>listener 在 {@link #push} 内同步触发,宿主需在 listener 内按需转到 UI 线程。</li>
 * </ul>
 */
public final class EyeDetector {

    private static final String TAG = "EyeDetector";

    /** 眼坐标结果监听器。坐标均为相对检测帧的归一化值(0..1,左上原点)。 */
    public interface EyeListener {
        void onEyes(float leftX, float leftY, float rightX, float rightY);
    }

    private final Context context;

    private volatile boolean started;
    private FrameData frame;
    private BaseEyeDetector detector;
    private EyeDetector.EyeListener listener;

    /**
     * 当前出图尺寸。push 模式下若宿主中途换了分辨率会自动重 start 重建 FrameData。
     */
    private int width;
    private int height;

    /** 帧统计:fps / 平均&最大耗时 / 漏检率。 */
    private final EyeMetrics metrics = new EyeMetrics(60);

    /** detect 抛异常只在首次记 error,后续降级为 warn,避免日志刷屏。 */
    private boolean failureLogged;

    public EyeDetector(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * 外部相机模式:由外部通过 {@link #push(int[], int, int)} 喂帧,
     * SDK 不接管任何 Camera/Surface。
     *
     * @param w      帧宽(像素)
     * @param h      帧高(像素)
     * @param listener 结果回调,在 push 内同步触发;可为 null(仅走 metrics)
     */
    public void start(int w, int h, EyeDetector.EyeListener listener) {
        // A restart tears the old session down first. The size check runs afterwards, so an
        // invalid size still ends a running session.
        if (started) release();
        if (w <= 0 || h <= 0) {
            throw new IllegalArgumentException("帧尺寸必须为正: " + w + "x" + h);
        }
        this.width = w;
        this.height = h;
        this.listener = listener;
        this.failureLogged = false;
        // These FrameData fields are static, so every EyeDetector in the process shares them and a
        // later start replaces them.
        FrameData.rotate_flag = 0;
        // 外部帧原样送检测器,不旋转
        this.frame = new FrameData(w, h);
        FrameData.bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // bitmap_90 has width and height swapped.
        FrameData.bitmap_90 = Bitmap.createBitmap(h, w, Bitmap.Config.ARGB_8888);

        BaseEyeDetector d = new Detect_IR(context);
        d.create();
        d.setEyeDetectionListener((leftEye, rightEye) -> {
            // Read at callback time, so release, which nulls the listener, silences further
            // callbacks. Null eye points are dropped.
            EyeDetector.EyeListener l = this.listener;
            if (l == null || leftEye == null || rightEye == null) return;
            l.onEyes(leftEye.x, leftEye.y, rightEye.x, rightEye.y);
        });
        this.detector = d;
        // Set only after detector and frame exist; push still checks both for null.
        this.started = true;
        if (EyezLog.level >= 1) {
            Log.i(TAG, "外部帧模式启动 " + w + "x" + h + "(未打开相机)");
        }
    }

    /**
     * 把宿主当前帧送进检测器。{@link #start(int, int, EyeDetector.EyeListener)} 必须先调。
     * <p>
     * 分辨率以实参 w/h 为准;若与 start 不一致则重建 FrameData/Bitmap(自动同步)。
     *
     * @param argb 颜色数组。布局需为 ARGB_8888
     * @param w    帧宽(像素)
     * @param h    帧高(像素)
     * @return true 当帧有眼坐标(同时 listener #onEyes 已被调用),false 其它
     */
    public boolean push(int[] argb, int w, int h) {
        BaseEyeDetector d = detector;
        FrameData f = frame;
        if (!started || d == null || f == null) return false;
        if (w != width || h != height) {
            // 尺寸变化:按新尺寸重建检测器与 FrameData,保留原 listener
            EyeDetector.EyeListener l = listener;
            release();
            start(w, h, l);
            d = detector;
            f = frame;
            if (d == null || f == null) return false;
        }
        int n = argb.length;
        int expectPixels = w * h;
        // A short array returns false without touching metrics; elements beyond w*h are ignored.
        if (n < expectPixels) return false;

        // 拷贝数组到 FrameData(让 Pupil_detect_float / Kyle_detect 看到新帧)
        java.lang.System.arraycopy(argb, 0, f.buffer, 0, expectPixels);
        f.timestamp = java.lang.System.nanoTime();
        f.update_rotate();

        long t0 = java.lang.System.nanoTime();
        boolean ret;
        try {
            ret = d.detect(f);
        } catch (Throwable t) {
            // 只记一次,后续帧降级为 warn,避免刷屏同时抓到总因。
            if (!failureLogged) {
                failureLogged = true;
                android.util.Log.e(TAG, "detect 抛异常 —— 之后每帧都会记成丢检，先看这条", t);
            } else {
                android.util.Log.w(TAG, "detect 失败: " + t.getMessage());
            }
            // A throwing frame is recorded as a miss.
            ret = false;
        }
        // Wall-clock ms drives the 1 s windows. The nanoTime difference covers detect only, not
        // the copy or update_rotate.
        metrics.onFrame(System.currentTimeMillis(), java.lang.System.nanoTime() - t0, ret);

        return ret;
    }
    /** 帧统计:fps / 平均&最大耗时 / 漏检率。 */
    public EyeMetrics metrics() {
        return metrics;
    }

    public boolean isStarted() {
        return started;
    }

    public void release() {
        // Can run before start or more than once. The detector field is cleared before its release
        // is called, so a throwing release cannot leave it set.
        started = false;
        listener = null;
        BaseEyeDetector d = detector;
        detector = null;
        if (d != null) {
            try {
                d.release();
            } catch (Throwable t) {
                android.util.Log.w(TAG, "release: " + t.getMessage());
            }
        }
        frame = null;
        // FrameData 持有的 bitmap 是静态字段,这里把它们也显式清空
        FrameData.bitmap = null;
        FrameData.bitmap_90 = null;
        FrameData.target = null;
    }

}
