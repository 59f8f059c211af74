/*
 * Wraps one 2D texture with immutable storage, in RGBA8UI or RGBA32F format and sized at
 * construction, and reads it back into an ARGB_8888 Bitmap. toBitmap attaches the texture to a
 * temporary framebuffer and reads the pixels with the transfer type that suits the format. It then
 * converts each pixel to packed ARGB, writing GL row y to bitmap row h-1-y, so GL's bottom-origin
 * image comes out upright.
 */
package com.solberix;

import android.graphics.Bitmap;
import android.opengl.GLES32;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class GlTexture {
        /**
         * These fields are read by toBitmap and by ComputeViewRenderer.dispatch, and the storage
         * size is fixed at construction.
         */
        public int textureId;
        public int width, height;
        private final PixelFormat format;

        public GlTexture(int w, int h) {
            // Defaults to the float format.
            this(w, h, PixelFormat.RGBA32F);
        }

        public GlTexture(int w, int h, PixelFormat fmt) {
            this.width = w;
            this.height = h;
            this.format = fmt;

            int[] tex = new int[1];
            GLES32.glGenTextures(1, tex, 0);
            textureId = tex[0];
            GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, textureId);

            // Any format other than RGBA8UI falls back to RGBA32F. Storage has a single mip level
            // with nearest filtering, which integer textures need because they cannot be filtered
            // linearly.
            int internalFormat = (fmt == PixelFormat.RGBA8UI) ? GLES32.GL_RGBA8UI : GLES32.GL_RGBA32F;
            GLES32.glTexStorage2D(GLES32.GL_TEXTURE_2D, 1, internalFormat, w, h);

            GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MIN_FILTER, GLES32.GL_NEAREST);
            GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MAG_FILTER, GLES32.GL_NEAREST);
            GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_WRAP_S, GLES32.GL_CLAMP_TO_EDGE);
            GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_WRAP_T, GLES32.GL_CLAMP_TO_EDGE);

            // Unbinding keeps later texture calls from modifying this texture.
            GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, 0);
        }

        public void delete() {
            if (textureId != 0) {
                GLES32.glDeleteTextures(1, new int[]{textureId}, 0);
            }
        }

        public Bitmap toBitmap() {
            // A temporary framebuffer is created on each call and deleted on both the error path
            // and the normal path.
            int[] fbo = new int[1];
            GLES32.glGenFramebuffers(1, fbo, 0);
            GLES32.glBindFramebuffer(GLES32.GL_FRAMEBUFFER, fbo[0]);
            GLES32.glFramebufferTexture2D(GLES32.GL_FRAMEBUFFER, GLES32.GL_COLOR_ATTACHMENT0,
                    GLES32.GL_TEXTURE_2D, textureId, 0);

            int status = GLES32.glCheckFramebufferStatus(GLES32.GL_FRAMEBUFFER);
            if (status != GLES32.GL_FRAMEBUFFER_COMPLETE) {
                GLES32.glBindFramebuffer(GLES32.GL_FRAMEBUFFER, 0);
                GLES32.glDeleteFramebuffers(1, fbo, 0);
                throw new RuntimeException("Framebuffer not complete: " + status);
            }

            Bitmap bitmap;
            // Integer textures must be read as GL_RGBA_INTEGER at 4 bytes per pixel. Float
            // textures are read as GL_FLOAT at 16 bytes per pixel, so 1920×1080 needs about 33 MB
            // of direct buffer.
            if (format == PixelFormat.RGBA8UI) {
                ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4);
                buf.order(ByteOrder.nativeOrder());
                GLES32.glReadPixels(0, 0, width, height, GLES32.GL_RGBA_INTEGER, GLES32.GL_UNSIGNED_BYTE, buf);
                bitmap = bytesToBitmap(buf, width, height);
            } else {
                ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4 * 4);
                buf.order(ByteOrder.nativeOrder());
                GLES32.glReadPixels(0, 0, width, height, GLES32.GL_RGBA, GLES32.GL_FLOAT, buf);
                bitmap = floatsToBitmap(buf, width, height);
            }

            GLES32.glBindFramebuffer(GLES32.GL_FRAMEBUFFER, 0);
            GLES32.glDeleteFramebuffers(1, fbo, 0);

            return bitmap;
        }

        private Bitmap bytesToBitmap(ByteBuffer buf, int w, int h) {
            ((Buffer) buf).rewind();
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            // Bytes arrive as R, G, B, A for each pixel, with rows starting at the bottom. Each
            // byte is masked to 0–255 and the four are packed as ARGB.
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int r = buf.get() & 0xFF;
                    int g = buf.get() & 0xFF;
                    int bCol = buf.get() & 0xFF;
                    int a = buf.get() & 0xFF;
                    pixels[(h - 1 - y) * w + x] = (a << 24) | (r << 16) | (g << 8) | bCol;
                }
            }
            b.setPixels(pixels, 0, w, 0, 0, w, h);
            return b;
        }

        private Bitmap floatsToBitmap(ByteBuffer buf, int w, int h) {
            ((Buffer) buf).rewind();
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    float r = buf.getFloat();
                    float g = buf.getFloat();
                    float bCol = buf.getFloat();
                    float a = buf.getFloat();

                    // Scales 0–1 to 0–255 by truncation and then clamps: 0.5 gives 127, 1.2 gives
                    // 306 clamped to 255, and -0.1 gives 0.
                    int ri = Math.max(0, Math.min(255, (int) (r * 255.0f)));
                    int gi = Math.max(0, Math.min(255, (int) (g * 255.0f)));
                    int bi = Math.max(0, Math.min(255, (int) (bCol * 255.0f)));
                    int ai = Math.max(0, Math.min(255, (int) (a * 255.0f)));

                    pixels[(h - 1 - y) * w + x] = (ai << 24) | (ri << 16) | (gi << 8) | bi;
                }
            }
            b.setPixels(pixels, 0, w, 0, 0, w, h);
            return b;
        }
}
