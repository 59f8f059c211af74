/*
 * Maps a message to list preview text by its type: media and call logs become fixed bracketed
 * labels, files append their name, and anything else shows its text.
 */
package com.bellemex.im.chat;

import com.bellemex.im.model.ChatMessage;

/**
 * 把 {@link ChatMessage} 渲染为短预览：
 * 文本原文；图 / 语音 / 视频 / 文件 / 通话给中文占位。
 */
public final class ConversationPreview {
    private ConversationPreview() {}

    public static String of(ChatMessage msg) {
        switch (msg.type) {
            case IMAGE: return "[图片]";
            case VOICE: return "[语音]";
            case VIDEO: return "[视频]";
            // A file named a.pdf gives "[文件] a.pdf"; a null or empty name gives just "[文件]".
            case FILE:  return "[文件]" + (msg.filename != null && !msg.filename.isEmpty() ? " " + msg.filename : "");
            case CALL_LOG: return "[通话]";
            default:    return msg.text != null ? msg.text : "";
        }
    }
}
