/*
 * Keeps a GL texture, a persistent pixel unpack buffer sized to it, and a VAO over a View_draw
 * vertex buffer, and refills the texture by writing straight into the mapped PBO. Every fill
 * follows the same order: select unit target and bind the texture, bind the PBO, map it for
 * writing, let a native routine or the caller write width×height×4 bytes, unmap, upload with
 * glTexSubImage2D from offset 0, then unbind the PBO. begin and end split that sequence so the
 * caller can write in between. init_size_texture sets the size and recreates the PBO.
 */
package com.ixlavio.Shader.obj;

import static android.opengl.GLES30.GL_PIXEL_UNPACK_BUFFER;
import static android.opengl.GLES30.GL_RGBA;
import static android.opengl.GLES30.GL_TEXTURE0;
import static android.opengl.GLES30.GL_TEXTURE_2D;

import android.graphics.Bitmap;
import android.opengl.GLES30;

import com.ixlavio.Shader.VBO.View_draw;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import telviro.Android_Image_tool;
import com.bellemex.eyez.internal.JNI_tool;
import telviro.Realtime_2dto3d;

public class Depth_texture extends Opengl_obj {

    public int target=-1;

    public int[] texture_id=new int[1];

    /**
     * Mapping returned by the last map call; it is valid only until the matching unmap.
     */
    protected Buffer pbo_buffer;

    public View_draw view_draw;

    protected int[] pbo=new int[1];


    protected int width,height;


    /**
     * Bytes in the PBO, width × height × 4; for example, 640×480 gives 1,228,800.
     */
    protected int byte_count;
    public Depth_texture(int texture_unit, int w, int h) {

        super();

        GLES30.glGenTextures(1,texture_id,0);

        // view_draw must exist before create_vao, which binds it while recording the attribute
        // pointers.
        view_draw = new View_draw();
        view_draw.set_vertex_coord(0, 1f, 1f);
        view_draw.set_vertex_coord(1, 0f, 0);
        view_draw.create_vbo();

        create_vao();

        init_size_texture(texture_unit,w,h);

    }



    /**
     * Returns the mapped PBO for the caller to fill and leaves the texture and PBO bound. end must
     * follow before anything rebinds GL_PIXEL_UNPACK_BUFFER or the active texture, since end
     * uploads to whatever is bound.
     */
    public ByteBuffer begin() {
        GLES30.glActiveTexture(GL_TEXTURE0 + target);
        GLES30.glBindTexture(GL_TEXTURE_2D,texture_id[0]);
        GLES30.glBindBuffer(GL_PIXEL_UNPACK_BUFFER,pbo[0]);
        pbo_buffer=GLES30.glMapBufferRange(GL_PIXEL_UNPACK_BUFFER, 0, byte_count,GLES30.GL_MAP_WRITE_BIT);
        return (ByteBuffer) pbo_buffer;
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
        // Each vertex is 6 floats, or 24 bytes: attribute 0 takes 2 floats at offset 0, and
        // attribute 1 takes 4 floats at offset 8.
        GLES30.glVertexAttribPointer(0, 2, GLES30.GL_FLOAT, false, 24, 0);
        GLES30.glEnableVertexAttribArray(1);
        GLES30.glVertexAttribPointer(1, 4, GLES30.GL_FLOAT, false, 24, 8);


        // 解绑 VAO（避免意外修改）
        GLES30.glBindVertexArray(0);


    }

    public void delete(){
        GLES30.glBindBuffer(GL_PIXEL_UNPACK_BUFFER,0);
        GLES30.glDeleteBuffers(1,pbo,0);
        GLES30.glDeleteTextures(1,texture_id,0);
        view_draw.delete_vbo();
        delete_vao();
    }

    public void end() {
        // The upload source is the bound PBO, so the null pointer means offset 0, and the whole
        // width×height region is replaced.
        GLES30.glUnmapBuffer(GL_PIXEL_UNPACK_BUFFER);
        GLES30.glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0,
                width,
                height,
                GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null);
        GLES30.glBindBuffer(GLES30.GL_PIXEL_UNPACK_BUFFER, 0);

    }

    public void generate_depth(ByteBuffer rgba_bytebuffer){

        GLES30.glActiveTexture(GL_TEXTURE0 + target);
        GLES30.glBindTexture(GL_TEXTURE_2D,texture_id[0]);
        GLES30.glBindBuffer(GL_PIXEL_UNPACK_BUFFER,pbo[0]);

        pbo_buffer=GLES30.glMapBufferRange(GL_PIXEL_UNPACK_BUFFER, 0, byte_count,GLES30.GL_MAP_WRITE_BIT);


        // The native call receives the input buffer and the mapped PBO as its output; what it
        // writes becomes the texture's next contents.
        JNI_tool.generate_depth_jni_buffer(rgba_bytebuffer,(ByteBuffer) pbo_buffer);


        GLES30.glUnmapBuffer(GL_PIXEL_UNPACK_BUFFER);
        GLES30.glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0,
                width,
                height,
                GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null);
        GLES30.glBindBuffer(GLES30.GL_PIXEL_UNPACK_BUFFER, 0);
    }

    public void generate_depth_float(ByteBuffer rgba_bytebuffer) {
        GLES30.glActiveTexture(GL_TEXTURE0 + target);
        GLES30.glBindTexture(GL_TEXTURE_2D,texture_id[0]);
        GLES30.glBindBuffer(GL_PIXEL_UNPACK_BUFFER,pbo[0]);
        pbo_buffer=GLES30.glMapBufferRange(GL_PIXEL_UNPACK_BUFFER, 0, byte_count,GLES30.GL_MAP_WRITE_BIT);
        JNI_tool.generate_depth_jni_buffer_float(rgba_bytebuffer,(ByteBuffer) pbo_buffer);
        GLES30.glUnmapBuffer(GL_PIXEL_UNPACK_BUFFER);
        GLES30.glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0,
                width,
                height,
                GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null);
        GLES30.glBindBuffer(GLES30.GL_PIXEL_UNPACK_BUFFER, 0);
    }
    public void generate_depth_joy(ByteBuffer rgba_bytebuffer) {
        GLES30.glActiveTexture(GL_TEXTURE0 + target);
        GLES30.glBindTexture(GL_TEXTURE_2D,texture_id[0]);
        GLES30.glBindBuffer(GL_PIXEL_UNPACK_BUFFER,pbo[0]);
        pbo_buffer=GLES30.glMapBufferRange(GL_PIXEL_UNPACK_BUFFER, 0, byte_count,GLES30.GL_MAP_WRITE_BIT);
        // Same sequence as generate_depth, with the classifier's output zero point and scale
        // passed through to the native routine.
        JNI_tool.generate_depth_jni_buffer_joy(rgba_bytebuffer,(ByteBuffer) pbo_buffer,
                Realtime_2dto3d.classifier.outputZeroPoint(),
                Realtime_2dto3d.classifier.outputScale());
        GLES30.glUnmapBuffer(GL_PIXEL_UNPACK_BUFFER);
        GLES30.glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0,
                width,
                height,
                GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null);
        GLES30.glBindBuffer(GLES30.GL_PIXEL_UNPACK_BUFFER, 0);
    }
    public Bitmap get_bitmap() {
        return Android_Image_tool.saveTexture(texture_id[0],width,height);
    }

    public void init_size_texture(int texture_unit,int w,int h){

        target=texture_unit;
        width=w;
        height=h;

        // Assumes 4 bytes per texel, matching the RGBA / UNSIGNED_BYTE format used by every
        // upload.
        byte_count=width*height*4;

        GLES30.glActiveTexture(GL_TEXTURE0 + texture_unit);
        GLES30.glBindTexture(GL_TEXTURE_2D,texture_id[0]);
        GLES30.glTexImage2D(GL_TEXTURE_2D, 0, GLES30.GL_RGBA,
                w, h,
                0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null);

        GLES30.glTexParameteri(GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
        GLES30.glTexParameteri(GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);

        // Any earlier PBO is freed so a resize does not keep it; the new one gets byte_count bytes
        // with no data.
        if(pbo[0]!=0){
            GLES30.glDeleteBuffers(1,pbo,0);
        }
        GLES30.glGenBuffers(1,pbo,0);

        GLES30.glBindBuffer(GL_PIXEL_UNPACK_BUFFER,pbo[0]);
        GLES30.glBufferData(GL_PIXEL_UNPACK_BUFFER,byte_count,null,GLES30.GL_STREAM_DRAW);

        // Unbound so that later texture calls with a null pointer do not read from this buffer.
        GLES30.glBindBuffer(GL_PIXEL_UNPACK_BUFFER,0);

    }
}
