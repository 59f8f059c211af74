/*
 * Holds a four-corner quad as 16 floats, four per vertex (x, y, s, t), starting as a full-screen
 * square mapped to the whole texture. The buffer wraps the array, so setter edits show through it
 * directly. They need only update_vbo, run after create_vbo, to reach the GPU.
 */
package com.ixlavio.Shader.VBO;

import static android.opengl.GLES30.*;

import java.nio.FloatBuffer;

public class View_draw {
    public FloatBuffer vertexBuffer;
    protected float VERTICES[] = {-1.0F, -1.0F, 0, 0, 1.0F, -1.0F, 1, 0, 1.0F, 1.0F, 1, 1, -1.0F, 1.0F, 0, 1};
    public int[] VBO = new int[1];

    public View_draw() {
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
        vertexBuffer = FloatBuffer.wrap(VERTICES);
    }

    public void invert_texture_y() {
        // Flips t at offset 3 of each vertex, so 0 becomes 1 and 1 becomes 0; calling it twice
        // restores the original.
        for (int i = 0; i < 4; ++i) {
            VERTICES[i * 4 + 3] = 1 - VERTICES[i * 4 + 3];
        }
    }

    public void set_texture_coord(int index, final float x, final float y) {
        index *= 4;
        VERTICES[index + 2] = x;
        VERTICES[index + 3] = y;
    }

    public void set_vertex_coord(int index, final float x, final float y) {
        index *= 4;
        VERTICES[index] = x;
        VERTICES[index + 1] = y;
    }

    public void unbind() {
        glBindBuffer(GL_ARRAY_BUFFER, 0);
    }

    public void update_vbo() {
        bind();
        glBufferSubData(GL_ARRAY_BUFFER, 0, vertexBuffer.capacity() * 4, vertexBuffer);
        unbind();
    }
}
