package com.bellemex.im.wukong.msgmodel;

/** Base of decoded message payloads. */
public abstract class WKMessageContent {
    public abstract String getDisplayContent();
}
