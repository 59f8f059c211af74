/*
 * Holds a live room as read by Gson, with snake_case JSON keys such as host_uid and viewer_count
 * mapped to camelCase fields.
 */
package com.bellemex.im.model;

import com.google.gson.annotations.SerializedName;

public class LiveRoom {
    public String id;
    public String title;
    public String status;
    @SerializedName("host_uid")
    public String hostUid;
    @SerializedName("host_nickname")
    public String hostNickname;
    public String mode;
    public String visibility;
    @SerializedName("source_format")
    public String sourceFormat;
    @SerializedName("viewer_count")
    public int viewerCount;
}
