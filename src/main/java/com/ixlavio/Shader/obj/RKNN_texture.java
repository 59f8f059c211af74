/*
 * Adds to Depth_texture a fill path whose writer is Realtime_2dto3d.recognizeImage_npu_rknn, and
 * uses the inherited texture, PBO, size and unit.
 */
package com.ixlavio.Shader.obj;

import static android.opengl.GLES30.GL_PIXEL_UNPACK_BUFFER;
import static android.opengl.GLES30.GL_RGBA;
import static android.opengl.GLES30.GL_TEXTURE0;
import static android.opengl.GLES30.GL_TEXTURE_2D;

import android.opengl.GLES30;

import java.nio.Buffer;

import telviro.Realtime_2dto3d;

public class RKNN_texture extends Depth_texture {
    public RKNN_texture(int texture_unit, int w, int h) {
        super(texture_unit, w, h);
    }

    public void generate_depth_rknn(Buffer rgba_bytebuffer) {
        GLES30.glActiveTexture(GL_TEXTURE0 + target);
        GLES30.glBindTexture(GL_TEXTURE_2D,texture_id[0]);
        GLES30.glBindBuffer(GL_PIXEL_UNPACK_BUFFER,pbo[0]);
        pbo_buffer=GLES30.glMapBufferRange(GL_PIXEL_UNPACK_BUFFER, 0, byte_count,GLES30.GL_MAP_WRITE_BIT);
        // Gets the input buffer and the mapped PBO as its destination; the map, unmap and upload
        // order matches Depth_texture.
        Realtime_2dto3d.recognizeImage_npu_rknn(rgba_bytebuffer,pbo_buffer);
        GLES30.glUnmapBuffer(GL_PIXEL_UNPACK_BUFFER);
        GLES30.glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0,
                width,
                height,
                GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null);
        GLES30.glBindBuffer(GLES30.GL_PIXEL_UNPACK_BUFFER, 0);
    }
}
