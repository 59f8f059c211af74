package com.e3d.e3dplayer.storage;

/**
 * A storage volume: its root path, a name ("usb", "sd" or the system's description) and whether
 * it can be removed.
 */
public class StorageBean {
    private final String rootPath;
    private final String name;
    private final boolean removable;

    public StorageBean(String rootPath, String name, boolean removable) {
        this.rootPath = rootPath;
        this.name = name;
        this.removable = removable;
    }

    public String getRootPath() {
        return rootPath;
    }

    public String getName() {
        return name;
    }

    public boolean isRemovable() {
        return removable;
    }
}
