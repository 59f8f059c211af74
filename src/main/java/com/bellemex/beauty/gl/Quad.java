/*
 * Draws a full-screen rectangle as a four-vertex triangle strip from a static buffer. The buffer
 * is built in the constructor, which therefore needs a current GL context. Positions span −1..1
 * and texture coordinates 0..1, with v = 0 on the bottom edge.
 */
package com.bellemex.beauty.gl;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 全屏四边形（fullscreen.vert：location 0 = aPos，location 1 = aUV）。自带 VAO，画完解绑，
 * 不改宿主的顶点状态。
 */
public final class Quad {
    /**
     * Each vertex is four floats (16 bytes): position at byte 0 and uv at byte 8, matching the two
     * attribute pointers below.
     */
    private static final float[] DATA = {
            // x, y, u, v
            -1f, -1f, 0f, 0f,
             1f, -1f, 1f, 0f,
            -1f,  1f, 0f, 1f,
             1f,  1f, 1f, 1f,
    };
    private int vao, vbo;

    public Quad() {
        int[] ids = new int[1];
        GLES30.glGenVertexArrays(1, ids, 0);
        vao = ids[0];
        GLES20.glGenBuffers(1, ids, 0);
        vbo = ids[0];
        FloatBuffer fb = ByteBuffer.allocateDirect(DATA.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        fb.put(DATA).position(0);
        GLES30.glBindVertexArray(vao);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, DATA.length * 4, fb, GLES20.GL_STATIC_DRAW);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 16, 0);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 16, 8);
        GLES30.glBindVertexArray(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    public void draw() {
        GLES30.glBindVertexArray(vao);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES30.glBindVertexArray(0);
    }

    public void release() {
        // Ids are zeroed so release can safely run twice.
        if (vao != 0) { GLES30.glDeleteVertexArrays(1, new int[]{vao}, 0); vao = 0; }
        if (vbo != 0) { GLES20.glDeleteBuffers(1, new int[]{vbo}, 0); vbo = 0; }
    }
}
