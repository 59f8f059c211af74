package com.solberix;

import android.opengl.GLES30;

/**
 * Abstract base class for all render pipelines.
 *
 * <p>Each subclass implements one multi-view arrangement and is responsible for:
 * <ul>
 *   <li>Allocating its off-screen render targets.</li>
 *   <li>Setting up the vertex buffers of its per-view quads.</li>
 *   <li>Updating UV coordinates when parallax, flip, or orientation changes.</li>
 * </ul>
 *
 * <h3>Static fields</h3>
 * These class-level variables are shared by all renderer instances and shaders.
 */
public abstract class RenderBase {
    /** GL program ID of the final draw shader, set by {@link ShaderPass}. */
    public static int programId;
    /** Rendering resolution for the intermediate off-screen targets. */
    public static int viewWidth, viewHeight;
    /**
     * Orientation code used to mirror grid cells:
     * 0 = unchanged, 1 = mirror columns, 2 = mirror rows, 3 = mirror both.
     */
    public static int orientation = 0;
    /**
     * When {@code true}, the 2D-to-3D renderer uses a fixed count of 10 views
     * instead of the requested one.
     */
    public static boolean useFixedViews = false;
    /**
     * Source size; setParallax scales the step by viewWidth over one of these, depending on
     * transposed.
     */
    protected int width, height;
    protected float cellOffset, edgeInset;
    protected boolean transposed = false;
    protected boolean flipped = false;
    protected float parallax = 0;
    protected float stepSize = 0;
    protected int viewCount = 1;

    public float getParallax() {
        return parallax;
    }

    /**
     * Set the stereo parallax level and recompute the per-view UV step size.
     *
     * <p>The step size determines how much each sub-view is shifted horizontally:
     * {@code |value| / (1000 * (viewCount-1))}, scaled by {@link #viewWidth} over the
     * source width (or height when transposed).
     *
     * @param value signed parallax; its sign selects the shift direction
     */
    public void setParallax(float value) {
        this.parallax = value;
        // Requires viewCount > 1. Example: value 30, 2 views, viewWidth equal to width gives 0.03.
        // With 8 views and 480-wide cells of a 1920 source it gives 30/7000 × 480/1920 ≈ 0.00107.
        float baseStep = Math.abs(value / (1000f * (viewCount - 1)));
        if (!transposed) {
            stepSize = (baseStep * viewWidth) / width;
        } else {
            stepSize = (baseStep * viewWidth) / height;
        }
        stepSize = Math.abs(stepSize);
    }

    /** Same as {@link #applyExtension}, using the ESSL 3 form of the extension directive. */
    public static String applyExtensionEs(String code, boolean useOES) {
        // String.replace is literal, so the '$' in the token needs no escaping; a missing token
        // leaves the code unchanged.
        String result = code;
        if (useOES) {
            result = result.replace("sampler2D u_F", "samplerExternalOES u_F");
            // Unlike applyExtension, this directive ends with its own newline.
            result = result.replace("$ext", "#extension GL_OES_EGL_image_external_essl3 : require\n");
        } else {
            // Without OES the placeholder becomes a blank line and the samplers stay sampler2D.
            result = result.replace("$ext", "\n");
        }
        return result;
    }

    public void setSize(int left, int top) {
        this.width = left;
        this.height = top;
    }

    /**
     * Patch a GLSL shader source string to use an external texture sampler.
     *
     * <p>When the input is backed by a {@code GL_TEXTURE_EXTERNAL_OES}
     * texture, the GLSL sampler type must be changed from {@code sampler2D} to
     * {@code samplerExternalOES} and the corresponding
     * {@code #extension GL_OES_EGL_image_external : require} directive must be inserted.
     *
     * <p>This method performs two substitutions:
     * <ol>
     *   <li>{@code "sampler2D u_F"} → {@code "samplerExternalOES u_F"} (only if {@code useOES} is true)
     *   <li>{@code "$ext"} → the extension directive (if {@code useOES} is true) or {@code "\n"}
     * </ol>
     *
     * @param code   GLSL source containing the placeholder tokens
     * @param useOES {@code true} to activate external texture mode
     * @return shader source with tokens replaced
     */
    public static String applyExtension(String code, boolean useOES) {
        String result = code;
        if (useOES) {
            result = result.replace("sampler2D u_F", "samplerExternalOES u_F");
            result = result.replace("$ext", "#extension GL_OES_EGL_image_external : require");
        } else {
            result = result.replace("$ext", "\n");
        }
        return result;
    }

    /** Upload the current render resolution to the {@code u_fboRes} shader uniform. */
    public static void uploadResolution() {
        // Leaves programId bound. If u_fboRes is missing the location is -1, and glUniform2f
        // silently ignores it.
        GLES30.glUseProgram(programId);
        int loc = GLES30.glGetUniformLocation(programId, "u_fboRes");
        GLES30.glUniform2f(loc, viewWidth, viewHeight);
    }

    /**
     * Empty by default, like setRange and finishFrame; subclasses override the ones they need.
     */
    public void selectView(int viewIdx) {
    }

    /**
     * Execute the full render pass for this arrangement mode.
     */
    public abstract void draw();

    public void setRange(float value) {

    }

    /**
     * Recompute the UV texture coordinates for {@code viewIndex} and re-fill the
     * client-side vertex buffer (does <em>not</em> re-upload to the GPU — call
     * {@link #refreshBuffers()} for that).
     *
     * @param viewIndex the viewpoint index to update
     */
    public abstract void updateQuad(int viewIndex);

    /**
     * Recompute and re-upload all vertex buffer data to the GPU,
     * so the next {@link #draw()} uses the updated UV coordinates.
     */
    public abstract void refreshBuffers();

    /** Release all GPU resources (buffers, textures, shader programs). */
    public abstract void release();

    public void finishFrame() {
    }
}
