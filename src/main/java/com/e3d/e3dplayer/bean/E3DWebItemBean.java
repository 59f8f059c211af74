package com.e3d.e3dplayer.bean;

/**
 * A saved web or game address (name, url, icon), stored as JSON by WebPlaySpUtils.
 */
public class E3DWebItemBean {
    public String name;
    public String url;
    public String icon;
    public boolean enable;

    public E3DWebItemBean(String name, String url, String icon, boolean enable) {
        this.name = name;
        this.url = url;
        this.icon = icon;
        this.enable = enable;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getIcon() {
        return icon;
    }
}
