// Stand-in for Filament's View (com.google.android.filament), which no registry serves. Filament is a GPU renderer this
// host cannot run: Engine.create refuses, so nothing below is ever driven; a view's settings.
package com.google.android.filament;

public class View {
    public enum AntiAliasing { NONE, FXAA }

    public void setScene(Scene scene) { }
    public void setCamera(Camera camera) { }
    public void setViewport(Viewport viewport) { }
    public void setPostProcessingEnabled(boolean enabled) { }
    public void setAntiAliasing(AntiAliasing antiAliasing) { }
    public void setShadowingEnabled(boolean enabled) { }
    public void setFrustumCullingEnabled(boolean enabled) { }
}
