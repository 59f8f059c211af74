/*
 * Maps the WeChat token JSON onto Java fields; each @SerializedName lets Gson read a snake_case
 * key such as access_token into a camelCase field.
 */
package com.e3d.e3dplayer.bean;

import com.google.gson.annotations.SerializedName;

/**
 * WeChat OAuth access-token answer (sns/oauth2/access_token and refresh_token).
 */
public class WXAccessTokenBean {
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;
    @SerializedName("openid")
    private String openid;
    /**
     * WeChat adds errmsg to a failed answer; on success the key is absent and this field stays
     * null.
     */
    @SerializedName("errmsg")
    private String errMsg;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getOpenid() {
        return openid;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
