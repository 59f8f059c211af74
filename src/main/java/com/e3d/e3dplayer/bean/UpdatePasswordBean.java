package com.e3d.e3dplayer.bean;

/**
 * Answer to a verified current password: the token that allows setting a new password.
 */
public class UpdatePasswordBean {
    private String updatePasswordToken;

    public String getUpdatePasswordToken() {
        return updatePasswordToken;
    }
}
