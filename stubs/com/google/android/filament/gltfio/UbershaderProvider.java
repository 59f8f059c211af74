// Stand-in for Filament's UbershaderProvider (com.google.android.filament.gltfio), which no registry serves. Filament is a GPU renderer this
// host cannot run: Engine.create refuses, so nothing below is ever driven; a material provider.
package com.google.android.filament.gltfio;

import com.google.android.filament.Engine;

public class UbershaderProvider {
    public UbershaderProvider(Engine engine) { }
    public void destroy() { }
}
