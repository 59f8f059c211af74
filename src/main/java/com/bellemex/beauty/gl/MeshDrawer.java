/*
 * Uploads and draws one indexed triangle mesh whose positions and source coordinates are both in
 * pixels. The VAO and its three buffers are created on the first upload, and each later upload
 * replaces the contents of all three. draw replays the last upload and does nothing before one.
 * Attribute locations come from the caller's program, so the program bound at draw time must be
 * the one whose locations were passed in.
 */
package com.bellemex.beauty.gl;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * 三角网格：顶点位置与采样坐标都以像素给出（着色器用 uSize 归一化）。自带 VAO，画完解绑。
 */
public final class MeshDrawer {
    private int vao, posBuf, uvBuf, idxBuf;
    private int indexCount;

    public MeshDrawer() {}

    private void ensure() {
        if (vao != 0) return;
        int[] ids = new int[3];
        GLES30.glGenVertexArrays(1, ids, 0);
        vao = ids[0];
        GLES20.glGenBuffers(3, ids, 0);
        posBuf = ids[0]; uvBuf = ids[1]; idxBuf = ids[2];
    }

    /** pos = 目标位置，uv = 源位置（像素）；tris 为三角形顶点下标。 */
    public void upload(float[] pos, float[] uv, int[] tris, int posAttr, int uvAttr) {
        ensure();
        GLES30.glBindVertexArray(vao);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, posBuf);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, pos.length * 4, floats(pos), GLES20.GL_STREAM_DRAW);
        if (posAttr >= 0) {
            GLES20.glEnableVertexAttribArray(posAttr);
            // A stride of 8 bytes is two packed floats per vertex. The pointer records whichever
            // buffer is bound at this moment, which is why each attribute is set right after its
            // own buffer is bound.
            GLES20.glVertexAttribPointer(posAttr, 2, GLES20.GL_FLOAT, false, 8, 0);
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, uvBuf);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, uv.length * 4, floats(uv), GLES20.GL_STREAM_DRAW);
        if (uvAttr >= 0) {
            GLES20.glEnableVertexAttribArray(uvAttr);
            GLES20.glVertexAttribPointer(uvAttr, 2, GLES20.GL_FLOAT, false, 8, 0);
        }
        IntBuffer ib = ByteBuffer.allocateDirect(tris.length * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
        ib.put(tris).position(0);
        // The element-buffer binding is part of VAO state, so it is bound while the VAO is still
        // bound.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, idxBuf);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, tris.length * 4, ib, GLES20.GL_STREAM_DRAW);
        indexCount = tris.length;
        GLES30.glBindVertexArray(0);
        // The array-buffer binding is not VAO state, so it is cleared on its own after the VAO is
        // unbound.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    public void draw() {
        if (vao == 0 || indexCount == 0) return;
        GLES30.glBindVertexArray(vao);
        // Indices are 32-bit, matching the IntBuffer written in upload.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_INT, 0);
        GLES30.glBindVertexArray(0);
    }

    private static FloatBuffer floats(float[] a) {
        FloatBuffer fb = ByteBuffer.allocateDirect(a.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(a).position(0);
        return fb;
    }

    public void release() {
        if (vao != 0) {
            GLES30.glDeleteVertexArrays(1, new int[]{vao}, 0);
            GLES20.glDeleteBuffers(3, new int[]{posBuf, uvBuf, idxBuf}, 0);
            vao = posBuf = uvBuf = idxBuf = 0;
        }
        indexCount = 0;
    }
}
