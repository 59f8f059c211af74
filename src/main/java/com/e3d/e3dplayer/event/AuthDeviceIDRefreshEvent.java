/*
 * Holds the E3DAuthDeviceInfoBean handed to its constructor. Callers can read it back through the
 * getter or replace it through the setter.
 */
package com.e3d.e3dplayer.event;

import com.e3d.e3dplayer.bean.E3DAuthDeviceInfoBean;

public class AuthDeviceIDRefreshEvent {
    private E3DAuthDeviceInfoBean deviceInfoBean;
    public AuthDeviceIDRefreshEvent(E3DAuthDeviceInfoBean deviceInfoBean){
        this.deviceInfoBean = deviceInfoBean;
    }

    public E3DAuthDeviceInfoBean getDeviceInfoBean() {
        return deviceInfoBean;
    }

    public void setDeviceInfoBean(E3DAuthDeviceInfoBean deviceInfoBean) {
        this.deviceInfoBean = deviceInfoBean;
    }
}
