/*
 * Renders one full-frame copy of the source image into a single offscreen texture and leaves that
 * texture bound on the left texture unit for later passes. The constructor sets the shared static
 * output size from the rotation and pushes it to main_program through update_fbo. It then builds
 * one frame, one View_draw and one vertex array. set_index fills the view's texture coordinates
 * before its VBO is created, and the VAO is then pointed at that VBO. draw works only between
 * construction and release, which frees all of these.
 */
package com.ixlavio.Shader.Extract;

import android.content.Context;
import android.opengl.GLES30;

import com.ixlavio.Shader.Drawing_recoder_texture;
import com.ixlavio.Shader.ImageProcess.Image_copy;
import com.ixlavio.Shader.VBO.View_draw;

public class Extract_Single extends Extract_base {

    private Drawing_recoder_texture target_frame;
    private Drawing_recoder_texture[] frames = new Drawing_recoder_texture[1];
    private Image_copy image_copy;
    private float x, y;
    private int rotation;
    private int[] vao;
    private boolean is_video;
    private float OFFSET_X = 1.0f;
    private float OFFSET_Y = 1.0f;

    public Extract_Single(Context context, int div_h, int size, boolean is_video, boolean reverse, float zero_plane, int rotation) {
        this.rotation = rotation;
        // total_view must be 1 before the views and vao arrays below are sized from it; the base
        // default is 2.
        total_view = 1;
        this.is_video = is_video;

        image_copy = new Image_copy(context, is_video);
        views = new View_draw[total_view];

        vao = new int[total_view];
        GLES30.glGenVertexArrays(vao.length, vao, 0);

        // For 0 or 180 degrees the width comes from div_h and the height from size, and other
        // rotations swap them. For example, rotation 90 with div_h 1080 and size 1920 gives 1920 x
        // 1080. These fields are static, so this overwrites the size seen by every Extract_base
        // instance.
        if (rotation == 0 || rotation == 180) {
            Extract_base.div_w = div_h;
            Extract_base.div_h = (int) (size * OFFSET_Y);
        } else {
            Extract_base.div_w = (int) (size * OFFSET_Y);
            Extract_base.div_h = div_h;
        }

        // Uploads the new size to main_program's u_fbo_size uniform, so main_program must already
        // hold a program.
        update_fbo();

        // set_reverse is a no-op in this class, so the output stays on GL_TEXTURE3, the base's
        // default left unit.
        set_reverse(reverse);
        set_zero_plane(zero_plane);

        for (int i = 0; i < frames.length; i++) {
            frames[i] = new Drawing_recoder_texture(Extract_base.div_w, Extract_base.div_h);
            views[i] = new View_draw();
            set_index(i);
            views[i].create_vbo();
            // Reads the VBO id that create_vbo just made, so it must follow that call.
            create_vao(i, views[i].VBO[0]);
        }
        target_frame = frames[0];
    }

    private void create_vao(int i, int VBO) {
        GLES30.glBindVertexArray(vao[i]);

        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, VBO);
        GLES30.glEnableVertexAttribArray(0);
        // The stride is 4 bytes times (2+2) floats, which is 16 bytes, so attribute 0 takes all
        // four floats of each vertex as one vec4.
        GLES30.glVertexAttribPointer(0, 4, GLES30.GL_FLOAT, false, 4 * (2+2), 0);
        GLES30.glBindVertexArray(0);
    }

    @Override
    public void draw() {
        image_copy.use_program();
        image_copy.update_martix();

        // The viewport matches the frame size so the copy fills the whole offscreen texture.
        GLES30.glViewport(0, 0, div_w, div_h);

        GLES30.glBindVertexArray(vao[0]);
        target_frame = frames[0];
        target_frame.begin();
        image_copy.draw();
        target_frame.end();
        GLES30.glBindVertexArray(0);

        // The texture is bound only after end(), so later passes sample the finished copy from
        // this unit; the active unit stays switched afterwards.
        GLES30.glActiveTexture(LEFT_TEXTURE);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, target_frame.get_texture_id());
    }

    @Override
    public void release() {
        for (int i = 0; i < frames.length; i++) {
            // Frees every GL object the constructor created, so draw must not run after this.
            views[i].delete_vbo();
            frames[i].delete();
        }
        GLES30.glDeleteVertexArrays(vao.length, vao, 0);
        image_copy.release();
    }

    @Override
    public void set_reverse(boolean is_reverse) {
        // a single view has no left/right pair to swap
    }
    @Override
    public void set_index(int i) {
        // With x and y at 0 and both offsets at 1, the four coordinates are (0,0), (1,0), (1,1)
        // and (0,1), covering the whole source.
        x = 0.0f;// (0 ~ 1)
        y = 0.0f;// (0 ~ 1)
        target_view = views[i];

        // Each 90-degree step shifts which corner receives (0,0) by one, turning the image on the
        // quad; for video sources invert_texture_y is then applied.
        if (rotation == 0) {  // 0, 1, 2, 3
            target_view.set_texture_coord(0, x * 0 + OFFSET_X * 0, y * 0 + OFFSET_Y * 0);
            target_view.set_texture_coord(1, x * OFFSET_X + OFFSET_X, y * 0 + OFFSET_Y * 0);
            target_view.set_texture_coord(2, x * OFFSET_X + OFFSET_X, y * OFFSET_Y + OFFSET_Y);
            target_view.set_texture_coord(3, x * OFFSET_X + OFFSET_X * 0, y * OFFSET_Y + OFFSET_Y);
            if (is_video) target_view.invert_texture_y();
        } else if (rotation == 90) {// 1, 2, 3, 0
            target_view.set_texture_coord(1, x * 0 + OFFSET_X * 0, y * 0 + OFFSET_Y * 0);
            target_view.set_texture_coord(2, x * OFFSET_X + OFFSET_X, y * 0 + OFFSET_Y * 0);
            target_view.set_texture_coord(3, x * OFFSET_X + OFFSET_X, y * OFFSET_Y + OFFSET_Y);
            target_view.set_texture_coord(0, x * OFFSET_X + OFFSET_X * 0, y * OFFSET_Y + OFFSET_Y);
            if (is_video) target_view.invert_texture_y();
        }else if (rotation == 180) {// 2, 3, 0, 1
            target_view.set_texture_coord(2, x * 0 + OFFSET_X * 0, y * 0 + OFFSET_Y * 0);
            target_view.set_texture_coord(3, x * OFFSET_X + OFFSET_X, y * 0 + OFFSET_Y * 0);
            target_view.set_texture_coord(0, x * OFFSET_X + OFFSET_X, y * OFFSET_Y + OFFSET_Y);
            target_view.set_texture_coord(1, x * OFFSET_X + OFFSET_X * 0, y * OFFSET_Y + OFFSET_Y);
            if (is_video) target_view.invert_texture_y();
        }else if (rotation == 270) {// 3, 0, 1, 2
            target_view.set_texture_coord(3, x * 0 + OFFSET_X * 0, y * 0 + OFFSET_Y * 0);
            target_view.set_texture_coord(0, x * OFFSET_X + OFFSET_X, y * 0 + OFFSET_Y * 0);
            target_view.set_texture_coord(1, x * OFFSET_X + OFFSET_X, y * OFFSET_Y + OFFSET_Y);
            target_view.set_texture_coord(2, x * OFFSET_X + OFFSET_X * 0, y * OFFSET_Y + OFFSET_Y);
            if (is_video) target_view.invert_texture_y();
        }

        // This runs for any rotation value, but with a value other than 0, 90, 180 or 270 no
        // coordinate is set first.
        target_view.init_vextex_buffer();
    }

}
