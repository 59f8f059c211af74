// Stand-in for Filament's RenderableManager (com.google.android.filament), which no registry serves. Filament is a GPU renderer this
// host cannot run: Engine.create refuses, so nothing below is ever driven; renderables (none).
package com.google.android.filament;

public class RenderableManager {
    public int getInstance(int entity) { return 0; }
    public int getMorphTargetCount(int instance) { return 0; }
    public void setMorphWeights(int instance, float[] weights, int offset) { }
}
