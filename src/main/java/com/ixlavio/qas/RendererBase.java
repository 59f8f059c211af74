package com.ixlavio.qas;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import telviro.ResourceUtils;

/**
 * Base of the playback renderer: display geometry (lens pitch vector from the stored qasc values,
 * viewing distance, surface size and position, physical screen size) and GL helpers.
 */
public abstract class RendererBase implements GLSurfaceView.Renderer {

    private final RotatableSurfaceView view;
    private final int[] surfaceSize = new int[2];
    private final float[] surfacePosition = new float[2];
    private int renderMode;
    private float offset = 0;
    private float scale = 1.0f;

    public RendererBase(RotatableSurfaceView view) {
        this.view = view;
    }

    private boolean isPortrait() {
        return view.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    private float pref(int keyId) {
        Context context = view.getContext();
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.appId), Context.MODE_PRIVATE);
        return prefs.getFloat(context.getString(keyId) + (isPortrait() ? "port" : ""), 0.0f);
    }

    /** Lens pitch vector: stored pitch values plus their adjustment errors. */
    public PolarVector getPolarVector() {
        return new PolarVector(pref(R.string.pref_hor_pitch) + pref(R.string.pref_hpitch_error),
                pref(R.string.pref_ver_pitch) + pref(R.string.pref_vpitch_error));
    }

    /** Horizontal pitch, scaled by the keyframe scale. */
    public float getPitch() {
        return getPolarVector().getX() * scale;
    }

    /** Viewing distance: the stored view coefficient (1 when unset) plus the keyframe offset. */
    public float getViewDistance() {
        float coef = pref(R.string.pref_view_coef);
        return (coef != 0 ? coef : 1.0f) + offset;
    }

    public void applyOffset(float value) {
        offset = value;
    }

    public void applyScale(float value) {
        scale = value != 0 ? value : 1.0f;
    }

    /** Physical screen size in mm. */
    public float[] getRealDimension() {
        DisplayMetrics dm = view.getResources().getDisplayMetrics();
        return new float[]{dm.widthPixels / dm.xdpi * 25.4f, dm.heightPixels / dm.ydpi * 25.4f};
    }

    public void setSurfaceSize(int width, int height) {
        surfaceSize[0] = width;
        surfaceSize[1] = height;
    }

    public int[] getSurfaceSize() {
        return surfaceSize;
    }

    public void setSurfacePosition(float x, float y) {
        surfacePosition[0] = x;
        surfacePosition[1] = y;
    }

    /** Bottom-left corner of the surface on the screen. */
    public float[] getSurfacePosition() {
        return surfacePosition;
    }

    /** Left and bottom of the surface. */
    public float[] getLocation() {
        return new float[]{surfacePosition[0], surfacePosition[1]};
    }

    /** The display rotation the renderer draws for. */
    public void setRenderMode(int mode) {
        renderMode = mode;
    }

    public int getRenderMode() {
        return renderMode;
    }

    public String loadShaderSource(String rawName) {
        Context context = view.getContext();
        int id = context.getResources().getIdentifier(rawName, "raw", context.getPackageName());
        return ResourceUtils.getRawStringFromResource(context, id);
    }

    public int createTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /** Full-screen quad for a triangle fan: x, y, s, t per vertex. */
    public int createVertexBuffer() {
        float[] quad = {-1, -1, 0, 0, 1, -1, 1, 0, 1, 1, 1, 1, -1, 1, 0, 1};
        FloatBuffer data = ByteBuffer.allocateDirect(quad.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        data.put(quad).position(0);
        int[] buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, quad.length * 4, data, GLES20.GL_STATIC_DRAW);
        GLES20.glEnableVertexAttribArray(0);
        return buffers[0];
    }

    public void uploadBitmap(GL10 gl, Bitmap bitmap) {
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    /** Compiles both shaders into program and links it; false (with the log) on failure. */
    public boolean buildProgram(GL10 gl, int program, String vertexSource, String fragmentSource) {
        int vertex = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (vertex == 0 || fragment == 0) {
            return false;
        }
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glBindAttribLocation(program, 0, "a_position");
        GLES20.glLinkProgram(program);
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e("TTT", "link: " + GLES20.glGetProgramInfoLog(program));
            return false;
        }
        return true;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e("TTT", "compile: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
