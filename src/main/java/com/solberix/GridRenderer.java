/*
 * Splits one source frame into a columns×rows grid and renders each cell into its own layer of a
 * texture array. The constructor fixes viewCount and the per-layer size before setParallax and the
 * quad setup, because both depend on them. updateQuad maps each layer index to a cell, optionally
 * mirrored by the static orientation, and trims the cell's U range by the parallax step. draw
 * renders every layer and leaves the array on unit 1.
 */
package com.solberix;

import android.content.Context;
import android.opengl.GLES30;

/**
 * Grid arrangement renderer.
 *
 * <p>Each of the {@link #columns}×{@link #rows} grid cells is drawn into its own
 * layer of a {@code TEXTURE_2D_ARRAY}.
 */
public final class GridRenderer extends RenderBase {

    private QuadMesh currentQuad;
    private QuadMesh[] gridQuads;
    private Context appContext;
    private QuadRenderer programSet;
    private float cellX;
    private float cellY;
    private int columns;
    private int rows;
    /**
     * Cell size in texture space, set by the constructor from this renderer's columns and rows.
     */
    private float cellWidth = 1f;
    private float cellHeight = 1f;
    private RenderTarget frameBuffer;

    public GridRenderer(Context context, int srcW, int srcH,
                        boolean flipY, boolean transposed, float parallax,
                        int columns, int rows) {
        this.columns = columns;
        this.rows = rows;

        cellWidth = 1f / columns;
        cellHeight = 1f / rows;

        this.appContext = context;
        this.flipped = flipY;

        this.transposed = transposed;

        this.viewCount = columns * rows;

        gridQuads = new QuadMesh[this.viewCount];

        setSize(srcW, srcH);
        // When transposed, the source width and height swap roles, so each layer is height/columns
        // by width/rows; integer division drops any remainder pixels.
        if (!this.transposed) {
            viewWidth = srcW / this.columns;
            viewHeight = srcH / this.rows;
        } else {
            viewWidth = srcH / this.columns;
            viewHeight = srcW / this.rows;
        }
        uploadResolution();
        setParallax(parallax);

        programSet = new QuadRenderer(context, flipY, viewCount);

        frameBuffer = new RenderTarget(viewWidth, viewHeight,
                true, false, true, false, viewCount);

        for (int i = 0; i < viewCount; i++) {
            gridQuads[i] = new QuadMesh();
            updateQuad(i);
            gridQuads[i].uploadBuffer();
            programSet.bindAttribute(i, gridQuads[i].bufferIds[0]);
        }
    }

    @Override
    public void draw() {
        GLES30.glUseProgram(programSet.shader.mProgram);

        programSet.uploadTexMatrix();
        GLES30.glViewport(0, 0, viewWidth, viewHeight);
        for (int i = 0; i < viewCount; i++) {
            // Each layer is attached and cleared on its own, then that cell's quad is drawn as a
            // four-vertex fan.
            frameBuffer.setLayer(i);
            GLES30.glBindVertexArray(programSet.vertexArrays[i]);
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
            GLES30.glDrawArrays(GLES30.GL_TRIANGLE_FAN, 0, 4);
            GLES30.glBindVertexArray(0);
            frameBuffer.unbind();
        }

        // Bind result as the combined grid texture for the display renderer.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, frameBuffer.getTextureId());
    }

    @Override
    public void updateQuad(int viewIndex) {
        // Compute the normalised U origin/end for this viewpoint.
        if (parallax <= 0) {
            cellOffset = stepSize * (viewCount - 1 - viewIndex);
            edgeInset = stepSize * viewIndex;
        } else {
            cellOffset = stepSize * viewIndex;
            edgeInset = stepSize * (viewCount - 1 - viewIndex);
        }
        currentQuad = gridQuads[viewIndex];

        // Example: with 3 columns and 2 rows, index 4 gives cellX 1 and cellY 1 (row-major).
        // Orientation 1 keeps cellX at 3−1−1 = 1, and orientation 2 moves the cell to row 0. With
        // orientation 0 the quad spans U 1/3 + cellOffset to 2/3 − edgeInset and V 0.5 to 1.
        cellX = viewIndex % columns;
        cellY = viewIndex / columns;

        switch (orientation) {
            case 0:
                break;
            case 1:
                cellX = columns - 1 - cellX;
                break;
            case 2:
                cellY = rows - 1 - cellY;
                break;
            case 3:
                cellX = columns - 1 - cellX;
                cellY = rows - 1 - cellY;
                break;
            default:
                break;
        }

        // Set the four corners of this view's quad.
        currentQuad.setTexCoord(0, cellX * cellWidth + cellOffset, cellY * cellHeight);
        currentQuad.setTexCoord(1, cellX * cellWidth + cellWidth - edgeInset, cellY * cellHeight);
        currentQuad.setTexCoord(2, cellX * cellWidth + cellWidth - edgeInset, cellY * cellHeight + cellHeight);
        currentQuad.setTexCoord(3, cellX * cellWidth + cellOffset, cellY * cellHeight + cellHeight);

        if (flipped) {
            currentQuad.flipTexCoordY();
        }
        currentQuad.fillBuffer();
    }

    @Override
    public void refreshBuffers() {
        // Recomputes each cell after a parallax, flip or orientation change and rewrites its
        // existing buffer in place.
        for (int i = 0; i < viewCount; i += 1) {
            updateQuad(i);
            gridQuads[i].uploadSubData();
        }
    }

    @Override
    public void release() {
        // Frees the layered target, each cell's quad buffer and the program set.
        frameBuffer.release();
        for (int i = 0; i < gridQuads.length; i++) {
            gridQuads[i].deleteBuffer();
        }
        programSet.release();
    }
}
