/*
 * Holds one friend request; Gson reads the JSON key requestId into id.
 */
package com.bellemex.im.model;

import com.google.gson.annotations.SerializedName;

/** 好友请求 */
public class FriendRequest {
    @SerializedName("requestId")
    public long id;
    @SerializedName("fromUid")
    public String fromUid;
    public String nickname, avatar, status, message;
}
