/*
 * Wraps one compute program loaded from a raw resource and runs it over a Compute_Texture's output
 * image. Each draw sets the image size and texel step uniforms, binds the output write-only to
 * image unit 2, dispatches enough 16x16 work groups to cover the texture, and waits on an
 * image-access barrier. set_texture_id supplies the three integer uniforms u_left, u_right and
 * u_D, looking up their locations on every call. Work group counts are cached and recomputed only
 * when the texture size changes.
 */
package com.ixlavio.Shader.compute;

import android.content.Context;
import android.opengl.GLES30;
import android.opengl.GLES31;

import com.ixlavio.Shader.Shader_helper;
import com.ixlavio.qas.R;

import java.nio.IntBuffer;

public class Compute_median {


    // 计算着色器相关
    private int computeProgram;

    //uniform变量
    private int image_sizeLoc; //image尺寸
    private int texture_stepLoc; //像素大小

    // 线程组和像素处理相关变量
    private int threadsPerGroupX = 16;
    private int threadsPerGroupY = 16;
    /**
     * The group count math assumes each work group spans threadsPerGroupX * pixelsPerThread by
     * threadsPerGroupY * pixelsPerThread pixels.
     */
    private int pixelsPerThread = 1;

    // 工作组数量
    private int workGroupCountX;
    private int workGroupCountY;

    private int w = -1;
    /**
     * -1 forces the first draw to compute the group counts.
     */
    private int h = -1;


    /**
     * The GL calls need a current ES 3.1 context on this thread; a compile or link error escapes
     * the constructor as a RuntimeException.
     */
    public Compute_median(Context context) {
        // 创建计算着色器程序
        computeProgram = createComputeProgram(Shader_helper.load_from_raw(context, R.raw.compute_median));
        // 获取uniform位置
        image_sizeLoc = GLES31.glGetUniformLocation(computeProgram, "image_size");
        // Names that are not active uniforms yield -1, which later glUniform calls ignore.
        texture_stepLoc = GLES31.glGetUniformLocation(computeProgram, "texture_step");


    }

    // 编译着色器, 失败时抛出异常
    private int compileShader(int type, String source) {
        int shader = GLES31.glCreateShader(type);

        GLES31.glShaderSource(shader, source);
        GLES31.glCompileShader(shader);

        // 检查编译状态
        IntBuffer status = IntBuffer.allocate(1);
        GLES31.glGetShaderiv(shader, GLES31.GL_COMPILE_STATUS, status);

        // The log is read before the shader is deleted, then the exception ensures no failed
        // handle is returned.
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

        // Link failure deletes both the program and the shader before throwing.
        if (linkStatus.get(0) == 0) {
            String error_str = GLES31.glGetProgramInfoLog(program);
            GLES31.glDeleteProgram(program);
            GLES31.glDeleteShader(computeShader);
            throw new RuntimeException("Program linking failed: " + error_str);
        }

        // After a successful link only the program is needed, so the shader object is freed here.
        GLES31.glDeleteShader(computeShader);

        return program;
    }


    // 更新工作组数量 - 仅在纹理尺寸变化时重新计算
    private void updateWorkGroupCount(Compute_Texture processedTexture) {
        // For 720x1280, 720/16 = 45 and 1280/16 = 80 divide exactly and give 45x80 groups; a width
        // of 721 leaves remainder 1 and gives 46 columns of groups.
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
        // A second dispose finds 0 and does nothing.
        if (computeProgram != 0) {
            GLES31.glDeleteProgram(computeProgram);
            computeProgram = 0;
        }
    }

    // 绘制函数
    public void draw(Compute_Texture processedTexture) {
        // 使用计算着色器处理图像
        GLES31.glUseProgram(computeProgram);

        // 设置uniform变量
        GLES31.glUniform2i(image_sizeLoc, processedTexture.width, processedTexture.height);
        // The step is one texel in normalized coordinates, e.g. 1/1280 ≈ 0.00078; a zero size
        // yields float infinity rather than an exception.
        GLES31.glUniform2f(texture_stepLoc, 1.0f / processedTexture.width, 1.0f / processedTexture.height);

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
        // Unbinding image unit 2 and the program leaves no state that a later pass could write
        // through by accident.
        GLES31.glUseProgram(0);
    }

    /// <summary>
    /// 设置纹理参数
    /// </summary>
    /// <param name="u_left"></param>
    /// <param name="u_right"></param>
    /// <param name="u_D"></param>
    public void set_texture_id(int u_left, int u_right, int u_D) {
        // GLES31 extends GLES30, so these calls act on the same context as the GLES31 calls
        // elsewhere. glUniform1i needs this program bound to target it.
        GLES30.glUseProgram(computeProgram); // 激活计算着色器程序

        // 设置纹理单元的 sampler2D
        int u_left_loc = GLES30.glGetUniformLocation(computeProgram, "u_left");
        GLES30.glUniform1i(u_left_loc, u_left);

        int u_right_loc = GLES30.glGetUniformLocation(computeProgram, "u_right");
        GLES30.glUniform1i(u_right_loc, u_right);

        int u_D_loc = GLES30.glGetUniformLocation(computeProgram, "u_D");
        // The program is unbound afterwards, so draw rebinds it before dispatching; the uniform
        // values stay stored in the program.
        GLES30.glUniform1i(u_D_loc, u_D);

        // 取消激活
        GLES30.glUseProgram(0);

    }


}
