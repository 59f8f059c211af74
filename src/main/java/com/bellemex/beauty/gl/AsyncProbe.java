/*
 * Reads a framebuffer back to the CPU without stalling: each exchange starts a glReadPixels into
 * one pixel-pack buffer, maps the other buffer (which holds the previous call's pixels), then
 * swaps the two. The buffers are created on the first call, so exchange and release must run on
 * the thread that owns the GL context. Width, height and a nanoTime stamp are kept per buffer, so
 * the returned bytes are described by lastWidth, lastHeight and lastStamp, not by the target
 * passed in this time.
 */
package com.bellemex.beauty.gl;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.ByteBuffer;

/**
 * 异步读回：两块 PBO 轮换，本帧把目标读进一块，同时取出上一帧读进另一块的像素，
 * 所以拿到的结果晚一帧，但读回不等 GPU。
 */
public final class AsyncProbe {
    private final int[] pbo = new int[2];
    private final int[] w = new int[2], h = new int[2];
    private final long[] stamp = new long[2];
    private int index;
    /** 最近一次 exchange 返回的像素的宽高与采集时刻（System.nanoTime）。 */
    public int lastWidth, lastHeight;
    public long lastStamp;

    public AsyncProbe() {}

    /** 读 fbo 全图（RGBA8，GL 行序：底行在前）；返回上一次读的结果，首帧 null。 */
    public byte[] exchange(GlFbo fbo) {
        if (pbo[0] == 0) GLES20.glGenBuffers(2, pbo, 0);
        int cur = index, prev = 1 - index;
        int bytes = fbo.width * fbo.height * 4;
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo.framebuffer);
        GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pbo[cur]);
        GLES20.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, bytes, null, GLES30.GL_STREAM_READ);
        GLES30.glReadPixels(0, 0, fbo.width, fbo.height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, 0);
        w[cur] = fbo.width; h[cur] = fbo.height; stamp[cur] = System.nanoTime();
        byte[] out = null;
        // w[prev] is 0 on the first call and after release, so nothing stale is mapped; e.g. call
        // 1 fills buffer 0 and returns null, call 2 fills buffer 1 and returns call 1's pixels.
        if (w[prev] > 0) {
            int prevBytes = w[prev] * h[prev] * 4;
            GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pbo[prev]);
            ByteBuffer mapped = (ByteBuffer) GLES30.glMapBufferRange(GLES30.GL_PIXEL_PACK_BUFFER, 0,
                    prevBytes, GLES30.GL_MAP_READ_BIT);
            if (mapped != null) {
                out = new byte[prevBytes];
                mapped.get(out);
                GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);
                lastWidth = w[prev]; lastHeight = h[prev]; lastStamp = stamp[prev];
            }
        }
        GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
        index = prev;
        return out;
    }

    public void release() {
        if (pbo[0] != 0) { GLES20.glDeleteBuffers(2, pbo, 0); pbo[0] = pbo[1] = 0; }
        w[0] = w[1] = 0;
        index = 0;
    }
}
