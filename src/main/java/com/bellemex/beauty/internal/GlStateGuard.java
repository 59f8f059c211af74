/*
 * Brackets the pipeline's GL work so the host's GL state survives it. save() records the
 * framebuffer, viewport, vertex array, buffer bindings, active texture unit and four capability
 * flags, then turns those four capabilities off. restore() writes the recorded values back. The
 * arrays and flags are reused on each call, so every restore() must follow a save() on the same
 * thread with a current GL context.
 */
package com.bellemex.beauty.internal;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;

/**
 * 管线自有 GL 状态的存取器：动手前记录宿主状态，动完照原样恢复。
 * 单线程（GL 线程）使用，热路径零分配。
 */
final class GlStateGuard {
    private final int[] fbo = new int[1];
    private final int[] viewport = new int[4];
    private final int[] vao = new int[1];
    private final int[] arrayBuf = new int[1];
    private final int[] elemBuf = new int[1];
    private final int[] activeTex = new int[1];
    /**
     * The capability states seen at save(), which restore() reapplies.
     */
    private boolean blend, depth, cull, scissor;
    private boolean leakReported;
    private static final String TAG = "BeautyGL";

    /** 记录绑定与开关状态，然后关掉管线不需要的开关 */
    void save() {
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, fbo, 0);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        GLES20.glGetIntegerv(GLES30.GL_VERTEX_ARRAY_BINDING, vao, 0);
        GLES20.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING, arrayBuf, 0);
        GLES20.glGetIntegerv(GLES20.GL_ELEMENT_ARRAY_BUFFER_BINDING, elemBuf, 0);
        GLES20.glGetIntegerv(GLES20.GL_ACTIVE_TEXTURE, activeTex, 0);
        blend = GLES20.glIsEnabled(GLES20.GL_BLEND);
        depth = GLES20.glIsEnabled(GLES20.GL_DEPTH_TEST);
        cull = GLES20.glIsEnabled(GLES20.GL_CULL_FACE);
        scissor = GLES20.glIsEnabled(GLES20.GL_SCISSOR_TEST);
        // These are disabled only after their prior state is captured, so restore() can turn them
        // back on.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }

    /** 按 save() 记录的值恢复 */
    void restore() {
        // 首次调用时记一次管线退出时仍留着的绑定，便于排查
        if (!leakReported) {
            leakReported = true;
            // These arrays are allocated only on the first restore(), since leakReported then
            // stays true for the life of the instance.
            int[] b1 = new int[1], b2 = new int[1], b3 = new int[1];
            GLES20.glGetIntegerv(GLES30.GL_VERTEX_ARRAY_BINDING, b1, 0);
            GLES20.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING, b2, 0);
            GLES20.glGetIntegerv(GLES20.GL_ELEMENT_ARRAY_BUFFER_BINDING, b3, 0);
            Log.i(TAG, "管线退出时遗留绑定 vao=" + b1[0] + " arrayBuffer=" + b2[0]
                    + " elementBuffer=" + b3[0] + "(非 0 会让宿主的客户端顶点数组失效 → 黑屏)");
        }
        set(GLES20.GL_BLEND, blend);
        set(GLES20.GL_DEPTH_TEST, depth);
        set(GLES20.GL_CULL_FACE, cull);
        set(GLES20.GL_SCISSOR_TEST, scissor);
        // The VAO is rebound before the element buffer because the element-array binding belongs
        // to the bound VAO; the reverse order would attach the recorded buffer to the wrong vertex
        // array.
        GLES30.glBindVertexArray(vao[0]);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, arrayBuf[0]);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, elemBuf[0]);
        GLES20.glActiveTexture(activeTex[0]);
        // The framebuffer and viewport are restored last and take the exact values read in save().
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
    }

    private static void set(int cap, boolean on) {
        if (on) GLES20.glEnable(cap); else GLES20.glDisable(cap);
    }
}
