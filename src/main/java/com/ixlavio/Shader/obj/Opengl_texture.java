/*
 * Pairs a GL texture with a VAO over a View_draw vertex buffer, so one object carries both the
 * image and the layout used to draw it. The texture gets storage either empty, through
 * init_size_texture, or from a Bitmap, through load_bimtap, which uploads via a temporary pixel
 * unpack buffer. Both store the unit in target for bind. delete frees the texture, the vertex
 * buffer and the VAO together.
 */
package com.ixlavio.Shader.obj;

import static android.opengl.GLES30.GL_DYNAMIC_DRAW;
import static android.opengl.GLES30.GL_PIXEL_UNPACK_BUFFER;
import static android.opengl.GLES30.GL_RGBA;
import static android.opengl.GLES30.GL_TEXTURE0;
import static android.opengl.GLES30.GL_TEXTURE_2D;
import static android.opengl.GLES30.GL_TEXTURE_MAG_FILTER;
import static android.opengl.GLES30.GL_TEXTURE_MIN_FILTER;
import static android.opengl.GLES30.GL_TEXTURE_WRAP_S;
import static android.opengl.GLES30.GL_TEXTURE_WRAP_T;

import android.graphics.Bitmap;
import android.opengl.GLES30;
import android.opengl.GLUtils;

import com.ixlavio.Shader.VBO.View_draw;

import java.nio.Buffer;

public class Opengl_texture extends Opengl_obj {

    /**
     * Unit offset from GL_TEXTURE0 used by bind; -1 until init_size_texture or load_bimtap runs.
     */
    public int target=-1;

    public int[] texture_id=new int[1];

    public View_draw view_draw;


    public Opengl_texture() {

        GLES30.glGenTextures(1,texture_id,0);

        // view_draw has to be built before create_vao, which binds it while recording the
        // attribute layout.
        view_draw = new View_draw();
        view_draw.set_vertex_coord(0, 1f, 1f);
        view_draw.set_vertex_coord(1, 0f, 0);
        view_draw.create_vbo();

        create_vao();


    }

    /**
     * GLUtils.texImage2D takes size and format from the bitmap itself, so no PBO or byte-count
     * matching is involved.
     */
    private void loadTexture2D_by_cpu(int texUnit, int textureID, Bitmap bitmap) {
        // 激活纹理单元
        GLES30.glActiveTexture(GL_TEXTURE0 + texUnit);

        // 绑定纹理对象
        GLES30.glBindTexture(GL_TEXTURE_2D, textureID);
        GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);

        GLES30.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
        GLES30.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
    }

    /**
     * bitmap must be non-null and not recycled. Storage is allocated empty and the pixels are
     * copied into a mapped PBO; glTexSubImage2D then reads width×height×4 bytes from PBO offset 0.
     * For example, 1280×720 reads 3,686,400 bytes, so the bitmap's byte count must be at least
     * that.
     */
    private void loadTexture2D_by_pbo(int texUnit, int textureID, Bitmap bitmap) {
        // 激活纹理单元
        GLES30.glActiveTexture(GL_TEXTURE0 + texUnit);

        // 绑定纹理对象
        GLES30.glBindTexture(GL_TEXTURE_2D, textureID);

        GLES30.glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA,
                bitmap.getWidth(),
                bitmap.getHeight(),
                0, GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null);

        GLES30.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
        GLES30.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);

        final int[] pbo=new int[1];

        GLES30.glGenBuffers(1,pbo,0);


        GLES30.glBindBuffer(GL_PIXEL_UNPACK_BUFFER,pbo[0]);
        GLES30.glBufferData(GL_PIXEL_UNPACK_BUFFER,bitmap.getByteCount(),null,GL_DYNAMIC_DRAW);

        Buffer pbo_buffer=GLES30.glMapBufferRange(GL_PIXEL_UNPACK_BUFFER,0, bitmap.getByteCount(),GLES30.GL_MAP_WRITE_BIT);
        bitmap.copyPixelsToBuffer(pbo_buffer);


        // Unmapping must come before the upload, since a mapped buffer cannot serve as the upload
        // source.
        GLES30.glUnmapBuffer(GL_PIXEL_UNPACK_BUFFER);
        GLES30.glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0,
                bitmap.getWidth(),
                bitmap.getHeight(),
                GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null);
        // Unbinding before the delete makes later null-pointer texture calls read client memory
        // rather than a PBO.
        GLES30.glBindBuffer(GLES30.GL_PIXEL_UNPACK_BUFFER, 0);
        GLES30.glDeleteBuffers(1, pbo, 0);

    }

    public void bind(){
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0+target);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D,texture_id[0]);
    }
    @Override
    public void create_vao() {

        super.create_vao();

        GLES30.glBindVertexArray(vao[0]);

        view_draw.bind();

        GLES30.glEnableVertexAttribArray(0);
        // Stride of 24 bytes per vertex: 2 floats at offset 0 for attribute 0, and 4 floats at
        // offset 8 for attribute 1.
        GLES30.glVertexAttribPointer(0, 2, GLES30.GL_FLOAT, false, 24, 0);
        GLES30.glEnableVertexAttribArray(1);
        GLES30.glVertexAttribPointer(1, 4, GLES30.GL_FLOAT, false, 24, 8);


        GLES30.glBindVertexArray(0);
    }

    public void delete(){
        GLES30.glDeleteTextures(1,texture_id,0);
        view_draw.delete_vbo();
        delete_vao();
    }

    /**
     * Unlike Depth_texture, this creates no PBO; only the texture storage is (re)allocated, with
     * undefined contents.
     */
    public void init_size_texture(int texUnit,int w,int h){

        target=texUnit;

        GLES30.glActiveTexture(GL_TEXTURE0 + texUnit);
        GLES30.glBindTexture(GL_TEXTURE_2D,texture_id[0]);
        GLES30.glTexImage2D(GL_TEXTURE_2D, 0, GLES30.GL_RGBA,
                w, h,
                0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null);

        GLES30.glTexParameteri(GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
        GLES30.glTexParameteri(GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);

    }

    public void load_bimtap(int texUnit, Bitmap bitmap) {

        target=texUnit;

        loadTexture2D_by_pbo(texUnit, texture_id[0],bitmap);

    }
}
