/*
 * Splits a source image stacked in two halves into two offscreen textures and binds them on the
 * left and right texture units. The constructor sizes the shared static output to half of size in
 * one direction and pushes it to main_program. It then computes the crop rate from zero_plane and
 * builds two frames, views and vertex arrays. set_index maps view 0 to texture range 0 to 0.5 and
 * view 1 to 0.5 to 1, trimming each by the zero-plane rate on opposite edges. The base's
 * rebuild_view can rerun set_index to apply a new rate. draw renders both halves in order.
 */
package com.ixlavio.Shader.Extract;

import android.content.Context;
import android.opengl.GLES30;

import com.ixlavio.Shader.Drawing_recoder_texture;
import com.ixlavio.Shader.ImageProcess.Image_copy;
import com.ixlavio.Shader.VBO.View_draw;

public class Extract_TB extends Extract_base {

    private Drawing_recoder_texture target_frame;
    private Drawing_recoder_texture[] frames = new Drawing_recoder_texture[2];
    private Image_copy image_copy;
    private int[] vao;
    private boolean is_video;
    private float x, y;
    private Context m_context;
    private int rotation;
    private float OFFSET_X = 1.0f;
    private float OFFSET_Y = 0.5f;

    public Extract_TB(Context context, int div_h, int size, boolean is_video, boolean reverse, float zero_plane, int rotation) {
        this.m_context = context;
        this.is_video = is_video;

        image_copy = new Image_copy(context, is_video);

        this.rotation = rotation;
        // total_view keeps the base default of 2, so views and vao have room for both frames the
        // loop indexes.
        views = new View_draw[total_view];

        vao = new int[total_view];
        GLES30.glGenVertexArrays(vao.length, vao, 0);

        // Each eye gets half of size. At 0 or 180 degrees the split is on the height, otherwise on
        // the width; for example, size 1920 and div_h 1080 at rotation 0 gives 1080 x 960. The
        // fields are static and change the size for every instance.
        if (rotation == 0 || rotation == 180) {
            Extract_base.div_w = div_h;
            Extract_base.div_h = size / 2;
        } else {
            Extract_base.div_w = size / 2;
            Extract_base.div_h = div_h;
        }

        update_fbo();
        // Must follow the size assignment and precede the loop, since set_index reads
        // zero_plane_rate.
        set_zero_plane(zero_plane);
        set_reverse(reverse);

        for (int i = 0; i < frames.length; i++) {
            frames[i] = new Drawing_recoder_texture(Extract_base.div_w, Extract_base.div_h, false, false, true);
            views[i] = new View_draw();
            set_index(i);
            views[i].create_vbo();
            // Needs the VBO that create_vbo made for this view, so it comes last.
            create_vao(i, views[i].VBO[0]);
        }
        target_frame = frames[0];
    }

    private void create_vao(int i, int VBO) {
        GLES30.glBindVertexArray(vao[i]);

        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, VBO);
        GLES30.glEnableVertexAttribArray(0);
        // A 16-byte stride feeds all four floats of each vertex to attribute 0 as one vec4.
        GLES30.glVertexAttribPointer(0, 4, GLES30.GL_FLOAT, false, 4 * (2+2), 0);
        GLES30.glBindVertexArray(0);
    }

    @Override
    public void draw() {
        image_copy.use_program();
        image_copy.update_martix();

        // Both passes share one viewport because the two frames have the same size.
        GLES30.glViewport(0, 0, div_w, div_h);

        GLES30.glBindVertexArray(vao[0]);
        target_frame = frames[0];
        target_frame.begin();
        image_copy.draw();
        target_frame.end();
        GLES30.glBindVertexArray(0);

        // The first half is bound on LEFT_TEXTURE as soon as its pass ends, before frames[1] is
        // drawn.
        GLES30.glActiveTexture(LEFT_TEXTURE);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, target_frame.get_texture_id());


        GLES30.glBindVertexArray(vao[1]);
        target_frame = frames[1];
        target_frame.begin();
        image_copy.draw();
        target_frame.end();
        GLES30.glBindVertexArray(0);

        // Leaves RIGHT_TEXTURE as the active unit; set_reverse decides whether that unit is 3 or
        // 4.
        GLES30.glActiveTexture(RIGHT_TEXTURE);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, target_frame.get_texture_id());
    }

    @Override
    public void release() {
        for (int i = 0; i < frames.length; i++) {
            views[i].delete_vbo();
            frames[i].delete();
        }
        GLES30.glDeleteVertexArrays(vao.length, vao, 0);
        image_copy.release();
    }

    @Override
    public void set_index(int i) {
        // A non-positive zero_plane trims view 0 on its low edge and view 1 on its high edge, and
        // a positive one swaps them. With rate 0.05 and zero_plane 50, view 0 gets left 0 and
        // right 0.05, so u runs from 0 to 0.95, and view 1 runs from 0.05 to 1.
        if (zero_plane <= 0) {
            left = (total_view - 1 - i) * zero_plane_rate;
            right = i * zero_plane_rate;
        }else {
            left = i * zero_plane_rate;
            right = (total_view - 1 - i) * zero_plane_rate;
        }
        x = 0.0f;
        // y is 0 for view 0 and 1 for view 1; multiplied by OFFSET_Y (0.5), it selects the first
        // or second half of the vertical range.
        y = i % 2;
        target_view = views[i];

        if (rotation == 0) {  // 0, 1, 2, 3
            target_view.set_texture_coord(0, x * 0 + OFFSET_X * 0 + left, y * OFFSET_Y);
            target_view.set_texture_coord(1, x * OFFSET_X + OFFSET_X - right, y * OFFSET_Y);
            target_view.set_texture_coord(2, x * OFFSET_X + OFFSET_X - right, y * OFFSET_Y + OFFSET_Y);
            target_view.set_texture_coord(3, x * OFFSET_X + OFFSET_X * 0 + left, y * OFFSET_Y + OFFSET_Y);
            if (is_video) target_view.invert_texture_y();
        } else if (rotation == 90) {// 1, 2, 3, 0
            target_view.set_texture_coord(1, x * 0 + OFFSET_X * 0, y * OFFSET_Y + right);
            target_view.set_texture_coord(2, x * OFFSET_X + OFFSET_X, y * OFFSET_Y + right);
            target_view.set_texture_coord(3, x * OFFSET_X + OFFSET_X, y * OFFSET_Y + OFFSET_Y - left);
            target_view.set_texture_coord(0, x * OFFSET_X + OFFSET_X * 0, y * OFFSET_Y + OFFSET_Y - left);
            if (is_video) target_view.invert_texture_y();
        }else if (rotation == 180) {// 2, 3, 0, 1
            // At 180 degrees u runs from right to 1 - left, with the assignment starting at corner
            // 2.
            target_view.set_texture_coord(2, x * 0 + OFFSET_X * 0 + right, y * OFFSET_Y);
            target_view.set_texture_coord(3, x * OFFSET_X + OFFSET_X - left, y * OFFSET_Y);
            target_view.set_texture_coord(0, x * OFFSET_X + OFFSET_X - left, y * OFFSET_Y + OFFSET_Y);
            target_view.set_texture_coord(1, x * OFFSET_X + OFFSET_X * 0 + right, y * OFFSET_Y + OFFSET_Y);
            if (is_video) target_view.invert_texture_y();
        }else if (rotation == 270) {// 3, 0, 1, 2
            target_view.set_texture_coord(3, x * 0 + OFFSET_X * 0, y * OFFSET_Y + left);
            target_view.set_texture_coord(0, x * OFFSET_X + OFFSET_X, y * OFFSET_Y + left);
            target_view.set_texture_coord(1, x * OFFSET_X + OFFSET_X, y * OFFSET_Y + OFFSET_Y - right);
            target_view.set_texture_coord(2, x * OFFSET_X + OFFSET_X * 0, y * OFFSET_Y + OFFSET_Y - right);
            if (is_video) target_view.invert_texture_y();
        } else {
            // unsupported rotation: leave the vertex buffer untouched
            return;
        }

        // Reached only for the four supported rotations.
        target_view.init_vextex_buffer();
    }

    @Override
    public void set_zero_plane(float zero_plane) {
        this.zero_plane = zero_plane;
        // The rate is |zero_plane| / ((total_view - 1) * 1000), so with two views a zero_plane of
        // -50 gives 0.05. Multiplying and dividing by div_w leaves it unchanged when div_w is
        // nonzero.
        zero_plane_rate = Math.abs(zero_plane / ((total_view-1) * 1000.0f));
        float total = div_w;
        zero_plane_rate = zero_plane_rate * div_w / total;
        zero_plane_rate = Math.abs(zero_plane_rate);
    }
}
