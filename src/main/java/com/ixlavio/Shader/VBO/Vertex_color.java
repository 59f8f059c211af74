/*
 * Holds a four-corner quad as 24 floats, six per vertex (x, y, r, g, b, a), starting as a
 * full-screen square in white. Setters change only the Java array. init_vextex_buffer copies the
 * array into a native-order direct buffer, and update_vbo uploads that buffer into the GL buffer
 * that create_vbo allocated. Edits therefore reach the GPU only after both calls, in that order.
 */
package com.ixlavio.Shader.VBO;

import static android.opengl.GLES30.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Vertex_color {
    public FloatBuffer vertexBuffer;
    protected float VERTICES[] = {-1.0F, -1.0F, 1, 1, 1, 1, 1.0F, -1.0F, 1, 1, 1, 1, 1.0F, 1.0F, 1, 1, 1, 1, -1.0F, 1.0F, 1, 1, 1, 1};
    public int[] VBO = new int[1];

    public Vertex_color() {
        init_vextex_buffer();
    }

    public void bind() {
        glBindBuffer(GL_ARRAY_BUFFER, VBO[0]);
    }

    public void create_vbo() {
        glGenBuffers(1, VBO, 0);
        bind();
        glBufferData(GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4, vertexBuffer, GL_DYNAMIC_DRAW);
        unbind();
    }

    public void delete_vbo() {
        glDeleteBuffers(1, VBO, 0);
    }

    public void init_vextex_buffer() {
        ByteBuffer bb = ByteBuffer.allocateDirect(VERTICES.length * 4);
        bb.order(ByteOrder.nativeOrder());// 设置字节顺序
        FloatBuffer mFVertexBuffer = bb.asFloatBuffer();// 转换为Float型缓冲
        mFVertexBuffer.put(VERTICES);// 向缓冲区中放入顶点坐标数据
        mFVertexBuffer.position(0);// 设置缓冲区起始位置
        vertexBuffer = mFVertexBuffer;
    }

    /**
     * The int arguments widen to float, so only whole channel values such as 0 or 1 can be set
     * through this method.
     */
    public void set_all_rgba(int r, int g, int b, int a) {
        set_rgba(0, r, g, b, a);
        set_rgba(1, r, g, b, a);
        set_rgba(2, r, g, b, a);
        set_rgba(3, r, g, b, a);
    }

    public void set_rgba(int index, final float r, final float g, final float b, final float a) {
        // Index 0..3 selects a vertex. Index 2 becomes offset 12, so its color lands in floats
        // 14..17.
        index *= 6;
        VERTICES[index + 2] = r;
        VERTICES[index + 3] = g;
        VERTICES[index + 4] = b;
        VERTICES[index + 5] = a;
    }

    public void set_vertex_coord(int index, final float x, final float y) {
        index *= 6;
        VERTICES[index] = x;
        VERTICES[index + 1] = y;
    }

    public void unbind() {
        glBindBuffer(GL_ARRAY_BUFFER, 0);
    }

    public void update_vbo() {
        bind();
        // Overwrites the whole store and needs create_vbo to have run first, since the 96 bytes of
        // data must fit that allocation.
        glBufferSubData(GL_ARRAY_BUFFER, 0, vertexBuffer.capacity() * 4, vertexBuffer);
        unbind();
    }
}
