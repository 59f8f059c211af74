/*
 * Lists the message kinds that ChatMessage factories assign to its type field.
 */
package com.bellemex.im.model;

/** 消息类型 */
public enum MessageType {
    TEXT, IMAGE, FILE, VIDEO, VOICE, CALL_LOG
}
