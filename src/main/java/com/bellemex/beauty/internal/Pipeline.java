/*
 * Runs a fixed chain of OpenGL ES passes over one input texture per frame and returns the texture
 * of the last pass that ran. init loads the shader assets and must succeed before render does any
 * work. render builds a face or skin-colour mask, optionally removes blemishes, then packs and
 * blurs mean/variance statistics. It composites smoothing with two 3D LUT grades, then applies
 * optional sharpen/warp, makeup, background blur, stickers and effects, each stage feeding its
 * render target to the next. FrameStats values filled by the debug probes drive later frames'
 * uniforms, and release frees every GL resource and clears the ready state.
 */
package com.bellemex.beauty.internal;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.SystemClock;
import android.util.Log;

import com.bellemex.beauty.Param;
import com.bellemex.beauty.StickerPack;
import com.bellemex.beauty.face.CanonicalFace;
import com.bellemex.beauty.face.Face;
import com.bellemex.beauty.face.FaceData;
import com.bellemex.beauty.face.WarpMesh;
import com.bellemex.beauty.gl.AsyncProbe;
import com.bellemex.beauty.gl.GlFbo;
import com.bellemex.beauty.gl.GlProgram;
import com.bellemex.beauty.gl.GlUtil;
import com.bellemex.beauty.gl.MeshDrawer;
import com.bellemex.beauty.gl.Quad;
import com.bellemex.beauty.gl.TargetCache;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 渲染管线：肤色/人脸 mask → 消瑕疵 → mean/var 统计 → 合成(磨皮+双 LUT 调色) →
 * 锐化/网格变形 → 妆容 → 背景虚化 → 动态贴纸 → 氛围特效。
 */
public final class Pipeline {
    /** 统计降采样倍数默认值。 */
    private static final int STATS_SCALE_DEFAULT = 4;
    /** 人脸探针长边上限(像素)。 */
    private static final int FACE_PROBE_MAX = 448;

    /**
     * Used only to read shader assets and to build the makeup and sticker passes.
     */
    private final Context ctx;
    /**
     * Fullscreen quad drawn by every full-frame pass; null before init and after release.
     */
    private Quad quad;
    /**
     * Divisor for the statistics and fallback-mask resolution; setStatsScale keeps it at 4 or 8.
     */
    private int statsScale = STATS_SCALE_DEFAULT;
    private final TargetCache targets = new TargetCache();
    /**
     * Compiled programs keyed by fragment shader name; render looks each stage up by that name,
     * and releasePrograms frees them all together.
     */
    private final Map<String, GlProgram> programs = new LinkedHashMap<>();
    /**
     * Optional programs: each stays null when its asset is missing or fails to compile, and the
     * stage using it checks for null and is skipped.
     */
    private GlProgram warpProgram;
    private GlProgram fxProgram;
    private GlProgram bgProgram;
    private GlProgram sharpenMeshProgram;
    /**
     * Stays null when MakeupPass.init fails, which makes applyMakeup return its input unchanged.
     */
    private MakeupPass makeup;
    private StickerPass sticker;
    /**
     * One probe per readback kind, so the stats, colour and face readbacks each keep their own
     * state.
     */
    private final AsyncProbe statsProbe = new AsyncProbe();
    private final AsyncProbe colorProbe = new AsyncProbe();
    private final AsyncProbe faceProbe = new AsyncProbe();
    /**
     * Produces the base and skin LUT data; render re-uploads both 3D textures (size 32) when it
     * reports a rebuild or before the first upload.
     */
    private final GradeLut gradeLut = new GradeLut();
    private final MeshDrawer meshDrawer = new MeshDrawer();
    /**
     * Latest face probe pixels, with their size and stamp; takeFaceProbeFrame hands the buffer out
     * once and then clears it.
     */
    private byte[] faceProbeFrame;
    private int faceProbeW;
    private int faceProbeH;
    private long faceProbeStamp;
    /**
     * Background mask scale and offset, written by setBackground; the defaults are scale 1 and
     * offset 0.
     */
    private volatile float bgSx = 1f, bgSy = 1f, bgOx, bgOy;

    // 浮点统计目标的 {internalFormat, format, type}，init 里协商；协商前为 RGBA8。
    private int[] floatFmt = {GLES30.GL_RGBA8, GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE};
    private boolean floatStats;       // true=浮点格式，false=RGBA8 兜底
    private int lutBaseTex, lutSkinTex; // 调色 3D LUT 纹理(基础/皮肤)
    private int faceMaskTexture;       // 人脸 mask 纹理
    private int faceRegionTexture;     // 人脸分区纹理
    /**
     * All-zero colour texture bound as uRegions when no face region map is available, so the
     * composite shader always has a texture there.
     */
    private int emptyRegions;
    /**
     * mapsFrame of the last uploaded face maps; -1 makes the first map upload happen.
     */
    private long uploadedFaceFrame = -1L;
    private float maskShiftU, maskShiftV;   // 人脸 mask 采样偏移
    /**
     * Similarity parameters sent as vec4 uniforms, defaulting to a=1 with the rest 0.
     */
    private float maskA = 1f, maskB, maskTx, maskTy;
    private float regionsA = 1f, regionsB, regionsTx, regionsTy;
    /**
     * lastFaceSerial starts at Long.MIN_VALUE so the first face.frame counts as new; the two
     * counters feed the upload-ratio log.
     */
    private long lastFaceSerial = Long.MIN_VALUE, faceUploads, faceSerials;
    /**
     * Counts debug probe calls; every 60th call is logged.
     */
    private int statsLogCount;
    /**
     * Set only at the end of a successful init; while false, render returns its input texture
     * unchanged.
     */
    private boolean ready;
    /**
     * Reason for the last init failure, read through failure().
     */
    private String failure;

    /**
     * Updated only inside probe from readbacks, while render reads theta, the blemish window,
     * warmGain and noiseVar3 from it every frame, so without ovDebug these keep their last values.
     */
    public final FrameStats stats = new FrameStats();
    /**
     * Per-frame stage sampler; the beginFrame result gates only the input and mask samples, while
     * the other sample/note calls are made on every rendered frame.
     */
    public final StageProbe probe = new StageProbe();

    // Idx：参数数组下标，取 Param 的枚举序数
    static final class Idx { // 与 Param 顺序一致
        static final int SMOOTH      = Param.SMOOTH.ordinal();
        static final int BLEMISH     = Param.BLEMISH.ordinal();
        static final int DETAIL      = Param.DETAIL.ordinal();
        static final int WHITE       = Param.WHITE.ordinal();
        static final int WARM        = Param.WARM.ordinal();
        static final int SHARPEN     = Param.SHARPEN.ordinal();
        static final int DARK_CIRCLE = Param.DARK_CIRCLE.ordinal();
        static final int NASOLABIAL  = Param.NASOLABIAL.ordinal();
        static final int TEETH       = Param.TEETH.ordinal();
        static final int EYE_BRIGHT  = Param.EYE_BRIGHT.ordinal();
        static final int CLARITY     = Param.CLARITY.ordinal();

        private Idx() {}
    }

    /**
     * All GL work is deferred to init, which must run on the thread holding the GL context.
     */
    public Pipeline(Context ctx) { this.ctx = ctx; }

    // volatile：设置与渲染可能在不同线程，无锁读写即可。
    private volatile int filterStyle, fxMode; private volatile float filterAmount, fxAmount;
    private volatile boolean bgBlur; private volatile int bgMaskTex;
    /**
     * Style and amount are passed to GradeLut.rebuildIfNeeded on each frame.
     */
    void setFilter(int style, float amount) { filterStyle = style; filterAmount = amount; }
    /**
     * The fx pass runs only when mode > 0 and the fx program loaded.
     */
    public void setEffect(int mode, float amount) { fxMode = mode; fxAmount = amount; }
    /**
     * Background blur needs blur true, a nonzero mask texture and a loaded bg program; scale and
     * offset become uMaskScale and uMaskOff.
     */
    public void setBackground(boolean blur, int maskTex, float sx, float sy, float ox, float oy) {
        bgBlur = blur; bgMaskTex = maskTex; bgSx = sx; bgSy = sy; bgOx = ox; bgOy = oy;
    }

    /**
     * Shift and similarity feed the mask lookup in the blemish, composite and sharpen passes.
     */
    public void setMaskShift(float u, float v) { maskShiftU = u; maskShiftV = v; }
    public void setMaskSimilarity(float a, float b, float tx, float ty) {
        maskA = a; maskB = b; maskTx = tx; maskTy = ty;
    }
    /**
     * Used only by the composite pass, for sampling uRegions.
     */
    public void setRegionsSimilarity(float a, float b, float tx, float ty) {
        regionsA = a; regionsB = b; regionsTx = tx; regionsTy = ty;
    }

    public boolean init() {
        // Repeat calls after success return at once without recompiling.
        if (ready) return true;
        // Must come before any floatTarget call so the stats targets use the negotiated format.
        floatFmt = GlUtil.negotiateFloatTarget();   // 协商浮点目标格式
        floatStats = GlUtil.isFloatFormat(floatFmt[0]);
        quad = new Quad();
        String vertSrc = GlUtil.readAsset(ctx, "shaders/fullscreen.vert");
        if (vertSrc == null) { failure = "读不到 shaders/fullscreen.vert"; return false; }
        String lib = GlUtil.readAsset(ctx, "shaders/lib_smooth.glsl");
        if (lib == null) { failure = "读不到 shaders/lib_smooth.glsl"; return false; }
        // Every program here is required: each is compiled against the shared fullscreen vertex
        // shader with the lib source prepended to its fragment, and is stored under its name for
        // the lookups in render.
        String[] names = {"mask_color", "pack_meanvar", "blur_box", "smooth",
                "blemish_ov", "blemish", "composite", "sharpen", "probe_stats", "probe_color", "copy"};
        for (String n : names) {
            String frag = GlUtil.readAsset(ctx, "shaders/" + n + ".frag");
            if (frag == null) { failure = "读不到 shaders/" + n + ".frag"; return false; }
            GlProgram p = GlProgram.create(vertSrc, lib + frag, n);
            // A compile failure releases every program compiled so far before reporting failure.
            if (p == null) { failure = "shader 编译失败:" + n; releasePrograms(); return false; }
            programs.put(n, p);
        }
        // 网格变形程序(单独 vert)
        String warpVert = GlUtil.readAsset(ctx, "shaders/warp_mesh.vert");
        String warpFrag = GlUtil.readAsset(ctx, "shaders/warp_mesh.frag");
        // Warp and mesh-sharpen are optional and share warp_mesh.vert; sharpen_mesh reuses
        // sharpen.frag so sharpening and warping can run in one pass.
        if (warpVert != null && warpFrag != null) {
            warpProgram = GlProgram.create(warpVert, warpFrag, "warp_mesh");
            String shar = GlUtil.readAsset(ctx, "shaders/sharpen.frag");
            if (shar != null) { // 锐化也有网格版本(跟随脸变形)
                sharpenMeshProgram = GlProgram.create(warpVert, lib + shar, "sharpen_mesh");
            }
        }
        // 妆容：初始化失败则跳过妆容
        MakeupPass mp = new MakeupPass(ctx);
        // makeup is assigned only when its init succeeds.
        if (mp.init(vertSrc)) makeup = mp;
        sticker = new StickerPass(ctx);
        // fx and bg are optional; a missing asset or a failed compile leaves them null and skips
        // their stage.
        String fx = GlUtil.readAsset(ctx, "shaders/fx.frag");
        if (fx != null) fxProgram = GlProgram.create(vertSrc, lib + fx, "fx");
        String bg = GlUtil.readAsset(ctx, "shaders/bg.frag");
        if (bg != null) bgProgram = GlProgram.create(vertSrc, lib + bg, "bg");
        // Created once per init and deleted in release.
        emptyRegions = GlUtil.solidTexture(0, 0, 0, 0);
        ready = true;
        return true;
    }

    public String failure() { return failure; }
    public boolean hasFloatStats() { return floatStats; }
    /** 统计降采样倍数，只取 4 或 8。*/
    public void setStatsScale(int s) { statsScale = s == 8 ? 8 : 4; }

    /**
     * 处理一帧，返回最终纹理。
     *
     * @param tex      输入纹理
     * @param w        处理宽度
     * @param h        处理高度
     * @param values   按 {@link Param} 序数索引的参数数组
     * @param ovDebug  true=运行统计/颜色探针并更新 stats
     * @param sharpen  锐化开关，false 时跳过锐化
     */
    public int render(int tex, int w, int h, float[] values, boolean ovDebug, boolean sharpen) {
        // Each shorter overload passes null for the remaining face, mesh and makeup arguments.
        return render(tex, w, h, values, ovDebug, sharpen, null);
    }

    public int render(int tex, int w, int h, float[] values, boolean ovDebug, boolean sharpen, FaceData face) {
        return render(tex, w, h, values, ovDebug, sharpen, face, null);
    }

    public int render(int tex, int w, int h, float[] values, boolean ovDebug, boolean sharpen,
                      FaceData face, WarpMesh.Mesh mesh) {
        return render(tex, w, h, values, ovDebug, sharpen, face, mesh, null);
    }

    public int render(int tex, int w, int h, float[] values, boolean ovDebug, boolean sharpen,
                      FaceData face, WarpMesh.Mesh mesh, MakeupSpec makeupSpec) {
        // Before init, or after release, the input texture passes straight through and no probe
        // frame is started.
        if (!ready) return tex;
        // 探针采样帧
        boolean active = probe.beginFrame(w, h);
        if (active) probe.sampleTexture("in", tex, w, h);

        // Example at 1080x1920 with scale 4: ow=270, oh=480, hw=540, hh=960.
        int ow = Math.max(1, w / statsScale), oh = Math.max(1, h / statsScale);     // 统计降采样尺寸
        int hw = Math.max(1, w / 2), hh = Math.max(1, h / 2);  // half-res
        // 统计/mask 模糊半径按短边比例，再除以统计降采样倍数
        float shortSide = Math.min(w, h);
        // Example with short side 1080 and scale 4: statsBlurPx=19.44 gives
        // rStatsText=round(4.86)=5; regionBlurPx=8.64 gives rRegionText=round(2.16)=2.
        float statsBlurPx = Math.max(3f, shortSide * 0.018f);
        float regionBlurPx = Math.max(2f, shortSide * 0.008f);
        int rStatsText = Math.max(1, Math.round(statsBlurPx / statsScale));
        int rRegionText = Math.max(1, Math.round(regionBlurPx / statsScale));

        // 消瑕疵半径按宽度(基准 750px)缩放
        float skinSigmaPx = Math.max(1f, 4.5f * w / 750f) * 0.5f;
        // Example at width 1080: skinSigmaPx=max(1, 6.48)*0.5=3.24, so rOvText=round(5.61)=6 and
        // rFillText=round(4.48)=4.
        int rOvText = Math.max(1, Math.round(skinSigmaPx * 1.73f));
        int rFillText = Math.max(1, Math.round(skinSigmaPx * 0.8f * 1.73f));
        // Example with short side 1080: max(0.8, 1.2)*1.73=2.08, so rDetail=2; short sides below
        // 720 stay at the 0.8 floor, giving 1.
        int rDetail = Math.max(1, Math.round(
                Math.max(0.8f, shortSide / 1080f * 1.2f) * 1.73f));
        // Example: short side 1080 gives 1.6 px; below 540 the 0.8 floor applies.
        float sharpSigmaPx = Math.max(0.8f, shortSide / 1080f * 1.6f);

        // ── 人脸 maps 可用时用其 mask/分区；否则用肤色 mask 兜底 ──
        int sampledFaceTex = uploadFaceMaps(face);
        // The region map is used only with a face mask; otherwise the all-zero texture stands in.
        int faceRegions = sampledFaceTex != 0 && faceRegionTexture != 0
                ? faceRegionTexture : emptyRegions;
        // Fallback: a skin-colour mask at stats resolution, box-blurred horizontally and then
        // vertically.
        if (sampledFaceTex == 0) {
            GlFbo rawColor = rgba("maskRaw", ow, oh);
            // Any missing render target aborts the frame and returns the unprocessed input.
            if (rawColor == null) return tex;
            GlProgram maskProgram = programs.get("mask_color");
            rawColor.bind();
            maskProgram.use();
            maskProgram.tex2d("uTex", tex);
            quad.draw();

            GlFbo maskBlurH = blur("maskH", rawColor.texture, ow, oh, rRegionText, 1, 0);
            // If the horizontal target could not be made, the vertical pass blurs the raw mask
            // directly.
            GlFbo maskBlurV = blur("mask", maskBlurH != null ? maskBlurH.texture : rawColor.texture, ow, oh, rRegionText, 0, 1);
            if (maskBlurV == null) return tex;
            sampledFaceTex = maskBlurV.texture;
            probe.note("mask=兜底");
        } else {
            probe.note("mask=三源");
        }
        if (active) probe.sampleTexture("maskTex", sampledFaceTex, 8, 8);

        // ── 消瑕疵分支仅在强度 > 0 时执行 ──
        GlFbo ov = null, ovBlur = null;
        int blurredTex = tex;
        // Blemish removal runs only for positive strength; otherwise ov and ovBlur stay null,
        // which later disables the stats probe.
        if (values[Idx.BLEMISH] > 0f) {
            // The overlay and both blurs run at half resolution; the final blemish pass is full
            // resolution.
            ov = rgba("ov", hw, hh);
            if (ov == null) return tex;
            GlProgram ovProgram = programs.get("blemish_ov");
            ov.bind(); ovProgram.use();
            ovProgram.tex2d("uTex", tex); quad.draw();
            probe.sample("ov", ov);
            GlFbo ovBlurH = blur("ovH", ov.texture, hw, hh, rOvText, 1, 0);
            ovBlur = blur("ovBlur", ovBlurH != null ? ovBlurH.texture : ov.texture, hw, hh, rOvText, 0, 1);
            // Blur of the original frame, used by the blemish shader as fill.
            GlFbo fillBlurH = blur("fillH", tex, hw, hh, rFillText, 1, 0);
            GlFbo fillBlur = blur("fillBlur", fillBlurH != null ? fillBlurH.texture : tex, hw, hh, rFillText, 0, 1);
            if (ovBlur == null || fillBlur == null) return tex;

            GlFbo blemishOutputFbo = rgba("blem", w, h);
            if (blemishOutputFbo == null) return tex;
            GlProgram blemProgram = programs.get("blemish");
            blemishOutputFbo.bind(); blemProgram.use();
            blemProgram.tex2d("uTex", tex);
            blemProgram.tex2d("uOv", ov.texture);
            blemProgram.tex2d("uOvBlur", ovBlur.texture);
            blemProgram.tex2d("uFillBlur", fillBlur.texture);
            blemProgram.tex2d("uMask", sampledFaceTex);
            blemProgram.v2("uMaskShift", maskShiftU, maskShiftV);
            blemProgram.v4("uMaskSim", maskA, maskB, maskTx, maskTy);
            // The blemish window comes from stats, so it reflects the last debug probe readback
            // rather than this frame.
            blemProgram.f("uLo", stats.blemishLo);
            blemProgram.f("uHi", stats.blemishHi);
            blemProgram.f("uStrength", values[Idx.BLEMISH]);
            quad.draw();
            probe.sample("blem", blemishOutputFbo);
            // Statistics and composite below read the blemish-corrected frame instead of the
            // input.
            blurredTex = blemishOutputFbo.texture;
        } else {
            probe.note("blem=跳过");
        }

        // ── mean/var 打包 → 可分离模糊 ──
        GlFbo mv = floatTarget("packed", ow, oh);
        if (mv == null) return tex;
        GlProgram packProgram = programs.get("pack_meanvar");
        mv.bind(); packProgram.use();
        packProgram.tex2d("uTex", blurredTex); quad.draw();
        // Same separable blur as the mask, but into float targets.
        GlFbo statsBlurH = blurFloat("statsH", mv.texture, ow, oh, rStatsText, 1, 0);
        GlFbo statsOut = blurFloat("stats", statsBlurH != null ? statsBlurH.texture : mv.texture, ow, oh, rStatsText, 0, 1);
        if (statsOut == null) return tex;
        probe.sample("stats", statsOut);
        // Warm strength scaled by the stats gate; for example WARM 0.5 with warmGain 0.4 gives
        // 0.2, and warmGain 0 turns warm grading off.
        float warmEnabled = values[Idx.WARM] * stats.warmGain;   // 暖调统计门控
        boolean lutBuilt = gradeLut.rebuildIfNeeded(values[Idx.WHITE], warmEnabled, filterStyle, filterAmount);
        // lutBaseTex is 0 before the first upload and after release, which forces an upload even
        // without a rebuild.
        if (lutBuilt || lutBaseTex == 0) {
            lutBaseTex = GlUtil.uploadLut3d(lutBaseTex, 32, gradeLut.baseData());
            lutSkinTex = GlUtil.uploadLut3d(lutSkinTex, 32, gradeLut.skinData());
        }

        GlFbo composite = rgba("comp", w, h);
        if (composite == null) return tex;
        GlProgram compositeProgram = programs.get("composite");
        composite.bind();
        compositeProgram.use();
        compositeProgram.tex2d("uBlemish", blurredTex);
        compositeProgram.tex2d("uStats", statsOut.texture);
        compositeProgram.tex2d("uMask", sampledFaceTex);
        compositeProgram.v2("uMaskShift", maskShiftU, maskShiftV);
        compositeProgram.v4("uMaskSim", maskA, maskB, maskTx, maskTy);
        compositeProgram.v4("uRegionsSim", regionsA, regionsB, regionsTx, regionsTy);
        compositeProgram.tex2d("uRegions", faceRegions);
        compositeProgram.tex3d("uLutBase", lutBaseTex);
        compositeProgram.tex3d("uLutSkin", lutSkinTex);
        compositeProgram.v2("uTexel", 1f / w, 1f / h);
        compositeProgram.f("uDetailRadius", rDetail);
        compositeProgram.f("uSmoothAmount", values[Idx.SMOOTH]);
        // With RGBA8 stats theta is floored at 0.004, so a measured 0.001 becomes 0.004; float
        // stats pass it unchanged.
        compositeProgram.f("uTheta", floatStats ? stats.theta : Math.max(stats.theta, 0.004f));
        compositeProgram.f("uDetail", values[Idx.DETAIL]);

        compositeProgram.f("uDarkCircle", values[Idx.DARK_CIRCLE]);
        compositeProgram.f("uNasolabial", values[Idx.NASOLABIAL]);
        compositeProgram.f("uTeeth", values[Idx.TEETH]);
        compositeProgram.f("uEyeBright", values[Idx.EYE_BRIGHT]);
        compositeProgram.f("uClarity", values[Idx.CLARITY]);
        // Grading is fully on whenever whitening or gated warmth is positive, and fully off
        // otherwise.
        compositeProgram.f("uGradeAmount",
                (values[Idx.WHITE] > 0f || warmEnabled > 0f) ? 1f : 0f);
        quad.draw();
        probe.sample("comp", composite);

        // ── 全分辨率锐化 + 网格变形 ──
        boolean sharpenOn = sharpen && values[Idx.SHARPEN] > 0f;
        // Runs when sharpening is on or any mesh is given; sharpenAndWarp may still return the
        // composite unchanged, and a missing "out" target also keeps it.
        if (sharpenOn || mesh != null) {
            GlFbo sharpenOut = rgba("out", w, h);
            if (sharpenOut != null) {
                composite = sharpenAndWarp(sharpenOut, composite, statsOut, sampledFaceTex, w, h,
                        sharpenOn ? values[Idx.SHARPEN] : 0f, sharpSigmaPx, mesh);
            }
        }
        probe.sample("sharpen+warp", composite);
        if (mesh != null) probe.note("mesh=" + mesh.triangleCount() + "tri");
        else probe.note("mesh=无");

        // 妆容
        composite = applyMakeup(composite, w, h, makeupSpec);
        probe.sample("makeup", composite);

        // Background blur writes a new full-size target that reads the current result and the
        // person mask.
        if (bgBlur && bgProgram != null && bgMaskTex != 0) {
            GlFbo bgFbo = rgba("bg", w, h);
            if (bgFbo != null) {
                bgFbo.bind(); bgProgram.use();
                bgProgram.tex2d("uTex", composite.texture);
                bgProgram.tex2d("uPerson", bgMaskTex);
                bgProgram.v2("uMaskScale", bgSx, bgSy);
                bgProgram.v2("uMaskOff", bgOx, bgOy);
                bgProgram.v2("uSize", w, h);
                quad.draw();
                composite = bgFbo; probe.sample("bg", bgFbo);
            }
        }

        // 动态贴纸直接画到当前目标上
        if (sticker != null && makeupSpec != null && makeupSpec.stickers != null && makeupSpec.stickerAlphas != null) {
            // retain gets the full sticker list before drawing; each sticker is then drawn onto
            // the current target in place, and stickerAlphas is indexed with the same i, so it
            // must be at least as long as stickers.
            sticker.retain(makeupSpec.stickers);
            for (int i = 0; i < makeupSpec.stickers.length; i++) {
                sticker.render(composite, w, h, makeupSpec.positions, makeupSpec.stickers[i],
                        makeupSpec.stickerElapsedMs, makeupSpec.stickerAlphas[i], makeupSpec.canon);
            }
            probe.sample("sticker", composite);
        }

        // uTime wraps every 100 s, for example uptime 123456789 ms gives 56789 ms and then 56.789.
        if (fxMode > 0 && fxProgram != null) {
            GlFbo fx = rgba("fx", w, h);
            if (fx != null) {
                fx.bind(); fxProgram.use(); fxProgram.tex2d("uTex", composite.texture);
                fxProgram.i("uMode", fxMode); fxProgram.f("uAmount", fxAmount);
                fxProgram.f("uTime", (SystemClock.uptimeMillis() % 100000) / 1000f);
                quad.draw(); composite = fx; probe.sample("fx", fx);
            }
        }

        // Debug probes run after every pass so they see the final mask and stats targets of this
        // frame.
        if (ovDebug) probe(statsOut, ov, ovBlur, sampledFaceTex, tex, ow, oh, w, h);
        probe.note("out=tex" + composite.texture);
        probe.endFrame();
        // The texture belongs to whichever stage ran last, possibly the composite target itself.
        return composite.texture;
    }

    /**
     * 锐化（{@code amount > 0} 时）与网格变形（mesh 有三角形时）合并为一个 pass；
     * 两者都不生效时原样返回 src。
     */
    private GlFbo sharpenAndWarp(GlFbo out, GlFbo src, GlFbo statsFbo, int alphaMask, int w, int h,
                                 float amount, float sharpSigmaPx, WarpMesh.Mesh mesh) {
        // A mesh with zero triangles counts as no mesh.
        boolean hasMesh = mesh != null && mesh.triangleCount() > 0;
        GlProgram program;
        boolean isMesh;
        // With sharpening: mesh plus mesh program gives sharpen_mesh, anything else the fullscreen
        // sharpen, which ignores the mesh. Without sharpening: warp only, or src unchanged when
        // there is no mesh or no warp program.
        if (amount > 0f) {
            isMesh = hasMesh && sharpenMeshProgram != null;
            program = isMesh ? sharpenMeshProgram : programs.get("sharpen");
        } else {
            if (!hasMesh || warpProgram == null) return src;
            isMesh = true; program = warpProgram;
        }
        if (program == null) return src;
        out.bind();
        // Mesh triangles may not cover every pixel, so the target is first cleared to opaque black
        // to keep uncovered areas from showing old content.
        if (isMesh) {
            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        program.use(); program.tex2d("uTex", src.texture);
        program.v2("uSize", w, h);
        // Sharpen-only uniforms; the skin scale and gain are fixed at 0.45, and the noise variance
        // comes from stats.
        if (amount > 0f) {
            program.tex2d("uStats", statsFbo.texture);
            program.tex2d("uMask", alphaMask);
            program.v2("uTexel", 1f / w, 1f / h);
            program.v2("uMaskShift", maskShiftU, maskShiftV);
            program.v4("uMaskSim", maskA, maskB, maskTx, maskTy);
            program.f("uAmount", amount);
            program.f("uBaseSigma", sharpSigmaPx);
            program.f("uSkinScale", 0.45f);
            program.f("uSkinGain", 0.45f);
            program.f("uNoiseVar", stats.noiseVar3);
        }
        if (isMesh) {
            // Destination vertices become positions and source vertices become texture
            // coordinates, bound to this program's attributes.
            meshDrawer.upload(mesh.dst, mesh.src, mesh.tris,
                    program.attrib("aPos"), program.attrib("aUV"));
            meshDrawer.draw();
        } else quad.draw();
        return out;
    }

    private GlFbo applyMakeup(GlFbo src, int w, int h, MakeupSpec spec) {
        // Returns src when there is no makeup pass, no spec, or no intensity above 0.
        if (makeup == null || spec == null || !spec.anyActive()) return src;
        GlProgram copy = programs.get("copy");
        if (copy == null) return src;
        // The rgba allocator is passed along so the makeup pass takes its targets from the same
        // cache.
        return makeup.render(src, w, h, spec.positions, spec.face, spec.canon, spec.intensity,
                spec.colors, spec.assets, spec.lipShiftCb, spec.lipShiftCr, spec.lipGloss,
                this::rgba, quad, copy);
    }

    /** 诊断探针：渲染统计/颜色探针并异步读回，更新 FrameStats。 */
    private void probe(GlFbo statsFbo, GlFbo ov, GlFbo ovBlur, int mask, int originalTex, int ow, int oh, int w, int h) {
        // Probe target is half the stats size with at least 32 per side; for example 270x480 gives
        // 135x240.
        int pw = Math.max(32, ow / 2), ph = Math.max(32, oh / 2);
        GlFbo sp = null;
        // The stats probe needs the blemish overlays, so it runs only on frames where blemish
        // removal ran.
        if (statsFbo != null && ov != null && ovBlur != null) {
            sp = rgba("probeStats", pw, ph);
        }
        if (sp != null) {
            GlProgram probeStatsProgram = programs.get("probe_stats");
            sp.bind(); probeStatsProgram.use();
            probeStatsProgram.tex2d("uStats", statsFbo.texture);
            probeStatsProgram.tex2d("uOv", ov.texture);
            probeStatsProgram.tex2d("uOvBlur", ovBlur.texture);
            probeStatsProgram.tex2d("uMask", mask);
            probeStatsProgram.tex2d("uSrc", originalTex);
            probeStatsProgram.v2("uSrcSize", w, h);
            probeStatsProgram.f("uVarScale", 5f);
            quad.draw();
            // The exchanged readback is handed to stats, which later frames read for their
            // uniforms.
            stats.updateFromStatsProbe(statsProbe.exchange(sp));
        }
        // 颜色探针：原图 + mask
        GlFbo cp = rgba("probeColor", 64, 64);
        // The colour probe is a fixed 64x64 target that runs on every debug frame.
        if (cp != null) {
            GlProgram probeColorProgram = programs.get("probe_color");
            cp.bind(); probeColorProgram.use();
            probeColorProgram.tex2d("uTex", originalTex);
            probeColorProgram.tex2d("uMask", mask);
            quad.draw();
            stats.updateFromColorProbe(colorProbe.exchange(cp));
            // The counter starts at 0, so the first call logs, then every 60th.
            if (statsLogCount++ % 60 == 0) {
                Log.i("BeautyStats", String.format(
                        "theta=%.6f 瑕疵窗口=[%.3f,%.3f] 噪声3σ²=%.2e 暖调衰减=%.2f 皮肤=%.0f%%",
                        stats.theta, stats.blemishLo, stats.blemishHi, stats.noiseVar3,
                        stats.warmGain, stats.skinRatio * 100f));
            }
        }
    }

    public void captureFaceProbe(int blurredTex, int width, int height) {
        // Fits the long side to 448 with the short side at least 64; for example 1920x1080 gives
        // 448x252, and 1080x1920 gives 252x448.
        int targetWidth = width >= height ? FACE_PROBE_MAX
                : Math.max(64, width * FACE_PROBE_MAX / height);
        int targetHeight = width >= height ? Math.max(64, height * FACE_PROBE_MAX / width)
                : FACE_PROBE_MAX;
        GlFbo probeFbo = rgba("probeFace", targetWidth, targetHeight);
        if (probeFbo == null) return;
        GlProgram copyProgram = programs.get("copy");
        probeFbo.bind(); copyProgram.use();
        copyProgram.tex2d("uTex", blurredTex);
        quad.draw();
        // Width, height and stamp are copied from the probe's last fields right after the
        // exchange.
        faceProbeFrame = faceProbe.exchange(probeFbo);
        faceProbeW = faceProbe.lastWidth; faceProbeH = faceProbe.lastHeight;
        faceProbeStamp = faceProbe.lastStamp;
    }

    /**
     * Hands the frame out once; a second call returns null until the next capture.
     */
    public byte[] takeFaceProbeFrame() { byte[] f = faceProbeFrame; faceProbeFrame = null; return f; }
    public int faceProbeWidth() { return faceProbeW; }
    /** 探针像素采集时间戳。 */
    public long faceProbeCapturedAtNanos() { return faceProbeStamp; }
    public int faceProbeHeight() { return faceProbeH; }

    private int uploadFaceMaps(FaceData face) {
        // Without a face the caller falls back to the skin-colour mask.
        if (face == null) return 0;
        // A face without maps keeps the last uploaded textures, which are still 0 if nothing was
        // uploaded yet.
        if (face.mask == null || face.regions == null) return faceMaskTexture;
        // Uploads only when mapsFrame changes, passing the existing texture ids so that uploadRgba
        // can reuse them.
        if (face.mapsFrame != uploadedFaceFrame) {
            faceMaskTexture = GlUtil.uploadRgba(faceMaskTexture, face.width, face.height, face.mask);
            faceRegionTexture = GlUtil.uploadRgba(faceRegionTexture, face.width, face.height, face.regions);
            uploadedFaceFrame = face.mapsFrame;
            faceUploads++;
            // 同时统计不同的解算帧数，用于比较上传次数与解算次数。
            if (face.frame != lastFaceSerial) { lastFaceSerial = face.frame; faceSerials++; }
            // Logged every 30 uploads; for example 36 uploads over 30 frames gives a ratio of
            // 1.20.
            if (faceUploads % 30 == 0 && faceSerials > 0) {
                Log.i("BeautyFace", String.format(Locale.US,
                        "maps 上传 %d 次 / 解算 %d 次 = %.2f(稳态应≈1.00;>1.2=几何占位在稳态发)",
                        faceUploads, faceSerials, (double) faceUploads / faceSerials));
            }
        }
        return faceMaskTexture;
    }

    /** glReadPixels RGBA → ARGB int 数组。 */
    public int[] readback(int srcTex, int w, int h) {
        // A temporary framebuffer wraps srcTex so glReadPixels can read it; it is deleted
        // afterwards.
        int[] fb = new int[1];
        GLES20.glGenFramebuffers(1, fb, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, srcTex, 0);
        ByteBuffer bb = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
        // glReadPixels starts at the lower-left corner, so out[0] is the bottom-left pixel.
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bb);
        // Leaves the default framebuffer bound, not whatever was bound before.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDeleteFramebuffers(1, fb, 0);
        ((Buffer) bb).position(0);
        int[] out = new int[w * h];
        for (int i = 0; i < out.length; i++) {
            // Example: bytes R=0x10, G=0x20, B=0x30, A=0xFF become 0xFF102030.
            int r = bb.get() & 0xFF, g = bb.get() & 0xFF, b = bb.get() & 0xFF, a = bb.get() & 0xFF;
            out[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        return out;
    }

    // ── 内部：FBO 分配 / 可分离模糊 ──
    private GlFbo rgba(String k, int w, int h) {
        // Every stage asks for targets by its own key, size and format.
        return targets.get(k, w, h, GLES30.GL_RGBA8, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE);
    }
    private GlFbo floatTarget(String k, int w, int h) {
        return targets.get(k, w, h, floatFmt[0], floatFmt[1], floatFmt[2]);
    }
    private GlFbo blur(String key, int srcTex, int w, int h, int radius, float dx, float dy) {
        // dx, dy pick the blur direction, with (1,0) horizontal and (0,1) vertical.
        return blurInto(rgba(key, w, h), srcTex, w, h, radius, dx, dy);
    }
    private GlFbo blurFloat(String key, int srcTex, int w, int h, int radius, float dx, float dy) {
        return blurInto(floatTarget(key, w, h), srcTex, w, h, radius, dx, dy);
    }
    private GlFbo blurInto(GlFbo blurredFbo, int srcTex, int w, int h, int radius, float dx, float dy) {
        // A missing target comes back as null, which is why callers check the result.
        if (blurredFbo == null) return null;
        GlProgram program = programs.get("blur_box");
        blurredFbo.bind(); program.use();
        program.tex2d("uTex", srcTex);
        program.v2("uTexel", 1f / w, 1f / h);
        program.v2("uDir", dx, dy);
        program.i("uRadius", radius);
        quad.draw(); return blurredFbo;
    }

    private void releasePrograms() {
        // Frees the named programs and then each optional one, nulling them so a later release is
        // harmless.
        for (GlProgram p : programs.values()) p.release();
        programs.clear();
        if (warpProgram != null) { warpProgram.release(); warpProgram = null; }
        if (fxProgram != null) { fxProgram.release(); fxProgram = null; }
        if (bgProgram != null) { bgProgram.release(); bgProgram = null; }
        if (sharpenMeshProgram != null) { sharpenMeshProgram.release(); sharpenMeshProgram = null; }
    }

    /** 妆容与贴纸输入聚合。 */
    public static final class MakeupSpec {
        /**
         * The arrays are stored as given; the sticker fields are the only mutable ones and can be
         * set after construction.
         */
        public final float[] positions;
        public final Face face;
        public final CanonicalFace canon;
        public final float[] intensity;
        public final int[] colors;
        public final String[] assets;
        public final float lipShiftCb, lipShiftCr;
        public final float lipGloss;
        public StickerPack[] stickers;
        public float[] stickerAlphas;
        public long stickerElapsedMs;
        public MakeupSpec(
                float[] positions, Face face, CanonicalFace canon,
                float[] intensity, int[] colors, String[] assets,
                float lipCb, float lipCr, float gloss) {
            this.positions = positions; this.face = face; this.canon = canon;
            this.intensity = intensity; this.colors = colors; this.assets = assets;
            lipShiftCb = lipCb; lipShiftCr = lipCr; lipGloss = gloss;
        }
        boolean anyActive() {
            // Requires a non-null intensity array; an empty one counts as inactive.
            for (float v : intensity) if (v > 0f) return true;
            return false;
        }
    }

    public void release() {
        // Programs, passes, targets, quad and probes are freed before the raw textures.
        releasePrograms();
        meshDrawer.release();
        if (makeup != null) { makeup.release(); makeup = null; }
        if (sticker != null) { sticker.release(); sticker = null; }
        targets.releaseAll();
        if (quad != null) { quad.release(); quad = null; }
        statsProbe.release();
        colorProbe.release();
        faceProbe.release();
        if (faceMaskTexture != 0) {
            GLES20.glDeleteTextures(1, new int[]{faceMaskTexture}, 0); faceMaskTexture = 0;
        }
        if (faceRegionTexture != 0) {
            GLES20.glDeleteTextures(1, new int[]{faceRegionTexture}, 0); faceRegionTexture = 0;
        }
        // Counters are reset so upload and log counting starts over after the next init.
        uploadedFaceFrame = -1L; faceUploads = 0L; faceSerials = 0L;
        lastFaceSerial = Long.MIN_VALUE;
        if (lutBaseTex != 0) {
            // The two LUTs are created together in render, so they are deleted as a pair.
            GLES20.glDeleteTextures(2, new int[]{lutBaseTex, lutSkinTex}, 0);
            lutBaseTex = 0; lutSkinTex = 0;
        }
        if (emptyRegions != 0) {
            GLES20.glDeleteTextures(1, new int[]{emptyRegions}, 0); emptyRegions = 0;
        }
        // Until init runs again, render returns its input untouched.
        ready = false;
    }
}
