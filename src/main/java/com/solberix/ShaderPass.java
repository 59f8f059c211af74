/*
 * Compiles the final display shader from raw resources, filling in the video and $ddd
 * placeholders, and publishes the program as RenderBase.programId, the program uploadResolution
 * writes into. The constructor fixes the sampler units that the renderers bind their results to: 1
 * for the texture array, 3 for the pair target and 16 for depth. The draw helpers issue a
 * four-vertex fan and rely on the caller having bound a program and a vertex array.
 */
package com.solberix;

import android.content.Context;
import android.opengl.GLES30;
import android.util.Log;

import com.ixlavio.Shader.Extract.Extract_base;
import com.ixlavio.Shader.Shader_helper;
import com.ixlavio.Shader.Shader_info;
import com.ixlavio.qas.R;

/**
 * Minimal shader wrapper for the final full-screen draw pass.
 *
 * <p>Its program ID is published as {@link RenderBase#programId} and its sampler
 * uniforms are bound to fixed texture units on creation.
 */
public final class ShaderPass {

    private Shader_info shader = new Shader_info();

    public void drawFullscreen() {
        // Clears first, unlike drawQuad.
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);

        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_FAN, 0, 4);
    }

    public void setInputTexture(int textureUnit) {
        GLES30.glUseProgram(shader.mProgram);
        int textureHandle = GLES30.glGetUniformLocation(shader.mProgram, "u_F");
        // A location of −1 means the linked program has no active u_F, so an error is logged
        // instead of setting the uniform.
        if (textureHandle == -1) {
            Log.e("TTT", "錯誤：找不到 uniform 'u_F'，請檢查著色器程序或 uniform 名稱");
        } else {
            GLES30.glUniform1i(textureHandle, textureUnit);
        }
        GLES30.glUseProgram(0);
    }

    public ShaderPass(Context context, boolean is_video, boolean enable_ddd) {
        String vertexShader = Shader_helper.load_from_raw(context, R.raw.xyst_draw_v);
        String fragmentShader = Shader_helper.load_from_raw(context, R.raw.xyst_draw_f);
        // The fragment source is converted for video or image input first; then $ddd becomes 1 or
        // 0.
        String program = Extract_base.toTargetFrag_v3(fragmentShader, is_video).replace("$ddd", enable_ddd ? "1" : "0");
        shader.create(is_video ? vertexShader.replace("$is_video", "1") : vertexShader.replace("$is_video", "0"), program);

        // Renderer constructors call uploadResolution with this ID, so it should be set before
        // they run.
        RenderBase.programId = shader.mProgram;

        GLES30.glUseProgram(shader.mProgram);
        // u_F reads unit 0, u_image_array unit 1 and u_Single unit 3, the units where the array
        // renderers and the pair renderer leave their results.
        GLES30.glUniform1i(GLES30.glGetUniformLocation(shader.mProgram, "u_F"), 0);
        GLES30.glUniform1i(GLES30.glGetUniformLocation(shader.mProgram, "u_D"), 16);
        GLES30.glUniform1i(GLES30.glGetUniformLocation(shader.mProgram, "u_image_array"), 1);
        GLES30.glUniform1i(GLES30.glGetUniformLocation(shader.mProgram, "u_table"), 2);
        GLES30.glUniform1i(GLES30.glGetUniformLocation(shader.mProgram, "u_Single"), 3);
        GLES30.glUseProgram(0);
    }

    public void drawQuad() {
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_FAN, 0, 4);
    }

    // ── Resource release ──────────────────────────────────────────────────────────

    public void deleteProgram() {
        shader.delete();
    }

    public void useProgram() {
        GLES30.glUseProgram(shader.mProgram);
    }
}
