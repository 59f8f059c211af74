package com.e3d.e3dplayer.bean;

/**
 * A device model allowed to play 3D without further authorisation.
 */
public class PermitModelBean {
    private String deviceModel;

    public String getDeviceModel() {
        return deviceModel;
    }
}
