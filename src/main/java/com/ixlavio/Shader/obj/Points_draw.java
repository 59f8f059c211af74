/*
 * Builds a vertex buffer of points, 4 floats each (x, y, then texture x, y), from one static float
 * array shared by every instance. The setters write coordinates into that array, and create_vbo
 * uploads the first size floats. releaseVertices drops the array, so later setters start from a
 * fresh, zeroed one.
 */
package com.ixlavio.Shader.obj;

import android.opengl.GLES30;

import java.nio.FloatBuffer;

public class Points_draw {



    private static float[] VERTICES=null;

    public static void releaseVertices(){
        VERTICES=null;
    }
    //一个顶点xy两个纹理一个点四个数据
    private int size;

    public int[] VBO=new int[1];

    public Points_draw(int points) {

        // size counts floats; 100 points give 400 floats, uploaded as 1600 bytes.
        size = points* 4;
    }



    public void bind() {
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, VBO[0]);
    }

    public void create_vbo() {
        if (VERTICES==null)
        {
            VERTICES=new float[4*1920*1080*4];
        }
        GLES30.glGenBuffers(1, VBO, 0);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, VBO[0]);
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, size * 4, FloatBuffer.wrap(VERTICES, 0, size), GLES30.GL_DYNAMIC_DRAW);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Shrinks the storage to zero before deleting and clears the name, so a second delete passes
     * 0.
     */
    public void delete_vbo() {
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, VBO[0]);
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, 0, null, GLES30.GL_DYNAMIC_DRAW);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
        GLES30.glDeleteBuffers(1, VBO, 0);
        VBO[0] = 0;
    }

    public void set_texture_coord(int index,float x,float y) {
        if (VERTICES==null) {
            VERTICES = new float[4*1920*1080*4];
        }

        // index must stay below the array length divided by 4, or the write throws.
        int vertex_index=index*4;
        VERTICES[vertex_index+2] = x;
        VERTICES[vertex_index+3] = y;

    }

    public void set_vertex_coord(int index,float x,float y) {
        if (VERTICES==null) {
            VERTICES = new float[4*1920*1080*4];
        }
        int vertex_index = index*4;
        VERTICES[vertex_index] = x;
        VERTICES[vertex_index + 1] = y;

    }

    public void unbind() {
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
    }
}
