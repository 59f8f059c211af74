/*
 * Wraps a framebuffer object with one colour texture of fixed size and format. Instances come only
 * from create, which checks completeness before returning one. The stored format triple lets a
 * cache tell whether an existing target still matches a request. release deletes both GL objects,
 * so the instance must not be used after it.
 */
package com.bellemex.beauty.gl;

import android.opengl.GLES20;

/** 带一张颜色纹理的帧缓冲。 */
public final class GlFbo {
    public final int framebuffer;
    public final int texture;
    public final int width, height;
    /**
     * Package-visible so TargetCache can compare a cached target's format with the one requested.
     */
    final int internalFormat, format, type;

    private GlFbo(int framebuffer, int texture, int width, int height,
                  int internalFormat, int format, int type) {
        this.framebuffer = framebuffer; this.texture = texture;
        this.width = width; this.height = height;
        this.internalFormat = internalFormat; this.format = format; this.type = type;
    }

    /** 建纹理 + FBO；不完整时释放并返回 null。 */
    static GlFbo create(int w, int h, int internalFormat, int format, int type) {
        int tex = GlUtil.genTexture(GLES20.GL_TEXTURE_2D);
        // genTexture leaves the new texture bound, so this allocates storage for it with no
        // initial data.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, internalFormat, w, h, 0, format, type, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        int[] fb = new int[1];
        GLES20.glGenFramebuffers(1, fb, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, tex, 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        // Binding 0 here leaves the default framebuffer current whether or not creation succeeds.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            GLES20.glDeleteFramebuffers(1, fb, 0);
            GLES20.glDeleteTextures(1, new int[]{tex}, 0);
            return null;
        }
        return new GlFbo(fb[0], tex, w, h, internalFormat, format, type);
    }

    /** 绑定为渲染目标并把视口设成整张。 */
    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glViewport(0, 0, width, height);
    }

    public void release() {
        GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
        GLES20.glDeleteTextures(1, new int[]{texture}, 0);
    }
}
