// Stand-in for Filament's Skybox (com.google.android.filament), which no registry serves. Filament is a GPU renderer this
// host cannot run: Engine.create refuses, so nothing below is ever driven; a skybox.
package com.google.android.filament;

public class Skybox {
    public static class Builder {
        public Builder color(float r, float g, float b, float a) { return this; }
        public Skybox build(Engine engine) { return new Skybox(); }
    }
}
