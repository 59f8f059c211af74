package com.bellemex.im.core;

/** 长连接/会话状态。 */
public enum ConnectionState {
    /** 初始状态。 */
    IDLE,
    /** 正在建立长连接。 */
    CONNECTING,
    /** 长连接就绪。 */
    CONNECTED,
    /** 连接断开，重连中。 */
    RECONNECTING,
    /** 已断开。 */
    DISCONNECTED,
    /** 被踢下线。 */
    KICKED
}
