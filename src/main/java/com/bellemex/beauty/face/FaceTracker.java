/*
 * Runs MediaPipe face landmark detection on camera frames off the caller's thread and publishes
 * FaceData with quarter-resolution skin and region maps. submit copies a frame and hands it to one
 * worker thread, gated by busy so at most one analysis is queued or running while later frames are
 * dropped. The worker first loads a CPU landmarker, while a separate thread builds a GPU one and
 * queues the swap onto the worker, so swapping and closing never overlap detection. analyze flips
 * the frame, detects, maps landmarks back to frame coordinates, scales them by 0.25 and builds the
 * maps, sometimes publishing a geometry-only result first. release queues the close behind pending
 * work, then shuts the pool down.
 */
package com.bellemex.beauty.face;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.Delegate;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult;

import java.io.File;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * FaceTracker 在 MediaPipe FaceLandmarker（VIDEO 模式）外包一层单线程异步执行器。
 *
 * 分析进行中提交的新帧被丢弃，因此队列不会累积。landmarker 先在 CPU 上创建，
 * 同时在后台尝试创建 GPU delegate 版本，成功后切换过去。
 */
public final class FaceTracker {

    private static final String TAG = "BeautyFace";
    private static final String MODEL = "face_landmarker.task";

    /** 诊断开关：为 true 时定期把送入模型的帧写到外部文件目录。 */
    public static volatile boolean dumpProbe = false;

    /**
     * This single thread serialises model loading, landmarker swaps, analysis and closing, which
     * is why the scratch buffers and timestamps below are used without locking.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "beauty-face");
        t.setPriority(3);
        return t;
    });
    /**
     * Set by submit before queuing and cleared in the task's finally block, so it stays true from
     * acceptance until the analysis ends.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    private final AtomicBoolean released = new AtomicBoolean(false);

    /**
     * Null until the CPU load finishes, after a load failure, and after release. submit and
     * analyze both treat null as unavailable.
     */
    private volatile FaceLandmarker landmarker;
    private volatile boolean loading = true;
    private volatile FaceData latest;
    /**
     * Incremented only by a submit that won the busy gate, giving each accepted frame the next id
     * starting at 1.
     */
    private volatile long submitted;
    /** Worker-owned freshness state for placeholder suppression only. */
    private long lastCompleteFaceAtNanos;
    /** 最近一次 submit 时输入帧已过去的时长，供解算日志拆分耗时。 */
    private volatile long lastSubmitAgeMs;
    /**
     * Reused across frames and reallocated, together with rgbScratch (w*h*3 floats), only when the
     * frame size changes.
     */
    private Bitmap scratch;

    private byte[] flipped;
    private float[] rgbScratch;
    /**
     * The last timestamp passed to detectForVideo, kept so the next one can be forced strictly
     * higher.
     */
    private long lastTsMs;

    private volatile String unavailableReason;

    /** 在 worker 上加载 CPU 模型，并另起线程尝试 GPU 版本。 */
    public FaceTracker(Context ctx, int maxFaces, float minConf) {
        worker.execute(() -> load(ctx, maxFaces, minConf));
        // The GPU build runs on its own thread so CPU detection can start while the GPU build is
        // slow or fails.
        new Thread(() -> upgradeToGpu(ctx, maxFaces, minConf), "beauty-face-gpu").start();
    }

    /** 后台建 GPU delegate landmarker，就绪后交给工作线程替换。 */
    private void upgradeToGpu(Context ctx, int maxFaces, float minConf) {
        FaceLandmarker gpu;
        try {
            long t = System.nanoTime();
            gpu = createLandmarker(ctx, maxFaces, minConf, true);
            // A null result or any throwable leaves the CPU landmarker in place. GPU failures are
            // only logged at info level.
            if (gpu == null) {
                android.util.Log.i(TAG, "GPU 推理不可用,继续用 CPU");
                return;
            }
            android.util.Log.i(TAG, "GPU delegate 就绪,耗时 "
                    + ((System.nanoTime() - t) / 1_000_000) + "ms,切换推理后端");
        } catch (Throwable t) {
            android.util.Log.i(TAG, "GPU 推理建表失败,继续用 CPU: " + t.getMessage());
            return;
        }
        try {
            // 在 worker 上替换 → 不与检测并发，旧实例可安全释放。
            worker.execute(() -> {
                // Checked on the worker. After release, the GPU landmarker is closed here instead
                // of installed, because release's close task may already have run.
                if (released.get()) {
                    closeQuietly(gpu);
                    return;
                }
                // Swapping on the worker means no detectForVideo call is in flight. analyze reads
                // landmarker once into a local, so the old instance is closed only after the
                // previous frame has finished.
                FaceLandmarker old = landmarker;
                landmarker = gpu;
                closeQuietly(old);
            });
        } catch (RuntimeException e) {
            // release() 已关闭线程池 → 无人接手，自行关闭避免泄漏。
            closeQuietly(gpu);
        }
    }

    private static void closeQuietly(FaceLandmarker lm) {
        if (lm != null) {
            try {
                lm.close();
            } catch (Throwable ignored) {
            }
        }
    }

    private void load(Context ctx, int maxFaces, float minConf) {
        long t0 = System.nanoTime();
        try {
            // 先建 CPU 版本；GPU 版本由 upgradeToGpu 另行创建。
            landmarker = createLandmarker(ctx, maxFaces, minConf, false);
            ctxDir = ctx.getExternalFilesDir(null);
            android.util.Log.i(TAG, "人脸模型就绪,耗时 "
                    + ((System.nanoTime() - t0) / 1_000_000) + "ms"
                    + (landmarker == null ? "(失败)" : ""));
        } catch (Throwable t) {
            unavailableReason = String.valueOf(t.getMessage());
            android.util.Log.w(TAG, "人脸模型加载失败,形变与美妆将不可用: " + t.getMessage());
        } finally {
            // Cleared in finally so isLoading turns false whether loading succeeded, produced null
            // or threw.
            loading = false;
        }
    }

    /** 后台加载完成前为 true。 */
    public boolean isLoading() {
        return loading;
    }

    /** 仅当人脸模型可用时为 true。 */
    public boolean isAvailable() {
        return landmarker != null;
    }

    /** 加载异常信息；未出错时为 null（诊断）。 */
    public String unavailableReason() {
        return unavailableReason;
    }

    /**
     * 提交一帧 w×h RGBA 像素，在 worker 线程上检测并更新 {@link #latest}；
     * 已有分析在进行时丢弃本帧。
     */
    public void submit(byte[] rgba, int w, int h, long capturedAtNanos) {
        submit(rgba, w, h, capturedAtNanos, false);
    }

    /** 同 submit；mirrored=true 时像素不做上下翻转直接送入模型。 */
    public void submit(byte[] rgba, int w, int h, long capturedAtNanos, boolean mirrored) {
        // Frames arriving before the model is ready, or after release, are ignored without
        // touching busy.
        if (rgba == null || landmarker == null || released.get()) return;
        // 检测进行中则丢弃这一帧，队列永不累积。
        if (!busy.compareAndSet(false, true)) return;
        final long id = ++submitted;
        // 提交时输入帧已经过去的时长。
        lastSubmitAgeMs = (System.nanoTime() - capturedAtNanos) / 1_000_000;
        // 拷贝一份，调用方可继续复用缓冲。
        final byte[] copy = rgba.clone();
        try {
            worker.execute(() -> {
                try {
                    // A throwable publishes null, so readers see no result rather than an outdated
                    // one. busy is cleared in every case so the next frame can be accepted.
                    latest = analyze(copy, w, h, id, capturedAtNanos, mirrored);
                } catch (Throwable t) {
                    android.util.Log.w(TAG, "人脸解算失败: " + t.getMessage());
                    latest = null;
                } finally {
                    busy.set(false);
                }
            });
        } catch (RuntimeException e) {
            // release() 已关闭线程池: 没有 worker 重置 busy
            busy.set(false);
        }
    }

    /**
     * 构建 FaceLandmarker。{@code gpu}=true 用 GPU 委托；false = CPU。
     * 返回 null 表示失败。
     */
    private FaceLandmarker createLandmarker(Context ctx, int maxFaces, float minConf, boolean gpu) {
        try {
            BaseOptions.Builder base = BaseOptions.builder();
            // 优先使用读入内存的模型。
            java.nio.ByteBuffer modelBuf = readModel(ctx);
            // The buffer is a view of the shared in-memory copy. When reading the asset failed,
            // the model is loaded by asset path instead.
            if (modelBuf != null) {
                base.setModelAssetBuffer(modelBuf);
            } else {
                base.setModelAssetPath(MODEL); // 回退到 mmap
            }
            if (gpu) base.setDelegate(Delegate.GPU);
            // The face count is raised to at least 1.
            return FaceLandmarker.createFromOptions(ctx,
                    FaceLandmarker.FaceLandmarkerOptions.builder()
                            .setBaseOptions(base.build())
                            .setRunningMode(RunningMode.VIDEO)
                            .setNumFaces(Math.max(1, maxFaces))
                            // 检测、存在与跟踪三项阈值使用同一设定。
                            .setMinFaceDetectionConfidence(minConf)
                            .setMinFacePresenceConfidence(minConf)
                            .setMinTrackingConfidence(minConf)
                            .build());
        } catch (Throwable t) {
            // Only CPU failures are logged as errors and recorded as the reason. GPU failures
            // return null quietly for upgradeToGpu to handle.
            if (!gpu) android.util.Log.e(TAG, "landmarker 创建失败: " + t.getMessage());
            if (!gpu) unavailableReason = String.valueOf(t.getMessage());
            return null;
        }
    }

    // 模型字节缓存（直接内存）；readModel 每次返回独立位置的 duplicate() 视图。
    private static volatile java.nio.ByteBuffer modelCache;

    private static java.nio.ByteBuffer readModel(Context ctx) {
        try {
            java.nio.ByteBuffer cached = modelCache;
            if (cached == null) {
                try (java.io.InputStream in = ctx.getAssets().open(MODEL)) {
                    // The asset is read in 64 KiB chunks into a stream presized to 4 MiB. It is
                    // then copied into a direct buffer and flipped so that position 0 and the
                    // limit bound the model bytes.
                    java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream(4 << 20);
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
                    byte[] data = bos.toByteArray();
                    cached = java.nio.ByteBuffer.allocateDirect(data.length);
                    cached.put(data);
                    ((Buffer) cached).flip();
                    modelCache = cached;
                }
            }
            // duplicate shares the bytes but has its own position and limit, so each landmarker
            // reads the model from the start even when another tracker reuses the cache.
            return cached.duplicate();
        } catch (Throwable t) {
            android.util.Log.w(TAG, "模型读入内存失败,回退 mmap 路径: " + t.getMessage());
            return null;
        }
    }

    /** 最近一次分析结果。 */
    public FaceData latest() {
        return latest;
    }

    private FaceData analyze(byte[] px, int w, int h, long id, long capturedAtNanos, boolean mirrored) {
        final FaceLandmarker lm = landmarker;
        if (lm == null) return null;
        // The bitmap and the RGB scratch are rebuilt together, only when the frame size changes.
        if (scratch == null || scratch.getWidth() != w || scratch.getHeight() != h) {
            scratch = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            rgbScratch = new float[w * h * 3];
        }
        // 上下翻转行序。
        if (flipped == null || flipped.length != px.length) {
            flipped = new byte[px.length];
        }
        int row = w * 4;
        // Output row y is input row h-1-y. With h = 480, output row 0 copies input row 479.
        for (int y = 0; y < h; y++) {
            System.arraycopy(px, (h - 1 - y) * row, flipped, y * row, row);
        }
        // mirrored=true 时直接使用原始像素。
        byte[] inputPx = mirrored ? px : flipped;
        // The input must supply at least w*h*4 bytes to fill the ARGB_8888 bitmap.
        scratch.copyPixelsFromBuffer(java.nio.ByteBuffer.wrap(inputPx));
        // 可选诊断：把送入模型的帧写成 PPM。
        if (dumpProbe && (id % 60) == 1) {
            try {
                java.io.File f = new java.io.File(ctxDir, "faceprobe.ppm");
                try (java.io.OutputStream out = new java.io.BufferedOutputStream(new java.io.FileOutputStream(f))) {
                    out.write(("P6\n" + w + " " + h + "\n255\n").getBytes("US-ASCII"));
                    byte[] rgb = new byte[w * h * 3];
                    for (int p = 0, s = 0; p < w * h; p++, s += 4) {
                        rgb[p * 3] = inputPx[s];
                        rgb[p * 3 + 1] = inputPx[s + 1];
                        rgb[p * 3 + 2] = inputPx[s + 2];
                    }
                    out.write(rgb);
                }
                android.util.Log.i(TAG, "探针图已存 " + f.getAbsolutePath());
            } catch (Throwable ignored) {
            }
        }
        // 排队时间 = 从捕获到工作线程开始处理这帧的延迟。
        long tDetect = System.nanoTime();
        long queueMs = (tDetect - capturedAtNanos) / 1_000_000;
        List<Face> faces = new ArrayList<>();
        MPImage img = new BitmapImageBuilder(scratch).build();
        long ts = capturedAtNanos / 1_000_000; // VIDEO 模式要求时间戳严格递增
        // A frame captured in the same millisecond as the previous one, or earlier, gets last+1.
        // For example, 1000 then 1000 becomes 1000 then 1001.
        if (ts <= lastTsMs) ts = lastTsMs + 1;
        lastTsMs = ts;
        FaceLandmarkerResult res = lm.detectForVideo(img, ts);
        long tInfer = System.nanoTime();
        for (List<NormalizedLandmark> lms : res.faceLandmarks()) {
            float[] pts = new float[lms.size() * 2];
            for (int i = 0; i < lms.size(); i++) {
                // Landmarks arrive normalised to 0..1 and are scaled by the frame size. For
                // flipped input, y = 0.2 with h = 480 becomes (1 - 0.2) * 480 = 384.
                pts[2 * i] = lms.get(i).x() * w;
                // 输入经过上下翻转时，把 y 翻回原始帧坐标。
                pts[2 * i + 1] = (mirrored ? lms.get(i).y() : (1f - lms.get(i).y())) * h;
            }
            // Every face is given confidence 1.
            faces.add(new Face(pts, 1f));
        }
        // The mask is a quarter of the frame on each side but never under 32. For example, 640×480
        // gives 160×120, while a 100-pixel side still gives 32.
        final int cleanMaskWidth = Math.max(32, w / 4);
        final int cleanMaskHeight = Math.max(32, h / 4);
        final List<Face> cleanScaledFaces = new java.util.ArrayList<>(faces.size());
        for (Face f : faces) {
            cleanScaledFaces.add(f.scaled(0.25f, 0.25f));
        }
        final long cleanT = System.nanoTime();
        MaskBuilder.Geometry g0 = MaskBuilder.buildGeometry(cleanMaskWidth, cleanMaskHeight, cleanScaledFaces);
        RegionBuilder.Geometry r0 = RegionBuilder.buildGeometry(cleanMaskWidth, cleanMaskHeight, cleanScaledFaces);
        // 距上次得到完整人脸已有 1200ms 以上时，先发布只含几何的占位结果。
        boolean stale = (System.nanoTime() - lastCompleteFaceAtNanos) / 1_000_000L >= 1_200L;
        // A face seen again after at least 1200 ms without one gets a geometry-only FaceData
        // (fields null) published at once. The colour pass below still runs, and its returned
        // result replaces the placeholder.
        if (!cleanScaledFaces.isEmpty() && stale) {
            latest = new FaceData(cleanScaledFaces, g0.rgba, r0.rgba,
                cleanMaskWidth, cleanMaskHeight, id, capturedAtNanos);
            android.util.Log.i(TAG, "几何占位(重新捕获) 耗时=" + ((System.nanoTime() - cleanT) / 1_000_000) + "ms");
        }
        // 以 4 像素步长（与 1/4 掩码对齐）把原始像素采样为归一化 RGB。
        float[] cleanRgbScratch = rgbScratch;
        for (int my = 0; my < cleanMaskHeight; my++) {
            for (int mx = 0; mx < cleanMaskWidth; mx++) {
                // Sampling reads px, the unflipped frame, which matches landmark y values already
                // mapped back to frame coordinates. Coordinates are clamped, so masks wider than
                // w/4 reuse the last column or row.
                int srcOffset = (Math.min(h - 1, my * 4) * w + Math.min(w - 1, mx * 4)) * 4;
                int dstOffset = (my * cleanMaskWidth + mx) * 3;
                cleanRgbScratch[dstOffset] = (px[srcOffset] & 0xFF) / 255f;
                cleanRgbScratch[dstOffset + 1] = (px[srcOffset + 1] & 0xFF) / 255f;
                cleanRgbScratch[dstOffset + 2] = (px[srcOffset + 2] & 0xFF) / 255f;
            }
        }
        MaskBuilder.Fields cleanFields = new MaskBuilder.Fields();
        byte[] cleanMaskRgba = MaskBuilder.build(cleanRgbScratch, cleanMaskWidth, cleanMaskHeight,
                cleanScaledFaces, g0, cleanFields);
        byte[] cleanRegions = RegionBuilder.build(cleanRgbScratch, cleanMaskWidth, cleanMaskHeight,
                cleanScaledFaces, r0);
        // Every 30th id (1, 31, 61 and so on) logs timings. Skin coverage counts mask pixels whose
        // first byte exceeds 128, as an integer percentage.
        if ((id % 30) == 1) {
            int sk = 0, px_cnt = cleanMaskWidth * cleanMaskHeight;
            for (int i = 0; i < px_cnt; i++) if ((cleanMaskRgba[i * 4] & 0xFF) > 128) sk++;
            long done = System.nanoTime();
            // 排队 + 推理 + mask 的分段耗时与总延迟。
            android.util.Log.i(TAG, "解算 #" + id + " 人脸=" + faces.size()
                + " 皮肤覆盖=" + (sk * 100 / px_cnt) + "%"
                + " 检测=" + w + "x" + h + " mask=" + cleanMaskWidth + "x" + cleanMaskHeight
                + " 抓取→开算=" + queueMs + "ms(递进来时已旧 " + lastSubmitAgeMs + "ms"
                    + " + 门口等 " + Math.max(0, queueMs - lastSubmitAgeMs) + "ms)"
                + " 推理=" + ((tInfer - tDetect) / 1_000_000) + "ms"
                + " mask=" + ((done - tInfer) / 1_000_000) + "ms"
                + " 算完总龄=" + ((done - capturedAtNanos) / 1_000_000) + "ms");
        }
        // 记录最近一次检测到人脸的时刻。
        if (!cleanScaledFaces.isEmpty()) {
            // Feeds the staleness test on the next frame; frames without faces leave it unchanged.
            lastCompleteFaceAtNanos = System.nanoTime();
        }
        return new FaceData(cleanScaledFaces, cleanMaskRgba, cleanRegions,
                cleanMaskWidth, cleanMaskHeight, id, capturedAtNanos, cleanFields);
    }

    /**
     * Set by load once the landmarker is built; the probe writes its file here.
     */
    private File ctxDir;

    /**
     * 关闭 worker 线程池并释放 landmarker。重复调用无效果。
     */
    public void release() {
        if (!released.compareAndSet(false, true)) return;
        // 在 worker 上关闭 landmarker（排在已提交任务之后），再停止接收新任务。
        worker.execute(() -> {
            FaceLandmarker lm = landmarker;
            // A null landmarker makes analyze return null from here on.
            landmarker = null;
            if (lm != null) {
                try {
                    lm.close();
                } catch (Throwable ignored) {
                }
            }
        });
        // After shutdown, later execute calls throw. submit catches this to clear busy, and
        // upgradeToGpu catches it to close the GPU landmarker.
        worker.shutdown();
        latest = null;
    }
}
