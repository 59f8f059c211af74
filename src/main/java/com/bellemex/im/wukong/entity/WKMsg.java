package com.bellemex.im.wukong.entity;

import com.bellemex.im.wukong.msgmodel.WKMessageContent;

public class WKMsg {
    /** Decoded payload; a WKTextContent for text, else null. */
    public WKMessageContent baseContentMsgModel;
    /** Raw payload as received. */
    public String content;
    public String fromUID;
    public String channelID;
    public byte channelType;
    /** Seconds. */
    public long timestamp;
}
