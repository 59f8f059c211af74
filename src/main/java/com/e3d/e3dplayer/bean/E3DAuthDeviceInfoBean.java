package com.e3d.e3dplayer.bean;

/**
 * Authorisation of this device: expireType 0 is permanent, 1 lasts until expireTime
 * ("yyyy-MM-dd HH:mm:ss"); local marks the trial record made on the device itself.
 */
public class E3DAuthDeviceInfoBean {
    private boolean local;
    private int expireType;
    private String expireTime;

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public int getExpireType() {
        return expireType;
    }

    public void setExpireType(int expireType) {
        this.expireType = expireType;
    }

    public String getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(String expireTime) {
        this.expireTime = expireTime;
    }
}
