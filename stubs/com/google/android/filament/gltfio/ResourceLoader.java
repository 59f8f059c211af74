// Stand-in for Filament's ResourceLoader (com.google.android.filament.gltfio), which no registry serves. Filament is a GPU renderer this
// host cannot run: Engine.create refuses, so nothing below is ever driven; a glTF resource loader.
package com.google.android.filament.gltfio;

import com.google.android.filament.Engine;

public class ResourceLoader {
    public ResourceLoader(Engine engine, boolean normalizeSkinningWeights) { }
    public ResourceLoader loadResources(FilamentAsset asset) { return this; }
    public void destroy() { }
}
