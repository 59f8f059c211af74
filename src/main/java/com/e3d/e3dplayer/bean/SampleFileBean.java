/*
 * Carries one downloadable sample as read from the server, with getters only, except for select,
 * the one field the app can change after reading.
 */
package com.e3d.e3dplayer.bean;

/**
 * A sample file offered by the server for download (type 1 picture, 2 video; duration in ms).
 */
public class SampleFileBean {
    private String name;
    private String playUrl;
    private String coverUrl;
    private int type;
    private long duration;
    private long size;
    private boolean isSbs;
    /**
     * Selection state kept beside the server data; it defaults to false unless the parsed data
     * sets it, and changes only through setSelect.
     */
    private boolean select;

    public String getName() {
        return name;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public int getType() {
        return type;
    }

    public long getDuration() {
        return duration;
    }

    public long getSize() {
        return size;
    }

    public boolean isSbs() {
        return isSbs;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
