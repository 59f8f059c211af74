// Stand-in for Filament's LightManager (com.google.android.filament), which no registry serves. Filament is a GPU renderer this
// host cannot run: Engine.create refuses, so nothing below is ever driven; a light builder.
package com.google.android.filament;

public class LightManager {
    public enum Type { SUN, DIRECTIONAL, POINT, FOCUSED_SPOT, SPOT }

    public static class Builder {
        public Builder(Type type) { }
        public Builder direction(float x, float y, float z) { return this; }
        public Builder color(float r, float g, float b) { return this; }
        public Builder intensity(float intensity) { return this; }
        public Builder castShadows(boolean enable) { return this; }
        public void build(Engine engine, int entity) { }
    }
}
