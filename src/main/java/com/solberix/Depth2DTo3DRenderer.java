/*
 * Turns each 2D frame into a layered multi-view image. draw renders the source into
 * frameBuffers[0] and exposes it on texture unit 15. generateDepth then shrinks it to 256×256,
 * reads the pixels back for the classifier, builds a depth texture and blends it with the previous
 * frame's depth through two ping-pong textures. Each view is then raycast with its own disparity
 * and median-filtered into one layer of outputBuffer, which ends bound on unit 1. setRange sets
 * the disparity spread; until it runs, every view gets disparity 0.
 */
package com.solberix;

import android.content.Context;
import android.opengl.GLES30;
import android.util.Log;

import com.ixlavio.Shader.ImageProcess.Median_filter;
import com.ixlavio.Shader.Opengl_Screen_tool;
import com.ixlavio.Shader.compute.ComputeClear;
import com.ixlavio.Shader.compute.Compute_Texture;
import com.ixlavio.Shader.compute.Compute_mix_depth;
import com.ixlavio.Shader.compute.Compute_raycast_new;
import com.ixlavio.Shader.obj.Depth_texture;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import telviro.Realtime_2dto3d;

/**
 * 2D-to-3D depth conversion renderer.
 *
 * <p>Pipeline:
 * <ol>
 *   <li>Render the source frame into an intermediate render target.</li>
 *   <li>Draw it into a 256×256 target, read the pixels back and feed them to the depth classifier.</li>
 *   <li>Write the classifier output into a depth texture and mix it with the previous depth result.</li>
 *   <li>For each sub-view, raycast the frame with a per-view disparity.</li>
 *   <li>Median-filter each view into one layer of the output texture array.</li>
 * </ol>
 */
public final class Depth2DTo3DRenderer extends RenderBase {

    /**
     * Width of one grid quad in texture U; initGridQuads places quad i at U from i to i+1, so quad
     * 1 spans 1 to 2.
     */
    private static final float unitX = 1f;
    private static final float unitY = 1f;
    private Context appContext;
    /**
     * One vertex array per view, each pointed at that view's quad buffer by bindQuadVertices; draw
     * binds entry v before median-filtering view v.
     */
    private int[] vertexArrays;
    private boolean flipY;
    private RenderTarget outputBuffer;
    private QuadMesh[] viewQuads;
    private QuadMesh[] gridQuads = new QuadMesh[2];
    private Compute_Texture[] viewTextures;

    private Compute_raycast_new raycaster;

    private QuadMesh currentQuad;
    private float startCoord;
    private float endCoord;

    /**
     * draw renders only into frameBuffers[0], which holds the full source frame that unit 15
     * exposes.
     */
    private RenderTarget[] frameBuffers = new RenderTarget[2];
    private Median_filter medianFilter;
    private Opengl_Screen_tool screenCapture;
    /** Last output of the depth classifier. */
    private ByteBuffer depthInput;
    private QuadMesh fullQuad;

    private QuadRenderer mainProgram;
    private QuadRenderer overlayProgram;
    private Depth_texture depthTexture;
    private GlTexture scratchTarget;
    private Compute_mix_depth depthMixer;
    /**
     * Ping-pong pair: historyRead holds the last mixed depth, historyWrite receives this frame's
     * mix, and generateDepth swaps the two after each successful frame.
     */
    private Compute_Texture textureA, textureB;
    private Compute_Texture historyRead;
    private Compute_Texture historyWrite;
    private RenderTarget depthTarget;
    /**
     * Stays false until the first successful generateDepth, so that first mix uses weight 0.
     */
    private boolean hasHistory = false;

    /**
     * Set by setRange: the first view's normalised offset and the step between views; both stay 0
     * until setRange runs.
     */
    private float startOffset;
    private float stepSize2;

    /** Half of the view width; scales the per-view disparity. */
    private float halfWidth;

    /** Current disparity value for the active view; passed to the raycaster. */
    private float currentDisparity = 0f;

    private float spreadAmount = 0f;

    private ComputeClear clearer;

    /**
     * Bind a vertex buffer as attribute 0 of the vertex array for a single viewpoint.
     *
     * @param viewIndex sub-view index (0-based)
     * @param vboId     OpenGL buffer name to bind
     */
    private void bindQuadVertices(int viewIndex, int vboId) {
        int vao = vertexArrays[viewIndex];
        GLES30.glBindVertexArray(vao);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vboId);
        GLES30.glEnableVertexAttribArray(0);
        // Attribute 0 takes all four floats of a vertex (position and UV) as one vec4, with a
        // 16-byte stride matching QuadMesh's layout.
        GLES30.glVertexAttribPointer(0, 4, GLES30.GL_FLOAT, false, 4 * 4, 0);
        // Unbinding the vertex array keeps later buffer and attribute calls from altering this
        // view's state.
        GLES30.glBindVertexArray(0);
    }

    @Override
    public void draw() {
        // Without a classifier no depth can be produced, so the frame is skipped and outputBuffer
        // keeps its previous contents.
        if (Realtime_2dto3d.classifier == null) {
            Log.e("TTT", "classifier ==null");
            return;
        }
        GLES30.glUseProgram(mainProgram.shader.mProgram);
        mainProgram.uploadTexMatrix();

        GLES30.glViewport(0, 0, viewWidth, viewHeight);
        frameBuffers[0].attach();
        // Slot 0 of mainProgram was bound by initGridQuads to gridQuads[0] (U 0 to 1), so the
        // whole source frame lands in frameBuffers[0].
        mainProgram.clearAndDraw(0);
        frameBuffers[0].unbind();

        // Unit 15 is read by overlayProgram inside generateDepth (setTextureUnit(15)) and by the
        // raycaster, whose frame unit was set to 15.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE15);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, frameBuffers[0].getTextureId());

        generateDepth();
        // generateDepth leaves the viewport at 256×256, so the full view size is restored before
        // the per-view passes.
        GLES30.glViewport(0, 0, viewWidth, viewHeight);

        for (int v = 0; v < viewCount; v++) {
            // Example: setRange(0.5) with 5 views gives startOffset −0.5 and stepSize2 0.25, so
            // the views get −0.5, −0.25, 0, 0.25 and 0.5; with viewWidth 1920 (halfWidth 960) the
            // disparities run from −480 to 480 in steps of 240.
            float currentV = startOffset + v * stepSize2;
            currentDisparity = currentV * halfWidth;
            raycaster.set_disparity(currentDisparity);

            // Raycasts the frame on unit 15 against the depth on unit 16 into this view's own
            // compute texture, so no view overwrites another's result.
            raycaster.move_right(viewTextures[v]);

            // Unit 20 is the median filter's input unit set in the constructor.
            GLES30.glActiveTexture(GLES30.GL_TEXTURE20);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, viewTextures[v].getOutputTexture());
            GLES30.glBindVertexArray(vertexArrays[v]);
            // Targets layer v of the texture array; the quad comes from vertexArrays[v], which
            // carries this view's parallax-shifted UVs.
            outputBuffer.setLayer(v);
            medianFilter.use_program();
            medianFilter.draw();
            outputBuffer.unbind();
        }

        // Leaves the finished array on unit 1, the unit ShaderPass assigns to u_image_array.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, outputBuffer.getTextureId());
    }

    @Override
    public void setRange(float f) {
        spreadAmount = f;
        startOffset = -f;
        // Spreads the views evenly over [−f, f]; with viewCount 1 the divisor is 0, so in float
        // arithmetic stepSize2 becomes infinite or NaN.
        stepSize2 = f * 2 / (viewCount - 1);
    }

    @Override
    public void updateQuad(int viewIndex) {
        // Compute the normalised U origin/end for this viewpoint.
        if (parallax <= 0) {
            // Example: parallax 20, 5 views and viewWidth equal to width give stepSize 0.005. With
            // parallax > 0, view 0 spans U 0 to 0.98 and view 4 spans 0.02 to 1, so every view
            // keeps a width of 1 − 4·stepSize. Non-positive parallax reverses which end is
            // trimmed.
            startCoord = stepSize * (viewCount - 1 - viewIndex);
            endCoord = stepSize * viewIndex;
        } else {
            startCoord = stepSize * viewIndex;
            endCoord = stepSize * (viewCount - 1 - viewIndex);
        }

        currentQuad = viewQuads[viewIndex];

        // Set the four corners of this view's quad.
        currentQuad.setTexCoord(0, startCoord, 0);
        currentQuad.setTexCoord(1, 1 - endCoord, 0);
        currentQuad.setTexCoord(2, 1 - endCoord, 1);
        currentQuad.setTexCoord(3, startCoord, 1);

        // The flip must come before fillBuffer, which copies coords into the vertex buffer.
        if (flipY) {
            currentQuad.flipTexCoordY();
        }
        currentQuad.fillBuffer();
    }

    public Depth2DTo3DRenderer(Context ctx, int srcW, int srcH, boolean flipY, boolean transposed, float parallax, int views) {
        this.appContext = ctx;
        this.flipY = flipY;

        // viewCount sizes every per-view array and the output layer count below.
        this.viewCount = useFixedViews ? 10 : views;

        this.width = srcW;
        this.height = srcH;

        viewWidth = srcW;
        viewHeight = srcH;
        // Writes the static viewWidth/viewHeight into RenderBase.programId, the program published
        // by ShaderPass.
        uploadResolution();

        // currentDisparity in draw is the normalised view offset times this half width.
        halfWidth = 0.5f * viewWidth;

        this.transposed = transposed;
        // Layered target with viewCount layers; draw renders view v into layer v.
        outputBuffer = new RenderTarget(viewWidth, viewHeight, false, false, true, false, viewCount);
        viewQuads = new QuadMesh[viewCount];
        viewTextures = new Compute_Texture[viewCount];

        raycaster = new Compute_raycast_new(appContext);
        // The frame is read from unit 15 and the depth from unit 16, matching the bindings made in
        // draw and generateDepth.
        raycaster.set_texture_id(15, 16);
        raycaster.set_depth_scale(0.07f);
        raycaster.set_depth_gamma(1.1f);
        raycaster.set_quality(24, 2);

        vertexArrays = new int[viewCount];
        GLES30.glGenVertexArrays(viewCount, vertexArrays, 0);
        // Reads viewCount, width and transposed, so it comes after they are set. It must precede
        // the quad loop, because updateQuad uses stepSize.
        setParallax(parallax);
        mainProgram = new QuadRenderer(ctx, flipY, 2);

        // Comes after mainProgram is created, because it binds the grid quad buffers to
        // mainProgram's slots.
        initGridQuads();

        overlayProgram = new QuadRenderer(ctx, false, 1);
        overlayProgram.setTextureUnit(15);

        fullQuad = new QuadMesh();
        fullQuad.setTexCoord(0, 0f, 0f);
        fullQuad.setTexCoord(1, 1f, 0f);
        fullQuad.setTexCoord(2, 1f, 1f);
        fullQuad.setTexCoord(3, 0f, 1f);
        fullQuad.fillBuffer();
        fullQuad.uploadBuffer();

        // overlayProgram draws this full 0–1 quad when shrinking the frame into the 256×256 depth
        // target.
        overlayProgram.bindAttribute(0, fullQuad.bufferIds[0]);

        for (int i = 0; i < viewCount; i++) {
            viewTextures[i] = new Compute_Texture(viewWidth, viewHeight);
            viewQuads[i] = new QuadMesh();
            // uploadBuffer runs before bindQuadVertices so that bufferIds[0] names a real buffer
            // when the vertex array is pointed at it.
            updateQuad(i);
            viewQuads[i].uploadBuffer();
            bindQuadVertices(i, viewQuads[i].bufferIds[0]);
        }

        GLES30.glClearColor(0, 0, 0, 0);

        medianFilter = new Median_filter(ctx);
        medianFilter.set_texture_step(viewWidth, viewHeight);
        medianFilter.set_texture_id(20);

        // Reads back a 256×256 region at the origin, matching depthTarget's size, as the
        // classifier input.
        screenCapture = new Opengl_Screen_tool(0, 0, 256, 256, 3);
        depthTarget = new RenderTarget(256, 256,
                true, false, false);

        depthTexture = new Depth_texture(16, 256, 256);
        scratchTarget = new GlTexture(256, 256);

        depthMixer = new Compute_mix_depth(appContext);
        // The mixer's inputs are units 16 and 17; generateDepth binds historyRead to 17 before
        // each mix.
        depthMixer.set_texture_id(16, 17);
        textureA = new Compute_Texture(256, 256, false);
        textureB = new Compute_Texture(256, 256, false);
        historyRead = textureA;
        historyWrite = textureB;

        hasHistory = false;
        GLES30.glActiveTexture(GLES30.GL_TEXTURE23);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, depthTexture.texture_id[0]);

        clearer = new ComputeClear(ctx);
    }

    private void initGridQuads() {
        for (int i = 0; i < frameBuffers.length; i++) {
            frameBuffers[i] = new RenderTarget(viewWidth, viewHeight);

            gridQuads[i] = new QuadMesh();

            float left = unitX * i;
            float right = left + unitX;
            float bottom = 0f;
            float top = 1f;

            gridQuads[i].setTexCoord(0, left, bottom);
            gridQuads[i].setTexCoord(1, right, bottom);
            gridQuads[i].setTexCoord(2, right, top);
            gridQuads[i].setTexCoord(3, left, top);
            gridQuads[i].fillBuffer();
            gridQuads[i].uploadBuffer();
            mainProgram.bindAttribute(i, gridQuads[i].bufferIds[0]);
        }
    }

    private void generateDepth() {
        try {
            // Shrinks the frame on unit 15 into depthTarget. The capture happens while that target
            // is still attached, so it reads the shrunken frame.
            GLES30.glViewport(0, 0, 256, 256);
            depthTarget.attach();

            GLES30.glUseProgram(overlayProgram.shader.mProgram);
            overlayProgram.clearAndDraw(0);

            screenCapture.begin();
            depthInput = Realtime_2dto3d.classifier.recognizeImage_uint8(screenCapture.get_buffer_rgb());
            screenCapture.end();

            // The static enable_joy flag selects which depth builder turns the classifier output
            // into the depth texture.
            if (Realtime_2dto3d.enable_joy) {
                depthTexture.generate_depth_joy(depthInput);
            } else {
                depthTexture.generate_depth(depthInput);
            }

            depthTarget.unbind();

            depthTexture.bind();

            GLES30.glActiveTexture(GLES30.GL_TEXTURE17);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, historyRead.getOutputTexture());

            // The first frame mixes with weight 0, because historyRead holds no earlier result
            // yet; later frames use 0.75.
            if (hasHistory) {
                depthMixer.mix(historyWrite, 0.75f);
            } else {
                depthMixer.mix(historyWrite, 0.0f);
            }

            // Unit 16 now holds the freshly mixed depth for the raycaster; after the swap, that
            // texture becomes next frame's history on unit 17.
            GLES30.glActiveTexture(GLES30.GL_TEXTURE16);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, historyWrite.getOutputTexture());
            Compute_Texture temp = historyRead;
            historyRead = historyWrite;
            historyWrite = temp;
            hasHistory = true;
        } catch (Exception e) {
            depthTarget.unbind();
            Log.e("TTT", "generate error 2dz");
        }
    }

    @Override
    public void refreshBuffers() {
        // Rewrites the existing GPU buffers in place, so the vertex arrays keep pointing at them
        // and need no rebinding.
        for (int i = 0; i < viewCount; i += 1) {
            updateQuad(i);
            viewQuads[i].uploadSubData();
        }
    }

    /**
     * Release all GPU resources held by this renderer.
     */
    @Override
    public void release() {
        //Quad meshes
        if (viewQuads != null) {
            // Each guarded block releases one resource; the loops skip null slots.
            for (int i = 0; i < viewQuads.length; i++) {
                if (viewQuads[i] != null) {
                    viewQuads[i].deleteBuffer();
                    viewQuads[i] = null;
                }
            }
            viewQuads = null;
        }
        if (gridQuads != null) {
            for (int i = 0; i < gridQuads.length; i++) {
                if (gridQuads[i] != null) {
                    gridQuads[i].deleteBuffer();
                    gridQuads[i] = null;
                }
            }
            gridQuads = null;
        }
        //Intermediate render targets
        if (frameBuffers != null) {
            for (int i = 0; i < frameBuffers.length; i++) {
                if (frameBuffers[i] != null) {
                    frameBuffers[i].release();
                    frameBuffers[i] = null;
                }
            }
            frameBuffers = null;
        }
        //Vertex array objects
        if (vertexArrays != null) {
            GLES30.glDeleteVertexArrays(vertexArrays.length, vertexArrays, 0);
            vertexArrays = null;
        }
        //Helpers
        if (medianFilter != null) {
            medianFilter.release();
            medianFilter = null;
        }
        if (screenCapture != null) {
            screenCapture.release();
            screenCapture = null;
        }
        if (scratchTarget != null) {
            scratchTarget.delete();
            scratchTarget = null;
        }
        if (depthTarget != null) {
            depthTarget.release();
            depthTarget = null;
        }
        if (depthTexture != null) {
            depthTexture.delete();
            depthTexture = null;
        }
        //Classifier output buffer
        if (depthInput != null) {
            ((Buffer) depthInput).clear();
            depthInput = null;
        }
        if (fullQuad != null) {
            fullQuad.deleteBuffer();
            fullQuad = null;
        }
        //OpenGL renderers
        if (mainProgram != null) {
            mainProgram.release();
            mainProgram = null;
        }
        if (overlayProgram != null) {
            overlayProgram.release();
            overlayProgram = null;
        }
        //Compute shaders
        if (clearer != null) {
            clearer.dispose();
            clearer = null;
        }
        if (viewTextures != null) {
            for (int i = 0; i < viewTextures.length; i++) {
                if (viewTextures[i] != null) {
                    viewTextures[i].release();
                    viewTextures[i] = null;
                }
            }
            viewTextures = null;
        }
        if (raycaster != null) {
            raycaster.dispose();
            raycaster = null;
        }
        if (outputBuffer != null) {
            outputBuffer.release();
            outputBuffer = null;
        }
        //Temporal-filter textures
        if (depthMixer != null) {
            depthMixer.release();
        }
        if (textureA != null) {
            textureA.release();
        }
        if (textureB != null) {
            textureB.release();
        }
    }
}
