package com.ixlavio.himax;

/**
 * A mutable eye position (tracker units).
 */
public final class EyeCoordinates {
    public float x, y, z;

    public EyeCoordinates(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
