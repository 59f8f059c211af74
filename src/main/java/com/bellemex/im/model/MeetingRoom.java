/*
 * Holds a meeting room as read by Gson, mapping host_uid and max_participants to camelCase fields.
 */
package com.bellemex.im.model;

import com.google.gson.annotations.SerializedName;

public class MeetingRoom {
    public String id;
    public String title;
    public String mode;
    public String status;
    @SerializedName("host_uid")
    public String hostUid;
    @SerializedName("max_participants")
    public int maxParticipants = 6;
}
