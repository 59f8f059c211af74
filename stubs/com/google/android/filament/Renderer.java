// Stand-in for Filament's Renderer (com.google.android.filament), which no registry serves. Filament is a GPU renderer this
// host cannot run: Engine.create refuses, so nothing below is ever driven; a renderer that draws nothing.
package com.google.android.filament;

public class Renderer {
    public static class ClearOptions {
        public double[] clearColor = new double[4];
        public boolean clear;
        public boolean discard = true;
    }

    public void setClearOptions(ClearOptions options) { }
    public boolean beginFrame(SwapChain swapChain, long frameTimeNanos) { return false; }
    public void render(View view) { }
    public void endFrame() { }
}
