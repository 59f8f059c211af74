// Stand-in for Filament's AssetLoader (com.google.android.filament.gltfio), which no registry serves. Filament is a GPU renderer this
// host cannot run: Engine.create refuses, so nothing below is ever driven; a glTF loader (parses nothing).
package com.google.android.filament.gltfio;

import com.google.android.filament.Engine;
import com.google.android.filament.EntityManager;

import java.nio.Buffer;

public class AssetLoader {
    public AssetLoader(Engine engine, UbershaderProvider materialProvider, EntityManager entityManager) { }
    public FilamentAsset createAsset(Buffer buffer) { return null; }
    public void destroyAsset(FilamentAsset asset) { }
    public void destroy() { }
}
