/*
 * Holds one chat message both for display and for sending, with optional fields that each
 * MessageType fills differently. Static factories set the fields for each type and stamp timestamp
 * with the current time in milliseconds. The plain factories address a single-chat peer, and the
 * channel factories put the channel id in both toUid and channelId. The forward-copy methods
 * rebuild a message for another conversation through those same factories, so a copy gets a fresh
 * timestamp and the default send state instead of the source's.
 */
package com.bellemex.im.model;

/** 聊天消息（本地展示 + 发送载体） */
public class ChatMessage {
    /* 客户端发送态：DONE=完成，SENDING=发送中，FAILED=发送失败 */
    public static final int STATE_DONE = 0;
    public static final int STATE_SENDING = 1;
    public static final int STATE_FAILED = 2;

    public String clientMsgId;      // 客户端消息 ID
    public String fromUid;
    public String toUid;            // 接收方 uid 或频道 ID
    public MessageType type = MessageType.TEXT;
    public String text;
    public String url;              // 媒体文件URL
    public long durationMs;         // 视频/语音时长
    public String coverUrl;         // 视频封面URL
    public String filename;         // 文件名
    /**
     * timestamp is in milliseconds here, unlike Conversation.timestamp, which is in seconds.
     */
    public long size, timestamp;
    /**
     * Single-chat factories leave this at 1, channel factories copy the caller's value, and
     * callLog never sets it.
     */
    public int channelType = 1;     // 1=单聊 2=群聊
    public long seq;                // 会话内序号
    public int uploadPercent;       // 媒体上传进度
    public int width, height;
    public boolean read;            // 是否已读
    /**
     * Defaults to STATE_DONE, so a message built by any factory is not marked as sending until the
     * caller sets it.
     */
    public int sendState = STATE_DONE;
    public String localPath;        // 本地文件路径
    public boolean revoked;         // 消息已撤回

    public boolean outgoing;
    public String channelId;
    public String groupId;          // 群消息的群 ID；单聊为 null

    /** 通话记录状态 */
    public String callStatus;
    /**
     * In seconds, as passed to callLog, unlike durationMs.
     */
    public int callDuration;    // 通话时长

    /**
     * Leaves channelId and groupId null and channelType at 1.
     */
    public static ChatMessage text(String from, String to, String text) {
        ChatMessage m = new ChatMessage();
        m.fromUid = from; m.toUid = to; m.type = MessageType.TEXT; m.text = text;
        m.timestamp = System.currentTimeMillis();
        return m;
    }

    public static ChatMessage image(String from, String to, String url) {
        ChatMessage m = new ChatMessage();
        m.fromUid = from; m.toUid = to; m.type = MessageType.IMAGE; m.url = url;
        m.timestamp = System.currentTimeMillis();
        return m;
    }

    public static ChatMessage file(String from, String to, String url, String name, long size) {
        ChatMessage m = new ChatMessage();
        m.fromUid = from; m.toUid = to; m.type = MessageType.FILE; m.url = url;
        m.filename = name; m.size = size; m.timestamp = System.currentTimeMillis();
        return m;
    }

    public static ChatMessage video(String from, String to, String url, long durationMs, int w, int h) {
        ChatMessage m = new ChatMessage();
        m.fromUid = from; m.toUid = to; m.type = MessageType.VIDEO; m.url = url;
        m.durationMs = durationMs; m.width = w; m.height = h;
        m.timestamp = System.currentTimeMillis();
        return m;
    }

    public static ChatMessage voice(String from, String to, String url, long durationMs) {
        ChatMessage m = new ChatMessage();
        m.fromUid = from; m.toUid = to; m.type = MessageType.VOICE; m.url = url;
        m.durationMs = durationMs; m.timestamp = System.currentTimeMillis();
        return m;
    }

    /** 频道消息：toUid 与 channelId 均为频道 ID */
    public static ChatMessage channelText(String from, String channelId, int channelType, String text) {
        ChatMessage m = new ChatMessage();
        m.fromUid = from; m.toUid = channelId; m.channelId = channelId;
        m.channelType = channelType; m.type = MessageType.TEXT; m.text = text;
        m.timestamp = System.currentTimeMillis();
        return m;
    }

    public static ChatMessage channelImage(String from, String channelId, int channelType, String url) {
        ChatMessage m = new ChatMessage();
        m.fromUid = from; m.toUid = channelId; m.channelId = channelId;
        m.channelType = channelType; m.type = MessageType.IMAGE; m.url = url;
        m.timestamp = System.currentTimeMillis();
        return m;
    }

    public static ChatMessage channelFile(String from, String channelId, int channelType,
                                          String url, String name, long size) {
        ChatMessage m = new ChatMessage();
        m.fromUid = from; m.toUid = channelId; m.channelId = channelId;
        m.channelType = channelType; m.type = MessageType.FILE; m.url = url;
        m.filename = name; m.size = size; m.timestamp = System.currentTimeMillis();
        return m;
    }

    public static ChatMessage channelVideo(String from, String channelId, int channelType,
                                           String url, long durationMs, int w, int h) {
        ChatMessage m = new ChatMessage();
        m.fromUid = from; m.toUid = channelId; m.channelId = channelId;
        m.channelType = channelType; m.type = MessageType.VIDEO; m.url = url;
        m.durationMs = durationMs; m.width = w; m.height = h;
        m.timestamp = System.currentTimeMillis();
        return m;
    }

    public static ChatMessage channelVoice(String from, String channelId, int channelType,
                                           String url, long durationMs) {
        ChatMessage m = new ChatMessage();
        m.fromUid = from; m.toUid = channelId; m.channelId = channelId;
        m.channelType = channelType; m.type = MessageType.VOICE; m.url = url;
        m.durationMs = durationMs; m.timestamp = System.currentTimeMillis();
        return m;
    }

    /** 单聊转发：复制消息内容到新的会话，保留 url 引用 */
    public static ChatMessage forwardCopy(String fromUid, String toUid, ChatMessage src) {
        // Only content fields are copied; seq, read, revoked, localPath, uploadPercent and
        // sendState come from the new object's defaults. TEXT and CALL_LOG both fall to the
        // default branch, so a forwarded call log becomes a text message carrying src.text, or an
        // empty string when that is null.
        switch (src.type) {
            case IMAGE: {
                ChatMessage m = image(fromUid, toUid, src.url);
                // The image factory copies only the url, so filename, size and dimensions are
                // carried over here.
                m.filename = src.filename; m.size = src.size; m.width = src.width; m.height = src.height;
                return m;
            }
            // A null filename becomes an empty string; size is copied as is.
            case FILE: return file(fromUid, toUid, src.url, src.filename != null ? src.filename : "", src.size);
            case VIDEO: {
                ChatMessage m = video(fromUid, toUid, src.url, src.durationMs, src.width, src.height);
                // The video factory takes no cover, so coverUrl is copied separately.
                m.coverUrl = src.coverUrl;
                return m;
            }
            case VOICE: return voice(fromUid, toUid, src.url, src.durationMs);
            default: return text(fromUid, toUid, src.text != null ? src.text : "");
        }
    }

    /** 频道转发：复制消息内容到新的频道会话 */
    public static ChatMessage channelForwardCopy(String fromUid, String channelId, int channelType, ChatMessage src) {
        // Mirrors forwardCopy case by case, including the text fallback for CALL_LOG, but
        // addresses the channel and uses the caller's channelType.
        switch (src.type) {
            case IMAGE: {
                ChatMessage m = channelImage(fromUid, channelId, channelType, src.url);
                m.filename = src.filename; m.size = src.size; m.width = src.width; m.height = src.height;
                return m;
            }
            case FILE: return channelFile(fromUid, channelId, channelType, src.url,
                    src.filename != null ? src.filename : "", src.size);
            case VIDEO: {
                ChatMessage m = channelVideo(fromUid, channelId, channelType, src.url,
                        src.durationMs, src.width, src.height);
                m.coverUrl = src.coverUrl;
                return m;
            }
            case VOICE: return channelVoice(fromUid, channelId, channelType, src.url, src.durationMs);
            default: return channelText(fromUid, channelId, channelType, src.text != null ? src.text : "");
        }
    }

    /** 通话记录消息 */
    public static ChatMessage callLog(String fromUid, String channelId, String status, int durationSec) {
        // toUid gets the channel id, but channelId stays null and channelType stays 1; durationSec
        // goes into callDuration, not durationMs.
        ChatMessage m = new ChatMessage();
        m.fromUid = fromUid; m.toUid = channelId;
        m.type = MessageType.CALL_LOG; m.callStatus = status; m.callDuration = durationSec;
        m.timestamp = System.currentTimeMillis();
        return m;
    }
}
