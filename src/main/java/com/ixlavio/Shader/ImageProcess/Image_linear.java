/*
 * Holds one full-screen program built from two raw sources with no placeholder substitution. It
 * has no setters, so the caller must bind textures and any uniforms the shader needs. A sampler
 * left unset reads unit 0, its default after linking.
 */
package com.ixlavio.Shader.ImageProcess;

import android.content.Context;
import android.opengl.GLES30;

import com.ixlavio.Shader.Shader_helper;
import com.ixlavio.Shader.Shader_info;
import com.ixlavio.qas.R;

public class Image_linear {
    private Shader_info linear_shader;

    public Image_linear(Context context) {
        String vs_str = Shader_helper.load_from_raw(context, R.raw.xyst_linear_v);
        String fs_str = Shader_helper.load_from_raw(context, R.raw.xyst_linear_f);
        linear_shader = new Shader_info();
        linear_shader.create(vs_str, fs_str);
    }

    public void draw() {
        // Needs use_program first. The vertex array and target must already be bound.
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_FAN, 0, 4);
    }

    public void release() {
        linear_shader.delete();
    }


    public void use_program() {
        GLES30.glUseProgram(linear_shader.mProgram);
    }
}
