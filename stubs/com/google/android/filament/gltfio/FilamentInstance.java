// Stand-in for Filament's FilamentInstance (com.google.android.filament.gltfio), which no registry serves. Filament is a GPU renderer this
// host cannot run: Engine.create refuses, so nothing below is ever driven; an asset instance.
package com.google.android.filament.gltfio;

public class FilamentInstance {
    public Animator getAnimator() { return null; }
}
