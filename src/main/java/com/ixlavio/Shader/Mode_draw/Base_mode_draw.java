/*
 * Three-step lifecycle for a draw mode: create resources, draw, then release.
 */
package com.ixlavio.Shader.Mode_draw;

public interface Base_mode_draw {
    public void create();

    public void draw();

    public void release();
}
