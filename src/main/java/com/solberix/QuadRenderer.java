/*
 * Compiles one of two raw shader pairs and owns a set of vertex array objects, each describing a
 * four-vertex quad drawn as a triangle fan. Callers attach a vertex buffer to each VAO with
 * bindAttribute and make the shader program current themselves. They can then push the shared
 * texture matrix and draw by VAO index.
 */
package com.solberix;

import android.content.Context;
import android.opengl.GLES30;

import com.ixlavio.Shader.Shader_helper;
import com.ixlavio.Shader.Shader_info;
import com.ixlavio.qas.R;

public final class QuadRenderer {

    public int[] vertexArrays;
    public Shader_info shader = null;
    private int texMatrixLocation;
    /**
     * Counts texture-matrix uploads, and uploadTexMatrix stops after the fourth.
     */
    private int uploadCount = 0;

    /**
     * This field is static, so every instance shares it, and each constructor resets it to null.
     */
    public static float[] sharedTexMatrix = null;

    public QuadRenderer(Context ctx, boolean isExternalTexture, int count) {
        this(ctx, isExternalTexture, count, false);
    }

    public QuadRenderer(Context ctx, boolean isExternalTexture, int count, boolean gray) {
        vertexArrays = new int[count];
        GLES30.glGenVertexArrays(count, vertexArrays, 0);

        String vertexSrc = null;
        String fragSrc = null;

        if (!gray) {
            vertexSrc = Shader_helper.load_from_raw(ctx, R.raw.xyst_extract_v);
            fragSrc = Shader_helper.load_from_raw(ctx, R.raw.xyst_extract_f);
        } else {
            vertexSrc = Shader_helper.load_from_raw(ctx, R.raw.xyst_gray_v);
            fragSrc = Shader_helper.load_from_raw(ctx, R.raw.xyst_gray_f);
        }

        sharedTexMatrix=null;
        // The placeholder and the extension are set from the same flag, so both shader stages
        // agree on the texture kind.
        vertexSrc = vertexSrc.replace("$is_video", isExternalTexture ? "1" : "0");
        fragSrc = RenderBase.applyExtension(fragSrc, isExternalTexture);

        shader = new Shader_info();
        shader.create(vertexSrc, fragSrc);

        GLES30.glUseProgram(shader.mProgram);
        texMatrixLocation = GLES30.glGetUniformLocation(shader.mProgram, "uTexMatrix");
        int samplerLocation = GLES30.glGetUniformLocation(shader.mProgram, "u_F");
        // u_F samples texture unit 0 until setTextureUnit changes it.
        GLES30.glUniform1i(samplerLocation, 0);
        GLES30.glUseProgram(0);
        uploadCount = 0;
    }

    public void setTextureUnit(int unit) {
        GLES30.glUseProgram(shader.mProgram);
        int samplerLocation = GLES30.glGetUniformLocation(shader.mProgram, "u_F");
        GLES30.glUniform1i(samplerLocation, unit);
        GLES30.glUseProgram(0);
    }

    public void bindAttribute(int vaoIndex, int vertexBuffer) {
        GLES30.glBindVertexArray(vertexArrays[vaoIndex]);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vertexBuffer);
        GLES30.glEnableVertexAttribArray(0);
        // Attribute 0 takes four floats per vertex at a 16-byte stride, so the buffer needs 64
        // bytes for the four vertices drawn.
        GLES30.glVertexAttribPointer(0, 4, GLES30.GL_FLOAT, false, 16, 0);
        GLES30.glBindVertexArray(0);
    }

    public void release() {
        if (shader != null) {
            shader.delete();
        }
        GLES30.glDeleteVertexArrays(vertexArrays.length, vertexArrays, 0);
    }

    public void uploadTexMatrix() {
        // Only the first four calls upload (counts 0 to 3), and only once sharedTexMatrix is set.
        // The upload goes to the currently bound program, so shader.mProgram must be in use.
        if (sharedTexMatrix != null && uploadCount <= 3) {
            uploadCount++;
            GLES30.glUniformMatrix4fv(texMatrixLocation, 1, false, sharedTexMatrix, 0);
        }
    }

    public void drawQuad(int vaoIndex) {
        GLES30.glBindVertexArray(vertexArrays[vaoIndex]);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_FAN, 0, 4);
        GLES30.glBindVertexArray(0);
    }

    public void clearAndDraw(int vaoIndex) {
        GLES30.glBindVertexArray(vertexArrays[vaoIndex]);
        // Clears the color of whichever framebuffer is bound before drawing.
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_FAN, 0, 4);
        GLES30.glBindVertexArray(0);
    }
}
