/*
 * Holds one full-screen program with a single source texture and a texel step. Unlike its
 * siblings, draw binds the program itself, so a pass needs only the two setters once and then draw
 * per frame. Setters unbind the program after writing.
 */
package com.ixlavio.Shader.ImageProcess;

import android.content.Context;
import android.opengl.GLES30;

import com.ixlavio.Shader.Shader_helper;
import com.ixlavio.Shader.Shader_info;
import com.ixlavio.qas.R;

public class Fill_little_hole {
    private Shader_info shader_info;

    public Fill_little_hole(Context context) {
        String vs_str = Shader_helper.load_from_raw(context, R.raw.fill_little_hole_v);
        String fs_str = Shader_helper.load_from_raw(context, R.raw.fill_little_hole_f);

        shader_info = new Shader_info();
        shader_info.create(vs_str,fs_str);
    }

    public void draw() {
        // Binds its own program, but the vertex array and target framebuffer must already be
        // bound.
        GLES30.glUseProgram(shader_info.mProgram);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_FAN, 0, 4);
    }

    public void release() {
        shader_info.delete();
    }


    public void set_texture_id( int texture_id) {
        GLES30.glUseProgram(shader_info.mProgram);
        int id = GLES30.glGetUniformLocation(shader_info.mProgram,"u_F");
        // The value is a texture unit index, not a texture name.
        GLES30.glUniform1i(id,texture_id);
        GLES30.glUseProgram(0);
    }

    public void set_texture_step(float w, float h) {
        GLES30.glUseProgram(shader_info.mProgram);
        int id = GLES30.glGetUniformLocation(shader_info.mProgram,"texture_step");
        // One texel in texture coordinates: w = 640 gives 1/640.
        GLES30.glUniform2f(id,1.0f/w,1.0f/h);
        GLES30.glUseProgram(0);
    }
}
