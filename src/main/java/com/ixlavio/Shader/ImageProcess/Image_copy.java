/*
 * Holds the program that copies one texture to the bound target. A $is_video placeholder in the
 * vertex source and the fragment variant from toTargetFrag are chosen by one flag at construction.
 * A static texture matrix is shared by every instance and by Image_copy_spr. update_martix uploads
 * it when set, and the caller must call use_program first.
 */
package com.ixlavio.Shader.ImageProcess;

import android.content.Context;
import android.opengl.GLES30;
import android.util.Log;

import com.ixlavio.Shader.Extract.Extract_base;
import com.ixlavio.Shader.Shader_helper;
import com.ixlavio.Shader.Shader_info;
import com.ixlavio.qas.R;

public class Image_copy {
    private Shader_info shader_info;
    private int martix_id;
    /**
     * Shared by all instances. Each new Image_copy resets it to null, so a matrix set before
     * construction is dropped.
     */
    public static float[] texMatrix = null;


    public Image_copy(Context context, boolean is_video) {
        String vs_str = Shader_helper.load_from_raw(context, R.raw.xyst_extract_v);
        String fs_str = Shader_helper.load_from_raw(context, R.raw.xyst_extract_f);
        fs_str = Extract_base.toTargetFrag(fs_str, is_video);

        // Becomes 1 for video and 0 otherwise, so the shader can branch at compile time.
        String final_v = vs_str.replace("$is_video", is_video ? "1" : "0");

        texMatrix = null;
        shader_info = new Shader_info();
        shader_info.create(final_v, fs_str);
        // Looked up once, since the program is fixed for this object's lifetime.
        martix_id = GLES30.glGetUniformLocation(shader_info.mProgram, "uTexMatrix");
    }

    public void draw() {
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_FAN, 0, 4);
    }

    /**
     * Lets several quads be drawn into the same target without wiping earlier output.
     */
    public void draw_no_clear() {
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_FAN, 0, 4);
    }

    public void release() {
        shader_info.delete();
    }


    public void set_texture_id(int texture_id) {
        GLES30.glUseProgram(shader_info.mProgram);
        int id = GLES30.glGetUniformLocation(shader_info.mProgram, "u_F");
        // -1 means the linked program has no active u_F. The error is logged and no uniform is
        // written.
        if (id == -1) {
            Log.e("TTT", "錯誤：找不到 uniform 'u_F'，請檢查著色器程序或 uniform 名稱");
        } else {
            GLES30.glUniform1i(id, texture_id);
        }
        GLES30.glUseProgram(0);
    }

    public void update_martix() {
        // While null, nothing is uploaded, and the uniform keeps its last value.
        if (texMatrix != null) {
            GLES30.glUniformMatrix4fv(martix_id, 1, false, texMatrix, 0);
        }
    }

    public void use_program() {
        GLES30.glUseProgram(shader_info.mProgram);
    }
}
