/*
 * Runs a six-class 256×256 segmentation model on occasional frames to estimate how much of the
 * lips and brows shows as skin, plus an optional foreground mask for debugging. submit throttles
 * to one job per 300 ms, drops frames while a job is pending, copies the frame and points, and
 * hands them to one low-priority worker. run letterboxes the frame into the model input, takes a
 * per-pixel argmax, and blends the share of lip and brow points on class 3 into lipVisible and
 * browVisible; when the mask is enabled it also blends a non-background mask. Results reach other
 * threads through volatile fields, and release queues the close behind pending work.
 */
package com.bellemex.beauty.face;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.gpu.GpuDelegate;

/**
 * 语义遮挡：跑 6 类语义分割，用皮肤类确认唇/眉关键点是否可见。
 *
 * 线程模型：renderer 投一帧 RGBA + 人脸点过来，最多每 300ms 一次，在独立低优线程里跑推理，
 *   完了更新可见度（以及可选的调试蒙版）。
 */
public final class SegOcclusion {

    private static final int IN = 256;
    /**
     * 语义模型类别数
     */
    private static final int CLASSES = 6;
    /**
     * 皮肤类别索引
     */
    private static final int FACE_SKIN = 3;
    /**
     * 300ms ≈ 3.3Hz
     */
    private static final long MIN_INTERVAL_NANOS = 300_000_000L;

    // 唇部关键点索引
    private static final int[] LIP_PTS = {13, 14, 82, 312, 87, 317, 61, 291};
    // 双眉关键点索引
    private static final int[] BROW_PTS = {105, 107, 334, 336, 65, 295};

    private final GpuDelegate gpu;
    private final Interpreter interpreter;
    private final ByteBuffer inputBuffer;
    private final ByteBuffer outputBuffer;
    /**
     * Filled only on the worker thread.
     */
    private final float[] inScratch = new float[IN * IN * 3];
    // 低优后台线程跑推理，不阻塞GL画面。
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "beauty-seg");
        t.setPriority(2);
        return t;
    });
    /**
     * Set by the submit that wins it and cleared when that job ends or is rejected, so at most one
     * job is queued or running.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Read and written only inside submit, and updated only when a job is accepted.
     */
    private long lastRunNanos;
    private volatile boolean released;
    // 唇/眉关键点落在皮肤类上的比例（EMA 平滑）
    private volatile float lipVisible = 1f, browVisible = 1f;

    // ---------- 调试蒙版叠加 ----------
    private volatile boolean maskEnabled;
    /**
     * Until the first mask the transform is a unit scale with no padding.
     */
    private volatile float maskPadX, maskPadY, maskScale = 1f; // 源帧→方形纹理的映射（renderer 用）
    private volatile int maskSrcW = 1, maskSrcH = 1;
    /**
     * Per-pixel blended foreground value in [0, 1], touched only by the worker.
     */
    private final float[] maskEma = new float[IN * IN];
    private volatile byte[] maskSnapshot;  // 单通道，前景 255 / 背景 0，方形 [IN x IN]
    private volatile int maskVersion;      // 每出新 mask +1，renderer 据此重传纹理

    /**
     * 只有调试画面要看语义蒙版时才开，默认关。
     */
    public void setMaskEnabled(boolean on) {
        maskEnabled = on;
    }

    /**
     * 最新前景 mask（方形 [IN x IN]，非背景类 = 255）；没跑过返回 null。
     */
    public byte[] personMask() {
        return maskSnapshot;
    }

    public int maskVersion() {
        return maskVersion;
    }

    /**
     * mask 内容在方形纹理里的 UV 映射 [scaleU, scaleV, offsetU, offsetV]。
     */
    public float[] maskUvTransform() {
        // Example: a 640×480 source gives scale 0.4, content 256×192 and padY 32, so the result is
        // [1, 0.75, 0, 0.125].
        return new float[]{
                maskSrcW * maskScale / IN, maskSrcH * maskScale / IN,
                maskPadX / IN, maskPadY / IN
        };
    }

    /**
     * Any failure, whether a missing asset, a GPU delegate or interpreter error, is logged and
     * yields null, so callers must handle a missing instance.
     */
    public static SegOcclusion create(Context ctx) {
        try {
            byte[] b;
            try (InputStream is = ctx.getAssets().open("selfie_multiclass_256x256.tflite")) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[65536];
                int n;
                while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
                b = bos.toByteArray();
            }
            ByteBuffer mb = ByteBuffer.allocateDirect(b.length).order(ByteOrder.nativeOrder());
            mb.put(b);
            mb.rewind();
            return new SegOcclusion(mb);
        } catch (Throwable t) {
            Log.w("BeautySeg", "语义遮挡不可用(颜色门兜底): " + t);
            return null;
        }
    }

    private SegOcclusion(ByteBuffer model) {
        Interpreter.Options opts = new Interpreter.Options();
        GpuDelegate g = null;
        // If the GPU delegate cannot be created, inference runs on two CPU threads instead.
        try {
            g = new GpuDelegate();
            opts.addDelegate(g);
        } catch (Throwable t) {
            // 不支持 gpu 委托就 CPU 跑
            opts.setNumThreads(2);
            g = null;
        }
        gpu = g;
        try {
            // If the interpreter cannot be built, the delegate is closed before the error
            // propagates to create, which returns null.
            interpreter = new Interpreter(model, opts);
        } catch (RuntimeException | Error e) {
            if (g != null) g.close();
            throw e;
        }
        inputBuffer = ByteBuffer.allocateDirect(IN * IN * 3 * 4).order(ByteOrder.nativeOrder());
        outputBuffer = ByteBuffer.allocateDirect(IN * IN * CLASSES * 4).order(ByteOrder.nativeOrder());
        Log.i("BeautySeg", "语义遮挡就绪(" + (gpu != null ? "GPU" : "CPU") + ")");
    }

    public boolean usable() {
        return interpreter != null;
    }

    public float lipVisible() {
        return lipVisible;
    }

    public float browVisible() {
        return browVisible;
    }

    /**
     * renderer 调：投一帧 RGBA + 人脸点，节流丢帧，后台线程异步跑
     */
    public void submit(byte[] rgba, int srcW, int srcH, float[] faceLand) {
        long now = System.nanoTime();
        if (released) return;
        // Example: a frame 120 ms after the last accepted one is dropped.
        if (now - lastRunNanos < MIN_INTERVAL_NANOS) return;
        // Only one caller can flip busy from false to true; the others drop their frame.
        if (!busy.compareAndSet(false, true)) return;
        // The timestamp moves only after busy is won, so dropped frames do not push back the next
        // run.
        lastRunNanos = now;
        // 帧必须拷贝：调用方的缓冲下一帧可能被覆写，而这里是异步线程。
        final byte[] frame = rgba.clone();
        final float[] pts = faceLand.clone();
        try {
            worker.execute(() -> {
                try {
                    run(frame, srcW, srcH, pts);
                } catch (Throwable t) {
                    Log.w("BeautySeg", "推理失败: " + t);
                } finally {
                    busy.set(false);
                }
            });
        } catch (RuntimeException e) {
            // execute throws once the worker is shut down; clearing busy keeps the flag from
            // staying set.
            busy.set(false);
        }
    }

    /**
     * 推理 + 唇/眉可见度验证。每个像素对 6 类取 argmax，类 3 是皮肤
     */
    private void run(byte[] rgba, int srcW, int srcH, float[] pts) {
        float scale = Math.min(IN / (float) srcW, IN / (float) srcH);
        float padX = (IN - srcW * scale) / 2f;
        float padY = (IN - srcH * scale) / 2f;
        // dst→src 的逆变换： srcX = (dstX - padX) / scale
        int k = 0;
        for (int y = 0; y < IN; y++) {
            // Source rows and columns come from the inverse letterbox and are truncated, giving a
            // nearest-pixel sample.
            int sy = (int) ((y - padY) / scale);
            for (int x = 0; x < IN; x++) {
                int sx = (int) ((x - padX) / scale);
                if (sx < 0 || sx >= srcW || sy < 0 || sy >= srcH) {
                    // 越界写 -1 表示“没有有效图像”。
                    inScratch[k] = inScratch[k + 1] = inScratch[k + 2] = -1f;
                } else {
                    int si = (sy * srcW + sx) * 4;
                    // Bytes map to [−1, 1]: 0 → −1 and 255 → 1.
                    inScratch[k] = (rgba[si] & 0xFF) / 127.5f - 1f;
                    inScratch[k + 1] = (rgba[si + 1] & 0xFF) / 127.5f - 1f;
                    inScratch[k + 2] = (rgba[si + 2] & 0xFF) / 127.5f - 1f;
                }
                k += 3;
            }
        }
        inputBuffer.rewind();
        inputBuffer.asFloatBuffer().put(inScratch);
        inputBuffer.rewind();
        outputBuffer.rewind();
        // The output holds six class scores per pixel in row-major order, 24 bytes per pixel.
        interpreter.run(inputBuffer, outputBuffer);

        // 可见度：唇/眉 landmark 在 256 分割图里落在皮肤(3) 上的占比
        float l = ema(lipVisible, visibleFraction(pts, LIP_PTS, srcW, srcH, scale, padX, padY));
        float b = ema(browVisible, visibleFraction(pts, BROW_PTS, srcW, srcH, scale, padX, padY));
        lipVisible = l;
        browVisible = b;

        // 调试蒙版：class != 0 合并成前景 mask，EMA 抗抖
        if (maskEnabled) {
            byte[] out = new byte[IN * IN];
            for (int i = 0; i < IN * IN; i++) {
                int off = i * CLASSES * 4;
                float best = outputBuffer.getFloat(off);
                int cls = 0;
                // Argmax over the six scores; on a tie the lower class is kept.
                for (int c = 1; c < CLASSES; c++) {
                    float v = outputBuffer.getFloat(off + c * 4);
                    if (v > best) {
                        best = v;
                        cls = c;
                    }
                }
                float v = ema(maskEma[i], cls != 0 ? 1f : 0f);
                maskEma[i] = v;
                // Example: a blended value of 0.5 gives byte 127; 1.0 gives the byte with all bits
                // set.
                out[i] = (byte) (v * 255);
            }
            // Written before maskSnapshot and maskVersion, so a reader that sees the new version
            // also sees the matching transform.
            this.maskScale = scale;
            this.maskPadX = padX;
            this.maskPadY = padY;
            this.maskSrcW = srcW;
            this.maskSrcH = srcH;
            maskSnapshot = out;
            maskVersion++;
        }
    }

    /**
     * Moves halfway toward the target on each run.
     */
    private static float ema(float old, float target) {
        return old + (target - old) * 0.5f;
    }

    private float visibleFraction(float[] pts, int[] idx, int srcW, int srcH, float scale, float padX, float padY) {
        int hit = 0, total = 0;
        for (int i : idx) {
            // Points whose index lies beyond the supplied array are skipped.
            if (i * 2 + 1 >= pts.length) continue;
            // 关键点在源帧像素坐标，映射到 256 坐标再量
            int lx = (int) (pts[i * 2] * scale + padX);
            int ly = (int) (pts[i * 2 + 1] * scale + padY);
            if (lx < 0 || lx >= IN || ly < 0 || ly >= IN) continue;
            int base = (ly * IN + lx) * CLASSES * 4;
            int cls = 0;
            float best = outputBuffer.getFloat(base);
            for (int c = 1; c < CLASSES; c++) {
                float v = outputBuffer.getFloat(base + c * 4);
                if (v > best) {
                    best = v;
                    cls = c;
                }
            }
            if (cls == FACE_SKIN) hit++;
            total++;
        }
        // With no point inside the map the result is 1, so the region counts as fully visible.
        return total == 0 ? 1f : hit / (float) total;
    }

    /**
     * 释放资源：之后 submit 不再提交新任务。
     */
    public void release() {
        // Set first so that any later submit returns before queueing work.
        released = true;
        try {
            // Closed on the worker thread, after any frame already queued or running.
            worker.execute(() -> {
                try {
                    interpreter.close();
                } catch (Throwable ignore) {
                }
                if (gpu != null) try {
                    gpu.close();
                } catch (Throwable ignore) {
                }
            });
        } catch (RuntimeException ignore) {
            // Already shut down by an earlier release(), which queued the close.
        }
        // Lets already queued jobs, including the close task, finish, and rejects new ones.
        worker.shutdown();
    }
}
