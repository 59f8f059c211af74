package com.e3d.e3dplayer.http.api;

import com.hjq.http.config.IRequestApi;

import java.io.File;

/**
 * Changes the signed-in user's profile: a new nickname, or a new avatar sent as a file (multipart).
 * Fields left null are not sent.
 */
public final class UpdateUserInfoApi implements IRequestApi {

    private String userName;
    private File avatar;

    public UpdateUserInfoApi(String userName) {
        this.userName = userName;
    }

    public UpdateUserInfoApi(File avatar) {
        this.avatar = avatar;
    }

    @Override
    public String getApi() {
        return "user/updateInfo";
    }
}
