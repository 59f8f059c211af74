/*
 * Holds one user found by search as four string values, readable through getters; it has no
 * setters.
 */
package com.e3d.e3dplayer.im;

/**
 * 宿主服务 im/searchUser 返回的一行用户。
 */
public class ImSearchUser {
    private String uid;
    private String nickname;
    private String account;
    private String phone;

    public String getUid() {
        return uid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAccount() {
        return account;
    }

    public String getPhone() {
        return phone;
    }
}
