// Stand-in for Filament's TransformManager (com.google.android.filament), which no registry serves. Filament is a GPU renderer this
// host cannot run: Engine.create refuses, so nothing below is ever driven; transforms (none).
package com.google.android.filament;

public class TransformManager {
    public int getInstance(int entity) { return 0; }
    public float[] getTransform(int instance, float[] out) { return out; }
    public void setTransform(int instance, float[] localTransform) { }
}
