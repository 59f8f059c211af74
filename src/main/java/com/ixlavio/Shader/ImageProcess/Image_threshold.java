/*
 * Holds a threshold program, with the fragment variant chosen by toTargetFrag_v3 and $inv replaced
 * by 1 or 0 at construction. The setters write to fixed uniform locations 0 and 1, so the shader
 * must place its sampler and threshold there. Each setter binds and then unbinds the program, and
 * use_program plus draw run the pass.
 */
package com.ixlavio.Shader.ImageProcess;

import android.content.Context;
import android.opengl.GLES30;

import com.ixlavio.Shader.Extract.Extract_base;
import com.ixlavio.Shader.Shader_helper;
import com.ixlavio.Shader.Shader_info;
import com.ixlavio.qas.R;

public class Image_threshold {


    private Shader_info shader_info;

    public Image_threshold(Context context, boolean is_spr, boolean inverse) {
        String vs_str = Shader_helper.load_from_raw(context, R.raw.xyst_threshold_v);
        String fs_str = Shader_helper.load_from_raw(context, R.raw.xyst_threshold_f);

        fs_str = Extract_base.toTargetFrag_v3(fs_str, is_spr).replace("$inv", inverse ? "1" : "0");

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
        // Location 0 takes the texture unit index.
        GLES30.glUniform1i(0, texture_id);
        GLES30.glUseProgram(0);
    }

    public void set_threshold(float threshold) {
        GLES30.glUseProgram(shader_info.mProgram);
        // Location 1 takes the threshold, in whatever units the shader compares against.
        GLES30.glUniform1f(1, threshold);
        GLES30.glUseProgram(0);
    }

    public void use_program() {
        GLES30.glUseProgram(shader_info.mProgram);
    }
}
