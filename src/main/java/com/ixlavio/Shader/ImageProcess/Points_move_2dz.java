/*
 * Builds one GL point per texel of a width×height grid and draws the whole grid twice per call.
 * The two programs come from the same vertex shader source, with its $ttt placeholder set to 1 and
 * to 0. The constructor fills a Points_draw buffer, uploads it, records the attribute layout in a
 * VAO and then compiles the programs, so all setup needs a current GL context. set_disparity and
 * set_texture_id push the same uniform values into both programs and only work after construction.
 * draw_points then uses whatever the programs hold.
 */
package com.ixlavio.Shader.ImageProcess;

import static android.opengl.GLES30.*;

import android.content.Context;

import com.ixlavio.Shader.Extract.Extract_base;
import com.ixlavio.Shader.Shader_helper;
import com.ixlavio.Shader.Shader_info;
import com.ixlavio.Shader.obj.Points_draw;
import com.ixlavio.qas.R;

public class Points_move_2dz {
    private int point_len;
    private float texture_step_x;
    private float texture_step_y;
    private Shader_info point_shader;
    private Shader_info point_shader2;
    private Points_draw point_draw;
    private float vertex_step_x;
    private float vertex_step_y;
    private int[] vao = new int[1];


    private void create_point_shader(Context context) {
        String v = Shader_helper.load_from_raw(context, R.raw.xyst_point_v);
        String f = Shader_helper.load_from_raw(context, R.raw.xyst_point_f);
        point_shader = new Shader_info();
        point_shader.create(v.replace("$ttt", "1"), Extract_base.toTargetFrag(f, false));
        point_shader2 = new Shader_info();
        point_shader2.create(v.replace("$ttt", "0"), Extract_base.toTargetFrag(f, false));
    }

    /**
     * Clears the color buffer once, then draws with point_shader and point_shader2 in that order,
     * so the second pass lands over the first instead of replacing it.
     */
    public void draw_points(){
        glUseProgram(point_shader.mProgram);
        glBindVertexArray(vao[0]);
        glClear(GL_COLOR_BUFFER_BIT);
        glDrawArrays(GL_POINTS, 0, point_len);
        glBindVertexArray(0);
        glUseProgram(0);
        glUseProgram(point_shader2.mProgram);
        glBindVertexArray(vao[0]);
        glDrawArrays(GL_POINTS, 0, point_len);
        glBindVertexArray(0);
        glUseProgram(0);
    }
    public void release(){
        Points_draw.releaseVertices();
        point_shader.delete();
        point_shader2.delete();
        point_draw.delete_vbo();
        glDeleteVertexArrays(vao.length, vao, 0);
    }
    public void set_disparity(float max_disparity){
        glUseProgram(point_shader.mProgram);
        glUniform1f(glGetUniformLocation(point_shader.mProgram, ("max_offset")), max_disparity);
        glUseProgram(0);
        glUseProgram(point_shader2.mProgram);
        glUniform1f(glGetUniformLocation(point_shader2.mProgram, ("max_offset")), max_disparity);
        glUseProgram(0);
    }
    /**
     * Both values go unchanged into the sampler uniforms u_F and u_D of both programs.
     */
    public void set_texture_id(int color_texture_id,int disparity_texture_id){
        glUseProgram(point_shader.mProgram);
        glUniform1i(glGetUniformLocation(point_shader.mProgram, ("u_F")), color_texture_id);
        glUniform1i(glGetUniformLocation(point_shader.mProgram, ("u_D")), disparity_texture_id);
        glUseProgram(0);
        glUseProgram(point_shader2.mProgram);
        glUniform1i(glGetUniformLocation(point_shader2.mProgram, ("u_F")), color_texture_id);
        glUniform1i(glGetUniformLocation(point_shader2.mProgram, ("u_D")), disparity_texture_id);
        glUseProgram(0);
    }
    public Points_move_2dz(Context context, int texture_width, int texture_height)
    {
        glGenVertexArrays(1, vao, 0);
        // A step of 2/width maps column x to x*step-1. For example, width 4 gives -1, -0.5, 0,
        // 0.5, so points start at the left or bottom edge of each cell and never reach +1. Texture
        // steps of 1/width give 0, 0.25, 0.5, 0.75.
        vertex_step_x = 1.0f/texture_width*2.0f;
        vertex_step_y = 1.0f/texture_height*2.0f;
        texture_step_x = 1.0f/texture_width;
        texture_step_y = 1.0f/texture_height;
        point_draw = new Points_draw(texture_width*texture_height);
        point_len = 0;
        // Row-major fill: the point index is y*width + x, and point_len ends at width*height, the
        // count that draw_points draws.
        for (int y=0;y<texture_height;++y){
            for (int x=0;x<texture_width;++x){
                point_draw.set_vertex_coord(point_len,vertex_step_x*(float) x+-1.0f,vertex_step_y*(float) y+-1.0f);
                point_draw.set_texture_coord(point_len,texture_step_x*x,texture_step_y*y);
                ++point_len;
            }
        }
        point_draw.create_vbo();

        glBindVertexArray(vao[0]);
        glBindBuffer(GL_ARRAY_BUFFER, point_draw.VBO[0]);
        glEnableVertexAttribArray(0);
        // Attribute 0 reads 4 floats per point with a 16-byte stride from offset 0, so each point
        // is packed as four consecutive floats in the VBO.
        glVertexAttribPointer(0, 4, GL_FLOAT, false, 4 * 4, 0);
        glBindVertexArray(0);

        create_point_shader(context);
    }
}
