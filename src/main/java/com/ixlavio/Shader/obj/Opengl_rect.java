/*
 * Draws through a Vertex_color buffer: the constructor builds the vertex buffer first, then a VAO
 * that records its layout, and delete frees both.
 */
package com.ixlavio.Shader.obj;

import android.opengl.GLES30;

import com.ixlavio.Shader.VBO.Vertex_color;

public class Opengl_rect extends Opengl_obj {
    public Vertex_color vertex_color;

    public Opengl_rect() {
        super();

        vertex_color = new Vertex_color();
        vertex_color.create_vbo();

        create_vao();
    }

    public void bind_vertex() {
        vertex_color.bind();
    }
    @Override
    public void create_vao() {
        super.create_vao();
        GLES30.glBindVertexArray(vao[0]);

        vertex_color.bind();

        GLES30.glEnableVertexAttribArray(0);
        // Stride of 24 bytes: 2 position floats at offset 0, then 4 floats at offset 8.
        GLES30.glVertexAttribPointer(0, 2, GLES30.GL_FLOAT, false, 24, 0);
        GLES30.glEnableVertexAttribArray(1);
        GLES30.glVertexAttribPointer(1, 4, GLES30.GL_FLOAT, false, 24, 8);

        GLES30.glBindVertexArray(0);

    }

    public void delete(){
        vertex_color.delete_vbo();
        delete_vao();
    }
}
