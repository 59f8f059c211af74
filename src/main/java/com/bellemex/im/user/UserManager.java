/*
 * Wraps profile requests as calls on the shared REST client, passing the caller's callback
 * straight to enqueue, and only the empty-update check runs locally.
 */
package com.bellemex.im.user;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.model.UserProfile;
import com.bellemex.im.rest.ApiDtos;
import com.bellemex.im.rest.ImRestClient;

/**
 * 用户管理：查询/修改自己与他人资料。
 */
public final class UserManager {

    private final ImRestClient rest;

    public UserManager(ImRestClient rest) {
        this.rest = rest;
    }

    /** 拉取当前登录用户资料。 */
    public void me(@NonNull ImCallback<UserProfile> cb) {
        rest.enqueue(rest.api().userMe(), cb);
    }

    /** 查询任意用户。 */
    public void get(@NonNull String uid, @NonNull ImCallback<UserProfile> cb) {
        rest.enqueue(rest.api().userProfile(uid), cb);
    }

    /**
     * 修改个人资料。两个字段都为 null 时直接以 {@link ImException} 回调，不发请求。
     */
    public void update(@Nullable String nickname, @Nullable String avatarUrl,
                       @NonNull ImCallback<UserProfile> cb) {
        // One field is enough: a set nickname with a null avatarUrl still sends a request carrying
        // the null avatar. Only when both are null does the callback get the error locally, and
        // the method returns without a network call.
        if (nickname == null && avatarUrl == null) {
            cb.onError(new ImException(7,
                    "nickname 和 avatar 不能同时为空"));
            return;
        }
        rest.enqueue(rest.api().updateProfile(
                new ApiDtos.UpdateProfileReq(nickname, avatarUrl)), cb);
    }
}
