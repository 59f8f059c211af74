/*
 * Base GL renderer for the adjustment test patterns. Setters may be called from the UI thread;
 * they store state, set programChanged when the shader must change and ask the view to render. On
 * the GL thread onDrawFrame rebuilds the program from the vertex shader and the pattern's fragment
 * shader when flagged, uploads a changed bitmap as texture 0, pushes the shared uniforms, lets the
 * subclass set its own through renderFrame and draws one full-screen quad. onSurfaceCreated resets
 * all GL ids, because a new context invalidates them.
 */
package com.ixlavio.qas;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import telviro.ResourceUtils;

/**
 * Base of the adjustment renderer: holds the pitch vector and display options, builds the shader
 * program of the chosen test pattern and draws it over the whole surface, letting the subclass set
 * its uniforms in renderFrame.
 */
public abstract class PatternRendererBase implements GLSurfaceView.Renderer {

    /**
     * View whose requestRender is triggered by markDirty and whose resources supply the shader
     * sources.
     */
    private final RotatableSurfaceView view;
    /**
     * 0 means no program exists yet, forcing a build on the next frame.
     */
    protected int program = 0;
    /**
     * Starts true so the first frame builds a program; setters that change the shader choice set
     * it again.
     */
    protected boolean programChanged = true;
    /**
     * Selects the enhanced picture shaders in fragmentName.
     */
    protected boolean enhanced3DMode = false;
    protected List<String> enhanced3DParams = new ArrayList<>();
    /**
     * Uploaded every frame as the 12-float "pgd" uniform array.
     */
    protected float[] pgdData = new float[12];

    private PatternKind pattern = PatternKind.Bars;
    private PolarVector pitchVector = new PolarVector();
    private float defaultHPitch;
    private float defaultVPitch;
    private DisplayConfig displayConfig;
    /**
     * Width and height of the GL surface, used for realDimension when no display config is set.
     */
    private final int[] surfaceSize = new int[2];
    private int deviceRotation;
    private Bitmap bitmap;
    private boolean bitmapChanged;
    /**
     * 0 means no texture has been created in the current context.
     */
    private int texture = 0;
    private boolean fixLeftBottom;
    /**
     * Offset and length are sent as bottomLeftSurfacePos only while fixLeftBottom is set, else
     * zeros.
     */
    private float fixOffset;
    private float fixLength;
    private boolean flipped;
    /**
     * Red, green and blue multipliers sent as u_gain; 1 leaves the colours unchanged.
     */
    private final float[] gains = {1.0f, 1.0f, 1.0f};
    private boolean oled;
    /**
     * Four vertices of four floats each: clip-space x, y then texture u, v.
     */
    private FloatBuffer quad;

    public PatternRendererBase(RotatableSurfaceView view) {
        this.view = view;
    }

    /** Sets the pattern uniforms for one pass. */
    public abstract void renderFrame(int stage);

    /** Called with the new program in use, to look up uniforms. */
    public abstract void onProgramReady(GL10 gl);

    public void markDirty() {
        view.requestRender();
    }

    public void setPattern(PatternKind kind) {
        pattern = kind;
        programChanged = true;
        markDirty();
    }

    public void updateProgram() {
        programChanged = true;
        markDirty();
    }

    public void setHPitch(float pitch) {
        // The pitch vector stores horizontal pitch as x and vertical pitch as y, so length and
        // angle follow from both.
        pitchVector.setX(pitch);
        markDirty();
    }

    public float getHPitch() {
        return pitchVector.getX();
    }

    public void setVPitch(float pitch) {
        pitchVector.setY(pitch);
        markDirty();
    }

    public float getVPitch() {
        return pitchVector.getY();
    }

    public void setDefaultHPitch(float pitch) {
        defaultHPitch = pitch;
    }

    public void setDefaultVPitch(float pitch) {
        defaultVPitch = pitch;
    }

    public float getDefaultHPitch() {
        return defaultHPitch;
    }

    public float getDefaultVPitch() {
        return defaultVPitch;
    }

    /** Length of the pitch vector. */
    public float getPitch() {
        return pitchVector.getLength();
    }

    /** Angle of the pitch vector in degrees. */
    public float getAngle() {
        return (float) Math.toDegrees(pitchVector.getAngle());
    }

    /**
     * Copies the vector so later changes to the caller's object do not reach the renderer.
     */
    public void setPitchVector(PolarVector vector) {
        pitchVector = new PolarVector(vector);
        markDirty();
    }

    public void setSurfaceSize(int width, int height) {
        surfaceSize[0] = width;
        surfaceSize[1] = height;
    }

    public int[] getSurfaceSize() {
        return surfaceSize;
    }

    public void setDisplayConfig(DisplayConfig config) {
        displayConfig = config;
        // Flags a rebuild but does not request a render; it takes effect on the next frame drawn
        // for another reason.
        programChanged = true;
    }

    public void setDeviceRotation(int rotation) {
        // No render is requested; the value reaches u_rotation on the next frame.
        deviceRotation = rotation;
    }

    public void setBitmap(Bitmap b) {
        bitmap = b;
        // The upload happens on the GL thread in onDrawFrame, not here.
        bitmapChanged = true;
        markDirty();
    }

    public void setFixLeftBottom(boolean fix, float offset, float length) {
        fixLeftBottom = fix;
        fixOffset = offset;
        fixLength = length;
        markDirty();
    }

    public void setFlipped(boolean flip) {
        flipped = flip;
        markDirty();
    }

    public void setGains(float r, float g, float b) {
        gains[0] = r;
        gains[1] = g;
        gains[2] = b;
        markDirty();
    }

    public void setOled(boolean enable) {
        oled = enable;
        // OLED changes the fragment shader choice, hence the rebuild.
        programChanged = true;
        markDirty();
    }

    public void setPGDData(float[] data) {
        // Copies at most 12 values; extra input is ignored and a shorter array leaves the
        // remaining entries unchanged.
        System.arraycopy(data, 0, pgdData, 0, Math.min(data.length, pgdData.length));
        markDirty();
    }

    public void release() {
        // Clears only the bitmap reference; a texture already uploaded keeps its last image.
        bitmap = null;
    }

    private String fragmentName() {
        switch (pattern) {
            case Picture:
            case Picture_bar:
                // Picture and Picture_bar share one shader family, with enhanced and OLED each
                // picking a variant.
                if (enhanced3DMode) return oled ? "pict_f_enhanced_oled" : "pict_f_enhanced";
                return oled ? "pict_f_oled" : "pict_f";
            case Rainbow:
                return "rain_f";
            case Colors:
                return "clrs_f";
            case Box:
                return "box_f";
            case ROI_Pattern1:
                return "roi_fp1";
            case ROI_Pattern2:
                return "roi_fp2";
            case EDGE:
                return "angl_f";
            default:
                // Bars and any kind not listed above use the bars shader.
                return "bars_f";
        }
    }

    private String raw(String name) {
        // Looks the shader up by name in the app's raw resources; an unknown name gives id 0.
        int id = view.getResources().getIdentifier(name, "raw", view.getContext().getPackageName());
        return ResourceUtils.getRawStringFromResource(view.getContext(), id);
    }

    /**
     * Returns the shader id without checking the compile status.
     */
    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private void buildProgram(GL10 gl) {
        // Deletes the previous program so each rebuild does not leave one behind in the context.
        if (program != 0) {
            GLES20.glDeleteProgram(program);
        }
        program = GLES20.glCreateProgram();
        int vertexShader = compile(GLES20.GL_VERTEX_SHADER, raw("xy___v"));
        int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, raw(fragmentName()));
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        // Attribute 0 is bound before linking, since the binding only takes effect at link;
        // onDrawFrame feeds the quad to attribute 0.
        GLES20.glBindAttribLocation(program, 0, "a_position");
        GLES20.glLinkProgram(program);
        // Attached shaders are kept by the linked program, so deleting them here only frees them
        // once the program itself is deleted.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        // The program must be in use before glUniform calls apply to it.
        GLES20.glUseProgram(program);
        // Sampler u_D reads texture unit 0, the unit the bitmap is bound to in onDrawFrame.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_D"), 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_flip"), flipped ? 1 : 0);
        // Cleared before onProgramReady, so a subclass that flags a change there triggers another
        // build next frame.
        programChanged = false;
        onProgramReady(gl);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Corners in fan order: bottom-left, bottom-right, top-right, top-left, each with its
        // texture coordinate.
        float[] vertices = {-1, -1, 0, 0, 1, -1, 1, 0, 1, 1, 1, 1, -1, 1, 0, 1};
        // Direct buffer in native byte order, as GL reads client-side vertex arrays from native
        // memory.
        quad = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(vertices).position(0);
        // Ids from a previous context are invalid, so they are dropped without glDelete calls.
        program = 0;
        texture = 0;
        programChanged = true;
        // A bitmap set before the context was lost is re-uploaded on the next frame.
        bitmapChanged = bitmap != null;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        // Keeps the surface size for realDimension when no display config is set.
        setSurfaceSize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Rebuilds only on the GL thread, the thread this callback runs on.
        if (programChanged || program == 0) {
            buildProgram(gl);
        }
        GLES20.glUseProgram(program);
        if (bitmapChanged && bitmap != null) {
            // The texture id is created once per context and reused for each new bitmap.
            if (texture == 0) {
                int[] t = new int[1];
                GLES20.glGenTextures(1, t, 0);
                texture = t[0];
            }
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // Uploads the bitmap at level 0 with no mipmaps, which matches the LINEAR minification
            // filter.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            bitmapChanged = false;
        }
        // Uniform locations are looked up each frame; a name the current shader lacks gives -1,
        // which GL ignores, so patterns need not declare every uniform.
        GLES20.glUniform3f(GLES20.glGetUniformLocation(program, "u_gain"), gains[0], gains[1], gains[2]);
        GLES20.glUniform1fv(GLES20.glGetUniformLocation(program, "pgd"), pgdData.length, pgdData, 0);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "bottomLeftSurfacePos"),
                fixLeftBottom ? fixOffset : 0f, fixLeftBottom ? fixLength : 0f);
        // The display config's panel size wins over the surface size when one is set.
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "realDimension"),
                displayConfig != null ? displayConfig.width : surfaceSize[0], displayConfig != null ? displayConfig.height : surfaceSize[1]);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_rotation"), deviceRotation);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_flip"), flipped ? 1 : 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Runs after the shared uniforms and before the draw, so subclass uniforms are in place
        // for this pass.
        renderFrame(0);
        // Stride 0 means tightly packed four-float vertices, all four going to attribute 0.
        GLES20.glVertexAttribPointer(0, 4, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glEnableVertexAttribArray(0);
        // A fan of four vertices covers the whole viewport with two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
    }
}
