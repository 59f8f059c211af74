/*
 * Holds the WeChat profile fields the app reads; nickname, headimgurl and unionid match the JSON
 * keys as they are named, so only errmsg needs a @SerializedName to reach errMsg.
 */
package com.e3d.e3dplayer.bean;

import com.google.gson.annotations.SerializedName;

/**
 * WeChat user-info answer (sns/userinfo).
 */
public class WXUserInfoBean {
    private String nickname;
    private String headimgurl;
    private String unionid;
    @SerializedName("errmsg")
    private String errMsg;

    public String getNickname() {
        return nickname;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public String getUnionid() {
        return unionid;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
