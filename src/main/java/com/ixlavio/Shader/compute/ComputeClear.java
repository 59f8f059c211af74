/*
 * Runs a compute shader loaded from a raw resource over a whole texture, writing to its output
 * image. The constructor compiles and links the program and throws if either step fails. clear
 * binds the output texture to image unit 2, dispatches enough 16×16 groups to cover every pixel,
 * waits on an image-access barrier and then unbinds everything. dispose deletes the program and
 * can be called more than once.
 */
package com.ixlavio.Shader.compute;

import android.content.Context;
import android.opengl.GLES31;
import android.util.Log;

import com.ixlavio.Shader.Shader_helper;
import com.ixlavio.qas.R;

public class ComputeClear {
    private static final String TAG = "ComputeClear";
    private int computeProgram;
    private final int threadsPerGroupX = 16;
    private final int threadsPerGroupY = 16;
    private final int pixelsPerThread = 1;
    private int workGroupCountX, workGroupCountY;
    /**
     * Last width and height used to size the dispatch; -1 forces the first computation.
     */
    private int w = -1, h = -1;

    public ComputeClear(Context context) {

        String shaderSource = Shader_helper.load_from_raw(context, R.raw.compute_clear);
        computeProgram = createComputeProgram(shaderSource);
    }

    private void checkGLError(String operation) {
        int error = GLES31.glGetError();
        if (error != GLES31.GL_NO_ERROR) {
            Log.e("ComputeClear", operation + ": glError " + error);
            throw new RuntimeException(operation + ": glError " + error);
        }
    }

    /**
     * Logs the reason and returns 0, instead of throwing, when the shader cannot be created or
     * fails to compile. createComputeProgram turns that 0 into an exception.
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
        if (linkStatus[0] != GLES31.GL_TRUE) {
            String info = GLES31.glGetProgramInfoLog(program);
            GLES31.glDeleteProgram(program);
            GLES31.glDeleteShader(shader);
            throw new RuntimeException("Program linking failed: " + info);
        }

        // The linked program keeps what it needs, so the shader object can be deleted right after
        // a successful link.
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
            // Ceiling division: 1080 rows give 1080/16 = 67 with remainder 8, so one more group
            // makes 68. A size of 0 gives 0 groups.
            workGroupCountX =  (w / (threadsPerGroupX));
            workGroupCountY =  (h / (threadsPerGroupY));
            if (w % (threadsPerGroupX) != 0)
                workGroupCountX += 1;
            if (h % (threadsPerGroupY) != 0)
                workGroupCountY += 1;
        }
    }

    public void clear(Compute_Texture texture) {
        // The program must be current before binding and dispatching. It is unbound again at the
        // end so no state leaks into later GL calls.
        GLES31.glUseProgram(computeProgram);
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

    public void dispose() {
        if (computeProgram != 0) {
            GLES31.glDeleteProgram(computeProgram);
            computeProgram = 0;
        }
    }

}
