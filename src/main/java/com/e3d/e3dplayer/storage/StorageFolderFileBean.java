/*
 * Describes one picker row. Everything is fixed at construction except select and add, which are
 * the only mutable state and can be toggled in place. add is not a constructor argument and starts
 * false.
 */
package com.e3d.e3dplayer.storage;

/**
 * A row of the file picker: a folder (type 3, or 0 for the added root rows) or a media file
 * (type 1 image, 2 video) with its extension and size.
 */
public class StorageFolderFileBean {
    private final String path;
    private final String name;
    private final String displayName;
    private final String fileType;
    private final long size;
    private final int type;
    private final boolean folder;
    /**
     * Set by the constructor and changed afterwards only through setSelect.
     */
    private boolean select;
    private final boolean root;
    /**
     * Starts false; only setAdd changes it.
     */
    private boolean add;

    /**
     * Takes nine arguments in field order; add is left out of them.
     */
    public StorageFolderFileBean(String path, String name, String displayName, String fileType, long size, int type, boolean folder, boolean select, boolean root) {
        this.path = path;
        this.name = name;
        this.displayName = displayName;
        this.fileType = fileType;
        this.size = size;
        this.type = type;
        this.folder = folder;
        this.select = select;
        this.root = root;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFileType() {
        return fileType;
    }

    public long getSize() {
        return size;
    }

    public int getType() {
        return type;
    }

    public boolean isFolder() {
        return folder;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public boolean isRoot() {
        return root;
    }

    public boolean isAdd() {
        return add;
    }

    public void setAdd(boolean add) {
        this.add = add;
    }
}
