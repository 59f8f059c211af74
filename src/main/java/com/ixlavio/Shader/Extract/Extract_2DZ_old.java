/*
 * Turns one 2D input into a left and right view on the GPU. Each draw renders the input, turned by
 * the rotation, into origin_frame, then copies a cropped version of it into frames[0] for one eye.
 * For the other eye it draws the points_move_2dz pass, which reads units 5 and 16 (the rotated
 * input and the depth map), and median-filters that result into frames[1]. Passes hand textures on
 * through fixed texture units given to the helper shaders in the constructor, and the depth map is
 * only built on the first draw. The two eyes end up bound on LEFT_TEXTURE and RIGHT_TEXTURE.
 */
package com.ixlavio.Shader.Extract;

import android.content.Context;
import android.opengl.GLES30;

import com.ixlavio.Shader.Drawing_recoder_texture;
import com.ixlavio.Shader.ImageProcess.Image_copy;
import com.ixlavio.Shader.ImageProcess.Image_linear;
import com.ixlavio.Shader.ImageProcess.Median_filter;
import com.ixlavio.Shader.ImageProcess.Points_move_2dz;
import com.ixlavio.Shader.VBO.View_draw;

public class Extract_2DZ_old extends Extract_base
{
    private Context m_context;
    private int[] vao;
    private boolean is_video;
    /**
     * One render target per eye: index 0 receives the cropped copy, index 1 the filtered second
     * view. Its length also sets how many views and VAOs the constructor loop fills.
     */
    private Drawing_recoder_texture[] frames=new Drawing_recoder_texture[2];
    private Drawing_recoder_texture origin_frame,target_frame,depth_texture,temp_process2;

    private Image_copy image_copy,image_copy2;
    private Image_linear linear_shader;
    private Median_filter medianFilter;
    private boolean is_create=false;
    private Points_move_2dz points_move_2dz;
    private float disparity;

    private View_draw basiac_view;
    private int rotation;
    /**
     * Texture-space extent sampled per view; at 1 the whole width and height are used, and
     * OFFSET_Y also scales the render height.
     */
    private float OFFSET_X=1,OFFSET_Y=1;

    public Extract_2DZ_old(Context context, int w_or_h, int w_orh2, boolean is_video, boolean reverse, float disparity
            , float zero, int rotation)
    {
        this.is_video=is_video;

        this.disparity=disparity;
        this.rotation=rotation;
        this.m_context=context;
        image_copy=new Image_copy(context,is_video);
        image_copy2=new Image_copy(context,false);
        // Unit 5 is where draw() binds origin_frame, so this copy samples the rotated input rather
        // than the raw source.
        image_copy2.set_texture_id(5);

        linear_shader=new Image_linear(context);

        views=new View_draw[2];
        vao=new int[4];
        GLES30.glGenVertexArrays(4,vao,0);

        // For 90 and 270 the output size is transposed: w_or_h 1920 and w_orh2 1080 at rotation 90
        // give div_w 1080 and div_h 1920.
        if(rotation==0||rotation==180){
            div_w=w_or_h;
            div_h=(int)(w_orh2*OFFSET_Y);
        }else{
            div_w=(int)(w_orh2*OFFSET_Y);
            div_h=w_or_h;
        }

        update_fbo();
        create_basic();
        set_zero_plane(zero);//很重要，他会修改total_view

        // Views are filled only after set_zero_plane, because set_index reads zero_plane,
        // zero_plane_rate and total_view to size each view's crop.
        for(int i=0;i<frames.length;i++){
            frames[i]=new Drawing_recoder_texture(div_w,div_h,false,false,true);

            views[i]=new View_draw();
            set_index(i);
            views[i].create_vbo();
            create_vao(i,views[i].VBO[0]);
        }

        origin_frame=new Drawing_recoder_texture(div_w,div_h);
        depth_texture=new Drawing_recoder_texture(div_w,div_h);
        temp_process2=new Drawing_recoder_texture(div_w,div_h,false,false,true);

        points_move_2dz=new Points_move_2dz(context,div_w,div_h);
        // Units 5 and 16 are the units where draw() binds origin_frame and depth_texture.
        points_move_2dz.set_texture_id(5,16);

        medianFilter=new Median_filter(context);
        medianFilter.set_texture_id(10);
        // Must come after points_move_2dz is created, because set_disparity forwards the value to
        // it.
        set_disparity(this.disparity);
        set_reverse(reverse);
        GLES30.glClearColor(0,0,0,0);

    }

    /**
     * Builds the full-frame view recorded in VAO slot 2, which is used for the first copy of the
     * input and for depth generation. A rotation other than 0, 90, 180 or 270 sets no coordinates
     * and skips the video flip, leaving View_draw's starting values.
     */
    private void create_basic(){
        basiac_view=new View_draw();

        //按旋转角度轮换纹理坐标的顶点顺序
        if(rotation==0){
            basiac_view.set_texture_coord(0, OFFSET_X*0,OFFSET_Y*0);
            basiac_view.set_texture_coord(1, OFFSET_X*1,OFFSET_Y*0);
            basiac_view.set_texture_coord(2, OFFSET_X*1,OFFSET_Y*1);
            basiac_view.set_texture_coord(3, OFFSET_X*0,OFFSET_Y*1);
            if(is_video){
                basiac_view.invert_texture_y();
            }
        }else if(rotation==90){
            basiac_view.set_texture_coord(1, OFFSET_X*0,OFFSET_Y*0);
            basiac_view.set_texture_coord(2, OFFSET_X*1,OFFSET_Y*0);
            basiac_view.set_texture_coord(3, OFFSET_X*1,OFFSET_Y*1);
            basiac_view.set_texture_coord(0, OFFSET_X*0,OFFSET_Y*1);
            if(is_video){
                basiac_view.invert_texture_y();
            }
        }else if(rotation==180){
            basiac_view.set_texture_coord(2, OFFSET_X*0, OFFSET_Y*0);
            basiac_view.set_texture_coord(3, OFFSET_X*1, OFFSET_Y*0);
            basiac_view.set_texture_coord(0, OFFSET_X*1, OFFSET_Y*1);
            basiac_view.set_texture_coord(1, OFFSET_X*0, OFFSET_Y*1);
            if(is_video){
                basiac_view.invert_texture_y();
            }
        }else if(rotation==270){
            basiac_view.set_texture_coord(3, OFFSET_X*0, OFFSET_Y*0);
            basiac_view.set_texture_coord(0, OFFSET_X*1, OFFSET_Y*0);
            basiac_view.set_texture_coord(1, OFFSET_X*1, OFFSET_Y*1);
            basiac_view.set_texture_coord(2, OFFSET_X*0, OFFSET_Y*1);
            if(is_video){
                basiac_view.invert_texture_y();
            }
        }
        basiac_view.init_vextex_buffer();
        basiac_view.create_vbo();
        create_vao(2,basiac_view.VBO[0]);
    }

    /**
     * Records in VAO slot index a single attribute at location 0 that reads four floats per vertex
     * from buffer n. A stride of 16 is 4 floats × 4 bytes, so the vertices are tightly packed. The
     * VAO is unbound at the end so that later attribute calls do not change it.
     */
    private void create_vao(int index,int n){
        GLES30.glBindVertexArray(vao[index]);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, n);
        int  n2=0;//顶点属性位置
        GLES30.glEnableVertexAttribArray(n2);
        GLES30.glVertexAttribPointer(n2, 4,GLES30.GL_FLOAT, false, 16, 0);
        GLES30.glBindVertexArray(0);
    }

    @Override
    public void draw(){
        GLES30.glViewport(0,0,div_w,div_h);

        //out put
        image_copy.use_program();
        image_copy.update_martix();
        //用basic进，output出到origin.在origin上提取depth，在output出到depth_texture
        GLES30.glBindVertexArray(vao[2]);
        origin_frame.begin();
        image_copy.draw();
        origin_frame.end();

        // Unit 5 must hold origin_frame before image_copy2 draws, since that is the unit it was
        // set to sample.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE5);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D,origin_frame.get_texture_id());
        GLES30.glBindVertexArray(vao[0]);
        target_frame=frames[0];
        target_frame.begin();
        image_copy2.use_program();
        image_copy2.draw();
        target_frame.end();

        GLES30.glActiveTexture(LEFT_TEXTURE);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D,target_frame.get_texture_id());

        //生成深度图
        if(!is_create){//只做一次
            // On later calls depth_texture is not redrawn, so the map from the first frame stays
            // in use and unit 16 must keep this binding.
            depth_texture.begin();
            linear_shader.use_program();
            GLES30.glBindVertexArray(vao[2]);
            linear_shader.draw();
            depth_texture.end();
            GLES30.glActiveTexture(GLES30.GL_TEXTURE16);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D,depth_texture.get_texture_id());
            is_create=true;
        }

            // Redrawn every frame and passed to the median filter through unit 10, the unit it was
            // set to read.
            temp_process2.begin();
            points_move_2dz.draw_points();
            temp_process2.end();

            GLES30.glActiveTexture(GLES30.GL_TEXTURE10);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D,temp_process2.get_texture_id());

        // VAO 1 holds view 1's crop, so the second eye is cut with the opposite inset to the
        // first.
        GLES30.glBindVertexArray(vao[1]);
        target_frame=frames[1];
        target_frame.begin();
        medianFilter.use_program();
        medianFilter.draw();
        target_frame.end();

        GLES30.glActiveTexture(RIGHT_TEXTURE);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D,target_frame.get_texture_id());
    }

    @Override
    public void release() {
        basiac_view.delete_vbo();
        medianFilter.release();
        points_move_2dz.release();
        linear_shader.release();
        image_copy2.release();
        image_copy.release();

        for(int i=0;i<frames.length;i++){
            views[i].delete_vbo();
            frames[i].delete();
        }
        origin_frame.delete();
        temp_process2.delete();
        depth_texture.delete();
        GLES30.glDeleteVertexArrays(vao.length,vao,0);
    }



    @Override
    public void set_disparity(float disparity_) {
        disparity=disparity_;
        points_move_2dz.set_disparity(disparity_);
    }

    @Override
    public void set_index(int index) {
        // Crop insets depend on the view's position. With total_view 2, zero_plane_rate 0.02 and
        // zero_plane<=0, index 0 gets left 0.02 and right 0 and samples u from 0.02 to 1. Index 1
        // gets left 0 and right 0.02 and samples u from 0 to 0.98. A positive zero_plane swaps the
        // two.
        if(zero_plane<=0){
            left =(total_view-1-index)*zero_plane_rate;
            right =(index)*zero_plane_rate;
        }else{
            left =(index)*zero_plane_rate;
            right =(total_view-1-index)*zero_plane_rate;
        }

        target_view=views[index];

        target_view.set_texture_coord(0,left,0);
        target_view.set_texture_coord(1,OFFSET_X-right,0);
        target_view.set_texture_coord(2,OFFSET_X-right,OFFSET_Y);
        target_view.set_texture_coord(3,left,OFFSET_Y);
        target_view.init_vextex_buffer();
    }

    @Override
    public void set_reverse(boolean reverse) {
        // reverse swaps which of units 3 and 4 receives each eye. draw() binds frames[0] on
        // LEFT_TEXTURE and frames[1] on RIGHT_TEXTURE.
        if(reverse){
            LEFT_TEXTURE=GLES30.GL_TEXTURE3;
            RIGHT_TEXTURE=GLES30.GL_TEXTURE4;
        }else{
            LEFT_TEXTURE=GLES30.GL_TEXTURE4;
            RIGHT_TEXTURE=GLES30.GL_TEXTURE3;
        }
    }
}
