/*
 * String reason codes for logs and diagnostics; SilentTimeout is the one LinkWatchdog passes to
 * ConnectionDiagnostics.record when it forces a reconnect after a silent link.
 */
package com.bellemex.im.wukong.message.type;

/**
 * 连接原因（日志/诊断用）
 */
public class WKConnectReason {
    public static final String NoNetwork        = "NoNetwork";
    public static final String Connecting       = "Connecting";
    public static final String ConnectSuccess   = "ConnectSuccess";
    public static final String SyncMsg         = "SyncMsg";
    public static final String ReasonAuthFail  = "ReasonAuthFail";
    public static final String ReasonConnectKick = "ReasonConnectKick";
    // 端侧静默超时：长时间未收到任何入站数据，判定链路已死
    public static final String SilentTimeout   = "SilentTimeout";
}
