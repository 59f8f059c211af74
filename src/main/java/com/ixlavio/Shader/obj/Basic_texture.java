/*
 * Wraps one GL texture name, generated at construction, which either gets empty storage of a set
 * size or is filled from a Bitmap through a temporary pixel unpack buffer. Both init_size_texture
 * and load_bitmap record the texture unit in target, and bind reuses it, so one of them must run
 * before bind.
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

import java.nio.Buffer;

public class Basic_texture {
    /**
     * Texture unit offset from GL_TEXTURE0; -1 until a size or a bitmap is set.
     */
    public int target=-1;

    public int[] texture_id=new int[1];


    public Basic_texture() {
        GLES30.glGenTextures(1,texture_id,0);
    }


    /**
     * Allocates storage with no data, copies the pixels into a mapped PBO, then uploads with
     * glTexSubImage2D, whose null pointer means offset 0 in the bound PBO. The upload reads
     * width×height×4 RGBA bytes, so the bitmap's byte count must cover that, as ARGB_8888 does;
     * for example, 800×600 needs 1,920,000 bytes. A null or recycled bitmap returns at once and
     * leaves the texture unchanged.
     */
    private void loadTexture2D_by_pbo(int texUnit, int textureID, Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return;
        // 激活纹理单元
        GLES30.glActiveTexture(GL_TEXTURE0 + texUnit);
        GLES30.glBindTexture(GL_TEXTURE_2D, textureID);

        GLES30.glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA,
                bitmap.getWidth(),
                bitmap.getHeight(),
                0, GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null);

        GLES30.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);

        final int[] pbo=new int[1];

        GLES30.glGenBuffers(1,pbo,0);


        GLES30.glBindBuffer(GL_PIXEL_UNPACK_BUFFER,pbo[0]);
        GLES30.glBufferData(GL_PIXEL_UNPACK_BUFFER,bitmap.getByteCount(),null,GL_DYNAMIC_DRAW);

        Buffer pbo_buffer=GLES30.glMapBufferRange(GL_PIXEL_UNPACK_BUFFER,0, bitmap.getByteCount(),GLES30.GL_MAP_WRITE_BIT);
        bitmap.copyPixelsToBuffer(pbo_buffer);
        // The buffer must be unmapped before GL can read from it as an upload source.
        GLES30.glUnmapBuffer(GL_PIXEL_UNPACK_BUFFER);
        GLES30.glTexSubImage2D(GL_TEXTURE_2D,0,0,0,
                bitmap.getWidth(),
                bitmap.getHeight(),
                GL_RGBA,GLES30.GL_UNSIGNED_BYTE,null);
        // Unbinding keeps later texture calls that pass a null pointer from reading this PBO; the
        // buffer is then freed, since it is used only once.
        GLES30.glBindBuffer(GL_PIXEL_UNPACK_BUFFER,0);
        GLES30.glDeleteBuffers(1,pbo,0);

    }

    public void bind(){
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0+target);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D,texture_id[0]);
    }

    public void delete() {
        GLES30.glDeleteTextures(1,texture_id,0);
    }

    public void init_size_texture(int texUnit, int w, int h) {
        this.target = texUnit;
        GLES30.glActiveTexture(GL_TEXTURE0 + texUnit);
        GLES30.glBindTexture(GL_TEXTURE_2D, texture_id[0]);
        GLES30.glTexImage2D(GL_TEXTURE_2D, 0, GLES30.GL_RGBA,
                w, h,
                0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null);

        // Nearest filtering here, unlike the linear filtering used for bitmap loads.
        GLES30.glTexParameteri(GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
        GLES30.glTexParameteri(GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST);
        GLES30.glTexParameteri(GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
    }

    /**
     * target is set even when the bitmap is null or recycled and nothing is loaded.
     */
    public void load_bitmap(int texUnit, Bitmap bitmap) {
        target=texUnit;
        Basic_texture.this.loadTexture2D_by_pbo(texUnit, texture_id[0],bitmap);
    }
}
