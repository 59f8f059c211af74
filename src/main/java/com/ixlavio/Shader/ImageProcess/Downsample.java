/*
 * Holds the program that renders one smaller level of an image pyramid from the texture on a
 * chosen unit. Fill_hole_tool_new sets the unit once, then for each level calls use_program,
 * set_texture_size and draw. The constructor flag decides which fragment variant toTargetFrag_v3
 * builds.
 */
package com.ixlavio.Shader.ImageProcess;

import android.content.Context;
import android.opengl.GLES30;

import com.ixlavio.Shader.Extract.Extract_base;
import com.ixlavio.Shader.Shader_helper;
import com.ixlavio.Shader.Shader_info;
import com.ixlavio.qas.R;

public class Downsample {
    private Shader_info shader_info;

    public Downsample(Context context,boolean is_spr) {
        String vs_str = Shader_helper.load_from_raw(context, R.raw.xyst_downsample_v);
        String fs_str = Shader_helper.load_from_raw(context, R.raw.xyst_downsample_f);

        fs_str = Extract_base.toTargetFrag_v3(fs_str,is_spr);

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
        // Leaves the program bound afterwards, unlike the setters in the sibling classes.
        GLES30.glUseProgram(shader_info.mProgram);
        int id = GLES30.glGetUniformLocation(shader_info.mProgram, "u_F");
        GLES30.glUniform1i(id, texture_id);
    }

    /**
     * Writes to the current program only, so use_program must come first. A location of -1 means
     * the shader has no such uniform, and the write is skipped.
     */
    public void set_texture_size(int w, int h) {
        int iLoc = GLES30.glGetUniformLocation(shader_info.mProgram, "texelSize");
        if (iLoc != -1) {
            // Texel size of the output level: 960x540 gives (1/960, 1/540).
            GLES30.glUniform2f(iLoc, 1.0f / w, 1.0f / h);
        }
    }

    public void use_program() {
        GLES30.glUseProgram(shader_info.mProgram);
    }
}
