/*
 * Compiles and links one shader program and wraps the per-draw uniform calls. Uniform locations
 * are looked up once per name and then cached, so repeated setters cost only a map lookup. Texture
 * samplers get consecutive units in call order, starting at 0 after each use(). A draw must
 * therefore call use() first and then bind its textures; binding before use() would continue the
 * numbering from the previous draw.
 */
package com.bellemex.beauty.gl;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 着色器程序。uniform 位置按名缓存；纹理单元在每次 {@link #use()} 后从 0 起依次分配。
 */
public final class GlProgram {
    private static final String TAG = "BeautyGL";

    private int id;
    private final String name;
    private final Map<String, Integer> uniforms = new HashMap<>();
    /**
     * Next free texture unit; reset by use(), advanced by bindTex.
     */
    private int nextUnit;

    private GlProgram(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /** 编译并链接；任一步失败记日志并返回 null。 */
    public static GlProgram create(String vert, String frag, String name) {
        int vs = compile(GLES20.GL_VERTEX_SHADER, vert, name);
        if (vs == 0) return null;
        int fs = compile(GLES20.GL_FRAGMENT_SHADER, frag, name);
        if (fs == 0) { GLES20.glDeleteShader(vs); return null; }
        int p = GLES20.glCreateProgram();
        GLES20.glAttachShader(p, vs);
        GLES20.glAttachShader(p, fs);
        GLES20.glLinkProgram(p);
        // Once attached and linked, the shader objects can be deleted; GL keeps them alive until
        // the program itself is deleted.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        int[] ok = new int[1];
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, ok, 0);
        if (ok[0] == 0) {
            Log.e(TAG, "链接失败 " + name + ": " + GLES20.glGetProgramInfoLog(p));
            GLES20.glDeleteProgram(p);
            return null;
        }
        return new GlProgram(p, name);
    }

    private static int compile(int type, String src, String name) {
        int s = GLES20.glCreateShader(type);
        GLES20.glShaderSource(s, src);
        GLES20.glCompileShader(s);
        int[] ok = new int[1];
        GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, ok, 0);
        if (ok[0] == 0) {
            Log.e(TAG, "编译失败 " + name + ": " + GLES20.glGetShaderInfoLog(s));
            GLES20.glDeleteShader(s);
            return 0;
        }
        return s;
    }

    public void use() {
        GLES20.glUseProgram(id);
        nextUnit = 0;
    }

    private int loc(String u) {
        Integer l = uniforms.get(u);
        if (l == null) {
            // A name the linker dropped gives -1, and that is cached too; GL ignores uniform calls
            // on location -1.
            l = GLES20.glGetUniformLocation(id, u);
            uniforms.put(u, l);
        }
        return l;
    }

    public void tex2d(String u, int tex) { bindTex(u, GLES20.GL_TEXTURE_2D, tex); }

    public void tex3d(String u, int tex) { bindTex(u, GLES30.GL_TEXTURE_3D, tex); }

    private void bindTex(String u, int target, int tex) {
        // e.g. use(); tex2d("uSrc", a); tex2d("uTemplate", b) puts uSrc on unit 0 and uTemplate on
        // unit 1.
        int unit = nextUnit++;
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(target, tex);
        GLES20.glUniform1i(loc(u), unit);
    }

    public void v2(String u, float x, float y) { GLES20.glUniform2f(loc(u), x, y); }

    public void v4(String u, float x, float y, float z, float w) { GLES20.glUniform4f(loc(u), x, y, z, w); }

    public void f(String u, float v) { GLES20.glUniform1f(loc(u), v); }

    public void i(String u, int v) { GLES20.glUniform1i(loc(u), v); }

    public int attrib(String a) { return GLES20.glGetAttribLocation(id, a); }

    public String name() { return name; }

    public void release() {
        // Guarded by id, so a second release does nothing.
        if (id != 0) { GLES20.glDeleteProgram(id); id = 0; }
        uniforms.clear();
    }
}
