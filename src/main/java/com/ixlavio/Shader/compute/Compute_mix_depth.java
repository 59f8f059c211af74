/*
 * Runs one compute pass that writes a Compute_Texture's output through image unit 0, passing the
 * shader the output size, texel step and a blend weight alpha. Two integer uniforms, u_d1 and
 * u_d2, are set separately through set_texture_id. The static have_seek flag, when set, forces
 * alpha to 0 for the next mix call and is cleared by that call. The constructor compiles the
 * program and caches three uniform locations before any mix.
 */
package com.ixlavio.Shader.compute;

import android.content.Context;
import android.opengl.GLES31;
import android.opengl.GLES32;

import com.ixlavio.Shader.Shader_helper;
import com.ixlavio.qas.R;

public class Compute_mix_depth {
    // 发生 seek 后置位, 下一次 mix 时混合权重置 0
    public static boolean have_seek = false;

    // 计算着色器相关
    private int computeProgram;
    //============= uniform 变量==========//
    private int outputSize_loc;//输出分辨率
    private int u_invSize_loc;//像素步长 = 1/分辨率
    private int alhpa_loc; //混合权重
    //============= uniform 变量==========//
    private Context context;
    // 线程组和像素处理相关变量
    private int threadsPerGroupX = 16;
    private int threadsPerGroupY = 16;
    private int pixelsPerThread = 1;
    // 工作组数量
    private int workGroupCountX;
    private int workGroupCountY;
    /**
     * -1 makes the first mix compute the work group counts for any non-negative size.
     */
    private int w = -1;
    private int h = -1;

    // uniform 变量
    private float texStepX; // 纹理步长x
    /**
     * Recomputed on every mix call and only read there.
     */
    private float texStepY; // 纹理步长y

    public Compute_mix_depth(Context context) {
        // The context is kept because compileShader loads the shader source through it.
        this.context = context;
        // Compiling must come before the location lookups, which need the linked program handle.
        compileShader();

        outputSize_loc = GLES31.glGetUniformLocation(computeProgram, "outputSize");
        u_invSize_loc = GLES31.glGetUniformLocation(computeProgram, "u_invSize");
        alhpa_loc = GLES31.glGetUniformLocation(computeProgram, "alpha");

    }


    private void compileShader() {
        // 创建计算着色器
        int computeShader = GLES32.glCreateShader(GLES32.GL_COMPUTE_SHADER);
        String code = Shader_helper.load_from_raw(context, R.raw.compute_mix);
        GLES32.glShaderSource(computeShader, code);
        GLES32.glCompileShader(computeShader);

        // 检查编译状态
        int[] status = new int[1];
        GLES32.glGetShaderiv(computeShader, GLES32.GL_COMPILE_STATUS, status, 0);
        // On compile failure the log is thrown in a RuntimeException; computeProgram is still 0 at
        // this point.
        if (status[0] == 0) {
            String error = GLES32.glGetShaderInfoLog(computeShader);
            throw new RuntimeException("Compute shader compilation failed: " + error);
        }

        // 创建程序
        computeProgram = GLES32.glCreateProgram();
        GLES32.glAttachShader(computeProgram, computeShader);
        GLES32.glLinkProgram(computeProgram);

        // 检查链接状态
        int[] linkStatus = new int[1];
        GLES32.glGetProgramiv(computeProgram, GLES31.GL_LINK_STATUS, linkStatus, 0);
        // A link failure throws after computeProgram already holds the new program handle.
        if (linkStatus[0] == 0) {
            String error = GLES32.glGetProgramInfoLog(computeProgram);
            throw new RuntimeException("Program linking failed: " + error);
        }

        // 删除着色器
        GLES32.glDeleteShader(computeShader);
    }

    // 按权重 alpha 混合深度
    public void mix(Compute_Texture processedTexture, float alpha) {
        // Seek快速跳转
        if (have_seek) {
            // have_seek is static and shared by every instance: the first mix after it is set, in
            // any instance, sends alpha 0 and clears it, so later calls use the passed alpha
            // again.
            alpha = 0.0f;
            have_seek = false;
        }

        // 使用计算着色器处理图像
        GLES32.glUseProgram(computeProgram);
        //开始处理新一帧
        {
            // 设置uniform变量
            GLES32.glUniform2i(outputSize_loc, processedTexture.width, processedTexture.height);
            // For a 1920x1080 texture this sends roughly (0.00052, 0.00093); a zero size gives
            // float infinity.
            texStepX = 1.0f / (float) processedTexture.width;
            texStepY = 1.0f / (float) processedTexture.height;
            GLES31.glUniform2f(u_invSize_loc, texStepX, texStepY);
            GLES31.glUniform1f(alhpa_loc, alpha);

            //------------------------------------------------------------------------------------------
            // 计算输出到图像单元0
            GLES32.glBindImageTexture(0, processedTexture.getOutputTexture(), 0, false, 0, GLES32.GL_WRITE_ONLY, GLES32.GL_RGBA32F);
            // 更新工作组数量 - 仅在纹理尺寸变化时重新计算
            if (w != processedTexture.width || h != processedTexture.height) {
                // Same cached ceiling division as the other passes: 1080x1920 gives 1080/16 = 67
                // remainder 8, so 68 groups, and 1920/16 = 120 groups.
                w = processedTexture.width;
                h = processedTexture.height;

                workGroupCountX = w / (threadsPerGroupX * pixelsPerThread);
                workGroupCountY = h / (threadsPerGroupY * pixelsPerThread);
                // 不能整除时向上取整
                if (w % (threadsPerGroupX * pixelsPerThread) != 0) workGroupCountX++;
                if (h % (threadsPerGroupY * pixelsPerThread) != 0) workGroupCountY++;
            }

            // 调度计算着色器
            GLES32.glDispatchCompute(workGroupCountX, workGroupCountY, 1);
            // The barrier makes this pass's image writes visible to later shader image accesses
            // before the texture is read again.
            GLES32.glMemoryBarrier(GLES32.GL_SHADER_IMAGE_ACCESS_BARRIER_BIT);
        }
        // 清理
        GLES32.glBindImageTexture(0, 0, 0, false, 0, GLES32.GL_WRITE_ONLY, GLES32.GL_RGBA32F);
        // Unbinding image unit 0 and the program leaves no output target attached after the pass.
        GLES32.glUseProgram(0);
    }


    // 释放资源
    public void release() {
        // Zero marks an already released program, so a second release does nothing.
        if (computeProgram != 0) {
            GLES32.glDeleteProgram(computeProgram);
            computeProgram = 0;
        }
    }

    /**
     * 设置纹理参数
     *
     * @param textureId1 u_d1 的纹理单元
     * @param textureId2 u_d2 的纹理单元
     */
    public void set_texture_id(int textureId1, int textureId2) {
        // glUniform1i targets the bound program, so it is bound first; unlike mix, this method
        // leaves it bound on return. The values persist in the program for later mix calls.
        GLES32.glUseProgram(computeProgram); // 激活计算着色器程序

        // 设置纹理单元的 sampler2D
        int d1Location = GLES32.glGetUniformLocation(computeProgram, "u_d1"); // 获取 u_d1 的位置
        GLES32.glUniform1i(d1Location, textureId1); // 设置 u_d1 的纹理单元

        int d2Location = GLES32.glGetUniformLocation(computeProgram, "u_d2"); // 获取 u_d2 的位置
        GLES32.glUniform1i(d2Location, textureId2); // 设置 u_d2 的纹理单元
    }
}
