// Stand-in for Filament's Scene (com.google.android.filament), which no registry serves. Filament is a GPU renderer this
// host cannot run: Engine.create refuses, so nothing below is ever driven; a scene (entity list).
package com.google.android.filament;

public class Scene {
    public void setSkybox(Skybox skybox) { }
    public void addEntity(int entity) { }
    public void addEntities(int[] entities) { }
    public void removeEntity(int entity) { }
    public void removeEntities(int[] entities) { }
}
