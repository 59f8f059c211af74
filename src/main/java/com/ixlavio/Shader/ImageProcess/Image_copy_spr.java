/*
 * Holds a copy program whose shader takes nine float coefficients from SprManager, along with the
 * shared texture matrix from Image_copy. Uniform locations are looked up once at construction.
 * update_martix runs each frame with the program bound: it re-uploads the coefficients only when
 * the change counter moves, then uploads the matrix if one is set.
 */
package com.ixlavio.Shader.ImageProcess;

import android.content.Context;
import android.opengl.GLES30;

import com.ixlavio.Shader.Extract.Extract_base;
import com.ixlavio.Shader.Shader_helper;
import com.ixlavio.Shader.Shader_info;
import com.ixlavio.qas.R;

import telviro.SprManager;

public class Image_copy_spr {
    private Shader_info shader_info;
    private int martix_id;
    private int lr_p_id,cr_p_id,rr_p_id,lg_p_id,cg_p_id,rg_p_id,lb_p_id,cb_p_id,rb_p_id;
    /** How often the shared flag was seen raised, and the count this program last uploaded at. */
    private static int spr_p_changes;
    /**
     * Starts at -1 while the counter starts at 0, so the first update_martix always uploads, even
     * if the flag was never raised.
     */
    private int uploaded_spr_p_changes = -1;



    public Image_copy_spr(Context context, boolean is_video) {
        String vs_str = Shader_helper.load_from_raw(context, R.raw.xyst_extract_v);
        String fs_str = Shader_helper.load_from_raw(context, R.raw.xyst_spr_f);
        fs_str = Extract_base.toTargetFrag(fs_str, is_video);
        // Raising the flag bumps the shared counter on the next update, so existing instances also
        // re-upload.
        SprManager.update_spr_p=true;

        String final_v = vs_str.replace("$is_video", is_video ? "1" : "0");
        shader_info = new Shader_info();
        shader_info.create(final_v, fs_str);
        martix_id = GLES30.glGetUniformLocation(shader_info.mProgram, "uTexMatrix");

        lr_p_id = GLES30.glGetUniformLocation(shader_info.mProgram, "lr_p");
        cr_p_id = GLES30.glGetUniformLocation(shader_info.mProgram, "cr_p");
        rr_p_id = GLES30.glGetUniformLocation(shader_info.mProgram, "rr_p");


        lg_p_id = GLES30.glGetUniformLocation(shader_info.mProgram, "lg_p");
        cg_p_id = GLES30.glGetUniformLocation(shader_info.mProgram, "cg_p");
        rg_p_id = GLES30.glGetUniformLocation(shader_info.mProgram, "rg_p");


        lb_p_id = GLES30.glGetUniformLocation(shader_info.mProgram, "lb_p");
        cb_p_id = GLES30.glGetUniformLocation(shader_info.mProgram, "cb_p");
        rb_p_id = GLES30.glGetUniformLocation(shader_info.mProgram, "rb_p");

    }

    public void draw() {
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_FAN, 0, 4);
    }

    public void draw_no_clear() {
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_FAN, 0, 4);
    }

    public void release() {
        shader_info.delete();
    }


    public void set_texture_id(int texture_id) {
        GLES30.glUseProgram(shader_info.mProgram);
        int id = GLES30.glGetUniformLocation(shader_info.mProgram, "u_F");
        GLES30.glUniform1i(id, texture_id);
        // The value is a texture unit index, and the program is unbound afterwards.
        GLES30.glUseProgram(0);
    }

    public void set_texture_size(int w, int h) {
        GLES30.glUseProgram(shader_info.mProgram);
        int iLoc = GLES30.glGetUniformLocation(shader_info.mProgram, "uTexelSize");
        // Texel size: 1280x720 gives (1/1280, 1/720). Unlike Downsample, a missing uniform isn't
        // checked, and a zero size gives infinity.
        GLES30.glUniform2f(iLoc, 1.0f / w, 1.0f / h);
        GLES30.glUseProgram(0);
    }

    /**
     * Writes to the current program, so use_program must precede it. update_martix is the usual
     * caller.
     */
    public void updateUniforms() {
        GLES30.glUniform1f(lr_p_id, SprManager.lr_p);
        GLES30.glUniform1f(cr_p_id, SprManager.cr_p);
        GLES30.glUniform1f(rr_p_id, SprManager.rr_p);

        GLES30.glUniform1f(lg_p_id, SprManager.lg_p);
        GLES30.glUniform1f(cg_p_id, SprManager.cg_p);
        GLES30.glUniform1f(rg_p_id, SprManager.rg_p);

        GLES30.glUniform1f(lb_p_id, SprManager.lb_p);
        GLES30.glUniform1f(cb_p_id, SprManager.cb_p);
        GLES30.glUniform1f(rb_p_id, SprManager.rb_p);
    }

    public void update_martix() {
        // Reads the matrix that Image_copy keeps, so Image_copy sets it and a new Image_copy
        // resets it.
        float[] texMatrix = Image_copy.texMatrix;
        // The static flag is cleared by the first instance to see it and counted, so every
        // instance uploads the new coefficients once.
        if (SprManager.update_spr_p) {
            spr_p_changes++;
            SprManager.update_spr_p = false;
        }
        if (uploaded_spr_p_changes != spr_p_changes) {
            updateUniforms();
            uploaded_spr_p_changes = spr_p_changes;
        }

        if (texMatrix != null) {
            GLES30.glUniformMatrix4fv(martix_id, 1, false, texMatrix, 0);
        }
    }

    public void use_program() {
        GLES30.glUseProgram(shader_info.mProgram);
    }
}
