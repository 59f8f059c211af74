/*
 * Reads a fixed rectangle of the bound framebuffer through two pixel pack buffers used in turn.
 * begin() flips the index and binds one buffer, so the read issued by a get_buffer_* call goes
 * into it. After the first frame, that get call then maps the other buffer, which holds the
 * previous frame's pixels, so results lag one frame and the read of the current frame can finish
 * in the background. end() unmaps and unbinds, so the returned buffer is valid only between the
 * get call and end(). readScreen_by_pbo_rgba reads and maps in a single call instead.
 */
package com.ixlavio.Shader;

import android.graphics.Bitmap;
import android.opengl.GLES30;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import com.bellemex.eyez.internal.JNI_tool;

public class Opengl_Screen_tool {
    public enum ReadbackMode {
        RGBA_TO_RGB,
        DIRECT_RGB
    }

    /**
     * Byte sizes: for 640x480, rgbSize 921600, rgbaSize 1228800, rgbaFloatSize 4915200.
     */
    private final int rgbSize;
    private final int rgbaSize;
    private final int rgbaFloatSize;
    private final int pboSize;
    /**
     * Reused every frame in RGBA_TO_RGB mode, so each get_buffer_rgb() overwrites what the caller
     * got last time.
     */
    private final ByteBuffer rgbBuffer;
    private final ReadbackMode readbackMode;
    private int[] pbo = new int[2];
    private int currentPboIndex = 0;
    /**
     * is_frist stays true until the first get call; mapped records whether end() must unmap.
     */
    private boolean is_frist = true, mapped;
    private int x, y, width, height;
    int previousPboIndex;

    public Opengl_Screen_tool(int x, int y, int width, int height, int numChannels) {
        this(x, y, width, height, numChannels, ReadbackMode.RGBA_TO_RGB);
    }

    public Opengl_Screen_tool(int x, int y, int width, int height, int numChannels, ReadbackMode readbackMode) {
        // Only 3 is accepted; the channel count is used only for rgbSize.
        if (numChannels != 3) {
            throw new IllegalArgumentException("Opengl_Screen_tool model input must be RGB (3 bytes per pixel)");
        }
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.readbackMode = readbackMode;
        final int rgbaChannels = 4;
        final int rgbaFloatBytes = rgbaChannels * Float.BYTES;
        rgbSize = width * height * numChannels;
        rgbaSize = width * height * rgbaChannels;
        rgbaFloatSize = width * height * rgbaFloatBytes;
        // 16 bytes per float pixel always exceed 4 byte pixels, so both buffers are sized for the
        // float read, and one pair serves every read mode.
        pboSize = Math.max(rgbaSize, rgbaFloatSize);
        rgbBuffer = ByteBuffer.allocateDirect(rgbSize);

        GLES30.glGenBuffers(2, pbo, 0);
        for (int i = 0; i < 2; i++) {
            GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pbo[i]);
            // Null data only reserves storage; GL_STREAM_DRAW is a usage hint.
            GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, pboSize, null, GLES30.GL_STREAM_DRAW);
        }
        // Unbinding keeps other pixel reads from being sent into these buffers.
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
    }

    private void copyRgbaToRgb(ByteBuffer rgbaBuffer) {
        // Converts width*height pixels from the mapped RGBA data, then resets position and limit
        // so the caller reads from the start.
        JNI_tool.rgbaToRgb(rgbaBuffer, rgbBuffer, width * height);
        rgbBuffer.position(0);
        rgbBuffer.limit(rgbSize);
    }

    public void begin() {
        // Toggles between 0 and 1; the first begin() picks index 1.
        currentPboIndex = (currentPboIndex + 1) % 2;
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pbo[currentPboIndex]);
    }

    public void end() {
        if (mapped) {
            // The mapped buffer must be unmapped before it is unbound and written by a later read.
            GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);
            mapped = false;
        }
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
    }

    public Buffer get_buffer_rgb() {
        boolean directRgb = readbackMode == ReadbackMode.DIRECT_RGB;
        int readFormat = directRgb ? GLES30.GL_RGB : GLES30.GL_RGBA;
        // RGB rows can be unaligned, e.g. width 641 gives 1923 bytes; with alignment 4 rows would
        // be padded past rgbSize. The setting stays in GL state after this call.
        GLES30.glPixelStorei(GLES30.GL_PACK_ALIGNMENT, 1); // 設定讀取像素時以 1 位元組為單位對齊（預設是 4 位元組邊界）
        JNI_tool.glReadPixels(x, y, width, height, readFormat, GLES30.GL_UNSIGNED_BYTE);

        // First frame: maps the buffer just written, so it waits for the read. Later: maps the
        // other buffer, filled one frame earlier.
        if (!is_frist) {
            previousPboIndex = (currentPboIndex + 1) % 2;
            GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pbo[previousPboIndex]);
        } else {
            is_frist = false;
        }

        // Maps only this format's byte count, not the whole pboSize.
        ByteBuffer mappedBuffer = (ByteBuffer) GLES30.glMapBufferRange(
                GLES30.GL_PIXEL_PACK_BUFFER,
                0,
                directRgb ? rgbSize : rgbaSize,
                GLES30.GL_MAP_READ_BIT);
        // On failure mapped stays false, so end() skips the unmap and null is returned.
        mapped = mappedBuffer != null;
        if (!mapped) {
            return null;
        }

        if (directRgb) {
            // Returns mapped GL memory itself; it becomes invalid once end() unmaps it.
            return mappedBuffer;
        }
        copyRgbaToRgb(mappedBuffer);
        return rgbBuffer;
    }


    public Buffer get_buffer_rgb_float() {
        // Float RGBA rows are 16 bytes per pixel, so row alignment does not matter here.
        JNI_tool.glReadPixels(x, y, width, height, GLES30.GL_RGBA, GLES30.GL_FLOAT);

        if (!is_frist) {
            previousPboIndex = (currentPboIndex + 1) % 2;
            GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pbo[previousPboIndex]);
        } else {
            is_frist = false;
        }

        // Mapped GL memory, valid only until end().
        Buffer pixelBuffer = GLES30.glMapBufferRange(
                GLES30.GL_PIXEL_PACK_BUFFER,
                0,
                rgbaFloatSize,
                GLES30.GL_MAP_READ_BIT);
        mapped = pixelBuffer != null;
        return pixelBuffer;
    }

    public void readScreen_by_pbo_rgba(Bitmap bitmap) {
        // Always uses pbo[0] regardless of begin()'s index, and maps right after reading, so it
        // waits for the read; the bitmap must hold width*height RGBA pixels.
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pbo[0]);

        JNI_tool.glReadPixels(x, y, width, height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE);

        Buffer buffer = GLES30.glMapBufferRange(
                GLES30.GL_PIXEL_PACK_BUFFER,
                0,
                rgbaSize,
                GLES30.GL_MAP_READ_BIT);

        bitmap.copyPixelsFromBuffer(buffer);
        GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
    }

    public void release() {
        // Deletes both buffers; rgbBuffer is a direct Java buffer and is left to the garbage
        // collector.
        GLES30.glDeleteBuffers(2, pbo, 0);
    }
}
