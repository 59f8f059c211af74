/*
 * Builds a mip-like chain of half-size render textures, then runs a compute mask fill on the
 * result. The constructor sizes the chain once from the frame size. Each draw renders every level
 * from the previous one through texture unit 12, puts the smallest level on unit 14, restores the
 * caller's viewport, runs the compute pass, and leaves its output on unit 12. Texture unit numbers
 * are the shared state between these steps and the shaders, so they must stay in step with the
 * values given to the setters.
 */
package com.ixlavio.Shader.ImageProcess;

import android.content.Context;
import android.opengl.GLES30;

import com.ixlavio.Shader.Drawing_recoder_texture;
import com.ixlavio.Shader.VBO.View_draw;
import com.ixlavio.Shader.compute.ComputeMaskFill;
import com.ixlavio.Shader.compute.Compute_Texture;

import java.util.ArrayList;
import java.util.List;

public class Fill_hole_tool_new {
    private int[] vao;
    private View_draw basiac_view2;
    private List<Drawing_recoder_texture> drawing_recoder_textures;
    private Context context;
    private int origin_w, origin_h;
    private Downsample downsample;
    private int[] view_port = new int[4];
    private ComputeMaskFill computeMaskFill;
    private Compute_Texture computeTexture;

    public Fill_hole_tool_new(Context context, int w, int h, boolean is_video) {
        this.context = context;
        // Keeps the full frame size, because w and h are halved by the loop below.
        computeTexture = new Compute_Texture(w, h);
        computeMaskFill = new ComputeMaskFill(context);
        computeMaskFill.set_texture_id(13, 14);
        downsample = new Downsample(context,is_video);
        // Unit 12 is both the input of each downsample and where draw binds each new level.
        downsample.set_texture_id(12);
        origin_w = w;
        origin_h = h;
        drawing_recoder_textures = new ArrayList<>();

        // Build a pyramid of half-size textures until either side reaches 50 px
        while (w > 50 && h > 50) {
            // Each step halves and truncates: 1920x1080 gives 960x540, 480x270, 240x135, 120x67
            // and 60x33, then stops because 33 is not above 50. If either side starts at 50 or
            // less, the list is empty.
            w = (int) (w * 0.5);
            h = (int) (h * 0.5);
            drawing_recoder_textures.add(new Drawing_recoder_texture(w, h,false, false, true));
        }

        vao = new int[1];
        GLES30.glGenVertexArrays(1, vao, 0);

        basiac_view2 = new View_draw();
        basiac_view2.set_texture_coord(0, 0.0f, 0.0f);
        basiac_view2.set_texture_coord(1, 1.0f, 0.0f);
        basiac_view2.set_texture_coord(2, 1.0f, 1.0f);
        basiac_view2.set_texture_coord(3, 0.0f, 1.0f);
        basiac_view2.init_vextex_buffer();
        basiac_view2.create_vbo();
        create_vao(0, basiac_view2.VBO[0]);
    }

    /**
     * Records in the vertex array one interleaved attribute 0 of four floats per vertex. The
     * stride is 16 bytes, 4 floats of 4 bytes, so x, y, u and v sit side by side.
     */
    private void create_vao(int index, int array_buffer) {
        GLES30.glBindVertexArray(vao[index]);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, array_buffer);
        GLES30.glEnableVertexAttribArray(0);  // (x, y, u, v)
        GLES30.glVertexAttribPointer(0, 4, GLES30.GL_FLOAT, false, 16, 0);
        // Unbinding stops later buffer or attribute calls from changing this vertex array.
        GLES30.glBindVertexArray(0);
    }

    public void draw() {
        // Saves the caller's viewport, because each level sets its own size.
        GLES30.glGetIntegerv(GLES30.GL_VIEWPORT, view_port, 0);
        GLES30.glBindVertexArray(vao[0]);

        // The program stays bound for the whole loop, and set_texture_size relies on that.
        downsample.use_program();
        // The first level reads whatever the caller bound on unit 12, at full size.
        for (int i = 0; i < drawing_recoder_textures.size(); i++) {
            Drawing_recoder_texture dr_te = drawing_recoder_textures.get(i);
            GLES30.glViewport(0, 0, dr_te.view_w, dr_te.view_h);
            downsample.set_texture_size(dr_te.view_w, dr_te.view_h);
            dr_te.begin();
            downsample.draw();
            dr_te.end();
            // Rebinding unit 12 to the level just drawn makes it the input of the next iteration,
            // so levels must be drawn largest first.
            GLES30.glActiveTexture(GLES30.GL_TEXTURE12);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, dr_te.get_texture_id());
        }

        // Skipped when the chain is empty, and unit 14 then keeps whatever was bound before.
        if (drawing_recoder_textures.size() > 0) {
            GLES30.glActiveTexture(GLES30.GL_TEXTURE14);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, drawing_recoder_textures.get(drawing_recoder_textures.size() - 1).get_texture_id());
        }

        GLES30.glViewport(view_port[0], view_port[1], view_port[2], view_port[3]);

        computeMaskFill.draw(computeTexture);
        // Replaces the last pyramid level on unit 12 with the compute output for later passes. The
        // vertex array is left bound.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE12);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, computeTexture.getOutputTexture());
    }

    public void release() {
        for (int i = 0; i < drawing_recoder_textures.size(); i++) {
            drawing_recoder_textures.get(i).delete();
        }
        drawing_recoder_textures.clear();
        downsample.release();
        basiac_view2.delete_vbo();
        GLES30.glDeleteVertexArrays(vao.length, vao, 0);
        computeTexture.release();
        computeMaskFill.dispose();
    }
}
