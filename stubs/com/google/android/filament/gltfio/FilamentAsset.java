// Stand-in for Filament's FilamentAsset (com.google.android.filament.gltfio), which no registry serves. Filament is a GPU renderer this
// host cannot run: Engine.create refuses, so nothing below is ever driven; a loaded glTF asset.
package com.google.android.filament.gltfio;

import com.google.android.filament.Box;

public class FilamentAsset {
    public int getRoot() { return 0; }
    public int[] getEntities() { return new int[0]; }
    public int[] getRenderableEntities() { return new int[0]; }
    public String[] getMorphTargetNames(int entity) { return new String[0]; }
    public Box getBoundingBox() { return new Box(); }
    public FilamentInstance getInstance() { return null; }
    public void releaseSourceData() { }
}
