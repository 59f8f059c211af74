/*
 * Turns each incoming 2D frame into a left/right stereo pair. The frame is drawn, rotated and
 * limited in size, into origin_frame, and copied unchanged into the left view. A raycast compute
 * pass shifts it by a depth map to build the right view, which a median filter then smooths. The
 * depth map is rebuilt only once every update_frame_time frames: a 256x256 copy is read back,
 * passed to the shared classifier, turned into depth, and mixed with the previous result through
 * two swapped textures. Passes hand textures to each other through fixed texture units (5, 12, 16,
 * 17, LEFT_TEXTURE, RIGHT_TEXTURE). The constructor needs a current GL context, and release frees
 * what it creates.
 */
package com.ixlavio.Shader.Extract;

import android.content.Context;
import android.opengl.GLES30;
import android.os.Build;
import android.util.Log;

import com.ixlavio.Shader.Drawing_recoder_texture;
import com.ixlavio.Shader.ImageProcess.Image_copy;
import com.ixlavio.Shader.ImageProcess.Median_filter;
import com.ixlavio.Shader.Opengl_Screen_tool;
import com.ixlavio.Shader.VBO.View_draw;
import com.ixlavio.Shader.compute.ComputeClear;
import com.ixlavio.Shader.compute.Compute_Texture;
import com.ixlavio.Shader.compute.Compute_mix_depth;
import com.ixlavio.Shader.compute.Compute_raycast_new;
import com.ixlavio.Shader.obj.Depth_texture;
import com.ixlavio.org.tensorflow.lite.classification.tflite.Classifier;
import com.ixlavio.qas.interface_pack.Process_Listener;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import telviro.Realtime_2dto3d;
import telviro.ElapsedTimer;

public class Extract_2DZ extends Extract_base {
    /**
     * Static, so it is shared by every instance; it receives the time taken by each depth update.
     */
    private static Process_Listener processListener;
    private boolean is_video;
    private View_draw basiac_view;
    private View_draw basiac_view2;
    private Drawing_recoder_texture origin_frame;
    private ElapsedTimer deltaTime_tool;
    private int update_count;
    /**
     * Index 0 holds the left view (bound to LEFT_TEXTURE in draw) and index 1 the median-filtered
     * right view (bound to RIGHT_TEXTURE).
     */
    private Drawing_recoder_texture[] frames = new Drawing_recoder_texture[2];
    private Context m_context;
    private ByteBuffer img_array_buffer;
    private Depth_texture depth_gen_texture;
    private Drawing_recoder_texture depth_texture;
    private float multiplier;
    private float disparity;
    private int rotation;

    private Classifier classifier;
    private Buffer rgb_buffer;
    private float maxval;
    private float minval;
    private Drawing_recoder_texture target_frame;
    private Opengl_Screen_tool opengl_screen_tool;
    private Image_copy image_copy;
    private Image_copy image_copy2;
    private Median_filter medianFilter;

    private ComputeClear computeClear;
    private Compute_Texture computeTexture1;
    private Compute_mix_depth computeMixDepth;
    /**
     * prevMixDepth is bound at unit 17 as mix input and currMixDepth is written; after each mix
     * the two swap roles.
     */
    private Compute_Texture mixDepthA, mixDepthB, prevMixDepth, currMixDepth;
    private Compute_raycast_new computeRaycast;
    /**
     * Stays false until the first successful mix, so that first mix is given 0 instead of 0.75.
     */
    private boolean have_frame = false;
    /**
     * Slots 0 and 1 hold the two view quads, slot 2 the rotated source quad and slot 3 the plain
     * full quad.
     */
    private int[] vao;
    private float OFFSET_X = 1f;
    private float OFFSET_Y = 1f;

    public Extract_2DZ(Context context, int height, int width, boolean is_video, boolean reverse, float disparity, float zero_plane, int rotation) {
        this.is_video = is_video;
        m_context = context;
        this.disparity = disparity;
        this.rotation = rotation;

        //limit the source to 1920x1080 pixels, keeping the aspect ratio
        int pixels = height * width;
        // Example: 3840x2160 gives 8,294,400 pixels, scale = sqrt(2073600/8294400) = 0.5, so
        // 1920x1080; Math.max keeps each side at least 1.
        if (pixels > 2073600) {
            float scale = (float) Math.sqrt(2.0736E06 / pixels);
            height = Math.max(1, (int) (height * scale));
            width = Math.max(1, (int) (width * scale));
        }

        deltaTime_tool = new ElapsedTimer();
        // Any exception is swallowed so construction goes on; process_result reads the classifier
        // again before each use.
        try {
            //setting updating time
            update_count = Realtime_2dto3d.update_frame_time - 1;
            classifier = Realtime_2dto3d.classifier;
        } catch (Exception e) {

        }
        vao = new int[4];
        GLES30.glGenVertexArrays(vao.length, vao, 0);

        //swith width/height to orginal
        if (rotation == 0 || rotation == 180) {
            Extract_base.div_w = height;
            Extract_base.div_h = width;
        } else {
            Extract_base.div_w = width;
            Extract_base.div_h = height;
        }

        Extract_base.update_fbo();
        create_basic();
        set_reverse(reverse);
        // set_index returns early while views is null, so the array must exist before the loop
        // fills the quad coordinates.
        views = new View_draw[2];
        set_zero_plane(zero_plane);
        // Each view gets its own texture, a quad shifted by set_index, a VBO and VAO slot i.
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new Drawing_recoder_texture(div_w, div_h);
            views[i] = new View_draw();
            set_index(i);
            views[i].create_vbo();
            create_vao(i, views[i].VBO[0]);
        }
        origin_frame = new Drawing_recoder_texture(div_w, div_h, true, false, false);
        // Depth target is fixed at 256x256, matching the viewport set in process_result and the
        // readback area.
        depth_texture = new Drawing_recoder_texture(256, 256, true, false, false);

        String model = Build.MODEL;
        // Models whose name contains either string use the tool's default readback; all others use
        // DIRECT_RGB.
        if (model.contains("Pixel") || model.contains("SM")) {
            Log.e("2TO3", "2DZ+RGBA");
            opengl_screen_tool = new Opengl_Screen_tool(0, 0, 256, 256, 3);
        } else {
            Log.e("2TO3", "NOT 2DZ+RGBA");
            opengl_screen_tool = new Opengl_Screen_tool(0, 0, 256, 256, 3, Opengl_Screen_tool.ReadbackMode.DIRECT_RGB);
        }

        depth_gen_texture = new Depth_texture(16, 256, 256);
        image_copy = new Image_copy(context, is_video);
        image_copy2 = new Image_copy(context, false);
        // 5 - 0 is 5: it samples unit 5, where draw binds origin_frame. The median filter below
        // reads unit 12, where draw binds computeTexture1.
        image_copy2.set_texture_id(5 - 0);
        medianFilter = new Median_filter(context);
        medianFilter.set_texture_id(12 - 0);
        medianFilter.set_texture_step(div_w, div_h);

        computeClear = new ComputeClear(context);
        computeTexture1 = new Compute_Texture(div_w, div_h, true);
        computeMixDepth = new Compute_mix_depth(context);
        computeMixDepth.set_texture_id(16, 17);
        mixDepthA = new Compute_Texture(256, 256, false);
        mixDepthB = new Compute_Texture(256, 256, false);
        prevMixDepth = mixDepthA;
        currMixDepth = mixDepthB;
        computeRaycast = new Compute_raycast_new(context);
        ///双眼視差の調整
        computeRaycast.set_texture_id(5, 16);
        computeRaycast.set_depth_scale(0.07f);

        computeRaycast.set_depth_gamma(1.1f);
        computeRaycast.set_quality(24, 2);
        // Must run after computeRaycast exists, because set_disparity forwards the value to it.
        set_disparity(this.disparity);
        GLES30.glClearColor(0f, 0f, 0f, 0f);
    }

    /**
     * Each rotation gives the same four corner coordinates to different corner indices; for 90,
     * corner 1 gets the (0,0) that corner 0 gets at 0. A rotation other than these four leaves the
     * quad's default coordinates.
     */
    private void create_basic() {
        basiac_view = new View_draw();
        if (rotation == 0) {
            basiac_view.set_texture_coord(0, OFFSET_X * 0, OFFSET_Y * 0);
            basiac_view.set_texture_coord(1, OFFSET_X * 0 + OFFSET_X, OFFSET_Y * 0);
            basiac_view.set_texture_coord(2, OFFSET_X * 0 + OFFSET_X, OFFSET_Y * 0 + OFFSET_Y);
            basiac_view.set_texture_coord(3, OFFSET_X * 0, OFFSET_Y * 0 + OFFSET_Y);
            if (is_video)
                basiac_view.invert_texture_y();
        } else if (rotation == 90) {
            basiac_view.set_texture_coord(1, OFFSET_X * 0, OFFSET_Y * 0);
            basiac_view.set_texture_coord(2, OFFSET_X * 0 + OFFSET_X, OFFSET_Y * 0);
            basiac_view.set_texture_coord(3, OFFSET_X * 0 + OFFSET_X, OFFSET_Y * 0 + OFFSET_Y);
            basiac_view.set_texture_coord(0, OFFSET_X * 0, OFFSET_Y * 0 + OFFSET_Y);
            if (is_video)
                basiac_view.invert_texture_y();
        } else if (rotation == 180) {
            basiac_view.set_texture_coord(2, OFFSET_X * 0, OFFSET_Y * 0);
            basiac_view.set_texture_coord(3, OFFSET_X * 0 + OFFSET_X, OFFSET_Y * 0);
            basiac_view.set_texture_coord(0, OFFSET_X * 0 + OFFSET_X, OFFSET_Y * 0 + OFFSET_Y);
            basiac_view.set_texture_coord(1, OFFSET_X * 0, OFFSET_Y * 0 + OFFSET_Y);
            if (is_video)
                basiac_view.invert_texture_y();
        } else if (rotation == 270) {
            basiac_view.set_texture_coord(3, OFFSET_X * 0, OFFSET_Y * 0);
            basiac_view.set_texture_coord(0, OFFSET_X * 0 + OFFSET_X, OFFSET_Y * 0);
            basiac_view.set_texture_coord(1, OFFSET_X * 0 + OFFSET_X, OFFSET_Y * 0 + OFFSET_Y);
            basiac_view.set_texture_coord(2, OFFSET_X * 0, OFFSET_Y * 0 + OFFSET_Y);
            if (is_video)
                basiac_view.invert_texture_y();
        }
        basiac_view.init_vextex_buffer();
        basiac_view.create_vbo();
        create_vao(2, basiac_view.VBO[0]);

        basiac_view2 = new View_draw();
        OFFSET_Y = 1f;
        basiac_view2.set_texture_coord(0, OFFSET_X * 0, OFFSET_Y * 0);
        basiac_view2.set_texture_coord(1, OFFSET_X * 0 + OFFSET_X, OFFSET_Y * 0);
        basiac_view2.set_texture_coord(2, OFFSET_X * 0 + OFFSET_X, 0 * OFFSET_Y + OFFSET_Y);
        basiac_view2.set_texture_coord(3, OFFSET_X * 0, OFFSET_Y * 0 + OFFSET_Y);
        basiac_view2.init_vextex_buffer();
        basiac_view2.create_vbo();
        create_vao(3, basiac_view2.VBO[0]);

    }

    /**
     * Attribute 0 reads 4 floats per vertex with a 16-byte stride; the VAO is unbound at the end
     * so later buffer binds do not change it.
     */
    private void create_vao(int index, int VBO) {
        GLES30.glBindVertexArray(vao[index]);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, VBO);
        GLES30.glEnableVertexAttribArray(0);
        GLES30.glVertexAttribPointer(0, 4, GLES30.GL_FLOAT, false, 16, 0);
        GLES30.glBindVertexArray(0);
    }


    private void process_result() {
        // Without a classifier nothing is updated, and the depth bound at unit 16 from an earlier
        // update stays in use.
        if (Realtime_2dto3d.classifier == null) {
            Log.e("TTT", "classifier ==null");
            return;
        }
        classifier = Realtime_2dto3d.classifier;
        try {
            GLES30.glViewport(0, 0, 256, 256);
            GLES30.glBindVertexArray(vao[3]);
            // The 256x256 copy through vao[3] is drawn into depth_texture, and the readback
            // happens while that target is still begun.
            depth_texture.begin();
            image_copy2.use_program();
            image_copy2.draw();

            opengl_screen_tool.begin();
            img_array_buffer = classifier.recognizeImage_uint8(opengl_screen_tool.get_buffer_rgb());
            opengl_screen_tool.end();

            if (Realtime_2dto3d.enable_joy) {
                depth_gen_texture.generate_depth_joy(img_array_buffer);
            } else
                depth_gen_texture.generate_depth(img_array_buffer);
            depth_texture.end();
            depth_gen_texture.bind();
            GLES30.glActiveTexture(GLES30.GL_TEXTURE17);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, prevMixDepth.getOutputTexture());
            // The second argument is 0 on the first mix and 0.75 afterwards; the result is bound
            // at unit 16 for the raycast.
            computeMixDepth.mix(currMixDepth, have_frame ? 0.75f : 0);
            GLES30.glActiveTexture(GLES30.GL_TEXTURE16);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, currMixDepth.getOutputTexture());
            // After the swap the result just written becomes next update's input, and the older
            // texture is the one overwritten next.
            Compute_Texture swap = prevMixDepth;
            prevMixDepth = currMixDepth;
            currMixDepth = swap;
            have_frame = true;
        } catch (Exception e) {
            // Ends the target so it is not left bound; have_frame and the depth textures keep
            // their earlier state.
            depth_texture.end();
            Log.e("TTT", "process_result failed", e);
        }

    }

    public static void set_process_listener(Process_Listener s) {
        processListener = s;
    }

    @Override
    public void draw() {
        // Draw order matters: source into origin_frame (unit 5), left copy, optional depth update,
        // raycast into computeTexture1 (unit 12), then median filter into the right view.
        GLES30.glViewport(0, 0, div_w, div_h);
        image_copy.use_program();
        image_copy.update_martix();
        //画像とる
        GLES30.glBindVertexArray(vao[2]);
        origin_frame.begin();
        image_copy.draw();
        origin_frame.end();
        GLES30.glActiveTexture(GLES30.GL_TEXTURE5);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, origin_frame.get_texture_id());
        image_copy2.use_program();

        //片方の画像をコビー
        GLES30.glBindVertexArray(vao[0]);
        target_frame = frames[0];
        target_frame.begin();
        image_copy2.draw();
        target_frame.end();
        GLES30.glActiveTexture(LEFT_TEXTURE);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, target_frame.get_texture_id());

        //重いので update_frame_time フレームに一回だけ実行
        if (++update_count >= Realtime_2dto3d.update_frame_time) {
            deltaTime_tool.restart();
            update_count = 0;
            process_result();
            if (processListener != null)
                processListener.get_process_time(deltaTime_tool.lap());
        }

        // Runs every frame, using whatever depth is bound at unit 16, so frames between updates
        // reuse the last depth.
        computeRaycast.move_right(computeTexture1);

        GLES30.glActiveTexture(GLES30.GL_TEXTURE12);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, computeTexture1.getOutputTexture());


        // Restores the full viewport, because process_result may have left it at 256x256.
        GLES30.glViewport(0, 0, div_w, div_h);
        //画像とる右画面
        GLES30.glBindVertexArray(vao[1]);

        target_frame = frames[1];
        target_frame.begin();
        medianFilter.use_program();
        medianFilter.draw();
        target_frame.end();

        GLES30.glActiveTexture(RIGHT_TEXTURE);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, target_frame.get_texture_id());
    }


    @Override
    public void release() {
        // Frees every texture, buffer, VAO and compute object made in the constructor; the
        // instance must not be drawn afterwards.
        depth_texture.delete();
        origin_frame.delete();

        for (int i = 0; i < frames.length; i++) {
            frames[i].delete();
            views[i].delete_vbo();
        }

        basiac_view.delete_vbo();
        basiac_view2.delete_vbo();
        image_copy.release();
        image_copy2.release();
        opengl_screen_tool.release();
        medianFilter.release();

        mixDepthA.release();
        mixDepthB.release();
        GLES30.glDeleteVertexArrays(vao.length, vao, 0);
        computeRaycast.dispose();

        computeTexture1.release();

        computeMixDepth.release();
        computeMixDepth = null;

        computeClear.dispose();
        computeClear = null;

        if (depth_gen_texture != null) {
            depth_gen_texture.delete();
            depth_gen_texture = null;
        }
    }

    @Override
    public void set_disparity(float d) {
        disparity = d;
        // Converts the fraction into pixels across half the width: d = 0.02 with div_w 1920 gives
        // 19.2.
        computeRaycast.set_disparity(disparity * div_w * 0.5f);
    }


    @Override
    public void set_index(int i) {
        // The sign of zero_plane decides which side is cropped. Example: total_view 2, i 0,
        // zero_plane <= 0 gives left = zero_plane_rate and right = 0.
        if (zero_plane <= 0) {
            left = (total_view - 1 - i) * zero_plane_rate;
            right = (i) * zero_plane_rate;
        } else {
            left = (i) * zero_plane_rate;
            right = (total_view - 1 - i) * zero_plane_rate;
        }
        // Called from the constructor before views exists, so only left and right are set in that
        // case.
        if (views == null)
            return;
        View_draw view_draw = views[i];
        target_view = view_draw;
        target_view.set_texture_coord(0, left, 0);
        target_view.set_texture_coord(1, OFFSET_X - right, 0);
        target_view.set_texture_coord(2, OFFSET_X - right, OFFSET_Y);
        target_view.set_texture_coord(3, left, OFFSET_Y);
        target_view.init_vextex_buffer();
    }
}
