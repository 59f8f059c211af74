/*
 * Holds an ordered list of shader filters and runs simple draw passes: begin() or begin(index)
 * activates one filter's program, draw() renders a quad from a rect's vertex array, and end()
 * clears the active program. delete() releases every filter and empties the list.
 */
package com.ixlavio.Shader;

import android.opengl.GLES30;

import com.ixlavio.Shader.Filter.Base_filter;
import com.ixlavio.Shader.obj.Opengl_rect;

import java.util.ArrayList;
import java.util.List;

public class Opengl_drawer {
    /**
     * Adding order sets the index used by begin(index); begin() throws IndexOutOfBoundsException
     * on an empty list.
     */
    private List<Base_filter> filter_list = new ArrayList<>();

    public Opengl_drawer() {
    }

    public void begin() {
        Base_filter filter = filter_list.get(0);
        GLES30.glUseProgram(filter.get_program());
    }

    public void begin(int index) {
        Base_filter filter = filter_list.get(index);
        GLES30.glUseProgram(filter.get_program());
    }

    public void add_filter(Base_filter filter) {
        filter_list.add(filter);
    }


    public void delete() {
        for (int i = 0; i < filter_list.size(); i++) {
            filter_list.get(i).release();
        }
        filter_list.clear();
    }

    public void draw(Opengl_rect rect) {
        GLES30.glBindVertexArray(rect.vao[0]);
        // A fan of four vertices draws triangles (0,1,2) and (0,2,3), so the VAO must list the
        // corners in order around the rectangle.
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_FAN, 0, 4); // 使用四顶点绘制矩形
        GLES30.glBindVertexArray(0);
    }

    public void end() {
        GLES30.glUseProgram(0);
    }

    public void remove_filter(Base_filter filter) {
        // Removes only the first equal entry and does not release it.
        filter_list.remove(filter);
    }
}
