/*
 * Holds one meeting participant as read by Gson. cameraOff and pullUrl accept either camelCase or
 * snake_case keys, while whepUrl accepts only whepUrl.
 */
package com.bellemex.im.model;

import com.google.gson.annotations.SerializedName;

public class MeetingParticipant {
    public String uid;
    public String nickname;
    /**
     * isHost is true only when role is exactly host, so the default participant role is never a
     * host.
     */
    public String role = "participant";
    @SerializedName(value = "cameraOff", alternate = {"camera_off"})
    public boolean cameraOff;
    public boolean muted;
    @SerializedName("whepUrl")
    public String whepUrl;
    @SerializedName(value = "pullUrl", alternate = {"pull_url"})
    public String pullUrl;
    public String avatar;
    /** 本地 UI 状态（不参与序列化） */
    public transient boolean speaker;
    public transient boolean handRaised;

    public boolean isHost() {
        return "host".equals(role);
    }
}
