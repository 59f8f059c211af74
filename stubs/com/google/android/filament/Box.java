// Stand-in for Filament's Box (com.google.android.filament), which no registry serves. Filament is a GPU renderer this
// host cannot run: Engine.create refuses, so nothing below is ever driven; a bounding box.
package com.google.android.filament;

public class Box {
    private final float[] center = new float[3];
    private final float[] halfExtent = new float[3];

    public float[] getCenter() { return center; }
    public float[] getHalfExtent() { return halfExtent; }
}
