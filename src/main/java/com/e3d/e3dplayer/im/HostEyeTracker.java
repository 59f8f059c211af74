/*
 * Runs pupil detection on a dedicated thread, using only the newest RGBA frame. onFaceProbeFrame
 * copies each frame into a single pending slot under lock, replacing any frame not yet taken, and
 * wakes the worker. loop takes that frame, converts the RGBA bytes to ARGB ints, restarts the
 * EyeDetector whenever the frame size changes, and pushes the pixels; results reach the Listener
 * together with that frame's size. Byte buffers are recycled through spare so that a steady stream
 * seldom allocates. release stops the worker and waits briefly for it to exit.
 */
package com.e3d.e3dplayer.im;

import android.content.Context;
import android.util.Log;

import com.bellemex.beauty.BeautyError;
import com.bellemex.beauty.BeautyListener;
import com.bellemex.beauty.BeautyStats;
import com.bellemex.eyez.EyeDetector;

/**
 * 把外部 RGBA 帧交给 {@link EyeDetector} 检测瞳孔:帧只保留最新一份,
 * 由专用工作线程转换并喂入检测器。
 */
public final class HostEyeTracker implements BeautyListener {

    private static final String TAG = "HostEyeTracker";

    /** 两眼像素坐标 + 该帧尺寸。 */
    public interface Listener {
        void onEyes(float fromLeft, float fromTop, float toLeft, float toTop,
                    int frameWidth, int frameHeight);
    }

    private final Context appContext;
    private final Listener listener;
    /**
     * Guards pending, spare, the pending size and running; it is also the monitor the worker waits
     * on.
     */
    private final Object lock = new Object();
    private final Thread worker;
    private byte[] pending;   // 最新待检测 RGBA 帧(只留最新,满了覆盖即丢旧)
    private byte[] spare;     // 复用的另一份 RGBA 缓冲
    private int pendingW, pendingH;
    private boolean running = true;
    private long droppedFrames;     // 工作线程未及时消费而被覆盖的帧
    private long fedFrames;         // 工作线程实际喂入 EyeDetector 的帧
    private int logTick;

    public HostEyeTracker(Context context, Listener listener) {
        this.appContext = context.getApplicationContext();
        this.listener = listener;
        this.worker = new Thread(this::loop, "e3d-eyez");
        this.worker.setPriority(Thread.NORM_PRIORITY);
        this.worker.start();
    }

    /** 复制一帧 RGBA 为最新待检测帧并唤醒工作线程;已停止或帧无效时忽略。 */
    @Override
    public void onFaceProbeFrame(byte[] rgba, int w, int h) {
        if (rgba == null || w <= 0 || h <= 0) return;
        // Four bytes per pixel; an array shorter than this is ignored rather than partly copied.
        int len = w * h * 4;
        if (rgba.length < len) return;
        synchronized (lock) {
            if (!running) return;
            byte[] buf = spare;
            // The spare buffer is reused only if it is large enough, so a larger frame allocates a
            // new buffer.
            if (buf == null || buf.length < len) buf = new byte[len];
            System.arraycopy(rgba, 0, buf, 0, len);
            if (pending != null) {
                droppedFrames++; // 旧帧未消费即丢 → pending 单槽持最新
                spare = pending; // 被挤下的旧缓冲回池复用
            } else {
                // The spare buffer has just become pending, so no spare is left until the worker
                // hands a buffer back.
                spare = null;
            }
            pending = buf;
            pendingW = w;
            pendingH = h;
            lock.notifyAll();
        }
    }

    /** 工作线程:消费最新 RGBA 帧 → push() → 回调瞳孔坐标。 */
    private void loop() {
        EyeDetector detector = new EyeDetector(appContext);
        int[] argb = null;
        int lastW = 0, lastH = 0;
        try {
            while (true) {
                byte[] frame;
                int w, h;
                synchronized (lock) {
                    // Waiting in a loop guards against spurious wakeups; release sets running to
                    // false and notifies to end the wait.
                    while (running && pending == null) {
                        lock.wait();
                    }
                    if (!running) break;
                    frame = pending;
                    w = pendingW;
                    h = pendingH;
                    // Clearing pending gives the worker sole use of frame, so the producer writes
                    // into a different buffer until this one is returned.
                    pending = null;
                }
                int n = w * h;
                if (argb == null || argb.length < n) argb = new int[n];
                rgbaTopDownToArgb(frame, n, argb);
                synchronized (lock) { // frame 已转完,归还复用池
                    if (running) spare = frame;
                }
                // 帧尺寸变化时重启检测器,回调带上当前帧尺寸
                if (w != lastW || h != lastH) {
                    detector.release();
                    // w and h are fixed for this iteration, so each detector session reports the
                    // frame size it was started with.
                    detector.start(w, h, (fl, ft, tl, tt) -> listener.onEyes(fl, ft, tl, tt, w, h));
                    lastW = w;
                    lastH = h;
                    Log.i(TAG, "Eyez 外部帧检测启动 " + w + "x" + h);
                }
                // argb can be longer than w*h after a frame shrinks; only the first w*h entries
                // are refreshed for this frame.
                detector.push(argb, w, h);
                fedFrames++;
            }
        } catch (InterruptedException ie) {
            // Restores the interrupt flag; the finally block still releases the detector.
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            Log.e(TAG, "Eyez 工作线程异常退出", t);
        } finally {
            // The detector is created, restarted and released only on this thread.
            detector.release();
        }
    }

    /**
     * RGBA 字节 → ARGB8888 int,行序不变,源 alpha 忽略、固定为 0xFF。
     */
    static void rgbaTopDownToArgb(byte[] rgba, int n, int[] argb) {
        for (int k = 0; k < n; k++) {
            // j is k*4; for example the bytes R=0x10, G=0x20, B=0x30, A=0x00 become 0xFF102030.
            int j = k << 2;
            argb[k] = (0xFF << 24) | ((rgba[j] & 0xFF) << 16) | ((rgba[j + 1] & 0xFF) << 8)
                    | (rgba[j + 2] & 0xFF);
        }
    }

    /** 停工作线程并释放检测器。 */
    public void release() {
        synchronized (lock) {
            running = false;
            pending = null;
            spare = null;
            lock.notifyAll();
        }
        try {
            // Waits at most 500 ms, so the worker may still be finishing a push when this returns.
            worker.join(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onFaceCountChanged(int count) {
    }

    @Override
    public void onPerformance(BeautyStats stats) {
    }

    @Override
    public void onError(BeautyError error) {
        Log.w(TAG, "美颜分析帧异常: " + error);
    }
}
