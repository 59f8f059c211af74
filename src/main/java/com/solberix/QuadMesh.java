package com.solberix;

import android.opengl.GLES30;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Mutable full-screen quad vertex buffer.
 *
 * <p>Each quad consists of 4 vertices, each laid out as 4 floats —
 * {@code (posX, posY, texU, texV)} — matching the {@code GL_TRIANGLE_FAN}
 * topology and a stride of {@code 4 * sizeof(float)}.
 */
public final class QuadMesh {

    /** Interleaved floats: [posX, posY, texU, texV] × 4 vertices. */
    public FloatBuffer vertexBuffer;
    /** GPU buffer object IDs (index 0 = vertex data). */
    public int[] bufferIds = new int[1];
    /**
     * Default full-screen quad: corner positions in the range [−1, 1] and
     * texture coordinates covering the full [0, 1] UV range.
     */
    protected float[] coords = {
            -1.0f, -1.0f, 0.0f, 0.0f,
            1.0f, -1.0f, 1.0f, 0.0f,
            1.0f, 1.0f, 1.0f, 1.0f,
            -1.0f, 1.0f, 0.0f, 1.0f,
    };

    public void bindVertexBuffer() {
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, bufferIds[0]);
    }

    /**
     * Generate a GPU buffer object and upload {@link #vertexBuffer} to it.
     * Uses {@code GL_DYNAMIC_DRAW}, as the data is updated again by {@link #uploadSubData()}.
     */
    public void uploadBuffer() {
        // Creates a new buffer name on every call; later updates go through uploadSubData to reuse
        // the same name.
        GLES30.glGenBuffers(1, bufferIds, 0);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, bufferIds[0]);
        // Size in bytes: 16 floats × 4 = 64.
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER,
                vertexBuffer.capacity() * 4, vertexBuffer, GLES30.GL_DYNAMIC_DRAW);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Set the UV texture coordinate of one vertex.
     *
     * @param vertexIndex 0–3 (bottom-left, bottom-right, top-right, top-left)
     * @param u           normalised texture U
     * @param v           normalised texture V
     */
    public void setTexCoord(int vertexIndex, float u, float v) {
        // Vertex k starts at coords[4k], with UV at +2 and +3, so vertex 2 writes coords[10] and
        // coords[11].
        int base = vertexIndex * 4;
        coords[base + 2] = u;
        coords[base + 3] = v;
    }

    /**
     * Set the clip-space position of one vertex.
     *
     * @param vertexIndex 0–3
     * @param x           clip-space X in [−1, 1]
     * @param y           clip-space Y in [−1, 1]
     */
    public void setPosition(int vertexIndex, float x, float y) {
        int base = vertexIndex * 4;
        coords[base + 0] = x;
        coords[base + 1] = y;
    }

    /** Delete the GPU buffer object. Safe to call if the buffer was never created. */
    public void deleteBuffer() {
        GLES30.glDeleteBuffers(1, bufferIds, 0);
    }

    /**
     * Copy the current {@link #coords} array into a new direct {@link FloatBuffer}
     * and store it in {@link #vertexBuffer}.
     *
     * <p>Must be called after any {@link #setTexCoord} or {@link #setPosition}
     * calls and before {@link #uploadBuffer()} or {@link #uploadSubData()}.
     */
    public void fillBuffer() {
        // Allocates a fresh direct buffer on every call; native byte order lets GL read the bytes
        // as platform floats.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(coords.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
        floatBuffer.put(coords);
        ((Buffer) floatBuffer).position(0);
        // The position was rewound to 0 just above so that GL reads from the first float.
        this.vertexBuffer = floatBuffer;
    }

    /**
     * Invert the V (vertical) component of all four UV coordinates.
     */
    public void flipTexCoordY() {
        for (int vertexIndex = 0; vertexIndex < 4; ++vertexIndex) {
            int v = vertexIndex * 4 + 3;
            // V 0.25 becomes 0.75; applying the flip twice restores the original values.
            coords[v] = 1f - coords[v];
        }
    }

    public void unbindBuffer() {
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
    }

    public void uploadSubData() {
        // Requires a prior uploadBuffer and an unchanged size; glBufferSubData cannot grow the
        // 64-byte store.
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, bufferIds[0]);
        GLES30.glBufferSubData(GLES30.GL_ARRAY_BUFFER, 0, vertexBuffer.capacity() * 4, vertexBuffer);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
    }
}
