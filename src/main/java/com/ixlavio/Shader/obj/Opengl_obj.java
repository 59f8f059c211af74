/*
 * Base for drawables that own one vertex array object; delete_vao frees it only if create_vao ran
 * first.
 */
package com.ixlavio.Shader.obj;

import android.opengl.GLES30;

public abstract class Opengl_obj {

    public int[] vao = new int[1];

    private boolean is_create =false;

    public void create_vao(){
        is_create =true;

        GLES30.glGenVertexArrays(1, vao, 0);
    };

    public void delete_vao() {
        if (is_create) {
            GLES30.glDeleteVertexArrays(1, vao, 0);
        }
    }
}
