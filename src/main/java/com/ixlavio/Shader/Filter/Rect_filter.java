/*
 * Wraps one GL program built from two raw shader resources behind the filter lifecycle.
 * Construction only keeps the Context, and create compiles and links, so it must run on a thread
 * with a current GL context.
 */
package com.ixlavio.Shader.Filter;

import android.content.Context;

import com.ixlavio.Shader.Shader_helper;
import com.ixlavio.Shader.Shader_info;
import com.ixlavio.qas.R;

public class Rect_filter implements Base_filter {
    private Context context;
    private Shader_info shader_info;

    public Rect_filter(Context context) {
        this.context = context;
    }

    @Override
    public void create() {
        String vs_str = Shader_helper.load_from_raw(this.context, R.raw.xy_color_v);
        String fs_str = Shader_helper.load_from_raw(this.context, R.raw.color_f);
        shader_info = new Shader_info();
        shader_info.create(vs_str, fs_str);
    }

    @Override
    public int get_program() {
        // Valid only after create; before that shader_info is null and this call throws.
        return shader_info.mProgram;
    }

    @Override
    public void release() {
        // The program can't be used after this, and a second create builds a fresh one.
        shader_info.delete();
    }
}
