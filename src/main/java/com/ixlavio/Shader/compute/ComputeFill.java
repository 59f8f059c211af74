/*
 * Runs a compute shader that fills a texture's output image. It passes the shader the image size,
 * the per-pixel step in texture coordinates and, through setColorTextureId, a sampler value for
 * u_F. The constructor builds the program and caches the two size uniform locations. fill sets
 * them for the given texture, binds the output to image unit 2, dispatches 16×16 groups over every
 * pixel, waits on an image-access barrier and unbinds. setColorTextureId leaves the program in
 * use, unlike fill.
 */
package com.ixlavio.Shader.compute;

import static android.opengl.GLES31.*;

import android.content.Context;
import android.opengl.GLES31;

import com.ixlavio.Shader.Shader_helper;
import com.ixlavio.qas.R;

import java.nio.IntBuffer;

public class ComputeFill {
    private int computeProgram;
    private int image_sizeLoc;
    private int texture_stepLoc;
    private int threadsPerGroupX = 16;
    private int threadsPerGroupY = 16;
    private int pixelsPerThread = 1;
    private int workGroupCountX, workGroupCountY;
    private int w = -1, h = -1;

    public ComputeFill(Context context) {

        String shaderSource = Shader_helper.load_from_raw(context, R.raw.compute_fill);
        computeProgram = createComputeProgram(shaderSource);
        // Looked up once. A name the shader does not declare yields -1, and GL ignores uniform
        // calls on -1.
        image_sizeLoc = glGetUniformLocation(computeProgram, ("image_size"));
        texture_stepLoc = glGetUniformLocation(computeProgram, ("texture_step"));
    }

    /**
     * Unlike the other compute classes here, a compile failure deletes the shader and throws
     * straight away with the info log.
     */
    private int compileShader(int type, String source) {
        int shader = glCreateShader(type);
        glShaderSource(shader, source);
        glCompileShader(shader);

        // 检查编译错误
        IntBuffer compiled = IntBuffer.allocate(1);
        glGetShaderiv(shader, GL_COMPILE_STATUS, compiled);
        if (compiled.get(0) == 0) {
            String info = glGetShaderInfoLog(shader);
            glDeleteShader(shader);
            throw new RuntimeException("Shader compilation failed: " + info);
        }

        return shader;
    }

    private int createComputeProgram(String shaderSource) {
        int shader = compileShader(GLES31.GL_COMPUTE_SHADER, shaderSource);
        if (shader == 0) {
            throw new RuntimeException("Failed to compile compute shader");
        }

        int program = GLES31.glCreateProgram();
        GLES31.glAttachShader(program, shader);
        GLES31.glLinkProgram(program);

        // 检查链接错误
        IntBuffer linked = IntBuffer.allocate(1);
        GLES31.glGetProgramiv(program, GLES31.GL_LINK_STATUS, linked);
        if (linked.get(0) == 0) {
            String info = GLES31.glGetProgramInfoLog(program);
            GLES31.glDeleteProgram(program);
            GLES31.glDeleteShader(shader);
            throw new RuntimeException("Program linking failed: " + info);
        }

        GLES31.glDeleteShader(shader);
        return program;
    }

    /**
     * 计算合适的工作组数量
     */
    private void updateWorkGroupCount(Compute_Texture texture) {
        if (w != texture.width || h != texture.height) {
            w = texture.width;
            h = texture.height;
            // With pixelsPerThread 1, each group covers 16×16 pixels: a 1920-wide texture needs
            // exactly 120 groups, and 1921 needs 121.
            workGroupCountX = w / (threadsPerGroupX * pixelsPerThread);
            workGroupCountY = h / (threadsPerGroupY * pixelsPerThread);
            if (w % (threadsPerGroupX * pixelsPerThread) != 0)
                workGroupCountX += 1;
            if (h % (threadsPerGroupY * pixelsPerThread) != 0)
                workGroupCountY += 1;
        }
    }

    public void dispose() {
        if (computeProgram != 0) {
            GLES31.glDeleteProgram(computeProgram);
            computeProgram = 0;
        }
    }

    public void fill(Compute_Texture texture) {
        GLES31.glUseProgram(computeProgram);
        GLES31.glUniform2i(image_sizeLoc, texture.width, texture.height);
        // One texel step, e.g. 1/800 = 0.00125 for an 800-pixel width. A zero size gives Infinity
        // in float division.
        GLES31.glUniform2f(texture_stepLoc, 1.0f / texture.width, 1.0f / texture.height);
        // 绑定输出纹理作为图像
        GLES31.glBindImageTexture(2, texture.getOutputTexture(), 0, false, 0, GLES31.GL_WRITE_ONLY, GLES31.GL_RGBA32F);

        updateWorkGroupCount(texture);

        // 执行计算
        GLES31.glDispatchCompute(workGroupCountX, workGroupCountY, 1);

        // 内存屏障，确保写入完成
        GLES31.glMemoryBarrier(GLES31.GL_SHADER_IMAGE_ACCESS_BARRIER_BIT);

        // 清理资源绑定
        GLES31.glBindImageTexture(2, 0, 0, false, 0, GLES31.GL_WRITE_ONLY, GLES31.GL_RGBA32F);
        GLES31.glUseProgram(0);
    }

    /**
     * The value goes straight to the u_F uniform, and the location is looked up again on every
     * call.
     */
    public void setColorTextureId(int color_id) {
        GLES31.glUseProgram(computeProgram);
        GLES31.glUniform1i(glGetUniformLocation(computeProgram, ("u_F")), color_id);
    }
}
