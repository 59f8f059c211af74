/*
 * Runs one compute shader, loaded from a raw resource, that fills a compute texture's output image
 * with a horizontally shifted view. The constructor compiles and links the program, caches its
 * uniform locations and writes default depth and quality values. The setters later change those
 * uniforms, and each wraps glUniform in glUseProgram because uniforms apply only to the current
 * program. move, move_left and move_right all end in one private routine: it writes the per-frame
 * size and offset uniforms, binds the output to image unit 2, dispatches, and waits on an image
 * barrier. Disparity is kept on the Java side and reaches the shader only at the next move.
 */
package com.ixlavio.Shader.compute;

import android.content.Context;
import android.opengl.GLES31;

import com.ixlavio.Shader.Shader_helper;
import com.ixlavio.qas.R;

import java.nio.IntBuffer;

public class Compute_raycast_new {
    private int computeProgram;

    /**
     * Group size used for the dispatch math; a 16×16 group covers 256 pixels.
     */
    private int threadsPerGroupX = 16;
    private int threadsPerGroupY = 16;

    // location
    private int imageSizeLoc;
    private int invImageSizeLoc;
    private int viewOffsetLoc;

    private int uFLoc;
    private int uDLoc;
    private int depthScaleLoc;
    private int depthGammaLoc;
    private int marchStepsLoc;
    private int refineStepsLoc;

    /**
     * Size seen at the last dispatch; starting at -1 makes the first updateWorkGroupCount call
     * always compute the counts.
     */
    private int w=-1;
    private int h=-1;

    private int workGroupCountX;
    private int workGroupCountY;

    /**
     * Horizontal shift in pixels; set_disparity only stores it, and move converts it into
     * texture-coordinate units.
     */
    private float disparity=0;

    private float depthScale=0.08f;



    public void move(Compute_Texture compute_texture){

        move(compute_texture,1);
    }

    /**
     * sign chooses the direction: 1 for move and move_right, -1 for move_left. Example: disparity
     * 20 on a 1000-wide texture gives view_offset x = -1 × 20 × 0.5 × 0.001 = -0.01.
     */
    private void move(Compute_Texture compute_texture,float sign){

        Compute_Texture current =compute_texture;

        GLES31.glUseProgram(computeProgram);

        GLES31.glUniform2i(imageSizeLoc,
                current.width,
                current.height);
        // The reciprocals are computed once per call and sent as a uniform; a zero width or height
        // yields infinity here.
        float inv_w=1f/current.width;
        float inv_h=1f/current.height;

        GLES31.glUniform2f(invImageSizeLoc,
                inv_w,
                inv_h);
        GLES31.glUniform2f(viewOffsetLoc,
                sign*disparity*0.5f*inv_w,
                0);
        // 绑定输出纹理（图像用于存储结果）
        GLES31.glBindImageTexture(2, current.getOutputTexture(),
                0, false, 0, GLES31.GL_WRITE_ONLY, GLES31.GL_RGBA32F);

        updateWorkGroupCount(compute_texture);

        GLES31.glDispatchCompute(workGroupCountX,
                workGroupCountY,
                1);

        // Orders this dispatch's image stores before later shader image accesses, so a following
        // pass reads finished pixels.
        GLES31.glMemoryBarrier(GLES31.GL_SHADER_IMAGE_ACCESS_BARRIER_BIT);

        // 解绑输出纹理
        GLES31.glBindImageTexture(2, 0, 0, false, 0, GLES31.GL_WRITE_ONLY, GLES31.GL_RGBA32F);


        // 释放computing资源
        GLES31.glUseProgram(0);
    }

    public Compute_raycast_new(Context context){

        String computeShaderSource = Shader_helper.load_from_raw(context, R.raw.new_ray_cast);
        // Throws RuntimeException with the GL info log if compiling or linking fails, so
        // construction needs a current GL context.
        computeProgram = createComputeProgram(computeShaderSource);
        imageSizeLoc = GLES31.glGetUniformLocation(computeProgram, "image_size");
        invImageSizeLoc = GLES31.glGetUniformLocation(computeProgram, "inv_image_size");
        viewOffsetLoc = GLES31.glGetUniformLocation(computeProgram, "view_offset");

        depthScaleLoc = GLES31.glGetUniformLocation(computeProgram, "depth_scale");
        depthGammaLoc = GLES31.glGetUniformLocation(computeProgram, "depth_gamma");
        marchStepsLoc = GLES31.glGetUniformLocation(computeProgram, "march_steps");
        refineStepsLoc = GLES31.glGetUniformLocation(computeProgram, "refine_steps");

        uFLoc = GLES31.glGetUniformLocation(computeProgram, "u_F");
        uDLoc = GLES31.glGetUniformLocation(computeProgram, "u_D");

        // Uniform values stay in the program object, so these defaults, set once here, hold for
        // every later dispatch until a setter replaces them.
        GLES31.glUseProgram(computeProgram);
        GLES31.glUniform1f(depthScaleLoc, depthScale);
        GLES31.glUniform1f(depthGammaLoc, 1);
        GLES31.glUniform1i(marchStepsLoc, 24);
        GLES31.glUniform1i(refineStepsLoc, 2);
        GLES31.glUseProgram(0);
    }

    private int compileShader(int type, String source) {
        int shader = GLES31.glCreateShader(type);
        GLES31.glShaderSource(shader, source);
        GLES31.glCompileShader(shader);

        IntBuffer compileStatus = IntBuffer.allocate(1);
        GLES31.glGetShaderiv(shader, GLES31.GL_COMPILE_STATUS, compileStatus);

        // On failure the shader is deleted before throwing, so no shader object is left behind; on
        // success the caller owns it.
        if (compileStatus.get(0) == 0) {
            String error = GLES31.glGetShaderInfoLog(shader);
            GLES31.glDeleteShader(shader);
            throw new RuntimeException("Shader compilation failed: " + error);
        }
        return shader;
    }

    private int createComputeProgram(String computeShaderSource) {
        int computeShader = compileShader(GLES31.GL_COMPUTE_SHADER, computeShaderSource);
        if (computeShader == 0) {
            throw new RuntimeException("Failed to compile compute shader");
        }

        int program = GLES31.glCreateProgram();
        GLES31.glAttachShader(program, computeShader);
        GLES31.glLinkProgram(program);

        // 检查链接状态
        IntBuffer linkStatus = IntBuffer.allocate(1);
        GLES31.glGetProgramiv(program, GLES31.GL_LINK_STATUS, linkStatus);

        // Both the program and the shader are released before the exception leaves.
        if (linkStatus.get(0) == 0) {
            String error = GLES31.glGetProgramInfoLog(program);
            GLES31.glDeleteProgram(program);
            GLES31.glDeleteShader(computeShader);
            throw new RuntimeException("Program linking failed: " + error);
        }

        // 链接后可以删除shader
        GLES31.glDeleteShader(computeShader);
        return program;
    }

    /**
     * Recomputes the group counts only when the size changes, and rounds up so edge pixels are
     * covered. Width 1000 gives (1000 + 15) / 16 = 63 groups, which is 1008 threads, 8 past the
     * edge.
     */
    private void updateWorkGroupCount(Compute_Texture compute_texture) {
        if (w!=compute_texture.width || h!=compute_texture.height) {
            w=compute_texture.width;
            h=compute_texture.height;
            // 计算组数量，向上取整
            workGroupCountX = (compute_texture.width + threadsPerGroupX - 1) / threadsPerGroupX;
            workGroupCountY = (compute_texture.height + threadsPerGroupY - 1) / threadsPerGroupY;
        }
    }

    /**
     * Zeroing the handle makes a second dispose a no-op.
     */
    public void dispose() {
        if (computeProgram != 0) {
            GLES31.glDeleteProgram(computeProgram);
            computeProgram = 0;
        }
    }
    public void move_left(Compute_Texture compute_texture) {
        move(compute_texture,-1);
    }

    public void move_right(Compute_Texture compute_texture) {

        move(compute_texture,1);

    }

    public void set_depth_gamma(float gamma) {
        GLES31.glUseProgram(computeProgram);
        GLES31.glUniform1f(depthGammaLoc, gamma);
        GLES31.glUseProgram(0);
    }

    public void set_depth_scale(float v) {
        depthScale=v;
        GLES31.glUseProgram(computeProgram);
        GLES31.glUniform1f(depthScaleLoc, v);
        GLES31.glUseProgram(0);
    }
    /**
     * Stored only; it has no effect until the next move call.
     */
    public void set_disparity(float projection) {
        disparity=projection;
    }

    /**
     * steps goes to march_steps and level to refine_steps; the new values apply from the next
     * dispatch.
     */
    public void set_quality(int steps,int level){
        GLES31.glUseProgram(computeProgram);
        GLES31.glUniform1i(marchStepsLoc, steps);
        GLES31.glUniform1i(refineStepsLoc, level);
        GLES31.glUseProgram(0);
    }

    /**
     * Writes the two ints to u_F and u_D as integer uniforms; they persist in the program like the
     * other settings.
     */
    public void set_texture_id(int u_F_id,int u_D_id){

        GLES31.glUseProgram(computeProgram);
        GLES31.glUniform1i(uFLoc, u_F_id);
        GLES31.glUniform1i(uDLoc, u_D_id);
        GLES31.glUseProgram(0);
    }
}
