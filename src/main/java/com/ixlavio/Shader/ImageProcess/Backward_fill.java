/*
 * Holds one full-screen program for a backward fill driven by a left image, a right image and a
 * disparity texture. Each setter binds the program, writes one uniform, then unbinds, so setters
 * can run in any order outside a pass. During a pass the caller calls use_program and then draw.
 * Draw binds neither a program nor a vertex array, so both must already be bound, with the target
 * framebuffer.
 */
package com.ixlavio.Shader.ImageProcess;

import android.content.Context;
import android.opengl.GLES30;

import com.ixlavio.Shader.Extract.Extract_base;
import com.ixlavio.Shader.Shader_helper;
import com.ixlavio.Shader.Shader_info;
import com.ixlavio.qas.R;

public class Backward_fill {
    private Shader_info shader_info;

    public Backward_fill(Context context) {
        String vs_str = Shader_helper.load_from_raw(context, R.raw.xyst_bg_fill_v);
        String fs_str = Shader_helper.load_from_raw(context, R.raw.xyst_bg_fill_f);

        // Passes false, the same choice Median_filter makes for this fragment source.
        fs_str = Extract_base.toTargetFrag(fs_str, false);

        shader_info = new Shader_info();
        shader_info.create(vs_str, fs_str);
    }

    public void draw() {
        // Clears the bound target, then draws a four-vertex fan, a quad from the caller's bound
        // vertex array.
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_FAN, 0, 4);
    }

    public void release() {
        shader_info.delete();
    }

    /**
     * Sampler uniforms take texture unit indices, not GL texture names, so each argument is the
     * unit its texture is bound to.
     */
    public void set_texture_id(int left_texture_id, int right_texture_id, int disparity_texture_id) {
        GLES30.glUseProgram(shader_info.mProgram);
        int id = GLES30.glGetUniformLocation(shader_info.mProgram, "u_left");
        GLES30.glUniform1i(id, left_texture_id);
        id = GLES30.glGetUniformLocation(shader_info.mProgram, "u_right");
        GLES30.glUniform1i(id, right_texture_id);

        id = GLES30.glGetUniformLocation(shader_info.mProgram, "u_D");
        GLES30.glUniform1i(id, disparity_texture_id);
        GLES30.glUseProgram(0);
    }

    public void set_texture_step(float width, float height) {
        GLES30.glUseProgram(shader_info.mProgram);
        int id = GLES30.glGetUniformLocation(shader_info.mProgram, "texture_step");
        // Sends the size of one texel in texture coordinates: a width of 1920 gives 1/1920, about
        // 0.00052. A zero size gives infinity.
        GLES30.glUniform2f(id, 1.0f / width, 1.0f / height);
        GLES30.glUseProgram(0);
    }

    public void set_disparity(float disparity) {
        GLES30.glUseProgram(shader_info.mProgram);
        int id = GLES30.glGetUniformLocation(shader_info.mProgram, "max_offset");
        GLES30.glUniform1f(id, disparity);
        GLES30.glUseProgram(0);
    }

    public void use_program() {
        GLES30.glUseProgram(shader_info.mProgram);
    }
}
