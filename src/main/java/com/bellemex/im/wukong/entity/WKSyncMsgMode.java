package com.bellemex.im.wukong.entity;

/** READ: the app reads messages itself; WRITE: the SDK hands each received message to the listeners. */
public enum WKSyncMsgMode {
    READ,
    WRITE
}
