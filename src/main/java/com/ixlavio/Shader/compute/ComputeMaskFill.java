/*
 * Runs the compute shader from the compute_mask resource, which receives a color input (u_F) and a
 * mask input (u_mask) and writes into a texture's output image. Construction compiles and links
 * the program and throws if the shader cannot be created, compiled or linked; it then caches the
 * image_size and texture_step locations. draw sets those two uniforms for the given texture and
 * binds its output to image unit 2, write-only, as RGBA32F. It then dispatches ceil(width/16) by
 * ceil(height/16) groups, waits on an image-access barrier and unbinds. set_texture_id supplies
 * the two sampler values and leaves the program bound.
 */
package com.ixlavio.Shader.compute;

import static android.opengl.GLES31.glGetUniformLocation;

import android.content.Context;
import android.opengl.GLES31;
import android.util.Log;

import com.ixlavio.Shader.Shader_helper;
import com.ixlavio.qas.R;

public class ComputeMaskFill {
    private static final String TAG = "ComputeClear";
    private int computeProgram;
    private final int threadsPerGroupX = 16;
    private final int threadsPerGroupY = 16;
    private final int pixelsPerThread = 1;
    private int workGroupCountX, workGroupCountY;
    /**
     * Size the current group counts were computed for; starting at -1 makes the first draw compute
     * them.
     */
    private int w = -1, h = -1;
    private int image_sizeLoc;
    private int texture_stepLoc;

    public ComputeMaskFill(Context context) {

        String shaderSource = Shader_helper.load_from_raw(context, R.raw.compute_mask);
        computeProgram = createComputeProgram(shaderSource);
        image_sizeLoc = glGetUniformLocation(computeProgram, ("image_size"));
        texture_stepLoc = glGetUniformLocation(computeProgram, ("texture_step"));
    }

    /**
     * Logs and returns 0 when shader creation or compilation fails, deleting a shader that failed
     * to compile. The caller turns 0 into an exception.
     */
    private int compileShader(int type, String source) {
        int shader = GLES31.glCreateShader(type);

        if (shader == 0) {
            Log.e("ComputeClear", "Failed to create shader");
            return 0;
        }

        GLES31.glShaderSource(shader, source);
        GLES31.glCompileShader(shader);

        // 检查编译状态
        int[] compiled = new int[1];
        GLES31.glGetShaderiv(shader, GLES31.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            String info = GLES31.glGetShaderInfoLog(shader);
            GLES31.glDeleteShader(shader);
            Log.e("ComputeClear", "Shader compilation failed: " + info);
            return 0;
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

        // 检查链接状态
        int[] linkStatus = new int[1];
        GLES31.glGetProgramiv(program, GLES31.GL_LINK_STATUS, linkStatus, 0);
        // On link failure, both the program and the shader are deleted before the exception is
        // thrown.
        if (linkStatus[0] != GLES31.GL_TRUE) {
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
            // Rounds up so edge pixels still get a group: a 100×50 texture gives 6 + 1 = 7 by 3 +
            // 1 = 4 groups.
            workGroupCountX = w / (threadsPerGroupX * pixelsPerThread);
            workGroupCountY = h / (threadsPerGroupY * pixelsPerThread);
            if (w % (threadsPerGroupX * pixelsPerThread) != 0)
                workGroupCountX += 1;
            if (h % (threadsPerGroupY * pixelsPerThread) != 0)
                workGroupCountY += 1;
        }
    }

    public void dispose() {
        // Zeroing the handle makes a second dispose a no-op.
        if (computeProgram != 0) {
            GLES31.glDeleteProgram(computeProgram);
            computeProgram = 0;
        }
    }

    public void draw(Compute_Texture texture) {
        GLES31.glUseProgram(computeProgram);
        GLES31.glUniform2i(image_sizeLoc, texture.width, texture.height);
        // The uniforms are set while the program is current, before the dispatch reads them.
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

    public void set_texture_id(int color_id, int mask_id) {
        GLES31.glUseProgram(computeProgram);
        GLES31.glUniform1i(glGetUniformLocation(computeProgram, ("u_F")), color_id);
        GLES31.glUniform1i(glGetUniformLocation(computeProgram, ("u_mask")), mask_id);
    }
}
