/*
 * Mutable x and y pair that GazeCalculator fills from projected eye positions.
 */
package com.ixlavio.himax;

public final class NormalizedPoint {
    public float normX;
    public float normY;

    public NormalizedPoint(float x, float y) {
        this.normX = x;
        this.normY = y;
    }
}
