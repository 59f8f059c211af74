/*
 * Holds a grayscale program, with the fragment variant chosen by toTargetFrag_v3. Neither
 * set_texture_id nor draw binds the program, so use_program must come before both. Otherwise the
 * sampler value goes to whatever program is current.
 */
package com.ixlavio.Shader.ImageProcess;

import android.content.Context;
import android.opengl.GLES30;

import com.ixlavio.Shader.Extract.Extract_base;
import com.ixlavio.Shader.Shader_helper;
import com.ixlavio.Shader.Shader_info;
import com.ixlavio.qas.R;

public class Image_gray {
    private Shader_info shader_info;

    public Image_gray(Context context, boolean is_video) {
        String vs_str = Shader_helper.load_from_raw(context, R.raw.xyst_gray_v);
        String fs_str = Shader_helper.load_from_raw(context, R.raw.xyst_gray_f);
        fs_str = Extract_base.toTargetFrag_v3(fs_str, is_video);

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
        // Looked up on each call, and the value is a texture unit index.
        int id = GLES30.glGetUniformLocation(shader_info.mProgram, "u_F");
        GLES30.glUniform1i(id, texture_id);
    }

    public void use_program() {
        GLES30.glUseProgram(shader_info.mProgram);
    }
}
