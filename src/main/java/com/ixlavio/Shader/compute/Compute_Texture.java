/*
 * Owns one or two fixed-size RGBA32F GL textures that the compute passes write into, and can read
 * one back as an Android Bitmap. In double-buffer mode, getOutputTexture and getInputTexture
 * return different textures and swap exchanges their roles, so one pass can read the previous
 * result while writing the next. In single mode both methods return the same texture and swap does
 * nothing. saveToBitmap attaches a texture to a temporary framebuffer, reads its floats and
 * converts them to 8-bit ARGB with a vertical flip.
 */
package com.ixlavio.Shader.compute;

import android.graphics.Bitmap;
import android.opengl.GLES32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Compute_Texture {
    private final boolean isDoubleBuffer;
    private final int[] textures;
    public int width;           //分辨率 宽
    public int height;          //分辨率 高
    /**
     * Stays 0 in single-buffer mode and alternates between 0 and 1 in double-buffer mode, so 1 -
     * writeIndex always indexes the other texture there.
     */
    private int writeIndex = 0; // 当前写入的纹理索引

    // 默认构造函数 - 单缓冲区
    public Compute_Texture(int width, int height) {
        this(width, height, false);
    }

    // 完整构造函数
    public Compute_Texture(int width, int height, boolean doubleBuffer) {
        this.width = width;
        this.height = height;
        this.isDoubleBuffer = doubleBuffer;

        // 创建纹理数量：单缓冲1个，双缓冲2个
        int textureCount = doubleBuffer ? 2 : 1;
        textures = new int[textureCount];
        GLES32.glGenTextures(textureCount, textures, 0);

        for (int texture : textures) {
            GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, texture);
            // glTexStorage2D allocates immutable storage with one level, so the size is fixed at
            // construction. RGBA32F matches the format the compute classes use when binding image
            // units.
            GLES32.glTexStorage2D(GLES32.GL_TEXTURE_2D, 1, GLES32.GL_RGBA32F, width, height);
            GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MIN_FILTER, GLES32.GL_NEAREST);
            // Nearest filtering and edge clamping return exact texel values; base ES does not
            // allow linear filtering of 32-bit float textures.
            GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MAG_FILTER, GLES32.GL_NEAREST);
            GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_WRAP_S, GLES32.GL_CLAMP_TO_EDGE);
            GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_WRAP_T, GLES32.GL_CLAMP_TO_EDGE);
        }

        // Unbinding keeps later texture calls from changing the last texture created here.
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, 0);
    }

    public int getInputTexture() {
        // With double buffering, writeIndex 0 gives input textures[1] and output textures[0];
        // after one swap the roles reverse.
        return isDoubleBuffer ? textures[1 - writeIndex] : textures[0];
    }

    public int getOutputTexture() {
        return textures[writeIndex];
    }

    public void swap() {
        if (isDoubleBuffer) {
            writeIndex = 1 - writeIndex;
        }
    }

    // 释放资源方法
    public void release() {
        // The handles remain in the array after deletion, so the object must not be used once
        // released.
        if (textures != null && textures.length > 0) {
            GLES32.glDeleteTextures(textures.length, textures, 0);
        }
    }

    public Bitmap saveToBitmap(){
        // Reads back the texture most recently written, i.e. the current output.
        return saveToBitmap(getOutputTexture());
    }

    public Bitmap saveToBitmap(int texut) {
        int[] framebuffer = new int[1];
        GLES32.glGenFramebuffers(1, framebuffer, 0);
        GLES32.glBindFramebuffer(GLES32.GL_FRAMEBUFFER, framebuffer[0]);
        GLES32.glFramebufferTexture2D(GLES32.GL_FRAMEBUFFER, GLES32.GL_COLOR_ATTACHMENT0,
                GLES32.GL_TEXTURE_2D, texut, 0);

        int status = GLES32.glCheckFramebufferStatus(GLES32.GL_FRAMEBUFFER);
        // If the texture cannot serve as a color attachment, the status is not complete; the
        // temporary framebuffer is unbound and deleted before throwing.
        if (status != GLES32.GL_FRAMEBUFFER_COMPLETE) {
            GLES32.glBindFramebuffer(GLES32.GL_FRAMEBUFFER, 0);
            GLES32.glDeleteFramebuffers(1, framebuffer, 0);
            throw new RuntimeException("Framebuffer not complete: " + status);
        }

        // Four float channels of four bytes each per pixel, so 1920x1080 needs 1920*1080*16 =
        // 33,177,600 bytes. A direct buffer in native order is what glReadPixels fills and what
        // asFloatBuffer reads correctly.
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4 * 4);
        buffer.order(ByteOrder.nativeOrder());
        GLES32.glReadPixels(0, 0, width, height, GLES32.GL_RGBA, GLES32.GL_FLOAT, buffer);

        // Rebinding 0 selects the default framebuffer, whichever framebuffer was bound before the
        // call.
        GLES32.glBindFramebuffer(GLES32.GL_FRAMEBUFFER, 0);
        GLES32.glDeleteFramebuffers(1, framebuffer, 0);
        return convertFloatBufferToBitmap(buffer, width, height);
    }

    private float clamp(float value) {
        // Values such as -0.3 or 1.7 become 0 and 1, so they saturate instead of wrapping. NaN
        // passes through unchanged and then casts to 0.
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    private Bitmap convertFloatBufferToBitmap(ByteBuffer buffer, int width, int height) {
        FloatBuffer floatBuffer = buffer.asFloatBuffer();
        floatBuffer.rewind();

        // 创建Bitmap
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // 准备像素数组
        int[] pixels = new int[width * height];

        // 单次循环处理所有像素
        for (int y = 0; y < height; y++) {
            // Rows arrive in GL order, bottom row first. Each pixel's four floats start at (y *
            // width + x) * 4; for width 4, pixel (1,2) starts at float 36.
            for (int x = 0; x < width; x++) {
                // 计算源缓冲区中的位置（RGBA格式）
                int sourceIndex = (y * width + x) * 4;

                // 单次读取所有通道
                float r = floatBuffer.get(sourceIndex);
                float g = floatBuffer.get(sourceIndex + 1);
                float b = floatBuffer.get(sourceIndex + 2);
                float a = floatBuffer.get(sourceIndex + 3);

                // 钳制到[0,1]范围
                r = clamp(r);
                g = clamp(g);
                b = clamp(b);
                a = clamp(a);

                // 转换为8位整数值并打包为ARGB
                int intR = (int) (r * 255f);
                // The cast truncates: 0.5 becomes 127, and only exactly 1.0 reaches 255. An alpha
                // of 255 shifted by 24 sets the int's sign bit, which is the normal ARGB_8888
                // layout.
                int intG = (int) (g * 255f);
                int intB = (int) (b * 255f);
                int intA = (int) (a * 255f);

                // 打包为ARGB整数
                int pixel = (intA << 24) | (intR << 16) | (intG << 8) | intB;

                // 应用vflip（y=0变为y=height-1，y=1变为y=height-2，等等）
                int vflipIndex = (height - 1 - y) * width + x;
                // GL rows start at the bottom and Bitmap rows at the top, so source row y lands in
                // row height - 1 - y; with height 4, row 0 goes to row 3.
                pixels[vflipIndex] = pixel;
            }
        }

        // 一次性将所有像素应用到bitmap
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        return bitmap;
    }
}
