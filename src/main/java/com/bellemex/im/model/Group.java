/*
 * Holds a group as read by Gson, and channelIdFor derives a group's channel id.
 */
package com.bellemex.im.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** 群组 */
public class Group {
    @SerializedName("groupId")
    public String groupId;
    @SerializedName("channelId")
    public String channelId;
    @SerializedName("channelType")
    public int channelType = 2;
    public String name;
    @SerializedName("ownerUid")
    public String ownerUid;
    public String avatar;
    @SerializedName("memberCount")
    public int memberCount;
    public List<GroupMember> members;

    public static String channelIdFor(String groupId) {
        // Prefixes g, so group 42 maps to channel g42; a null id gives gnull.
        return "g" + groupId;
    }
}
