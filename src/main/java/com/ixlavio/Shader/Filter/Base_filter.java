/*
 * Lifecycle for shader holders: create builds, get_program reads, release frees.
 */
package com.ixlavio.Shader.Filter;

public interface Base_filter {
    public void create();
    public int get_program();
    public void release();
}
