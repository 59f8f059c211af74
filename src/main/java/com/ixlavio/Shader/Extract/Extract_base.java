/*
 * Shared state and helpers for extractors that copy a source image into per-view offscreen
 * textures. The output size and main_program are static, so one value serves every instance, and
 * update_fbo copies the size into that program's u_fbo_size uniform. Subclasses supply draw,
 * release and set_index. rebuild_view replays set_index over the views and refreshes their VBOs.
 */
package com.ixlavio.Shader.Extract;

import android.opengl.GLES30;

import com.ixlavio.Shader.VBO.View_draw;

public abstract class Extract_base {

    /**
     * Must name a linked program before update_fbo runs, since that call makes it current.
     */
    public static int main_program;

    protected static int div_w = 1, div_h = 1;
    protected float zero_plane = 0, zero_plane_rate = 0;
    /**
     * A subclass with a different view count must change this before sizing views and vao from it.
     */
    protected int total_view = 2;
    protected float left, right;
    protected int fill_count = 5;
    protected View_draw[] views;
    protected View_draw target_view;

    protected int LEFT_TEXTURE = GLES30.GL_TEXTURE3;
    protected int RIGHT_TEXTURE = GLES30.GL_TEXTURE4;


    abstract public void draw();

    abstract public void release();

    public void rebuild_view() {
        // Uses total_view, so views must hold at least that many entries.
        for (int i = 0; i < total_view; i++) {
            set_index(i);
            views[i].update_vbo();
        }
    }

    public void set_zero_plane(float zero_plane) {
        this.zero_plane = zero_plane;
        // zero_plane is divided by 1000 per gap between views and made positive; its sign stays in
        // the zero_plane field for set_index.
        zero_plane_rate = Math.abs(zero_plane / ((total_view-1) * 1000.0f));
        float total = div_w;
        zero_plane_rate = zero_plane_rate * div_w / total;
        zero_plane_rate = Math.abs(zero_plane_rate);
    }

    public void set_reverse(boolean is_reverse) {
        // Reversing swaps the units, so the texture drawn for the left view is read from unit 4
        // and the right from unit 3.
        if (is_reverse) {
            LEFT_TEXTURE = GLES30.GL_TEXTURE4;
            RIGHT_TEXTURE = GLES30.GL_TEXTURE3;
        }else {
            LEFT_TEXTURE = GLES30.GL_TEXTURE3;
            RIGHT_TEXTURE = GLES30.GL_TEXTURE4;
        }

    }

    public static String toTargetFrag(String gl_template, boolean is_texture_ext) {
        // For external textures, every "sampler2D u_F" becomes samplerExternalOES and $ext becomes
        // the extension directive. Otherwise $ext becomes a blank line.
        if (is_texture_ext) {
            gl_template = gl_template.replace("sampler2D u_F", "samplerExternalOES u_F");
            gl_template = gl_template.replace("$ext", "#extension GL_OES_EGL_image_external : require");
        } else {
            gl_template = gl_template.replace("$ext", "\n");
        }

        return gl_template;
    }

    public static String toTargetFrag_v3(String gl_template, boolean is_texture_ext) {
        // Same as toTargetFrag but with the _essl3 extension name used by GLSL ES 3.00 shaders.
        if (is_texture_ext) {
            gl_template = gl_template.replace("sampler2D u_F", "samplerExternalOES u_F");
            gl_template = gl_template.replace("$ext", "#extension GL_OES_EGL_image_external_essl3 : require\n");
        } else {
            gl_template = gl_template.replace("$ext", "\n");
        }

        return gl_template;
    }

    public static void update_fbo() {
        // Leaves main_program current as a side effect, which is why each draw first calls
        // use_program on its own program.
        GLES30.glUseProgram(main_program);
        int u_fbo_size = GLES30.glGetUniformLocation(main_program, "u_fbo_size");
        GLES30.glUniform2f(u_fbo_size, div_w, div_h);
    }

    /**
     * Virtual function
     */
    public void set_index(int i) {

    }
    public void set_disparity(float disparity) {

    }

    public void set_fill_count(int fill_count) {
        this.fill_count = fill_count;
    }


}
