/*
 * Holds this device's authorisation application as it is returned, with status code, device id and
 * applicant's explanation, readable only through getters.
 */
package com.e3d.e3dplayer.bean;

/**
 * This device's authorisation application: status 0 = under review.
 */
public class ApplyInfoBean {
    private int status;
    private String deviceId;
    private String applyExplain;

    public int getStatus() {
        return status;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getApplyExplain() {
        return applyExplain;
    }
}
