/*
 * Builds two compute programs from one raw shader source, which differ only in whether each "$bg"
 * placeholder becomes 1 or 0, and runs either program over the output texture of a
 * Compute_Texture. The constructor compiles both programs and caches their uniform locations.
 * set_disparity and set_texture_id write the same values into both programs. move_bg or move_fg
 * then binds the output texture to image unit 2, dispatches enough work groups to cover it, and
 * waits on an image-access barrier. Both dispatch methods share one work group count, cached for
 * the last texture size seen.
 */
package com.ixlavio.Shader.compute;

import android.content.Context;
import android.opengl.GLES31;

import com.ixlavio.Shader.Shader_helper;
import com.ixlavio.qas.R;

import java.nio.IntBuffer;

public class Compute_Points_move {

    // 计算着色器相关
    private int computeProgram_bg;
    private int computeProgram_fg;
    /**
     * Last texture size used for the work group count; -1 makes the first updateWorkGroupCount
     * call recompute for any non-negative size.
     */
    private int w = -1;
    private int h = -1;

    // uniform 位置 bg
    private int image_sizeLoc_bg;
    private int texture_stepLoc_bg;
    private int maxOffsetLoc_bg;

    private int uFLoc_bg;
    private int uDLoc_bg;

    // uniform 位置 fg
    private int image_sizeLoc_fg;
    private int texture_stepLoc_fg;
    private int maxOffsetLoc_fg;

    private int uFLoc_fg;
    private int uDLoc_fg;

    // 线程组和像素处理相关变量
    private int threadsPerGroupX = 16;
    private int threadsPerGroupY = 16;
    /**
     * The dispatch size assumes each group covers threadsPerGroupX * pixelsPerThread columns and
     * threadsPerGroupY * pixelsPerThread rows, so changing these changes how many groups are
     * launched.
     */
    private int pixelsPerThread = 1;


    // 工作组数量
    private int workGroupCountX;
    private int workGroupCountY;


    //  构造函数：初始化所有必要组件
    public Compute_Points_move(Context context) {
        // 加载shader源码 - 从资源文件加载
        String tmpshader = Shader_helper.load_from_raw(context, R.raw.compute_point_move);
        // 替换 $bg 占位符: bg 程序为 1, fg 程序为 0
        String temp_bg = tmpshader.replace("$bg", "1");
        // String.replace swaps every occurrence of "$bg", and both variants come from the same
        // text, so any edit to the raw shader affects the bg and fg programs alike.
        String temp_fg = tmpshader.replace("$bg", "0");

        // 创建计算着色器程序
        computeProgram_bg = createComputeProgram(temp_bg);
        // 获取uniform位置
        image_sizeLoc_bg = GLES31.glGetUniformLocation(computeProgram_bg, "image_size");
        texture_stepLoc_bg = GLES31.glGetUniformLocation(computeProgram_bg, "texture_step");
        maxOffsetLoc_bg = GLES31.glGetUniformLocation(computeProgram_bg, "max_offset");

        uFLoc_bg = GLES31.glGetUniformLocation(computeProgram_bg, "u_F");
        uDLoc_bg = GLES31.glGetUniformLocation(computeProgram_bg, "u_D");


        // 创建计算着色器程序
        computeProgram_fg = createComputeProgram(temp_fg);
        // 获取uniform位置
        image_sizeLoc_fg = GLES31.glGetUniformLocation(computeProgram_fg, "image_size");
        texture_stepLoc_fg = GLES31.glGetUniformLocation(computeProgram_fg, "texture_step");
        maxOffsetLoc_fg = GLES31.glGetUniformLocation(computeProgram_fg, "max_offset");

        uFLoc_fg = GLES31.glGetUniformLocation(computeProgram_fg, "u_F");
        uDLoc_fg = GLES31.glGetUniformLocation(computeProgram_fg, "u_D");
    }

    // 编译着色器, 失败时抛出异常
    private int compileShader(int type, String source) {
        int shader = GLES31.glCreateShader(type);

        GLES31.glShaderSource(shader, source);
        GLES31.glCompileShader(shader);

        // 检查编译状态
        IntBuffer status = IntBuffer.allocate(1);
        GLES31.glGetShaderiv(shader, GLES31.GL_COMPILE_STATUS, status);

        // The info log is read before the shader is deleted because the handle is no longer valid
        // afterwards; the exception means callers only ever receive a successfully compiled
        // shader.
        if (status.get(0) == 0) {   //失败
            String error_str = GLES31.glGetShaderInfoLog(shader);
            GLES31.glDeleteShader(shader);
            throw new RuntimeException("Shader compilation failed: " + error_str);
        }

        return shader;
    }

    // 创建计算着色器程序
    private int createComputeProgram(String computeShaderCode) {
        int computeShader = compileShader(GLES31.GL_COMPUTE_SHADER, computeShaderCode);
        if (computeShader == 0) {
            throw new RuntimeException("Failed to compile compute shader");
        }

        int program = GLES31.glCreateProgram();
        GLES31.glAttachShader(program, computeShader);
        GLES31.glLinkProgram(program);

        // 检查链接状态
        IntBuffer linkStatus = IntBuffer.allocate(1);
        GLES31.glGetProgramiv(program, GLES31.GL_LINK_STATUS, linkStatus);

        // On link failure both the program and the shader are deleted before throwing, so neither
        // object outlives the error.
        if (linkStatus.get(0) == 0) {
            String error_str = GLES31.glGetProgramInfoLog(program);
            GLES31.glDeleteProgram(program);
            GLES31.glDeleteShader(computeShader);
            throw new RuntimeException("Program linking failed: " + error_str);
        }

        // The linked program keeps the compiled code, so the shader object is not needed after
        // linking and the caller owns only the returned program handle.
        GLES31.glDeleteShader(computeShader);

        return program;
    }


    // 更新工作组数量 - 仅在纹理尺寸变化时重新计算
    private void updateWorkGroupCount(Compute_Texture processedTexture) {
        // An unchanged size skips the arithmetic; a different size overwrites the counts that both
        // move_bg and move_fg dispatch with.
        if (w == processedTexture.width && h == processedTexture.height)
            return;

        w = processedTexture.width;
        h = processedTexture.height;

        // 计算每个维度所需的工作组数量 - 考虑每个线程处理多个像素
        workGroupCountX = w / (threadsPerGroupX * pixelsPerThread);
        workGroupCountY = h / (threadsPerGroupY * pixelsPerThread);

        // 不能整除时向上取整
        if (w % (threadsPerGroupX * pixelsPerThread) != 0) workGroupCountX++;
        if (h % (threadsPerGroupY * pixelsPerThread) != 0) workGroupCountY++;

    }

    // 释放资源
    public void dispose() {
        // A handle of 0 marks a program already deleted, so a second dispose call deletes nothing;
        // the cached uniform locations are left as they are.
        if (computeProgram_bg != 0) {
            GLES31.glDeleteProgram(computeProgram_bg);
            computeProgram_bg = 0;
        }
        if (computeProgram_fg != 0) {
            GLES31.glDeleteProgram(computeProgram_fg);
            computeProgram_fg = 0;
        }
    }

    // 使用 bg 程序处理纹理
    public void move_bg(Compute_Texture processedTexture) {
        // 使用计算着色器处理图像
        GLES31.glUseProgram(computeProgram_bg);

        // 设置uniform变量
        GLES31.glUniform2i(image_sizeLoc_bg, processedTexture.width, processedTexture.height);
        // Uniforms go to the program bound just above. The step is 1/size per axis, e.g. 1/1920 ≈
        // 0.00052; a zero width gives float infinity rather than an exception.
        GLES31.glUniform2f(texture_stepLoc_bg, 1.0f / processedTexture.width, 1.0f / processedTexture.height);

        // 绑定[图像-纹理]到图像单元2
        GLES31.glBindImageTexture(2, processedTexture.getOutputTexture(), 0, false, 0, GLES31.GL_WRITE_ONLY, GLES31.GL_RGBA32F);

        // 更新工作组数量 - 考虑每个线程处理多个像素
        updateWorkGroupCount(processedTexture);

        // 调度计算着色器
        GLES31.glDispatchCompute(workGroupCountX, workGroupCountY, 1);

        // 添加内存屏障确保纹理写入完成
        GLES31.glMemoryBarrier(GLES31.GL_SHADER_IMAGE_ACCESS_BARRIER_BIT);

        // 清理
        GLES31.glBindImageTexture(2, 0, 0, false, 0, GLES31.GL_WRITE_ONLY, GLES31.GL_RGBA32F);
        // Image unit 2 is unbound before the program is released. The barrier above covers later
        // shader image load/store access to the written texture. Only getOutputTexture() is
        // written; with a double-buffered texture the caller decides when to swap.
        GLES31.glUseProgram(0);
    }

    // 使用 fg 程序处理纹理
    public void move_fg(Compute_Texture processedTexture) {
        // 使用计算着色器处理图像
        GLES31.glUseProgram(computeProgram_fg);

        // 设置uniform变量
        GLES31.glUniform2i(image_sizeLoc_fg, processedTexture.width, processedTexture.height);
        // Same sequence as move_bg, but with the fg program's own uniform locations; both methods
        // share the w, h and work group cache.
        GLES31.glUniform2f(texture_stepLoc_fg, 1.0f / processedTexture.width, 1.0f / processedTexture.height);

        // 绑定[图像-纹理]到图像单元2
        GLES31.glBindImageTexture(2, processedTexture.getOutputTexture(), 0, false, 0, GLES31.GL_WRITE_ONLY, GLES31.GL_RGBA32F);

        // 更新工作组数量 - 考虑每个线程处理多个像素
        updateWorkGroupCount(processedTexture);

        // 调度计算着色器
        GLES31.glDispatchCompute(workGroupCountX, workGroupCountY, 1);

        // 添加内存屏障确保纹理写入完成
        GLES31.glMemoryBarrier(GLES31.GL_SHADER_IMAGE_ACCESS_BARRIER_BIT);

        // 清理
        GLES31.glBindImageTexture(2, 0, 0, false, 0, GLES31.GL_WRITE_ONLY, GLES31.GL_RGBA32F);
        // No program stays bound on return, so any uniform setter called later has to bind its own
        // program first.
        GLES31.glUseProgram(0);
    }

    /// <summary>
    /// 设置 横向 最大偏移量 (bg 与 fg 程序)
    /// </summary>
    /// <param name="max_offset"></param>最大偏移量
    public void set_disparity(float max_offset) {
        // glUniform writes to the currently bound program, so each program is bound before its
        // value is set. The value stays in the program object until changed, and the fg program
        // remains bound on return.
        GLES31.glUseProgram(computeProgram_bg);
        GLES31.glUniform1f(maxOffsetLoc_bg, max_offset);

        GLES31.glUseProgram(computeProgram_fg);
        GLES31.glUniform1f(maxOffsetLoc_fg, max_offset);
    }


    /// <summary>
    /// 设置 前景/深度 纹理id
    /// </summary>
    /// <param name="u_F"></param>前景id
    /// <param name="u_D"></param>深度id
    public void set_texture_id(int u_F, int u_D) {
        // The same pair of integers goes to both programs, again binding each program first
        // because glUniform1i targets the bound one.
        GLES31.glUseProgram(computeProgram_bg);
        GLES31.glUniform1i(uFLoc_bg, u_F);
        GLES31.glUniform1i(uDLoc_bg, u_D);

        GLES31.glUseProgram(computeProgram_fg);
        GLES31.glUniform1i(uFLoc_fg, u_F);
        GLES31.glUniform1i(uDLoc_fg, u_D);
    }


}
