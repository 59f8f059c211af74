// Stand-in for Filament's EntityManager (com.google.android.filament), which no registry serves. Filament is a GPU renderer this
// host cannot run: Engine.create refuses, so nothing below is ever driven; entity ids.
package com.google.android.filament;

public class EntityManager {
    private static final EntityManager INSTANCE = new EntityManager();
    private int next;

    public static EntityManager get() { return INSTANCE; }
    public synchronized int create() { return ++next; }
    public void destroy(int entity) { }
}
