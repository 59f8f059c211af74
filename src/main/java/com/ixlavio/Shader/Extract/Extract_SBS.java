/*
 * Splits a side-by-side input into two per-eye textures, each half the input's width. set_index
 * gives each view's VBO one half of the input, with crop insets from the zero plane settings and a
 * corner order from the rotation. draw() renders both halves with image_copy into frames and binds
 * them to LEFT_TEXTURE and RIGHT_TEXTURE. When SprManager.need_use_spr() is true, the same two
 * views are rendered again with imageCopySpr into spr_frames and bound two units higher.
 */
package com.ixlavio.Shader.Extract;

import android.content.Context;
import android.opengl.GLES30;

import com.ixlavio.Shader.Drawing_recoder_texture;
import com.ixlavio.Shader.ImageProcess.Image_copy;
import com.ixlavio.Shader.ImageProcess.Image_copy_spr;
import com.ixlavio.Shader.VBO.View_draw;

import telviro.SprManager;

public class Extract_SBS extends Extract_base
{
    private float x;
    private float y;
    private int[] vao;
    private boolean is_video;
    private Drawing_recoder_texture[] frames=new Drawing_recoder_texture[2];
    private Drawing_recoder_texture[] spr_frames=new Drawing_recoder_texture[2];
    private Drawing_recoder_texture target_frame;

    private Image_copy image_copy;
    private Image_copy_spr imageCopySpr;
    
    private int rotation;
    private Context m_context;
    /**
     * OFFSET_X 0.5 is the width of one eye's half in texture space; x*OFFSET_X picks where the
     * half starts, at 0 or 0.5.
     */
    private float OFFSET_X=0.5f,OFFSET_Y=1;

    public Extract_SBS(Context context, int w_or_h, int w_orh2, boolean is_video, boolean reverse
            , float zero_plane, int rotation)
    {
        this.rotation=rotation;
        this.m_context=context;
        image_copy=new Image_copy(context,is_video);
        imageCopySpr = new Image_copy_spr(context,is_video);
        // Receives the full, unhalved input size, unlike the render targets below.
        imageCopySpr.set_texture_size(w_or_h,w_orh2);
        
        this.is_video=is_video;
        views=new View_draw[2];
        vao=new int[2];
        GLES30.glGenVertexArrays(2,vao,0);

        //左右并排，每只眼占一半宽度
        if(rotation==0||rotation==180){
            // Integer division drops an odd pixel: 1921 gives div_w 960.
            div_w=w_or_h/2;
            div_h=(int)(w_orh2*OFFSET_Y);
        }else{
            // For 90 and 270 the halved w_or_h becomes the height instead of the width.
            div_w=(int)(w_orh2*OFFSET_Y);
            div_h=w_or_h/2;
        }
        
        update_fbo();

        set_reverse(reverse);
        // Must come before the loop, because set_index reads zero_plane, zero_plane_rate and
        // total_view.
        set_zero_plane(zero_plane);
        for(int i=0;i<frames.length;i++){
            frames[i]=new Drawing_recoder_texture(div_w,div_h,false,false,true);
            spr_frames[i]=new Drawing_recoder_texture(div_w,div_h,false,false,true);

            views[i]=new View_draw();
            set_index(i);
            views[i].create_vbo();
            create_vao(i,views[i].VBO[0]);
        }

        // Starts on frames[0] so target_frame holds a frame before the first draw.
        target_frame=frames[0];
    }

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
        image_copy.use_program();
        image_copy.update_martix();
        
        GLES30.glViewport(0,0,div_w,div_h);
        // VAO 0 crops the half at x 0 and VAO 1 the half at x 1; both passes reuse the same
        // program and matrix.
        GLES30.glBindVertexArray(vao[0]);
        target_frame=frames[0];
        target_frame.begin();
        image_copy.draw();
        target_frame.end();
        GLES30.glBindVertexArray(0);

        GLES30.glActiveTexture(LEFT_TEXTURE);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D,target_frame.get_texture_id());


        GLES30.glBindVertexArray(vao[1]);
        target_frame=frames[1];
        target_frame.begin();
        image_copy.draw();
        target_frame.end();
        GLES30.glBindVertexArray(0);

        GLES30.glActiveTexture(RIGHT_TEXTURE);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D,target_frame.get_texture_id());

        // The constructor allocates spr_frames whatever this returns, so release() deletes them
        // unconditionally.
        if(SprManager.need_use_spr()){
            imageCopySpr.use_program();
            imageCopySpr.update_martix();

            GLES30.glViewport(0,0,div_w,div_h);
            GLES30.glBindVertexArray(vao[0]);
            target_frame=spr_frames[0];
            target_frame.begin();
            imageCopySpr.draw();
            target_frame.end();
            GLES30.glBindVertexArray(0);

            // GL_TEXTUREn constants are consecutive, so adding 2 selects the unit two above,
            // keeping the SPR copies beside the plain ones without replacing them.
            GLES30.glActiveTexture(LEFT_TEXTURE+2);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D,target_frame.get_texture_id());


            GLES30.glBindVertexArray(vao[1]);
            target_frame=spr_frames[1];
            target_frame.begin();
            imageCopySpr.draw();
            target_frame.end();
            GLES30.glBindVertexArray(0);

            GLES30.glActiveTexture(RIGHT_TEXTURE+2);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D,target_frame.get_texture_id());
        }
    }

    @Override
    public void release() {
        // Deletes both the plain and the SPR frame for each index, then the VAOs and both
        // programs.
        for(int i=0;i<frames.length;i++){
            views[i].delete_vbo();
            frames[i].delete();
            spr_frames[i].delete();
        }
        GLES30.glDeleteVertexArrays(vao.length,vao,0);
        image_copy.release();
        imageCopySpr.release();
    }



    @Override
    public void set_index(int index) {
        if(zero_plane<=0){
            left =(total_view-1-index)* zero_plane_rate;
            right =(index)* zero_plane_rate;
        }else{
            left =(index)* zero_plane_rate;
            right =(total_view-1-index)* zero_plane_rate;
        }

        x= (float)(index%2);
        // y stays 0, so v spans 0 to OFFSET_Y and every view covers the full height.
        y=0;

        target_view=views[index];
        
        if(rotation==0){
            target_view.set_texture_coord(0, x* OFFSET_X+ left,y*OFFSET_Y);
            target_view.set_texture_coord(1, x* OFFSET_X+ OFFSET_X-right, y*OFFSET_Y);
            target_view.set_texture_coord(2, x* OFFSET_X+ OFFSET_X-right, y* OFFSET_Y+OFFSET_Y);
            target_view.set_texture_coord(3, x* OFFSET_X+ left,y* OFFSET_Y+OFFSET_Y);
            if(is_video){
                target_view.invert_texture_y();
            }
        }else if(rotation==90){
            // At 90 and 270 the insets move from u to v, while the half is still chosen on u.
            target_view.set_texture_coord(1, x* OFFSET_X,y*OFFSET_Y+ right);
            target_view.set_texture_coord(2, x* OFFSET_X+ OFFSET_X,y* OFFSET_Y+ right);
            target_view.set_texture_coord(3, x* OFFSET_X+ OFFSET_X,y* OFFSET_Y+ OFFSET_Y-left);
            target_view.set_texture_coord(0, x* OFFSET_X,y*OFFSET_Y+ OFFSET_Y-left);
            if(is_video){
                target_view.invert_texture_y();
            }
        }else if(rotation==180){
            // At 180 right is applied at the low-u edge and left at the high-u edge, the mirror of
            // rotation 0.
            target_view.set_texture_coord(2, x* OFFSET_X+ right,y* OFFSET_Y);
            target_view.set_texture_coord(3, x* OFFSET_X+ OFFSET_X-left,y* OFFSET_Y);
            target_view.set_texture_coord(0, x* OFFSET_X+ OFFSET_X-left,y* OFFSET_Y+OFFSET_Y);
            target_view.set_texture_coord(1, x* OFFSET_X+ right,y* OFFSET_Y+OFFSET_Y);
            if(is_video){
                target_view.invert_texture_y();
            }
        }else if(rotation==270){
            target_view.set_texture_coord(3, x* OFFSET_X,y*OFFSET_Y+ left);
            target_view.set_texture_coord(0, x* OFFSET_X+ OFFSET_X,y* OFFSET_Y+ left);
            target_view.set_texture_coord(1, x* OFFSET_X+ OFFSET_X,y* OFFSET_Y+ OFFSET_Y-right);
            target_view.set_texture_coord(2, x* OFFSET_X,y* OFFSET_Y+ OFFSET_Y-right);
            if(is_video){
                target_view.invert_texture_y();
            }
        }
        target_view.init_vextex_buffer();
    }

}
