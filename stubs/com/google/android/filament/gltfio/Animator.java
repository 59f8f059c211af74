// Stand-in for Filament's Animator (com.google.android.filament.gltfio), which no registry serves. Filament is a GPU renderer this
// host cannot run: Engine.create refuses, so nothing below is ever driven; an animator.
package com.google.android.filament.gltfio;

public class Animator {
    public int getAnimationCount() { return 0; }
    public String getAnimationName(int index) { return ""; }
    public float getAnimationDuration(int index) { return 0f; }
    public void applyAnimation(int index, float time) { }
    public void updateBoneMatrices() { }
}
