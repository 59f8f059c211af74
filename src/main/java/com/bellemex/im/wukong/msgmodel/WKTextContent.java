/*
 * Plain-text message payload; its display text is the stored content string as given.
 */
package com.bellemex.im.wukong.msgmodel;

public class WKTextContent extends WKMessageContent {
    public String content;

    public WKTextContent(String content) {
        this.content = content;
    }

    @Override
    public String getDisplayContent() {
        return content;
    }
}
