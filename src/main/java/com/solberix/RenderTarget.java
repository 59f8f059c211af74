/*
 * Owns a color texture plus a framebuffer for rendering into it, and reads the result back as
 * Bitmaps. The texture is either plain 2D or a 2D array with one layer at a time attached. The
 * constructor chain fills in defaults: nearest filtering, clamp wrapping, high precision, byte
 * storage and no layers. attach binds the framebuffer and attaches the texture or the current
 * layer, setLayer switches layers and reattaches, and unbind returns to the default framebuffer.
 * readLayer serves only arrays, while toBitmap and saveAsPicture serve only 2D targets.
 */
package com.solberix;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES30;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import telviro.Android_Image_tool;

public final class RenderTarget {

    public int width, height;
    private int[] framebuffers = new int[1];
    private int[] textures2D = new int[1];
    private int[] textureArrays = new int[1];
    /**
     * Set once from layers > 0, this decides which of the two texture name arrays is used.
     */
    private boolean isArray = false;
    private int layers;
    private int currentLayer = 0;
    /**
     * Also decides how readPixels reads: float storage is read as GL_FLOAT and then converted to
     * bytes.
     */
    private boolean floatStorage = false;
    private boolean highPrecision = true;

    public RenderTarget(int w, int h) {
        this(w, h, false, false, true);
    }

    public RenderTarget(int w, int h, boolean linear, boolean repeat, boolean high) {
        this(w, h, linear, repeat, high, false);
    }

    public RenderTarget(int w, int h, boolean linear, boolean repeat, boolean floatOrHighPrec, boolean floatStorage) {
        this(w, h, linear, repeat, floatOrHighPrec, floatStorage, 0);
    }

    public RenderTarget(int w, int h, boolean linear, boolean repeat, boolean floatOrHighPrec, boolean floatStorage, int layers) {
        this.width = w;
        this.height = h;
        this.layers = layers;
        // A layers value of 0 or less makes a plain 2D texture, and floatOrHighPrec picks RGBA
        // over RGB for either storage type.
        this.isArray = (layers > 0);
        this.floatStorage = floatStorage;
        this.highPrecision = floatOrHighPrec;

        if (isArray) {
            createTextureArray(linear, repeat, floatOrHighPrec, floatStorage);
        } else {
            createTexture2D(linear, repeat, floatOrHighPrec, floatStorage);
        }

        createFramebuffer();
    }

    private void createTexture2D(boolean linear, boolean repeat, boolean highPrecision, boolean floatStorage) {
        GLES30.glGenTextures(1, textures2D, 0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures2D[0]);

        if (floatStorage) {
            // With floatStorage the internal format is RGBA32F or RGB32F, and otherwise unsized
            // RGBA or RGB bytes. Passing null allocates the texture without uploading any data.
            int internalFormat = highPrecision ? GLES30.GL_RGBA32F : GLES30.GL_RGB32F;
            int format = highPrecision ? GLES30.GL_RGBA : GLES30.GL_RGB;
            GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, internalFormat,
                    width, height, 0, format, GLES30.GL_FLOAT, null);
        } else {
            int internalFormat = highPrecision ? GLES30.GL_RGBA : GLES30.GL_RGB;
            GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, internalFormat,
                    width, height, 0, internalFormat, GLES30.GL_UNSIGNED_BYTE, null);
        }

        setTextureParams(GLES30.GL_TEXTURE_2D, linear, repeat);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
    }

    private void createTextureArray(boolean linear, boolean repeat, boolean highPrecision, boolean floatStorage) {
        GLES30.glGenTextures(1, textureArrays, 0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, textureArrays[0]);

        if (floatStorage) {
            int internalFormat = highPrecision ? GLES30.GL_RGBA32F : GLES30.GL_RGB32F;
            int format = highPrecision ? GLES30.GL_RGBA : GLES30.GL_RGB;
            // Allocates every layer at once, width × height × layers.
            GLES30.glTexImage3D(GLES30.GL_TEXTURE_2D_ARRAY, 0, internalFormat,
                    width, height, layers, 0, format, GLES30.GL_FLOAT, null);
        } else {
            int internalFormat = highPrecision ? GLES30.GL_RGBA : GLES30.GL_RGB;
            GLES30.glTexImage3D(GLES30.GL_TEXTURE_2D_ARRAY, 0, internalFormat,
                    width, height, layers, 0, internalFormat, GLES30.GL_UNSIGNED_BYTE, null);
        }

        setTextureParams(GLES30.GL_TEXTURE_2D_ARRAY, linear, repeat);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, 0);
    }

    private void setTextureParams(int target, boolean linear, boolean repeat) {
        // GL enums pass through glTexParameterf as floats; they are small integers, so they
        // survive the conversion exactly.
        float filter = linear ? GLES30.GL_LINEAR : GLES30.GL_NEAREST;
        GLES30.glTexParameterf(target, GLES30.GL_TEXTURE_MIN_FILTER, filter);
        GLES30.glTexParameterf(target, GLES30.GL_TEXTURE_MAG_FILTER, filter);
        float wrap = repeat ? GLES30.GL_REPEAT : GLES30.GL_CLAMP_TO_EDGE;
        GLES30.glTexParameterf(target, GLES30.GL_TEXTURE_WRAP_S, wrap);
        GLES30.glTexParameterf(target, GLES30.GL_TEXTURE_WRAP_T, wrap);
    }

    private void createFramebuffer() {
        // Only the framebuffer name is created here, and attach adds the texture later.
        GLES30.glGenFramebuffers(1, framebuffers, 0);
    }

    public void attach() {
        // Leaves this framebuffer bound, so later draws go to it until unbind.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebuffers[0]);
        if (isArray) {
            GLES30.glFramebufferTextureLayer(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, textureArrays[0], 0, currentLayer);
        } else {
            GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, textures2D[0], 0);
        }
    }

    public void setLayer(int layerIndex) {
        // An out-of-range index, or a call on a 2D target, is ignored without error and keeps the
        // previous layer.
        if (isArray && layerIndex >= 0 && layerIndex < layers) {
            this.currentLayer = layerIndex;
            attach();
        }
    }

    public Bitmap readLayer(int layerIndex) {
        if (!isArray) {
            throw new UnsupportedOperationException("Not a texture array");
        }
        if (layerIndex < 0 || layerIndex >= layers) {
            throw new IllegalArgumentException("Layer index out of bounds");
        }

        // Uses its own framebuffer so this object's attachment and currentLayer stay untouched. It
        // ends with framebuffer 0 bound, so a caller in the middle of rendering must call attach
        // again.
        int[] tempFBO = new int[1];
        GLES30.glGenFramebuffers(1, tempFBO, 0);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, tempFBO[0]);
        GLES30.glFramebufferTextureLayer(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
                textureArrays[0], 0, layerIndex);

        int status = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER);
        if (status != GLES30.GL_FRAMEBUFFER_COMPLETE) {
            Log.e("TTT","FBO incomplete when reading layer " + layerIndex + ", status: " + status);
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
            GLES30.glDeleteFramebuffers(1, tempFBO, 0);
            return null;
        }

        // Failures inside readPixels also return null.
        Bitmap bmp = readPixels(0, 0, width, height);

        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        GLES30.glDeleteFramebuffers(1, tempFBO, 0);
        return bmp;
    }

    public void unbind() {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
    }

    public Bitmap toBitmap() {
        if (isArray) {
            throw new UnsupportedOperationException("Texture arrays cannot be converted to Bitmap directly");
        }
        int texId = textures2D[0];
        return Android_Image_tool.saveTexture(texId,width,height);
    }

    private Bitmap readPixels(int x, int y, int w, int h) {
        // The byte buffer always ends up holding the final RGBA bytes. The float buffer, at 16
        // bytes per pixel, is allocated only for float storage.
        ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 4);
        buf.order(ByteOrder.nativeOrder());
        ByteBuffer floatBuf = floatStorage
                ? ByteBuffer.allocateDirect(w * h * 16).order(ByteOrder.nativeOrder()) : null;

        // clear pending GL errors before reading
        while (GLES30.glGetError() != GLES30.GL_NO_ERROR);
        if (floatStorage) {
            GLES30.glReadPixels(x, y, w, h, GLES30.GL_RGBA, GLES30.GL_FLOAT, floatBuf);
        } else {
            GLES30.glReadPixels(x, y, w, h, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, buf);
        }
        // Any error raised by glReadPixels, such as an unreadable format, returns null instead of
        // a bitmap.
        int err = GLES30.glGetError();
        if (err != GLES30.GL_NO_ERROR) {
            Log.e("TTT", "glReadPixels error: " + err);
            return null;
        }

        if (floatStorage) {
            FloatBuffer fb = floatBuf.asFloatBuffer();
            // Each float is clamped to 0–1, scaled and rounded: 0.5 gives 127.5, which rounds to
            // 128, and 1.3 gives 255.
            for (int i = 0; i < w * h * 4; i++) {
                float v = Math.max(0f, Math.min(1f, fb.get(i)));
                buf.put(i, (byte) Math.round(v * 255f));
            }
        }

        // Bytes are copied in read order with no row flip, so the first row read, GL's bottom row,
        // becomes the bitmap's top row.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        ((Buffer) buf).rewind();
        bmp.copyPixelsFromBuffer(buf);
        return bmp;
    }

    public void saveAsPicture(Context context,String name) {
        if (isArray) {
            throw new UnsupportedOperationException("Texture arrays cannot be saved as picture directly");
        }
        Bitmap bmp = toBitmap();
        Android_Image_tool.save_bitmap_to_picture(context,bmp,name);
        // The bitmap is recycled right after saving, so it cannot be used afterwards.
        bmp.recycle();
    }

    public void release() {
        // Deletes only the kind of texture that was created, and needs the creating context to be
        // current.
        GLES30.glDeleteFramebuffers(1, framebuffers, 0);
        if (isArray) {
            GLES30.glDeleteTextures(1, textureArrays, 0);
        } else {
            GLES30.glDeleteTextures(1, textures2D, 0);
        }
    }

    public int getTextureId() {
        // Returns the array texture or the 2D texture to match isArray, so callers must bind it to
        // the matching target.
        return isArray ? textureArrays[0] : textures2D[0];
    }

    public boolean isArray() {
        return isArray;
    }

    public int getLayers() {
        return layers;
    }
}
