/*
 * Builds two parallax-trimmed view quads for one source frame and binds them to program slots 0
 * and 1. draw renders slot 0 into a full-size 2D target and leaves the result on texture unit 3,
 * the unit of the final shader's u_Single sampler.
 */
package com.solberix;

import android.content.Context;
import android.opengl.GLES30;

/**
 * Two-view renderer.
 *
 * <p>Sets up two view quads and draws the first one into a single 2D render target.
 */
public final class PairRenderer extends RenderBase {

    private QuadMesh[] quads;
    private QuadMesh currentQuad;
    private RenderTarget frameBuffer;
    private Context appContext;
    private QuadRenderer programSet;

    private float cellX;
    private float cellY;

    private static float unitWidth = 1f;
    private static float unitHeight = 1f;

    public PairRenderer(Context context, int srcW, int srcH, boolean flipY, boolean transposed, float disparity) {
        this.appContext = context;

        this.flipped = flipY;

        this.transposed = transposed;

        this.viewCount = 2;

        setSize(srcW, srcH);
        viewWidth = srcW;
        viewHeight = srcH;
        uploadResolution();
        // With viewCount 2, setParallax divides by 1000, so disparity 20 with viewWidth equal to
        // width gives stepSize 0.02.
        setParallax(disparity);

        quads = new QuadMesh[viewCount];

        programSet = new QuadRenderer(context, flipY, viewCount);

        for (int i = 0; i < viewCount; ++i) {
            quads[i] = new QuadMesh();
            updateQuad(i);
            quads[i].uploadBuffer();
            programSet.bindAttribute(i, quads[i].bufferIds[0]);
        }

        frameBuffer = new RenderTarget(viewWidth, viewHeight);
    }

    @Override
    public void draw() {
        GLES30.glUseProgram(programSet.shader.mProgram);

        programSet.uploadTexMatrix();
        GLES30.glViewport(0, 0, viewWidth, viewHeight);

        frameBuffer.attach();
        // Draws slot 0, whose quad covers the source frame minus its parallax trim.
        programSet.clearAndDraw(0);
        frameBuffer.unbind();

        // Bind result as the combined stereo pair texture.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE3);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, frameBuffer.getTextureId());
    }

    @Override
    public void updateQuad(int viewIndex) {
        // Compute the normalised U origin/end for this viewpoint.
        if (parallax <= 0) {
            cellOffset = stepSize * (viewCount - 1 - viewIndex);
            edgeInset = stepSize * viewIndex;
        } else {
            // Example: with stepSize 0.02 and parallax > 0, view 0 gets cellOffset 0 and edgeInset
            // 0.02 (U 0 to 0.98), and view 1 gets 0.02 and 0; non-positive parallax swaps them.
            cellOffset = stepSize * viewIndex;
            edgeInset = stepSize * (viewCount - 1 - viewIndex);
        }

        // Both coordinates equal the index, so before any flip quad 1 spans U 1 + cellOffset to 2
        // − edgeInset and V 1 to 2.
        cellX = viewIndex;
        cellY = viewIndex;
        currentQuad = quads[viewIndex];

        // Set the four corners of this view's quad.
        currentQuad.setTexCoord(0, cellX * unitWidth + cellOffset, cellY * unitHeight);
        currentQuad.setTexCoord(1, cellX * unitWidth + unitWidth - edgeInset, cellY * unitHeight);
        currentQuad.setTexCoord(2, cellX * unitWidth + unitWidth - edgeInset, cellY * unitHeight + unitHeight);
        currentQuad.setTexCoord(3, cellX * unitWidth + cellOffset, cellY * unitHeight + unitHeight);

        if (flipped) {
            currentQuad.flipTexCoordY();
        }

        currentQuad.fillBuffer();
    }

    @Override
    public void refreshBuffers() {
        // Recomputes both quads and rewrites them into their existing buffers.
        for (int i = 0; i < viewCount; i += 1) {
            updateQuad(i);
            quads[i].uploadSubData();
        }
    }

    @Override
    public void release() {
        frameBuffer.release();
        for (int i = 0; i < quads.length; i++) {
            quads[i].deleteBuffer();
        }
        programSet.release();
    }
}
