/*
 * Sets up an offscreen render target: the constructor creates one framebuffer and one empty 2D
 * texture with the chosen size, pixel format and sampling settings. begin() binds the framebuffer
 * and attaches the texture as colour attachment 0, so later draw calls write into the texture.
 * end() sends drawing back to framebuffer 0. The texture can then be sampled through its id, or
 * read into a Bitmap and saved. delete() frees both GL objects, and every call needs a current GL
 * context on the calling thread.
 */
package com.ixlavio.Shader;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES30;

import telviro.Android_Image_tool;

public class Drawing_recoder_texture {
    private int[] mFrameBuffer = new int[1];
    private int[] mTexture = new int[1];
    /**
     * Kept so get_bitmap() reads back exactly the allocated w x h area.
     */
    public int view_w, view_h;

    public Drawing_recoder_texture(int w, int h) {
        // Defaults: linear magnification, clamp-to-edge wrapping, RGBA output, 8 bits per channel.
        this(w, h, true, false, true);
    }

    /**
     * 畫布
     *
     * @param w          畫布寬
     * @param h          畫布高
     * @param is_filiter 是否使用平滑
     * @param is_repeat  是否重複邊界內容
     * @param hasAlpha   後續輸出格式，false=RGB，true=RGBA
     */
    public Drawing_recoder_texture(int w, int h, boolean is_filiter, boolean is_repeat, boolean hasAlpha) {
        this(w, h, is_filiter, is_repeat, hasAlpha, false);
    }

    public Drawing_recoder_texture(int w, int h, boolean is_filiter, boolean is_repeat, boolean hasAlpha,
                                   boolean use_float) {
        view_w = w;
        view_h = h;
        GLES30.glGenFramebuffers(1, mFrameBuffer, 0);
        GLES30.glGenTextures(1, mTexture, 0);

        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mTexture[0]);
        int internalFormat;
        int format;
        int type;
        if (use_float) {
            // Sized 32-bit float formats give each channel a full float instead of a byte.
            internalFormat = hasAlpha ? GLES30.GL_RGBA32F : GLES30.GL_RGB32F;
            format = hasAlpha ? GLES30.GL_RGBA : GLES30.GL_RGB;
            type = GLES30.GL_FLOAT;
        } else {
            // Unsized RGBA/RGB with GL_UNSIGNED_BYTE gives 8 bits per channel.
            internalFormat = hasAlpha ? GLES30.GL_RGBA : GLES30.GL_RGB;
            format = hasAlpha ? GLES30.GL_RGBA : GLES30.GL_RGB;
            type = GLES30.GL_UNSIGNED_BYTE;
        }
        // A null data pointer only allocates storage, so the contents stay undefined until
        // something is drawn into them.
        GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, internalFormat, w, h, 0, format, type, null);

        // No mipmaps are ever generated, so minification stays on a non-mipmap filter to keep the
        // texture complete.
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);//控制紋理被縮小時的過濾行為
        if (is_filiter) {
            GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        } else {//就近
            GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST);
        }
        // GL enum ints convert exactly to float for glTexParameterf, and the same mode is used on
        // both axes.
        float tex_mode = is_repeat ? GLES30.GL_REPEAT : GLES30.GL_CLAMP_TO_EDGE;//超過1的部份如何處理
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, tex_mode);//控制紋理座標的 X 軸（S 軸）行為
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, tex_mode);

        // Unbinding keeps later texture calls from changing this texture by accident.
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
    }

    public void begin() {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, mFrameBuffer[0]);
        // The texture is attached on every begin(); the viewport is not set here, so callers match
        // it to view_w x view_h themselves.
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, mTexture[0], 0);
    }

    public void delete() {
        GLES30.glDeleteFramebuffers(1, mFrameBuffer, 0);
        GLES30.glDeleteTextures(1, mTexture, 0);
    }


    public void end() {
        // Always restores framebuffer 0, not whatever was bound before begin().
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
    }

    public Bitmap get_bitmap() {
        return Android_Image_tool.saveTexture(mTexture[0], view_w, view_h);
    }

    public int get_texture_id() {
        return mTexture[0];
    }

    public void save_to_pitcure(Context context, String name) {
        Bitmap bitmap = get_bitmap();
        Android_Image_tool.save_bitmap_to_picture(context, bitmap, name);
        // The bitmap is recycled right after saving, so it is not usable afterwards.
        bitmap.recycle();
    }
}
