/*
 * Drives a GLES 3.2 compute pass that writes into an RGBA8UI image. The public configuration
 * fields are read at two moments: buildProgram (through rebuild) pastes the flags and smoothValue
 * into the shader text, and uploadUniforms sends the numeric fields, the LUT and pgdCoefficients
 * as uniforms. The expected order is rebuild, then uploadUniforms, then dispatch for each frame. A
 * rebuilt program starts with default uniform values, so uploadUniforms must run again after every
 * rebuild. Each method issues GL calls and needs the GL context current on the calling thread.
 */
package com.solberix;

import android.content.Context;
import android.opengl.GLES30;
import android.opengl.GLES32;

import com.ixlavio.Shader.Shader_helper;
import com.ixlavio.qas.R;

import java.nio.FloatBuffer;

public final class ComputeViewRenderer {
    private Context context;

    // ====== Configuration ======
    public int realWidth = 1, realHeight = 1;
    /**
     * Changes to these values take effect at the next uploadUniforms, with no rebuild needed.
     */
    public float pitch = 1f, cot = 1f, totalView = 9f, shift = 0f;
    /**
     * These three flags and smoothValue are written into the shader text, so changing any of them
     * needs a rebuild.
     */
    public boolean invertFlag = false;
    public boolean subpixelOrderFlag = false;
    public boolean orientationFlag = false;
    public int smoothValue = -1;
    public boolean useDefaultLut = false; // when true, use defaultLut instead of dynamic LUT
    /**
     * Must keep at least 12 entries, because uploadUniforms always sends a count of 12.
     */
    public float[] pgdCoefficients = new float[12];

    // ====== LUT ======
    private int[] lutBuffer = new int[200];
    /**
     * These 16 fixed entries are uploaded in place of lutBuffer when useDefaultLut is set.
     */
    private int[] defaultLut = new int[]{0,1,2,3,4,5,6,7,8,9,8,6,5,4,3,1};

    // ====== GPU state ======
    private int program;
    /**
     * dispatch divides the image size by these values times tileScale to get the number of work
     * groups.
     */
    private int workGroupSizeX = 16;
    private int workGroupSizeY = 16;
    private int tileScale = 1;
    private int groupsX, groupsY;
    /**
     * The value -1 forces the group counts to be computed on the first dispatch.
     */
    private int cachedWidth = -1, cachedHeight = -1;

    public ComputeViewRenderer(Context context) {
        this.context = context;
    }

    // =========================================
    //  SHADER COMPILATION
    // =========================================

    private void buildProgram() {
        int shader = GLES32.glCreateShader(GLES32.GL_COMPUTE_SHADER);

        String source = Shader_helper.load_from_raw(context, R.raw.compute_view);
        // Each $ placeholder in the raw source is replaced with a define or a literal, and an
        // empty string leaves nothing in its place.
        String inv = invertFlag ? "#define INVERT" : "";
        source = source.replace("$inv", inv);

        String sm;
        // The default LUT forces smooth_value to 0 whatever smoothValue holds, and a smoothValue
        // of -1 leaves the define out entirely.
        if (useDefaultLut){
            sm="#define smooth_value 0";
            source = source.replace("$sm", sm);
        }
        else if (smoothValue == -1) {
            source = source.replace("$sm", "");
        } else {
            sm = "#define smooth_value " + smoothValue;
            source = source.replace("$sm", sm);
        }

        String subpgd = subpixelOrderFlag ? "2, 1 ,0" : "0 ,1 ,2";
        source = source.replace("$SUBPGD", subpgd);

        String ori = orientationFlag ? "0" : "1";
        source = source.replace("$ORI$LS", ori);

        // This is the opposite of subpixelOrderFlag: false gives "1" and true gives "0".
        String mask = !subpixelOrderFlag ? "1" : "0";
        source = source.replace("$pgd_flag", mask);

        GLES32.glShaderSource(shader, source);
        GLES32.glCompileShader(shader);

        int[] ok = new int[1];
        GLES32.glGetShaderiv(shader, GLES32.GL_COMPILE_STATUS, ok, 0);
        // On failure the shader is deleted before the throw, and the exception message carries the
        // compiler log.
        if (ok[0] == 0) {
            String log = GLES32.glGetShaderInfoLog(shader);
            GLES32.glDeleteShader(shader);
            throw new RuntimeException("Compute shader compilation failed: " + log);
        }

        program = GLES32.glCreateProgram();
        GLES32.glAttachShader(program, shader);
        GLES32.glLinkProgram(program);

        int[] linked = new int[1];
        GLES32.glGetProgramiv(program, GLES32.GL_LINK_STATUS, linked, 0);
        if (linked[0] == 0) {
            String log = GLES32.glGetProgramInfoLog(program);
            GLES32.glDeleteShader(shader);
            throw new RuntimeException("Program linking failed: " + log);
        }
        // The linked program keeps the compiled code, so the shader object is no longer needed.
        GLES32.glDeleteShader(shader);
    }

    public void deleteProgram() {
        // Setting program to zero makes repeated calls do nothing.
        if (program != 0) {
            GLES32.glDeleteProgram(program);
            program = 0;
        }
    }

    public void rebuild() {
        // The old program is deleted first so it is not left allocated when the new one replaces
        // it.
        deleteProgram();
        buildProgram();
    }

    public void uploadUniforms()
    {
        // The glUniform calls act on the program in use, so this program is bound for the whole
        // upload.
        GLES32.glUseProgram(program);

        if (useDefaultLut) {
            int loc = GLES30.glGetUniformLocation(program, "u_numberLUT");
            GLES30.glUniform1iv(loc, defaultLut.length, defaultLut, 0);
        }else {
            // totalView is truncated to an int, e.g. 9.7 becomes 9. With totalView 9 and
            // smoothValue 4 the LUT is 0,1,2,3,4,3,2,1,0: values rise to smoothValue, then fall by
            // one per step. If smoothValue is 0 or -1, or tView is 0, nothing is uploaded and the
            // uniform keeps whatever value the program already holds.
            int tView = (int) totalView;
            if (tView != 0 && smoothValue > 0) {
                for (int i = 0; i < tView; i++) {
                    if (i > smoothValue) {
                        lutBuffer[i] = 2 * smoothValue - i;
                    } else {
                        lutBuffer[i] = i;
                    }
                }
                int loc = GLES30.glGetUniformLocation(program, "u_numberLUT");
                GLES30.glUniform1iv(loc, tView, lutBuffer, 0);
            }
        }

        GLES32.glUniform1f(GLES32.glGetUniformLocation(program, "shift"), shift);
        GLES32.glUniform2f(GLES32.glGetUniformLocation(program, "realDimension"), realWidth, realHeight);
        GLES32.glUniform1f(GLES32.glGetUniformLocation(program, "pitch"), pitch);
        GLES32.glUniform1f(GLES32.glGetUniformLocation(program, "cot"), cot);
        GLES32.glUniform1f(GLES32.glGetUniformLocation(program, "totalView"), totalView);

        int preCountLoc = GLES32.glGetUniformLocation(program, "pre_count");
        // pre_count is a float division, e.g. 9 / 4.5 = 2, and a pitch of 0 sends Infinity.
        GLES32.glUniform1f(preCountLoc, totalView / pitch);
        GLES30.glUniform1fv(GLES32.glGetUniformLocation(program, "pgd"), 12, FloatBuffer.wrap(pgdCoefficients));

        // Unbinding leaves no program current, while the uniform values stay stored in the
        // program.
        GLES32.glUseProgram(0);
    }

    // =========================================
    //  DISPATCH  (perform compute pass)
    // =========================================

    public void dispatch(GlTexture source) {
        GLES32.glUseProgram(program);

        // Image unit 2 is bound write-only as RGBA8UI, so the texture is expected to be created
        // with PixelFormat.RGBA8UI to match.
        GLES32.glBindImageTexture(2, source.textureId,
                0, false, 0,
                GLES32.GL_WRITE_ONLY,
                GLES32.GL_RGBA8UI);

        // Group counts are ceiling divisions, recomputed only when the size changes. For example,
        // a width of 1000 with 16-wide groups gives 62 full groups plus one for the remaining 8
        // pixels, 63 in total.
        if (cachedWidth != source.width || cachedHeight != source.height) {
            cachedWidth = source.width;
            cachedHeight = source.height;

            groupsX = source.width / (workGroupSizeX * tileScale);
            groupsY = source.height / (workGroupSizeY * tileScale);

            if (source.width % (workGroupSizeX * tileScale) != 0) groupsX++;
            if (source.height % (workGroupSizeY * tileScale) != 0) groupsY++;
        }

        GLES32.glDispatchCompute(groupsX, groupsY, 1);

        // Makes the shader's image writes visible to later shader image accesses.
        GLES32.glMemoryBarrier(GLES32.GL_SHADER_IMAGE_ACCESS_BARRIER_BIT);

        // Detaches the texture from unit 2 so the image binding no longer refers to it after the
        // pass.
        GLES32.glBindImageTexture(2, 0, 0, false, 0,
                GLES32.GL_WRITE_ONLY,
                GLES32.GL_RGBA8UI);
        GLES32.glUseProgram(0);
    }
}
