/*
 * Holds one conversation-list row for both single and group chats. Gson fills the persisted
 * fields, while the transient name, preview and previewTime are set at runtime and never
 * serialized.
 */
package com.bellemex.im.model;

import com.google.gson.annotations.SerializedName;

/** 会话列表项（单聊/群聊统一） */
public class Conversation {
    public int channelType;
    public String channelId;
    public transient String name;            // 运行时填充：对方昵称 / 群名
    public int unread;
    public transient String preview;         // 运行时填充
    public transient long previewTime;
    @SerializedName("lastMsgSeq")
    public long lastMsgSeq;
    public long timestamp;       // 最新消息时间（秒）

    /**
     * Channel type 2 is a group and 1 is a single chat, the value peerUid checks.
     */
    public boolean isGroup() {
        return channelType == 2;
    }

    /** 单聊时返回对端 uid，否则返回 null */
    public String peerUid() {
        return channelType == 1 ? channelId : null;
    }

    /**
     * Prefers previewTime in milliseconds; otherwise converts timestamp from seconds, so 12
     * becomes 12000, and 0 or less yields 0.
     */
    public long timeMillis() {
        if (previewTime > 0) return previewTime;
        return timestamp > 0 ? timestamp * 1000L : 0L;
    }
}
