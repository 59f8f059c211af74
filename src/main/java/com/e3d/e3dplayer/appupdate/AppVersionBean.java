package com.e3d.e3dplayer.appupdate;

/**
 * Answer of the version check: update tells whether a newer version exists; updateType 1 means
 * the APK at updateUrl is downloaded inside the app.
 */
public class AppVersionBean {
    private boolean update;
    private int updateType;
    private String updateUrl;
    private int versionCode;
    private String content;

    public boolean getUpdate() {
        return update;
    }

    public int getUpdateType() {
        return updateType;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getContent() {
        return content;
    }
}
