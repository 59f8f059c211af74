/*
 * Helpers for reading asset text, choosing a render format for statistics targets, and creating or
 * refilling textures. Every new texture comes from genTexture, which leaves it bound with linear
 * filtering and edge clamping. The upload helpers bind, fill and then unbind, so no texture stays
 * bound after them. Only readAsset works without a GL context.
 */
package com.bellemex.beauty.gl;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * 美颜管线的 GL 小工具：读 asset 文本、协商浮点目标格式、建/传纹理。除 readAsset 外都须在 GL 线程调用。
 */
public final class GlUtil {
    private static final String TAG = "BeautyGL";

    private GlUtil() {}

    /** asset 全文（UTF-8）；不存在或读失败返回 null。不碰 GL。 */
    public static String readAsset(Context ctx, String path) {
        if (ctx == null) return null;
        // Reads until read returns 0 or -1. Any exception, including a missing asset, turns into
        // null.
        try (InputStream in = ctx.getAssets().open(path)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 统计目标的 {internalFormat, format, type}：能渲染 RGBA16F 就用它，否则退回 RGBA8。
     * 以真建一个 FBO 并检查完整性为准（扩展串只作前置判断）。
     */
    public static int[] negotiateFloatTarget() {
        int[] rgba8 = {GLES30.GL_RGBA8, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE};
        String ext = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        // Without either extension, the half-float target is not tried at all.
        if (ext == null || !(ext.contains("GL_EXT_color_buffer_half_float")
                || ext.contains("GL_EXT_color_buffer_float"))) {
            return rgba8;
        }
        int[] f16 = {GLES30.GL_RGBA16F, GLES20.GL_RGBA, GLES30.GL_HALF_FLOAT};
        // A 4×4 target is enough to learn whether the driver accepts the format as a complete
        // colour attachment, and it is released straight away.
        GlFbo probe = GlFbo.create(4, 4, f16[0], f16[1], f16[2]);
        if (probe == null) {
            Log.i(TAG, "RGBA16F 不可渲染，统计退回 RGBA8");
            return rgba8;
        }
        probe.release();
        return f16;
    }

    public static boolean isFloatFormat(int internalFormat) {
        return internalFormat == GLES30.GL_RGBA16F || internalFormat == GLES30.GL_RGBA32F
                || internalFormat == GLES30.GL_R11F_G11F_B10F || internalFormat == GLES30.GL_RG16F
                || internalFormat == GLES30.GL_R16F;
    }

    /** 1×1 纯色 RGBA 纹理（0..255 每通道）。 */
    public static int solidTexture(int r, int g, int b, int a) {
        // Each channel is cast to its low byte, so values outside 0..255 wrap around.
        byte[] px = {(byte) r, (byte) g, (byte) b, (byte) a};
        return uploadRgba(0, 1, 1, px);
    }

    /** 把 size³ 的 RGB8 数据传到 3D 纹理；oldTex 为 0 时新建。返回纹理 id。 */
    public static int uploadLut3d(int oldTex, int size, byte[] rgb) {
        // Reusing oldTex keeps its id and parameters and replaces only the image, so callers can
        // store the returned id unchanged.
        int tex = oldTex != 0 ? oldTex : genTexture(GLES30.GL_TEXTURE_3D);
        GLES20.glBindTexture(GLES30.GL_TEXTURE_3D, tex);
        // RGB rows are 3·size bytes (e.g. 99 for size 33), which need not be a multiple of the
        // default alignment of 4. Alignment is set to 1 for the upload and restored to 4
        // afterwards.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES30.glTexImage3D(GLES30.GL_TEXTURE_3D, 0, GLES30.GL_RGB8, size, size, size, 0,
                GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(rgb));
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4);
        GLES20.glBindTexture(GLES30.GL_TEXTURE_3D, 0);
        return tex;
    }

    /** 传一张 w×h RGBA8 到 2D 纹理；oldTex 为 0 时新建。返回纹理 id。 */
    public static int uploadRgba(int oldTex, int w, int h, byte[] rgba) {
        int tex = oldTex != 0 ? oldTex : genTexture(GLES20.GL_TEXTURE_2D);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(rgba));
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return tex;
    }

    /** 线性过滤、边缘夹紧的新纹理。 */
    static int genTexture(int target) {
        int[] t = new int[1];
        GLES20.glGenTextures(1, t, 0);
        GLES20.glBindTexture(target, t[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Only 3D textures have a third wrap coordinate to clamp.
        if (target == GLES30.GL_TEXTURE_3D) {
            GLES20.glTexParameteri(target, GLES30.GL_TEXTURE_WRAP_R, GLES20.GL_CLAMP_TO_EDGE);
        }
        return t[0];
    }
}
