/*
 * Draw mode that renders one rectangle through a single Rect_filter. create builds the drawer, the
 * filter and the rectangle; draw wraps one rectangle draw in begin/end; release deletes the
 * drawer.
 */
package com.ixlavio.Shader.Mode_draw;

import android.content.Context;

import com.ixlavio.Shader.Filter.Rect_filter;
import com.ixlavio.Shader.Opengl_drawer;
import com.ixlavio.Shader.obj.Opengl_rect;

public class Edge_mode_draw implements Base_mode_draw {
    private Context context;
    private Opengl_drawer opengl_drawer;
    private Rect_filter rect_filter;
    private Opengl_rect bg_object;

    public Edge_mode_draw(Context context) {
        this.context = context;
    }

    @Override
    public void create() {
        opengl_drawer = new Opengl_drawer();
        rect_filter = new Rect_filter(context);
        rect_filter.create();
        opengl_drawer.add_filter(rect_filter);
        bg_object = new Opengl_rect();
        // Colors all four corners opaque red. The vertex buffer is rebuilt next because it holds a
        // copy of the array, and update_vbo then uploads it.
        bg_object.vertex_color.set_all_rgba(1,0,0,1);
        bg_object.vertex_color.init_vextex_buffer();
        bg_object.vertex_color.update_vbo();
    }

    @Override
    public void draw() {
        opengl_drawer.begin();
        opengl_drawer.draw(bg_object);
        opengl_drawer.end();
    }

    @Override
    public void release() {
        opengl_drawer.delete();
    }
}
