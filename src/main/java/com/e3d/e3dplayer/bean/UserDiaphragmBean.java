package com.e3d.e3dplayer.bean;

import java.io.Serializable;

/**
 * A lens film (diaphragm) activated on the user's account, and the device it is bound to.
 */
public class UserDiaphragmBean implements Serializable {
    private String id;
    private String diaphragmId;
    private String diaphragmSn;
    private String deviceName;
    private String deviceModel;

    public String getId() {
        return id;
    }

    public String getDiaphragmId() {
        return diaphragmId;
    }

    public String getDiaphragmSn() {
        return diaphragmSn;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceModel() {
        return deviceModel;
    }
}
