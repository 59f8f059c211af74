package com.e3d.e3dplayer.bean;

/**
 * Answer to a verified "forgot password" request: the token that allows setting a new password.
 */
public class ForgetPasswordBean {
    private String forgetToken;

    public String getForgetToken() {
        return forgetToken;
    }
}
