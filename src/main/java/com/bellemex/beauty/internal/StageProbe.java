/*
 * Samples one frame in every interval for diagnostics, and can also time the render stages of each
 * frame. A frame runs beginFrame, then sample or sampleTexture after each stage and note for extra
 * text, then endFrame, which logs the collected line for a diagnostic frame. Center pixels are
 * read from the caller's framebuffer or from a scratch one that sampleTexture creates once and
 * release deletes, and the previous binding is restored after each read. Timing puts glFinish
 * between stages so each gap covers finished GPU work, and passMs returns the last frame's values.
 */
package com.bellemex.beauty.internal;

import android.opengl.GLES20;
import android.util.Log;

import com.bellemex.beauty.gl.GlFbo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * 阶段诊断：每 interval 帧取一帧，记下各阶段中心像素与说明，帧末打一行日志；计时开时每帧在各阶段
 * 之间 glFinish 量耗时（毫秒），供 {@link #passMs()}。只在 GL 线程用。
 */
public final class StageProbe {
    private static final String TAG = "BeautyStage";
    private static final int MAX_PASSES = 16;

    private volatile boolean enabled;
    private volatile int interval = 90;
    private volatile boolean timing;
    private int frame;
    private boolean active;
    private final StringBuilder line = new StringBuilder();
    private final ByteBuffer px = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
    private final int[] fb = new int[1];
    private final int[] saved = new int[1];
    private long mark;
    private final float[] passMs = new float[MAX_PASSES];
    private final String[] passNames = new String[MAX_PASSES];
    private int passCount;
    private float[] lastPassMs = new float[0];

    /** 诊断开关与间隔（至少 1 帧）。 */
    public void setDiagnostics(boolean on, int intervalFrames) {
        enabled = on;
        interval = Math.max(1, intervalFrames);
    }

    public void setTiming(boolean on) { timing = on; }

    public boolean timing() { return timing; }

    /** 开始一帧；本帧要记诊断时返回 true。 */
    public boolean beginFrame(int w, int h) {
        // frame is incremented after the modulo, so the very first call is a diagnostic frame, and
        // the logged number is one past its zero-based index: with interval 90, frames 0, 90 and
        // 180 are sampled and logged as #1, #91 and #181.
        active = enabled && (frame++ % interval) == 0;
        passCount = 0;
        if (active) {
            line.setLength(0);
            line.append(String.format(Locale.US, "#%d %dx%d", frame, w, h));
        }
        // glFinish drains queued GPU work before the start mark, so the first stage's time does
        // not include work issued before this frame.
        if (timing) { GLES20.glFinish(); mark = System.nanoTime(); }
        return active;
    }

    /** 记一张纹理中心像素（只在诊断帧）。 */
    public void sampleTexture(String name, int tex, int w, int h) {
        if (!active) return;
        // The current binding is saved so the caller's render target is bound again after the
        // read.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, saved, 0);
        // The scratch framebuffer is created once and reused, and tex is attached as its color
        // target so glReadPixels reads from that texture.
        if (fb[0] == 0) GLES20.glGenFramebuffers(1, fb, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, tex, 0);
        appendCenter(name, w, h);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, saved[0]);
    }

    /** 一个阶段结束：计时开时记耗时，诊断帧记中心像素。 */
    public void sample(String name, GlFbo fbo) {
        // At most MAX_PASSES (16) stages are timed per frame, and later stages are still sampled
        // but not timed. Each time runs from the previous mark to now, so it covers everything
        // issued between the two calls.
        if (timing && passCount < MAX_PASSES) {
            GLES20.glFinish();
            long now = System.nanoTime();
            passNames[passCount] = name;
            passMs[passCount++] = (now - mark) / 1e6f;
            mark = now;
        }
        if (!active || fbo == null) return;
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, saved, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo.framebuffer);
        appendCenter(name, fbo.width, fbo.height);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, saved[0]);
    }

    private void appendCenter(String name, int w, int h) {
        px.clear();
        // Reads the one RGBA pixel at the integer center of the bound framebuffer, for example
        // (360, 640) on a 720x1280 target.
        GLES20.glReadPixels(w / 2, h / 2, 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, px);
        line.append(' ').append(name).append("=(")
                .append(px.get(0) & 0xFF).append(',').append(px.get(1) & 0xFF).append(',')
                .append(px.get(2) & 0xFF).append(',').append(px.get(3) & 0xFF).append(')');
    }

    public void note(String text) {
        if (active) line.append(' ').append(text);
    }

    public void endFrame() {
        // The copy is taken on every timed frame, diagnostic or not, so passMs stays current.
        if (timing) lastPassMs = java.util.Arrays.copyOf(passMs, passCount);
        if (!active) return;
        if (timing) {
            for (int i = 0; i < passCount; i++) {
                line.append(String.format(Locale.US, " %s:%.2fms", passNames[i], passMs[i]));
            }
        }
        Log.i(TAG, line.toString());
        active = false;
    }

    /** 最近一帧各阶段耗时（计时关时为空数组）。 */
    public float[] passMs() { return timing ? lastPassMs : new float[0]; }

    /**
     * Only the scratch framebuffer is owned here, and zeroing its id lets a later sampleTexture
     * create a fresh one.
     */
    public void release() {
        if (fb[0] != 0) { GLES20.glDeleteFramebuffers(1, fb, 0); fb[0] = 0; }
    }
}
