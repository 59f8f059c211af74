/*
 * Holds a user's profile as read by Gson, where imNo accepts either the imNo or the im_no key.
 */
package com.bellemex.im.model;

import com.google.gson.annotations.SerializedName;

/** 用户资料 */
public class UserProfile {
    public String uid, nickname, avatar,
                  status; // 用户状态文本
    @SerializedName(value = "imNo", alternate = {"im_no"})
    public String imNo;
    public boolean online, isGuest;

    public UserProfile() {}
    /**
     * Sets only uid and nickname; every other field keeps its default.
     */
    public UserProfile(String uid, String nickname) {
        this.uid = uid;
        this.nickname = nickname;
    }
}
