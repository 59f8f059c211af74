/*
 * Sits in a WebRTC capture chain. Texture frames that need beauty processing or a fixed publish
 * canvas are retained and posted to a private GL thread, and all other frames go straight to the
 * sink. On that thread each frame is drawn upright into an intermediate framebuffer and optionally
 * run through the beauty engine. It is then blitted into one of three pooled framebuffers, and
 * fitted into the canvas viewport when a canvas is locked. The pooled texture is wrapped as an
 * output frame whose release posts its slot back as free. Level setters clamp to 0..1 and fan four
 * user levels out to many engine parameters, and release tears GL state down on the GL thread
 * before that thread quits.
 */
package com.bellemex.im.media;

import android.content.Context;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.bellemex.beauty.Beauty;
import com.bellemex.beauty.BeautyConfig;
import com.bellemex.beauty.BeautyEngine;
import com.bellemex.beauty.BeautyError;
import com.bellemex.beauty.BeautyListener;
import com.bellemex.beauty.BeautySettings;
import com.bellemex.beauty.BeautyStats;
import com.bellemex.beauty.Param;
import com.bellemex.beauty.face.FaceTracker;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.webrtc.EglBase;
import org.webrtc.GlRectDrawer;
import org.webrtc.GlShader;
import org.webrtc.GlTextureFrameBuffer;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;
import org.webrtc.VideoFrameDrawer;
import org.webrtc.VideoProcessor;
import org.webrtc.VideoSink;
import org.webrtc.YuvConverter;

public final class BeautyVideoProcessor implements VideoProcessor {

    private static final String TAG = "BeautyVP";
    /**
     * Number of output framebuffers that can be held downstream at once. When all are busy,
     * process drops the frame if a canvas is locked and passes the input through otherwise.
     */
    private static final int POOL = 3;

    /**
     * Full-clip-space quad drawn as a triangle strip, paired corner by corner with TEX_QUAD, so
     * the blit copies the texture with no rotation or flip of its own.
     */
    private static final float[] FULL_QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEX_QUAD  = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    /**
     * Read only in the constructor and the GL init log, so a change affects processors created
     * afterwards.
     */
    public static volatile boolean diagnoseStages = false;

    private final Context appContext;

    private BeautyEngine egg;

    private volatile PublishCanvas canvas;

    /**
     * Local copy of the switch; isEnabled prefers the engine's own state and uses this only when
     * no engine was created.
     */
    private volatile boolean enabled = false;
    /**
     * User-facing levels in 0..1, pushed to the engine as a whole set by pushLegacyParams.
     */
    private volatile float smoothLevel = 0.60f;
    private volatile float whiteLevel  = 0.30f;
    private volatile float thinLevel   = 0.00f;
    private volatile float bigeyeLevel = 0.00f;
    private volatile boolean cameraFront = true;

    /**
     * EGL context the private GL context is created from, so texture ids carried by incoming
     * frames can be sampled on the GL thread.
     */
    private final EglBase.Context sharedContext;

    private EglBase eglBase;
    private YuvConverter yuvConverter;
    private VideoFrameDrawer frameDrawer;
    private GlRectDrawer rectDrawer;
    /**
     * Intermediate target holding the frame after its rotation is applied; resized every frame to
     * the upright dimensions.
     */
    private GlTextureFrameBuffer uprightFbo;

    private final GlTextureFrameBuffer[] fbos = new GlTextureFrameBuffer[POOL];
    /**
     * Slot flags for fbos, set by acquireFbo and cleared by a task posted when an output frame is
     * released, so they are only touched on the GL thread.
     */
    private final boolean[] fboBusy = new boolean[POOL];
    private GlShader blitShader;
    private FloatBuffer quadVertices;
    private FloatBuffer quadTexCoords;

    private Handler glHandler;
    private HandlerThread glThread;

    /**
     * Volatile because onFrameCaptured reads it on the capture side while release sets it from the
     * caller's thread.
     */
    private volatile boolean released;
    private VideoSink sink;

    /**
     * Set only after initGl finishes without throwing; until then process passes every frame
     * through unchanged.
     */
    private boolean glReady;
    private boolean warnedNoEngine;

    private volatile BeautyListener hostBeautyListener;

    private volatile boolean canvasEnabled = false;
    /**
     * Frame counter for the periodic diagnostic logs, touched only on the GL thread.
     */
    private int diagFrame;

    /**
     * newEngine may return null, in which case every engine call is skipped and the processor can
     * still composite the canvas. Unless BeautySettings reports saved settings, the engine starts
     * disabled.
     */
    public BeautyVideoProcessor(Context context, EglBase.Context sharedContext) {
        this.appContext = context.getApplicationContext();
        this.sharedContext = sharedContext;
        Beauty.init(appContext);
        Beauty.setStageDiagnostics(diagnoseStages, 90);
        FaceTracker.dumpProbe = false;
        BeautyEngine env = Beauty.newEngine(appContext, new BeautyConfig.Builder()
                .quality(BeautyConfig.Quality.AUTO)
                .maxFaces(2)
                .build());
        this.egg = env;
        if (env != null) env.setSameFrameGeometry(true);
        if (this.egg != null && !BeautySettings.hasSaved(appContext)) {
            this.egg.setEnabled(false);
        }
        // Engine callbacks go through engineListener so the host listener can be set or cleared at
        // any time after construction.
        if (this.egg != null) this.egg.setListener(engineListener);
    }

    public void setBeautyListener(BeautyListener l) {
        this.hostBeautyListener = l;
    }

    /**
     * Forwards an NV21 frame with its size and timestamp to the engine; a null array or a missing
     * engine makes this a no-op.
     */
    public void submitFaceFrame(byte[] nv21, int w, int h, long ts) {
        BeautyEngine eg = this.egg;
        if (eg != null && nv21 != null) eg.submitFaceFrame(nv21, w, h, ts);
    }

    /**
     * Each callback re-reads the volatile host listener, so a listener set later, or cleared to
     * null, takes effect on the next event.
     */
    private final BeautyListener engineListener = new BeautyListener() {
        @Override public void onFaceCountChanged(int count) {
            BeautyListener l = hostBeautyListener;
            if (l != null) l.onFaceCountChanged(count);
        }
        @Override public void onPerformance(BeautyStats stats) {
            BeautyListener l = hostBeautyListener;
            if (l != null) l.onPerformance(stats);
        }
        @Override public void onError(BeautyError error) {
            BeautyListener l = hostBeautyListener;
            if (l != null) l.onError(error);
        }

        @Override public void onFaceProbeFrame(byte[] nv21, int width, int height, long tsNs) {
            BeautyListener l = hostBeautyListener;
            if (l != null) l.onFaceProbeFrame(nv21, width, height, tsNs);
        }
    };

    public BeautyEngine engine() { return egg; }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        BeautyEngine eg = egg;
        if (eg != null) eg.setEnabled(enabled);
    }

    public boolean isEnabled() {
        BeautyEngine env = egg;
        return env != null ? env.isEnabled() : enabled;
    }

    /**
     * Each setter clamps its input (1.4 becomes 1.0) and then re-sends the whole parameter set,
     * not just the changed value.
     */
    public void setSmoothLevel(float v) { smoothLevel = clamp(v); pushLegacyParams(); }
    public void setWhiteLevel(float v)  { whiteLevel = clamp(v);  pushLegacyParams(); }
    public void setThinLevel(float v)   { thinLevel = clamp(v);   pushLegacyParams(); }
    public void setBigeyeLevel(float v) { bigeyeLevel = clamp(v); pushLegacyParams(); }

    /**
     * Maps four levels onto fourteen engine parameters. Smooth drives the skin parameters at fixed
     * ratios, white drives whitening, warmth and teeth, eye brightness mixes white and big-eye,
     * and thin drives three face-shape values. DETAIL and SHARPEN stay fixed. With smooth 0.6 this
     * gives BLEMISH 0.51, DARK_CIRCLE 0.21 and NASOLABIAL 0.15.
     */
    private void pushLegacyParams() {
        BeautyEngine eg = egg;
        if (eg == null) return;
        eg.set(Param.SMOOTH, smoothLevel);
        eg.set(Param.BLEMISH, smoothLevel * 0.85f);
        eg.set(Param.DETAIL, 0.55f);
        eg.set(Param.DARK_CIRCLE, smoothLevel * 0.35f);
        eg.set(Param.NASOLABIAL, smoothLevel * 0.25f);
        eg.set(Param.WHITE, whiteLevel);
        eg.set(Param.WARM, whiteLevel * 0.17f);
        eg.set(Param.SHARPEN, 0.45f);
        eg.set(Param.TEETH, whiteLevel * 0.5f);
        eg.set(Param.EYE_BRIGHT, Math.min(whiteLevel * 0.5f + bigeyeLevel * 0.4f, 1f));
        eg.set(Param.THIN_FACE, thinLevel * 0.55f);
        eg.set(Param.V_FACE, thinLevel * 0.30f);
        eg.set(Param.NARROW_FACE, thinLevel * 0.20f);
        eg.set(Param.BIG_EYE, bigeyeLevel * 0.60f);
    }

    public float smoothLevel() { return smoothLevel; }
    public float whiteLevel()  { return whiteLevel;  }
    public float thinLevel()   { return thinLevel;   }
    public float bigeyeLevel() { return bigeyeLevel; }

    public void setCameraFacing(boolean front) { this.cameraFront = front; }

    /**
     * Clearing canvas here, whether turning it on or off, makes the next canvas frame lock a fresh
     * canvas from its own size and rotation.
     */
    public void setPublishCanvasEnabled(boolean enabled) {
        this.canvasEnabled = enabled;
        this.canvas = null;
    }

    @Override public void setSink(VideoSink sink) { this.sink = sink; }

    @Override public void onCapturerStarted(boolean success) { }
    @Override public void onCapturerStopped() { }

    /**
     * Frames pass through untouched when the processor is released, when the buffer is not a
     * texture, or when neither beauty nor canvas is on.
     */
    @Override
    public void onFrameCaptured(VideoFrame frame) {
        VideoSink out = sink;
        if (out == null) return;
        if (released || !(frame.getBuffer() instanceof VideoFrame.TextureBuffer) ||
                !(isEnabled() || canvasEnabled)) {
            out.onFrame(frame);
            return;
        }
        // The initGl task is posted when the thread starts, so it is queued ahead of this frame's
        // task on the same looper.
        ensureGlThread();
        Handler h = glHandler;
        if (h == null) {
            out.onFrame(frame);
            return;
        }
        // 帧须本处理器 retain，在 GL 线程处理后释放。
        frame.retain();
        // 帧统一送 GL 线程处理。
        h.post(() -> {
            try {
                process(frame, out);
            } catch (Throwable t) {
                Log.w(TAG, "process: " + t.getMessage());
                // 兜底直上屏仅当画布尚未锁定。
                if (canvas == null) out.onFrame(frame);
            } finally {
                frame.release();
            }
        });
    }

    private void ensureGlThread() {
        if (glThread != null) return;
        glThread = new HandlerThread("BeautyGL");
        glThread.start();
        glHandler = new Handler(glThread.getLooper());
        glHandler.post(this::initGl);
    }

    /**
     * Makes a pbuffer-backed EGL context current on the GL thread before creating framebuffers and
     * shaders, which need a current context. Any failure leaves glReady false, so frames keep
     * passing through.
     */
    private void initGl() {
        try {
            eglBase = EglBase.create(sharedContext, EglBase.CONFIG_PIXEL_BUFFER);
            eglBase.createDummyPbufferSurface();
            eglBase.makeCurrent();

            yuvConverter = new YuvConverter();
            for (int i = 0; i < POOL; i++) {
                fbos[i] = new GlTextureFrameBuffer(GLES20.GL_RGBA);
            }
            quadVertices = floats(FULL_QUAD);
            quadTexCoords = floats(TEX_QUAD);
            blitShader = new GlShader(BLIT_VERTEX, BLIT_FRAGMENT);

            frameDrawer = new VideoFrameDrawer();
            rectDrawer = new GlRectDrawer();
            uprightFbo = new GlTextureFrameBuffer(GLES20.GL_RGBA);

            glReady = true;
            Log.i(TAG, "美颜 GL 初始化完成 version=" + Beauty.version()
                    + " 阶段诊断=" + diagnoseStages);
        } catch (Throwable t) {
            Log.e(TAG, "美颜 GL 初始化失败: " + t.getMessage(), t);
        }
    }

    /**
     * Runs on the GL thread and turns one input frame into one output frame. Pass-through happens
     * when GL is not ready, when neither engine nor canvas is present, or when the pool is full
     * and no canvas is locked.
     */
    private void process(VideoFrame input, VideoSink out) {
        if (released || !glReady) { out.onFrame(input); return; }

        // 引擎在=走编辑管线；引擎不在时仅画布开启才合成，否则原帧直通。
        final boolean canvasOn = canvasEnabled;
        final boolean edit = (egg != null);          // 引擎在=走编辑管线
        if (!edit && !canvasOn) { out.onFrame(input); return; } // 引擎与画布都不在=原帧直通
        if (!edit && !warnedNoEngine) {
            warnedNoEngine = true;
            Log.w(TAG, "美颜引擎不可用(初始化失败),降级为「画布合成 + 原画」"
                    + ":分辨率仍恒定,但没有美颜");
        }

        VideoFrame.TextureBuffer tb = (VideoFrame.TextureBuffer) input.getBuffer();
        final int w = tb.getWidth();
        final int h = tb.getHeight();

        // 画布开启而美颜关闭时只合成画布，不跑美颜。
        final boolean beauty = !(!isEnabled() && canvasOn || !edit);

        // 诊断日志：每 120 帧打一次实际开关状态
        if (++diagFrame % 120 == 1) {
            Log.i(TAG, "美颜开关 引擎=" + (egg != null && egg.isEnabled())
                    + " 本类字段=" + enabled + " 画布=" + canvasOn + " 实际跑美颜=" + beauty);
        }

        int rot = input.getRotation();
        // Example: a 1280x720 buffer with rotation 90 yields an upright target of 720x1280.
        boolean rotated = (rot == 90 || rot == 270);
        int uw = rotated ? h : w;
        int uh = rotated ? w : h;
        if (diagFrame % 120 == 1) {
            Log.i(TAG, "收到帧 " + w + "x" + h + " rot=" + rot + " → 转正 " + uw + "x" + uh
                    + " 画布=" + canvasOn);
        }

        // 画布 = 最终上屏+编码尺寸，首次锁定后不随旋转变化。
        PublishCanvas cv;
        if (canvasOn) {
            cv = canvas;
            if (cv == null) {
                // Reused by every later frame until setPublishCanvasEnabled clears it; the
                // volatile field is also read by the fallback in onFrameCaptured.
                cv = PublishCanvas.lockFrom(w, h, rot);
                canvas = cv;
                Log.i(TAG, "推流画布锁定 " + cv + "(此后旋转不改变编码分辨率)");
            }
        } else {
            cv = null;
        }

        // Draws the input with its rotation applied onto opaque black, so the engine and the blit
        // both see an upright texture and the output frame can carry rotation 0.
        uprightFbo.setSize(uw, uh);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, uprightFbo.getFrameBufferId());
        GLES20.glViewport(0, 0, uw, uh);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        frameDrawer.drawFrame(input, rectDrawer, null, 0, 0, uw, uh);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        BeautyEngine eg = egg;
        int srcTex = 0;
        if (beauty && eg != null) {
            srcTex = eg.process(uprightFbo.getTextureId(), uw, uh, null);
        }
        // Output size is the canvas size when a canvas is locked, otherwise the upright size.
        int outW = cv != null ? cv.width : uw;
        int outH = cv != null ? cv.height : uh;

        // 美颜未运行或引擎没产出→用转正后的纹理
        if (!beauty || srcTex <= 0) {
            srcTex = uprightFbo.getTextureId();
        }

        // Slots come back only when downstream releases its output frames, so three output frames
        // still held downstream exhaust the pool.
        int idx = acquireFbo();
        if (idx < 0) {
            if (cv != null) return;       // 画布路：池满时丢帧
            out.onFrame(input); return;
        }
        GlTextureFrameBuffer fb = fbos[idx];
        fb.setSize(outW, outH);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb.getFrameBufferId());
        // Scissor is turned off so the clear covers the whole framebuffer; clearing before the
        // viewport is narrowed leaves any area outside the fitted image black.
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        GLES20.glViewport(0, 0, outW, outH);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (cv != null) {
            // The viewport returned by the canvas for the upright size decides where the image
            // lands; the shaders do no scaling of their own.
            PublishCanvas.Viewport vp = cv.fit(uw, uh);
            GLES20.glViewport(vp.x, vp.y, vp.width, vp.height);
        }
        blitShader.useProgram();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, srcTex);
        GLES20.glUniform1i(blitShader.getUniformLocation("uTex"), 0);
        blitShader.setVertexAttribArray("aPos", 2, quadVertices);
        blitShader.setVertexAttribArray("aTexCoord", 2, quadTexCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        // Blocks until all GL work has completed, so the texture is fully written before consumers
        // on other threads sample it.
        GLES20.glFinish();

        // 输出帧释放时归还池中的 FBO 槽位。
        VideoFrame.TextureBuffer outTb = new TextureBufferImpl(outW, outH,
                VideoFrame.TextureBuffer.Type.RGB,
                fb.getTextureId(), new Matrix(), glHandler, yuvConverter,
                () -> releaseFbo(idx));

        // Rotation is 0 because the upright pass already applied it, and the input timestamp is
        // kept.
        VideoFrame processed = new VideoFrame(outTb, 0, input.getTimestampNs());
        out.onFrame(processed);
        // Drops the reference this frame was created with; the slot is freed once every consumer
        // that retained the frame has released it too.
        processed.release();
    }

    /**
     * Returns the first free slot index and marks it busy, or -1 when all POOL slots are busy.
     */
    private int acquireFbo() {
        for (int i = 0; i < POOL; i++) {
            if (!fboBusy[i]) { fboBusy[i] = true; return i; }
        }
        return -1;
    }

    /**
     * Posted rather than cleared directly because the release callback runs on whichever thread
     * drops the last reference; this keeps fboBusy confined to the GL thread. After the looper has
     * quit the post does nothing.
     */
    private void releaseFbo(int idx) {
        Handler h = glHandler;
        if (h != null) h.post(() -> fboBusy[idx] = false);
    }

    /**
     * If the GL thread never started, only the engine is released. The flags are set first so frames already
     * queued take the pass-through path. quitSafely still runs the cleanup posted before it.
     */
    public void release() {
        Handler h = glHandler;
        if (h == null) {
            released = true;
            BeautyEngine eg = egg;
            if (eg != null) { eg.release(); egg = null; }
            return;
        }
        released = true; glReady = false;
        h.post(() -> {
            try {
                BeautyEngine eg = egg;
                if (eg != null) { eg.release(); egg = null; }
                if (blitShader != null) blitShader.release();
                if (frameDrawer != null) { frameDrawer.release(); frameDrawer = null; }
                if (rectDrawer != null) { rectDrawer.release(); rectDrawer = null; }
                if (uprightFbo != null) { uprightFbo.release(); uprightFbo = null; }
                for (GlTextureFrameBuffer fb : fbos) if (fb != null) fb.release();
                if (yuvConverter != null) yuvConverter.release();
                if (eglBase != null) { eglBase.release(); eglBase = null; }
            } catch (Throwable ignored) { }
        });
        HandlerThread t = glThread;
        if (t != null) t.quitSafely();
    }

    /**
     * Direct buffer in native byte order, as GL vertex attribute arrays require, rewound to 0
     * after the put so GL reads from the first element.
     */
    private static FloatBuffer floats(float[] v) {
        FloatBuffer b = ByteBuffer.allocateDirect(v.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) b.put(v)).position(0);
        return b;
    }

    /**
     * NaN fails both comparisons and is returned unchanged.
     */
    private static float clamp(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /**
     * The vertex shader passes positions straight to clip space and the fragment shader copies the
     * sampled texel, so all placement comes from the viewport.
     */
    private static final String BLIT_VERTEX =
            "attribute vec2 aPos;\nattribute vec2 aTexCoord;\nvarying vec2 vTex;\n" +
            "void main(){ gl_Position=vec4(aPos,0.0,1.0); vTex=aTexCoord; }\n";
    private static final String BLIT_FRAGMENT =
            "precision mediump float;\nuniform sampler2D uTex;\nvarying vec2 vTex;\n" +
            "void main(){ gl_FragColor = texture2D(uTex, vTex); }\n";
}
