/*
 * Holds a program built from the same two raw sources as Backward_fill, with toTargetFrag(false)
 * too. It only sets u_F and texture_step, so any other uniform in that shader keeps its link-time
 * value of zero. Setters bind and unbind, while use_program and draw run the pass.
 */
package com.ixlavio.Shader.ImageProcess;

import android.content.Context;
import android.opengl.GLES30;

import com.ixlavio.Shader.Extract.Extract_base;
import com.ixlavio.Shader.Shader_helper;
import com.ixlavio.Shader.Shader_info;
import com.ixlavio.qas.R;

public class Median_filter {
    private Shader_info shader_info;

    public Median_filter(Context context) {
        String vs_str = Shader_helper.load_from_raw(context, R.raw.xyst_bg_fill_v);
        String fs_str = Shader_helper.load_from_raw(context, R.raw.xyst_bg_fill_f);
        fs_str = Extract_base.toTargetFrag(fs_str, false);

        shader_info = new Shader_info();
        shader_info.create(vs_str, fs_str);
    }

    public void draw() {
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_FAN, 0, 4);
    }


    public void release() {
        shader_info.delete();
    }


    public void set_texture_id(int texture_id) {
        GLES30.glUseProgram(shader_info.mProgram);
        int id = GLES30.glGetUniformLocation(shader_info.mProgram, "u_F");
        // The value is a texture unit index, not a texture name.
        GLES30.glUniform1i(id, texture_id);
        GLES30.glUseProgram(0);
    }

    public void set_texture_step(float w, float h) {
        GLES30.glUseProgram(shader_info.mProgram);
        int id = GLES30.glGetUniformLocation(shader_info.mProgram, "texture_step");
        // One texel in texture coordinates: a 320x240 source gives (1/320, 1/240).
        GLES30.glUniform2f(id, 1.0f / w, 1.0f / h);
        GLES30.glUseProgram(0);
    }

    public void use_program() {
        GLES30.glUseProgram(shader_info.mProgram);
    }
}
