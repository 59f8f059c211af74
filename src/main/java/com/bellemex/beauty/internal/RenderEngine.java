/*
 * Implements both the public beauty API and the makeup controller. Setters run on any thread and
 * store state under the instance lock; process runs on the GL thread and renders each frame from a
 * snapshot of that state. Face geometry arrives asynchronously: at the tracker rate, a probe image
 * is read back and fed either to the face tracker or to one background worker running the
 * same-frame model. Later frames use the newest result after flow propagation, smoothing and
 * motion prediction. Errors go to the listener and make process return its input texture; after
 * release it always does.
 */
package com.bellemex.beauty.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import com.bellemex.beauty.BeautyConfig;
import com.bellemex.beauty.BeautyEngine;
import com.bellemex.beauty.BeautyError;
import com.bellemex.beauty.BeautyListener;
import com.bellemex.beauty.BeautyStats;
import com.bellemex.beauty.MakeupController;
import com.bellemex.beauty.MakeupLook;
import com.bellemex.beauty.Param;
import com.bellemex.beauty.PerformanceGovernor;
import com.bellemex.beauty.Preset;
import com.bellemex.beauty.StickerPack;
import com.bellemex.beauty.face.CanonicalFace;
import com.bellemex.beauty.face.Face;
import com.bellemex.beauty.face.FaceData;
import com.bellemex.beauty.face.FaceTracker;
import com.bellemex.beauty.face.FlowPropagator;
import com.bellemex.beauty.face.FlowTrace;
import com.bellemex.beauty.face.LandmarkSmoother;
import com.bellemex.beauty.face.Landmarks;
import com.bellemex.beauty.face.MaskBuilder;
import com.bellemex.beauty.face.MotionPredictor;
import com.bellemex.beauty.face.RegionBuilder;
import com.bellemex.beauty.face.SameFrameTracker;
import com.bellemex.beauty.face.SegOcclusion;
import com.bellemex.beauty.face.SimilarityFit;
import com.bellemex.beauty.face.TemporalReshape;
import com.bellemex.beauty.face.WarpMesh;
import com.bellemex.beauty.gl.GlUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 美颜引擎本体：参数状态（任意线程）+ GL 线程上的渲染管线与人脸跟踪。
 *
 * <p>每帧：GL 状态存档 → 取最新人脸（MediaPipe 跟踪或同帧 Face Mesh），光流/眼位推到当前帧、平滑、
 * 运动预测 → 掩码随姿态重摆 → 形变网格、妆容、贴纸 → {@link Pipeline#render} → 截人脸探针回读，
 * 喂跟踪器与宿主 → GL 状态恢复。{@link PerformanceGovernor} 按耗时逐级关功能。
 */
public final class RenderEngine implements BeautyEngine, MakeupController {
    private static final String TAG = "BeautyEngine";
    /**
     * Array sizes follow the enum lengths, and every per-parameter or per-track array is indexed
     * by ordinal.
     */
    private static final int PARAMS = Param.values().length;
    private static final int ITEMS = MakeupController.Item.values().length;
    /** 外部送帧（submitFaceFrame）只在引擎自己的探针这么久没来时才用。 */
    private static final long PROBE_STALE_NANOS = 500_000_000L;

    private final Context ctx;
    private final BeautyConfig config;

    // ── 参数状态（this 为锁）──
    private final float[] values = new float[PARAMS];
    private final float[] makeupIntensity = new float[ITEMS];
    private final int[] makeupColor = new int[ITEMS];
    private final String[] makeupAsset = new String[ITEMS];
    /**
     * filterStyle, effect and background hold "none" rather than null when unset.
     */
    private String filterStyle = "none";
    private float filterIntensity;
    private final List<String> stickers = new ArrayList<>();
    /**
     * Start time (nanoTime) of each active sticker, used for animation timing; it is added and
     * removed together with the stickers list.
     */
    private final Map<String, Long> stickerSince = new HashMap<>();
    private String effect = "none";
    private String background = "none";
    /**
     * enabled, released, sameFrame and listener are volatile because the GL thread reads them
     * without the lock.
     */
    private volatile boolean enabled = true;
    private volatile boolean released;
    private volatile boolean sameFrame;
    private volatile BeautyListener listener;

    // ── 诊断 ──
    private volatile boolean stageDiagnostics;
    private volatile int stageInterval = 90;
    private volatile boolean passTiming;

    // ── GL 线程 ──
    private Pipeline pipeline;
    /**
     * Saves host GL state before each frame; process restores it in its finally block.
     */
    private final GlStateGuard guard = new GlStateGuard();
    private final PerformanceGovernor governor;
    /**
     * Set once the pipeline fails to initialise; from then on every frame passes through.
     */
    private boolean glFailed;
    private int frames;
    private long statsFrames;
    /**
     * Starts at -1 so the first frame always reports a face count, even when it is 0.
     */
    private int lastFaceCount = -1;
    /**
     * Times probe captures. lastEngineProbeNanos, which is volatile because submitFaceFrame reads
     * it on another thread, marks when a GL probe last returned pixels.
     */
    private long lastProbeNanos;
    /**
     * Reused top-row-first copy of the latest probe frame; it is reallocated only when the frame
     * size changes.
     */
    private byte[] upright;
    private int bgMaskTex;
    /**
     * Starts at -1 to force the first segmentation mask to upload.
     */
    private int bgMaskVersion = -1;
    private byte[] bgMaskRgba;
    private final Map<String, StickerPack> packs = new HashMap<>();
    /**
     * Sticker ids that failed to load, so loading and the error report happen once per id.
     */
    private final java.util.Set<String> badPacks = new java.util.HashSet<>();

    // ── 人脸 ──
    private final Object faceLock = new Object();
    private volatile FaceTracker tracker;
    /**
     * Created and used only on sameWorker's thread.
     */
    private SameFrameTracker sameTracker;
    private boolean sameTrackerFailed;
    /**
     * A single low-priority thread runs the same-frame model, so at most one solve is in flight.
     */
    private final ExecutorService sameWorker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "beauty-sameframe");
        t.setPriority(3);
        return t;
    });
    /**
     * True while a same-frame solve is queued or running; probe frames that arrive meanwhile are
     * dropped.
     */
    private final AtomicBoolean sameBusy = new AtomicBoolean();
    private volatile FaceData sameLatest;
    /**
     * Id of each same-frame solve, used as the frame number of its FaceData.
     */
    private long sameSeq;
    private final FlowPropagator flow = new FlowPropagator();
    private final LandmarkSmoother smoother = new LandmarkSmoother();
    private final MotionPredictor predictor = new MotionPredictor();
    private final TemporalReshape reshape = new TemporalReshape();
    private final SimilarityFit poseFit = new SimilarityFit();
    private final MaskBuilder.ReposeScratch reposeScratch = new MaskBuilder.ReposeScratch();
    private SegOcclusion seg;
    /**
     * Segmentation is attempted once; after a failure, seg stays null.
     */
    private boolean segTried;
    private volatile long lastEngineProbeNanos;

    public RenderEngine(Context ctx, BeautyConfig config) {
        // Holds the application context where one exists, so the engine's lifetime is not tied to
        // the caller's context.
        this.ctx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        this.config = config;
        int fps;
        switch (config.quality) {
            case HIGH: fps = 24; break;
            case POWER_SAVE: fps = 15; break;
            default: fps = 30; break;
        }
        governor = new PerformanceGovernor(fps);
    }

    // ─────────────────────────── 诊断开关 ───────────────────────────

    public void enableStageDiagnostics(boolean on, int intervalFrames) {
        stageDiagnostics = on;
        // Intervals below 1 are raised to 1, i.e. every frame.
        stageInterval = Math.max(1, intervalFrames);
    }

    public void enablePassTiming(boolean on) {
        passTiming = on;
    }

    // ─────────────────────────── 参数 API ───────────────────────────

    @Override public boolean isEnabled() { return enabled; }

    @Override public void setEnabled(boolean enabled) { this.enabled = enabled; }

    @Override public void setSameFrameGeometry(boolean sameFrame) { this.sameFrame = sameFrame; }

    /**
     * Values are clamped to 0..1; e.g. 1.3 is stored as 1.
     */
    @Override public synchronized void set(Param p, float v) { values[p.ordinal()] = clamp(v); }

    @Override public synchronized float get(Param p) { return values[p.ordinal()]; }

    @Override public void applyPreset(Preset preset) {
        // presetValues returns a copy and is built outside the lock; an unknown or null preset
        // gives all zeros.
        float[] v = presetValues(preset);
        synchronized (this) {
            System.arraycopy(v, 0, values, 0, PARAMS);
        }
    }

    @Override public synchronized void setEffect(String preset) {
        effect = preset == null || preset.isEmpty() ? "none" : preset;
    }

    @Override public synchronized String effect() { return effect; }

    @Override public synchronized void setFilter(String style, float intensity) {
        // Intensity is stored unclamped here and is clamped when a frame reads it.
        filterStyle = style == null ? "none" : style;
        filterIntensity = intensity;
    }

    @Override public synchronized String filterStyle() { return filterStyle; }

    @Override public synchronized float filterIntensity() { return filterIntensity; }

    @Override public synchronized void setSticker(String id) {
        // Replaces any current stickers with at most one and restarts its timer.
        stickers.clear();
        stickerSince.clear();
        if (id != null && !id.isEmpty()) {
            stickers.add(id);
            stickerSince.put(id, System.nanoTime());
        }
    }

    @Override public synchronized List<String> stickers() { return new ArrayList<>(stickers); }

    @Override public synchronized boolean toggleSticker(String id) {
        // Toggling an active id removes it and returns false; otherwise the id is appended with a
        // fresh start time and true is returned.
        if (stickers.remove(id)) {
            stickerSince.remove(id);
            return false;
        }
        stickers.add(id);
        stickerSince.put(id, System.nanoTime());
        return true;
    }

    @Override public synchronized String sticker() { return stickers.isEmpty() ? null : stickers.get(0); }

    @Override public MakeupController makeup() { return this; }

    @Override public synchronized void setBackground(String bg) {
        background = bg == null || bg.isEmpty() ? "none" : bg;
    }

    @Override public synchronized String background() { return background; }

    @Override public void setListener(BeautyListener listener) { this.listener = listener; }

    // ── MakeupController ──

    /** asset 为 null 时沿用该轨已有的样式（滑杆只改强度）。 */
    @Override public synchronized void set(Item item, String asset, float intensity) {
        int i = item.ordinal();
        // Intensity is clamped to 0..1; the colour is left as it is.
        makeupIntensity[i] = clamp(intensity);
        if (asset != null) makeupAsset[i] = asset;
    }

    @Override public synchronized void clear(Item item) {
        int i = item.ordinal();
        makeupIntensity[i] = 0f;
        makeupColor[i] = 0;
        makeupAsset[i] = null;
    }

    @Override public synchronized void clearAll() {
        for (Item it : Item.values()) clear(it);
    }

    @Override public synchronized void setColor(Item item, int argb, float intensity) {
        int i = item.ordinal();
        makeupColor[i] = argb;
        makeupIntensity[i] = clamp(intensity);
    }

    @Override public synchronized float intensityOf(Item item) { return makeupIntensity[item.ordinal()]; }

    @Override public synchronized String assetOf(Item item) { return makeupAsset[item.ordinal()]; }

    @Override public synchronized int colorOf(Item item) { return makeupColor[item.ordinal()]; }

    @Override public synchronized void applyLook(MakeupLook look) {
        // Clearing first means any track the look does not list ends with zero intensity, no
        // colour and no style.
        clearAll();
        Object[][] tracks = lookTracks(look);
        for (Object[] t : tracks) {
            Item it = (Item) t[0];
            int i = it.ordinal();
            // Each row is {Item, style, ARGB, intensity}; intensities are taken as given, without
            // clamping.
            makeupAsset[i] = (String) t[1];
            makeupColor[i] = (Integer) t[2];
            makeupIntensity[i] = (Float) t[3];
        }
    }

    // ─────────────────────────── 人脸输入 ───────────────────────────

    @Override public void submitEyes(float leftEyeX, float leftEyeY, float rightEyeX, float rightEyeY,
                                     int frameW, int frameH, long seq) {
        // Eye positions go both to the flow propagator and to the FlowTrace diagnostics.
        flow.submitEyes(leftEyeX, leftEyeY, rightEyeX, rightEyeY, frameW, frameH, seq);
        FlowTrace.setEyes(leftEyeX, leftEyeY, rightEyeX, rightEyeY, frameW, frameH);
    }

    /**
     * 宿主送来的 NV21 帧（w×h，亮度在前、VU 交错在后）。只在引擎自己的 GL 探针停了（未渲染）时
     * 转成 RGBA 喂跟踪器，免得两路不同步的帧交替进跟踪器。
     */
    @Override public void submitFaceFrame(byte[] nv21, int w, int h, long seq) {
        // Rejects input shorter than w·h·3/2 bytes, which is the NV21 size of a full luma plane
        // plus a half-height interleaved chroma plane.
        if (released || nv21 == null || w <= 0 || h <= 0 || nv21.length < w * h * 3 / 2) return;
        // If the engine's own GL probe delivered pixels within the last 500 ms, host frames are
        // ignored, so only one source feeds the tracker.
        if (System.nanoTime() - lastEngineProbeNanos < PROBE_STALE_NANOS) return;
        // 缩到长边不超过 448，行序翻成 GL 序（底行在前），与 GL 探针同一约定
        int step = Math.max(1, (Math.max(w, h) + 447) / 448);
        int ow = w / step, oh = h / step;
        byte[] rgba = new byte[ow * oh * 4];
        for (int y = 0; y < oh; y++) {
            int sy = y * step;
            // Output row y is written to row oh−1−y, so the buffer starts with the bottom row,
            // like a GL readback.
            int dstRow = (oh - 1 - y) * ow * 4;
            for (int x = 0; x < ow; x++) {
                int sx = x * step;
                int yy = nv21[sy * w + sx] & 0xFF;
                // The chroma plane follows the luma plane; row sy/2 holds w bytes of V,U pairs,
                // one pair per two pixel columns. sx & ~1 picks the pair's V byte, and U follows
                // it.
                int uvIndex = w * h + (sy / 2) * w + (sx & ~1);
                int v = (nv21[uvIndex] & 0xFF) - 128, u = (nv21[uvIndex + 1] & 0xFF) - 128;
                // BT.601 YUV-to-RGB conversion with V and U centred on 128, clamped to 0..255.
                int r = clampByte(yy + (int) (1.402f * v));
                int g = clampByte(yy - (int) (0.344f * u + 0.714f * v));
                int b = clampByte(yy + (int) (1.772f * u));
                int o = dstRow + x * 4;
                rgba[o] = (byte) r; rgba[o + 1] = (byte) g; rgba[o + 2] = (byte) b; rgba[o + 3] = (byte) 0xFF;
            }
        }
        // Stamped with the conversion time; fromGl=false keeps the frame from being sent back to
        // the host.
        feedFace(rgba, ow, oh, System.nanoTime(), false);
    }

    // ─────────────────────────── 处理 ───────────────────────────

    @Override public int process(int extSurfaceTexId, int texWidth, int texHeight, float[] stMatrix) {
        // 输入须为 2D 纹理（宿主已把相机帧画正）；stMatrix 不参与。
        if (released || !enabled || extSurfaceTexId <= 0 || texWidth <= 0 || texHeight <= 0) {
            // A disabled or released engine, or an invalid texture, passes the input texture
            // straight through.
            return extSurfaceTexId;
        }
        long start = System.nanoTime();
        // The governor hears about every frame before the passthrough check, but about work time
        // only for frames that are rendered.
        governor.onFrame(start);
        if (governor.passthrough() || glFailed) return extSurfaceTexId;
        // Host GL state is saved before any pipeline work and restored in finally, whichever path
        // returns.
        guard.save();
        try {
            if (pipeline == null) pipeline = new Pipeline(ctx);
            if (!pipeline.init()) {
                // A failed init is permanent: glFailed makes every later frame pass through, and
                // the error is reported once with passthrough=true.
                glFailed = true;
                report(BeautyError.Code.SHADER_COMPILE_FAILED, pipeline.failure(), true);
                return extSurfaceTexId;
            }
            int out = renderFrame(extSurfaceTexId, texWidth, texHeight, start);
            governor.onWork((System.nanoTime() - start) / 1e6f);
            return out;
        } catch (OutOfMemoryError e) {
            report(BeautyError.Code.OUT_OF_MEMORY, String.valueOf(e.getMessage()), false);
            return extSurfaceTexId;
        } catch (Throwable t) {
            Log.e(TAG, "渲染异常", t);
            report(BeautyError.Code.RENDER_EXCEPTION, String.valueOf(t.getMessage()), false);
            return extSurfaceTexId;
        } finally {
            guard.restore();
        }
    }

    private int renderFrame(int tex, int w, int h, long now) {
        float[] vals;
        float[] mkI = new float[ITEMS];
        int[] mkC = new int[ITEMS];
        String[] mkA = new String[ITEMS];
        String filter, fx, bg;
        float filterAmt;
        String[] stickerIds;
        long[] stickerStart;
        // Everything the frame needs is copied under the lock, so setters on other threads cannot
        // change values mid-frame.
        synchronized (this) {
            vals = values.clone();
            System.arraycopy(makeupIntensity, 0, mkI, 0, ITEMS);
            System.arraycopy(makeupColor, 0, mkC, 0, ITEMS);
            System.arraycopy(makeupAsset, 0, mkA, 0, ITEMS);
            filter = filterStyle; filterAmt = filterIntensity; fx = effect; bg = background;
            stickerIds = stickers.toArray(new String[0]);
            stickerStart = new long[stickerIds.length];
            for (int i = 0; i < stickerIds.length; i++) {
                Long s = stickerSince.get(stickerIds[i]);
                // A sticker with no recorded start is treated as starting this frame.
                stickerStart[i] = s == null ? now : s;
            }
        }
        StageProbe probe = pipeline.probe;
        probe.setDiagnostics(stageDiagnostics, stageInterval);
        probe.setTiming(passTiming);
        pipeline.setStatsScale(governor.statsDownscale());
        pipeline.setFilter(GradeLut.styleIndex(filter), clamp(filterAmt));
        pipeline.setEffect(effectMode(fx), 1f);
        // Blemish removal is zeroed in the local copy only, when the governor turns it off; the
        // stored setting is kept.
        if (!governor.blemishEnabled()) vals[Param.BLEMISH.ordinal()] = 0f;

        // ── 人脸：最新解算 → 推到当前帧 → 平滑 + 预测 → 掩码重摆 ──
        FaceData face = sameFrame ? sameLatest : (tracker != null ? tracker.latest() : null);
        FaceData liveData = null;
        float[] livePts = null;            // 掩码空间
        if (face != null && face.hasFace()) {
            livePts = livePoints(face, now);
            liveData = reposed(face, livePts);
        } else {
            // With no face, the smoother and predictor are reset so the next face starts without
            // history.
            smoother.reset();
            predictor.reset();
        }
        int faceCount = face == null ? 0 : face.faces.size();
        // The listener is told only when the count changes, which includes the first frame because
        // lastFaceCount starts at -1.
        if (faceCount != lastFaceCount) {
            lastFaceCount = faceCount;
            BeautyListener l = listener;
            if (l != null) l.onFaceCountChanged(faceCount);
        }
        float[] pos = null;                // 渲染像素
        Face renderFace = null;
        if (livePts != null) {
            // Live points are in the face data's mask space; e.g. a 112-wide mask and a 448-wide
            // texture give sx = 4.
            float sx = (float) w / face.width, sy = (float) h / face.height;
            pos = new float[livePts.length];
            for (int i = 0; i < livePts.length / 2; i++) {
                pos[2 * i] = livePts[2 * i] * sx;
                pos[2 * i + 1] = livePts[2 * i + 1] * sy;
            }
            // Only the first face drives rendering.
            renderFace = new Face(pos, face.faces.get(0).confidence);
        }

        // ── 形变 ──
        float[] gains = new float[WarpMesh.ITEM_COUNT];
        // Warp gains are the WarpMesh.ITEM_COUNT parameters that follow THIN_FACE in Param order,
        // each scaled by the predictor's reshape factor.
        int base = Param.THIN_FACE.ordinal();
        float reshapeScale = predictor.reshapeScale();
        for (int i = 0; i < gains.length; i++) gains[i] = vals[base + i] * reshapeScale;
        // step runs every frame and is told whether reshaping is active this frame. Its output,
        // not the raw gains, decides whether a mesh is built.
        float[] smoothGains = reshape.step(gains, renderFace != null && governor.reshapeEnabled());
        WarpMesh.Mesh mesh = null;
        if (renderFace != null && WarpMesh.anyActive(smoothGains)) {
            mesh = WarpMesh.build(renderFace, w, h, smoothGains, CanonicalFace.get(ctx));
        }

        // ── 妆容 + 贴纸 ──
        SegOcclusion so = seg;
        // All makeup is scaled to zero when the governor disables it or there is no face, which
        // makes every track skip in MakeupPass.
        float mkScale = governor.makeupEnabled() && renderFace != null ? predictor.makeupScale() : 0f;
        for (int i = 0; i < ITEMS; i++) mkI[i] *= mkScale;
        if (so != null) {
            // Lip and brow strength are scaled by the segmentation's visibility factors.
            mkI[Item.LIPSTICK.ordinal()] *= so.lipVisible();
            mkI[Item.EYEBROW.ordinal()] *= so.browVisible();
        }
        int lip = mkC[Item.LIPSTICK.ordinal()];
        float lr = ((lip >> 16) & 0xFF) / 255f, lg = ((lip >> 8) & 0xFF) / 255f, lb = (lip & 0xFF) / 255f;
        // Luma of the lipstick colour with BT.601 weights. The spec receives (B−Y)·0.564 and
        // (R−Y)·0.713, which are the colour's Cb and Cr offsets.
        float ly = 0.299f * lr + 0.587f * lg + 0.114f * lb;
        Pipeline.MakeupSpec spec = new Pipeline.MakeupSpec(pos, renderFace, CanonicalFace.get(ctx),
                mkI, mkC, mkA, (lb - ly) * 0.564f, (lr - ly) * 0.713f, glossOf(mkA[Item.LIPSTICK.ordinal()]));
        if (stickerIds.length > 0) {
            List<StickerPack> ps = new ArrayList<>();
            List<Float> alphas = new ArrayList<>();
            // elapsed ends as the longest time since any loaded sticker started, in milliseconds.
            long elapsed = 0;
            for (int i = 0; i < stickerIds.length; i++) {
                StickerPack p = pack(stickerIds[i]);
                // Packs that fail to load are left out, so stickers and stickerAlphas stay the
                // same length.
                if (p == null) continue;
                ps.add(p);
                alphas.add(triggerAlpha(p.trigger, pos));
                elapsed = Math.max(elapsed, (now - stickerStart[i]) / 1_000_000L);
            }
            spec.stickers = ps.toArray(new StickerPack[0]);
            spec.stickerAlphas = new float[alphas.size()];
            for (int i = 0; i < alphas.size(); i++) spec.stickerAlphas[i] = alphas.get(i);
            spec.stickerElapsedMs = elapsed;
        }

        // ── 背景虚化：分割出的人像 mask ──
        boolean blur = "blur".equals(bg);
        // Segmentation starts only when blur, lipstick or brow needs it; the lip and brow checks
        // use the intensities already scaled above.
        if (blur || mkI[Item.LIPSTICK.ordinal()] > 0f || mkI[Item.EYEBROW.ordinal()] > 0f) ensureSeg();
        if (so != null) so.setMaskEnabled(blur);
        if (blur && so != null && so.personMask() != null) {
            // The mask is uploaded only when the segmenter reports a new version.
            if (so.maskVersion() != bgMaskVersion) {
                byte[] m = so.personMask();
                int n = m.length;
                // The RGBA buffer is reused while the mask size stays the same.
                if (bgMaskRgba == null || bgMaskRgba.length != n * 4) bgMaskRgba = new byte[n * 4];
                for (int i = 0; i < n; i++) {
                    bgMaskRgba[i * 4] = m[i]; bgMaskRgba[i * 4 + 1] = m[i];
                    bgMaskRgba[i * 4 + 2] = m[i]; bgMaskRgba[i * 4 + 3] = (byte) 0xFF;
                }
                // The mask is taken to be square: n = 65536 gives a 256×256 texture.
                int side = (int) Math.round(Math.sqrt(n));
                bgMaskTex = GlUtil.uploadRgba(bgMaskTex, side, side, bgMaskRgba);
                bgMaskVersion = so.maskVersion();
            }
            float[] uv = so.maskUvTransform();
            pipeline.setBackground(true, bgMaskTex, uv[0], uv[1], uv[2], uv[3]);
        } else {
            // Identity scale and zero offset are used when blur is off or no mask is ready.
            pipeline.setBackground(false, 0, 1f, 1f, 0f, 0f);
        }

        int out = pipeline.render(tex, w, h, vals, true, governor.sharpenEnabled(), liveData, mesh, spec);

        // ── 人脸探针：按跟踪频率截一张，回读晚一帧 ──
        long interval = 1_000_000_000L / Math.max(1, config.trackerFps);
        // Probes are taken at config.trackerFps; at 15, one every 66.7 ms of frame time.
        if (now - lastProbeNanos >= interval) {
            lastProbeNanos = now;
            pipeline.captureFaceProbe(tex, w, h);
            byte[] probeFrame = pipeline.takeFaceProbeFrame();
            if (probeFrame != null) {
                // Recorded only when pixels actually arrived, so host NV21 frames stay off while
                // GL probes keep coming.
                lastEngineProbeNanos = System.nanoTime();
                feedFace(probeFrame, pipeline.faceProbeWidth(), pipeline.faceProbeHeight(),
                        pipeline.faceProbeCapturedAtNanos(), true);
            }
        }
        emitStats(faceCount);
        return out;
    }

    /** 当前帧的人脸点（掩码空间）：光流/眼位推到当前帧 → One-Euro 平滑 → 运动预测补偿龄期。 */
    private float[] livePoints(FaceData face, long now) {
        // Only the first face goes through flow, smoothing and prediction.
        Face f = face.faces.get(0);
        float[] pts = null;
        float[] flowPts = flow.latestPoints();
        // Flow points are used only if they were computed for this exact face frame and have the
        // same point count.
        if (flowPts != null && flow.latestFaceFrame() == face.frame && flowPts.length == f.pts.length) {
            pts = flowPts;
        } else {
            float[] comp = new float[f.pts.length];
            if (flow.eyeCompensateNow(face, now, comp, null)) pts = comp;
        }
        // Falls back to the raw solved points when neither flow nor eye compensation applies.
        if (pts == null) pts = f.pts;
        pts = smoother.filter(pts, now, 1f);
        float[] box = new Face(pts, 1f).bbox();
        // The predictor observes the smoothed points' bounding-box centre and width.
        float cx = (box[0] + box[2]) * 0.5f, cy = (box[1] + box[3]) * 0.5f;
        predictor.observe(face.frame, pts, cx, cy, box[2] - box[0], face.capturedAtNanos);
        // The shift for the face's age is applied equally to every point.
        float[] shift = predictor.shift(face.ageMs());
        if (shift[0] != 0f || shift[1] != 0f) {
            float[] moved = new float[pts.length];
            for (int i = 0; i < pts.length / 2; i++) {
                moved[2 * i] = pts[2 * i] + shift[0];
                moved[2 * i + 1] = pts[2 * i + 1] + shift[1];
            }
            pts = moved;
        }
        return pts;
    }

    /**
     * 掩码随当前姿态重摆：拟合解算时→当前的相似变换，皮肤掩码在 CPU 上重摆（MaskBuilder.repose），
     * 分区图用逆变换在着色器里采样。解算结果只含几何（占位）时两者都走逆变换。
     */
    private FaceData reposed(FaceData face, float[] livePts) {
        Face anchor = face.faces.get(0);
        // Mask shift is zeroed every frame; only the similarity transforms carry the repose.
        pipeline.setMaskShift(0f, 0f);
        // If the fit fails, both transforms are set to identity and the solved data is used
        // unchanged.
        if (!poseFit.fit(anchor.pts, livePts, null)) {
            pipeline.setMaskSimilarity(1f, 0f, 0f, 0f);
            pipeline.setRegionsSimilarity(1f, 0f, 0f, 0f);
            return face;
        }
        float[] c = poseFit.coefficients();
        float a = c[0], b = c[1], tx = c[2], ty = c[3];
        // Coefficients are read as a scale-rotation (a, b) plus a translation (tx, ty). The
        // inverse scale-rotation is (a, −b)/(a²+b²), with the denominator floored at 1e-6 to avoid
        // division by zero.
        float det = Math.max(a * a + b * b, 1e-6f);
        // 逆变换（像素），平移再换成 UV
        float ia = a / det, ib = -b / det;
        // The inverse translation is the inverse scale-rotation applied to −(tx, ty); e.g. a = 1,
        // b = 0, tx = 10 gives itx = −10, which is then divided by the mask size to become UV.
        float itx = -(ia * tx - ib * ty), ity = -(ib * tx + ia * ty);
        pipeline.setRegionsSimilarity(ia, ib, itx / face.width, ity / face.height);
        // Without fields or a mask there is nothing to rebuild on the CPU, so the skin mask is
        // also sampled through the inverse transform.
        if (face.fields == null || face.mask == null) {
            pipeline.setMaskSimilarity(ia, ib, itx / face.width, ity / face.height);
            return face;
        }
        // The face list is copied so the tracker's data is not changed; only face 0 gets the live
        // points.
        List<Face> live = new ArrayList<>(face.faces);
        live.set(0, new Face(livePts, anchor.confidence));
        byte[] mask = MaskBuilder.repose(face.fields, live, c, reposeScratch);
        // The rebuilt mask already matches the live pose, so its sampling transform is identity.
        pipeline.setMaskSimilarity(1f, 0f, 0f, 0f);
        return new FaceData(live, mask, face.regions, face.width, face.height, face.frame,
                face.capturedAtNanos, face.fields);
    }

    /**
     * 把一张探针帧（RGBA，GL 行序：底行在前）交给跟踪器、光流、语义分割与宿主。
     * fromGl=true 时它来自引擎自己的回读。
     */
    private void feedFace(byte[] rgba, int w, int h, long capturedAtNanos, boolean fromGl) {
        byte[] forHost;
        // faceLock serialises GL-thread feeds and host frames from submitFaceFrame, which share
        // upright, the tracker and the flow state.
        synchronized (faceLock) {
            forHost = feedFaceLocked(rgba, w, h, capturedAtNanos, fromGl);
        }
        BeautyListener l = listener;
        // The host callback runs outside the lock, with the timestamp in microseconds.
        if (l != null && forHost != null) l.onFaceProbeFrame(forHost, w, h, capturedAtNanos / 1000L);
    }

    /** 返回给宿主的正向帧（仅 GL 探针），否则 null。 */
    private byte[] feedFaceLocked(byte[] rgba, int w, int h, long capturedAtNanos, boolean fromGl) {
        int row = w * 4;
        // upright holds the same frame with the top row first, for consumers that expect image row
        // order.
        if (upright == null || upright.length != rgba.length) upright = new byte[rgba.length];
        for (int y = 0; y < h; y++) System.arraycopy(rgba, (h - 1 - y) * row, upright, y * row, row);
        if (sameFrame) {
            trackSameFrame(upright, w, h, capturedAtNanos);
        } else {
            // The tracker is created on the first feed, with config.maxFaces and 0.5.
            if (tracker == null) tracker = new FaceTracker(ctx, config.maxFaces, 0.5f);
            // The tracker receives GL row order (bottom row first); the same-frame model receives
            // upright.
            tracker.submit(rgba, w, h, capturedAtNanos);
        }
        FaceData face = sameFrame ? sameLatest : (tracker != null ? tracker.latest() : null);
        flow.submit(rgba, w, h, capturedAtNanos, face);
        SegOcclusion so = seg;
        if (so != null && face != null && face.hasFace()) {
            float[] p = face.faces.get(0).pts;
            float[] up = new float[p.length];
            float sx = (float) w / face.width, sy = (float) h / face.height;
            for (int i = 0; i < p.length / 2; i++) {
                up[2 * i] = p[2 * i] * sx;
                // Points are scaled from mask space to probe pixels and flipped vertically into
                // upright order for the segmenter.
                up[2 * i + 1] = h - p[2 * i + 1] * sy;
            }
            so.submit(upright, w, h, up);
        }
        // The host gets a clone because upright is reused by the next feed.
        return fromGl ? upright.clone() : null;
    }

    /** 同帧几何：Face Mesh 在后台线程解算，结果按 FaceTracker 的约定（1/4 掩码空间、GL 行序）出 FaceData。 */
    private void trackSameFrame(byte[] uprightRgba, int w, int h, long capturedAtNanos) {
        if (sameTrackerFailed) return;
        // Only one solve runs at a time; frames that arrive while one is busy are dropped.
        if (!sameBusy.compareAndSet(false, true)) return;
        // Copied because the caller reuses the buffer before the worker runs.
        final byte[] px = uprightRgba.clone();
        final long id = ++sameSeq;
        try {
            sameWorker.execute(() -> {
                try {
                    if (sameTracker == null) {
                        try {
                            // The model loads on the worker's first run. A load failure disables
                            // same-frame tracking for the engine's lifetime.
                            sameTracker = SameFrameTracker.create(ctx);
                        } catch (Throwable t) {
                            sameTrackerFailed = true;
                            Log.w(TAG, "同帧人脸模型不可用: " + t);
                            report(BeautyError.Code.FACE_MODEL_LOAD_FAILED, String.valueOf(t.getMessage()), false);
                            return;
                        }
                    }
                    float[] pts = sameTracker.track(px, w, h);
                    List<Face> faces = new ArrayList<>();
                    if (pts != null) {
                        float[] q = new float[pts.length];
                        for (int i = 0; i < pts.length / 2; i++) {
                            q[2 * i] = pts[2 * i] * 0.25f;
                            // Model points are in upright probe pixels; they are flipped to GL row
                            // order and scaled by 1/4 into mask space, e.g. y = 10 in a 240-high
                            // probe becomes (240−10)·0.25 = 57.5.
                            q[2 * i + 1] = (h - pts[2 * i + 1]) * 0.25f;
                        }
                        faces.add(new Face(q, 1f));
                    }
                    // An empty face list still publishes a FaceData, so a lost face replaces the
                    // previous result.
                    sameLatest = buildFaceData(faces, px, w, h, id, capturedAtNanos);
                } catch (Throwable t) {
                    Log.w(TAG, "同帧解算失败: " + t.getMessage());
                } finally {
                    // Cleared in finally so a failure does not block later solves.
                    sameBusy.set(false);
                }
            });
        } catch (RuntimeException e) {
            // If the executor rejects the task, for example after shutdown, the busy flag is
            // cleared here instead.
            sameBusy.set(false);
        }
    }

    /** 1/4 掩码与分区图（同 FaceTracker：按 4 像素步长取色；uprightRgba 为正向行序）。 */
    private static FaceData buildFaceData(List<Face> faces, byte[] uprightRgba, int w, int h,
                                          long id, long capturedAtNanos) {
        // The mask is a quarter of the probe size but at least 32×32; e.g. a 448×252 probe gives
        // 112×63.
        int mw = Math.max(32, w / 4), mh = Math.max(32, h / 4);
        float[] rgb = new float[mw * mh * 3];
        for (int my = 0; my < mh; my++) {
            // 掩码行序为 GL 序：掩码第 my 行对应正向帧的 h-1-4my 行
            int sy = h - 1 - Math.min(h - 1, my * 4);
            for (int mx = 0; mx < mw; mx++) {
                // Rows and columns are both clamped, so when the 32-pixel minimum exceeds a
                // quarter of the probe, sampling stops at the last row and column.
                int s = (sy * w + Math.min(w - 1, mx * 4)) * 4;
                int d = (my * mw + mx) * 3;
                rgb[d] = (uprightRgba[s] & 0xFF) / 255f;
                rgb[d + 1] = (uprightRgba[s + 1] & 0xFF) / 255f;
                rgb[d + 2] = (uprightRgba[s + 2] & 0xFF) / 255f;
            }
        }
        MaskBuilder.Geometry g = MaskBuilder.buildGeometry(mw, mh, faces);
        RegionBuilder.Geometry r = RegionBuilder.buildGeometry(mw, mh, faces);
        MaskBuilder.Fields fields = new MaskBuilder.Fields();
        // MaskBuilder.build fills fields, which is kept in FaceData so reposed can rebuild the
        // mask later.
        byte[] mask = MaskBuilder.build(rgb, mw, mh, faces, g, fields);
        byte[] regions = RegionBuilder.build(rgb, mw, mh, faces, r);
        return new FaceData(faces, mask, regions, mw, mh, id, capturedAtNanos, fields);
    }

    private void ensureSeg() {
        // Runs at most once per engine, even if creation fails.
        if (segTried) return;
        segTried = true;
        seg = SegOcclusion.create(ctx);
        if (seg == null) {
            report(BeautyError.Code.FACE_MODEL_LOAD_FAILED, "selfie_multiclass_256x256.tflite", false);
        }
    }

    private StickerPack pack(String id) {
        StickerPack p = packs.get(id);
        // Returns the cached pack, or null at once for an id already known to be bad.
        if (p != null || badPacks.contains(id)) return p;
        p = StickerPack.load(ctx, id);
        if (p == null) {
            badPacks.add(id);
            report(BeautyError.Code.ASSET_INVALID, "贴纸包无效: " + id, false);
        } else {
            packs.put(id, p);
        }
        return p;
    }

    /** 触发条件 → 透明度：mouth_open 按张嘴程度淡入，其余（含 none）常显。 */
    private static float triggerAlpha(String trigger, float[] pos) {
        if (!"mouth_open".equals(trigger)) return 1f;
        if (pos == null || pos.length < 468 * 2) return 0f;
        // Opening is the distance between points 13 and 14, normalised by the mouth width between
        // corners 61 and 291.
        float gap = (float) Math.hypot(pos[13 * 2] - pos[14 * 2], pos[13 * 2 + 1] - pos[14 * 2 + 1]);
        float width = (float) Math.hypot(pos[61 * 2] - pos[291 * 2], pos[61 * 2 + 1] - pos[291 * 2 + 1]);
        // A width of 1 px or less counts as no usable mouth.
        if (width <= 1f) return 0f;
        // Alpha ramps from 0 at a gap/width of 0.12 up to 1 at 0.27; e.g. a 100 px width and 20 px
        // gap give (0.20−0.12)/0.15 ≈ 0.53.
        float t = (gap / width - 0.12f) / 0.15f;
        return t < 0f ? 0f : (t > 1f ? 1f : t);
    }

    /**
     * Unknown names, including "none", map to mode 0.
     */
    private static int effectMode(String fx) {
        switch (fx) {
            case "soul": return 1;
            case "shake": return 2;
            case "glitch": return 3;
            case "bighead": return 4;
            default: return 0;
        }
    }

    /**
     * Maps lip finish to gloss: matte gives 0, gloss 0.8, and any other value, including satin and
     * null, 0.35.
     */
    private static float glossOf(String finish) {
        if ("matte".equals(finish)) return 0f;
        if ("gloss".equals(finish)) return 0.8f;
        return 0.35f;
    }

    private void emitStats(int faceCount) {
        statsFrames++;
        // Stats are sent every statsIntervalFrames frames; e.g. frames 30, 60 and 90 for an
        // interval of 30.
        if (statsFrames % Math.max(1, config.statsIntervalFrames) != 0) return;
        BeautyListener l = listener;
        if (l == null) return;
        l.onPerformance(new BeautyStats(governor.tier().ordinal(), governor.frameIntervalMs(),
                governor.droppedFrames(), faceCount, pipeline.probe.passMs()));
    }

    private void report(BeautyError.Code code, String msg, boolean passthrough) {
        Log.w(TAG, code + ": " + msg);
        BeautyListener l = listener;
        if (l != null) l.onError(new BeautyError(code, msg, passthrough));
    }

    /**
     * 位图入口：在当前 GL 上下文里把位图传成纹理，走同一条管线，再读回成位图。
     * 没有 GL 上下文或管线失败时原样返回。
     */
    @Override public Bitmap process(Bitmap frame) {
        if (frame == null || released || !enabled) return frame;
        int w = frame.getWidth(), h = frame.getHeight();
        ByteBuffer buf = ByteBuffer.allocate(w * h * 4);
        // Bitmaps that are not ARGB_8888 are first copied to that config, so the buffer always
        // holds 4 bytes per pixel.
        Bitmap src = frame.getConfig() == Bitmap.Config.ARGB_8888 ? frame : frame.copy(Bitmap.Config.ARGB_8888, false);
        src.copyPixelsToBuffer(buf);
        // 位图首行在上，GL 纹理首行在下：上传前翻行
        byte[] px = buf.array();
        byte[] flipped = new byte[px.length];
        int row = w * 4;
        for (int y = 0; y < h; y++) System.arraycopy(px, (h - 1 - y) * row, flipped, y * row, row);
        int tex = GlUtil.uploadRgba(0, w, h, flipped);
        // An id of 0 means no texture was created, so the bitmap is returned unchanged.
        if (tex == 0) return frame;
        try {
            int out = process(tex, w, h, null);
            // An output equal to the input texture means the frame passed through, so the original
            // bitmap is returned.
            if (out == tex) return frame;
            int[] argb = pipeline.readback(out, w, h);
            int[] topDown = new int[argb.length];
            // Readback rows are flipped back to top-first order for Bitmap.createBitmap.
            for (int y = 0; y < h; y++) System.arraycopy(argb, (h - 1 - y) * w, topDown, y * w, w);
            return Bitmap.createBitmap(topDown, w, h, Bitmap.Config.ARGB_8888);
        } finally {
            // The temporary input texture is deleted on every path.
            GLES20.glDeleteTextures(1, new int[]{tex}, 0);
        }
    }

    /** GL 线程调用：释放管线与跟踪器。之后 process 原样返回输入。 */
    @Override public void release() {
        // A second call does nothing, and released makes process and submitFaceFrame return early.
        if (released) return;
        released = true;
        if (pipeline != null) {
            pipeline.release();
            pipeline.probe.release();
            pipeline = null;
        }
        if (bgMaskTex != 0) { GLES20.glDeleteTextures(1, new int[]{bgMaskTex}, 0); bgMaskTex = 0; }
        if (tracker != null) { tracker.release(); tracker = null; }
        try {
            // The model is released on its own worker, so this runs after any queued solve; an
            // executor that is already shut down rejects the task.
            sameWorker.execute(() -> { if (sameTracker != null) sameTracker.release(); });
        } catch (RuntimeException ignored) {
            // 已关闭
        }
        // shutdown lets the queued release task finish before the thread ends.
        sameWorker.shutdown();
        flow.release();
        if (seg != null) { seg.release(); seg = null; }
        packs.clear();
    }

    // ─────────────────────────── 数据表 ───────────────────────────

    private static final Map<Preset, float[]> PRESETS = new EnumMap<>(Preset.class);

    private static void preset(Preset p, Object... kv) {
        float[] v = new float[PARAMS];
        // Arguments come in (Param, Float) pairs; any parameter not listed stays 0.
        for (int i = 0; i < kv.length; i += 2) v[((Param) kv[i]).ordinal()] = (Float) kv[i + 1];
        PRESETS.put(p, v);
    }

    static {
        // OFF has no pairs, so every parameter is 0.
        preset(Preset.OFF);
        preset(Preset.NATURAL,
                Param.SMOOTH, 0.35f, Param.BLEMISH, 0.30f, Param.DETAIL, 0.55f, Param.WHITE, 0.15f,
                Param.WARM, 0.05f, Param.SHARPEN, 0.30f, Param.DARK_CIRCLE, 0.20f, Param.NASOLABIAL, 0.10f,
                Param.TEETH, 0.10f, Param.EYE_BRIGHT, 0.10f, Param.CLARITY, 0.10f,
                Param.THIN_FACE, 0.10f, Param.V_FACE, 0.05f, Param.BIG_EYE, 0.10f);
        preset(Preset.PURE,
                Param.SMOOTH, 0.55f, Param.BLEMISH, 0.45f, Param.DETAIL, 0.45f, Param.WHITE, 0.35f,
                Param.WARM, 0.10f, Param.SHARPEN, 0.30f, Param.DARK_CIRCLE, 0.30f, Param.NASOLABIAL, 0.20f,
                Param.TEETH, 0.20f, Param.EYE_BRIGHT, 0.20f, Param.CLARITY, 0.10f,
                Param.THIN_FACE, 0.20f, Param.NARROW_FACE, 0.10f, Param.V_FACE, 0.10f, Param.BIG_EYE, 0.20f,
                Param.THIN_NOSE, 0.10f);
        preset(Preset.REFINED,
                Param.SMOOTH, 0.45f, Param.BLEMISH, 0.40f, Param.DETAIL, 0.60f, Param.WHITE, 0.20f,
                Param.WARM, 0.05f, Param.SHARPEN, 0.45f, Param.DARK_CIRCLE, 0.30f, Param.NASOLABIAL, 0.25f,
                Param.TEETH, 0.15f, Param.EYE_BRIGHT, 0.15f, Param.CLARITY, 0.25f,
                Param.THIN_FACE, 0.30f, Param.V_FACE, 0.25f, Param.JAWLINE, 0.20f, Param.BIG_EYE, 0.20f,
                Param.EYE_CORNER, 0.10f, Param.THIN_NOSE, 0.25f, Param.NOSE_WING, 0.15f);
        preset(Preset.FAIR,
                Param.SMOOTH, 0.50f, Param.BLEMISH, 0.40f, Param.DETAIL, 0.50f, Param.WHITE, 0.55f,
                Param.WARM, 0.10f, Param.SHARPEN, 0.30f, Param.DARK_CIRCLE, 0.35f, Param.NASOLABIAL, 0.20f,
                Param.TEETH, 0.30f, Param.EYE_BRIGHT, 0.20f, Param.CLARITY, 0.15f,
                Param.THIN_FACE, 0.15f, Param.V_FACE, 0.10f, Param.BIG_EYE, 0.15f);
        preset(Preset.VIVID,
                Param.SMOOTH, 0.40f, Param.BLEMISH, 0.35f, Param.DETAIL, 0.65f, Param.WHITE, 0.20f,
                Param.WARM, 0.25f, Param.SHARPEN, 0.50f, Param.DARK_CIRCLE, 0.25f, Param.NASOLABIAL, 0.15f,
                Param.TEETH, 0.20f, Param.EYE_BRIGHT, 0.30f, Param.CLARITY, 0.35f,
                Param.THIN_FACE, 0.15f, Param.V_FACE, 0.10f, Param.BIG_EYE, 0.20f);
        preset(Preset.INFLUENCER,
                Param.SMOOTH, 0.70f, Param.BLEMISH, 0.60f, Param.DETAIL, 0.40f, Param.WHITE, 0.45f,
                Param.WARM, 0.15f, Param.SHARPEN, 0.35f, Param.DARK_CIRCLE, 0.45f, Param.NASOLABIAL, 0.35f,
                Param.TEETH, 0.35f, Param.EYE_BRIGHT, 0.35f, Param.CLARITY, 0.20f,
                Param.THIN_FACE, 0.50f, Param.NARROW_FACE, 0.20f, Param.V_FACE, 0.40f, Param.CHIN_LENGTH, 0.20f,
                Param.FOREHEAD, 0.15f, Param.BIG_EYE, 0.45f, Param.EYE_CORNER, 0.20f,
                Param.THIN_NOSE, 0.35f, Param.NOSE_WING, 0.20f, Param.MOUTH_SIZE, 0.10f);
        preset(Preset.PREMIUM,
                Param.SMOOTH, 0.55f, Param.BLEMISH, 0.50f, Param.DETAIL, 0.60f, Param.WHITE, 0.30f,
                Param.WARM, 0.10f, Param.SHARPEN, 0.40f, Param.DARK_CIRCLE, 0.40f, Param.NASOLABIAL, 0.30f,
                Param.TEETH, 0.25f, Param.EYE_BRIGHT, 0.25f, Param.CLARITY, 0.25f,
                Param.THIN_FACE, 0.30f, Param.NARROW_FACE, 0.10f, Param.V_FACE, 0.25f, Param.JAWLINE, 0.15f,
                Param.BIG_EYE, 0.30f, Param.EYE_CORNER, 0.10f, Param.THIN_NOSE, 0.20f, Param.LIP_THICKNESS, 0.10f);
    }

    static float[] presetValues(Preset p) {
        float[] v = p == null ? null : PRESETS.get(p);
        // Returns a copy so callers cannot change the table.
        return v == null ? new float[PARAMS] : v.clone();
    }

    /** 每套妆容的各轨 {轨, 样式, 颜色 ARGB, 强度}。 */
    private static Object[][] lookTracks(MakeupLook look) {
        // A null or unknown look has no tracks, so applyLook just clears everything.
        if (look == null) return new Object[0][];
        switch (look) {
            case BARE: return new Object[][]{
                    {Item.LIPSTICK, "satin", 0xFFC98A7E, 0.30f},
                    {Item.BLUSH, null, 0xFFF2A08C, 0.20f},
                    {Item.EYEBROW, "standard", 0xFF5A4236, 0.30f}};
            case DAILY: return new Object[][]{
                    {Item.LIPSTICK, "satin", 0xFFD0506A, 0.50f},
                    {Item.BLUSH, null, 0xFFF08C96, 0.35f},
                    {Item.EYESHADOW, null, 0xFFB07A62, 0.30f},
                    {Item.EYEBROW, "standard", 0xFF4A3428, 0.40f}};
            case WESTERN: return new Object[][]{
                    {Item.LIPSTICK, "matte", 0xFF9E1B2C, 0.70f},
                    {Item.EYESHADOW, null, 0xFF6B4A3A, 0.55f},
                    {Item.CONTOUR, null, 0xFF8A6A58, 0.45f},
                    {Item.BLUSH, null, 0xFFD9826E, 0.30f},
                    {Item.EYEBROW, "arch", 0xFF3A2A22, 0.55f}};
            case COOL: return new Object[][]{
                    {Item.LIPSTICK, "matte", 0xFFA23A5E, 0.55f},
                    {Item.EYESHADOW, null, 0xFF7C7488, 0.40f},
                    {Item.CONTOUR, null, 0xFF7E6E66, 0.30f},
                    {Item.EYEBROW, "straight", 0xFF3C3430, 0.45f}};
            case AMBIENT: return new Object[][]{
                    {Item.LIPSTICK, "gloss", 0xFFE8645A, 0.50f},
                    {Item.BLUSH, null, 0xFFF5967A, 0.45f},
                    {Item.EYESHADOW, null, 0xFFC8845A, 0.35f},
                    {Item.EYEBROW, "willow", 0xFF5A4032, 0.35f},
                    {Item.PUPIL, null, 0xFF6A4A30, 0.30f}};
            default: return new Object[0][];
        }
    }

    private static float clamp(float v) {
        // Clamps to 0..1; e.g. −0.2 becomes 0 and 1.5 becomes 1.
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /**
     * Clamps a colour channel to 0..255 after the YUV conversion.
     */
    private static int clampByte(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
