/*
 * Holds one group member; role defaults to member, and isOwner is true only for the exact string
 * owner.
 */
package com.bellemex.im.model;

import com.google.gson.annotations.SerializedName;

/** 群成员 */
public class GroupMember {
    public String uid;
    public String nickname;
    public String role = "member";
    @SerializedName("joinedAt")
    public long joinedAt;

    public boolean isOwner() {
        return "owner".equals(role);
    }
}
