/*
 * Integer connection states for callbacks, numbered 0 to 6; each value must stay distinct because
 * callers compare them as plain ints.
 */
package com.bellemex.im.wukong.message.type;

/**
 * 连接状态（业务/回调用）
 */
public class WKConnectStatus {
    public static final int fail       = 0;
    public static final int success    = 1;
    public static final int kicked      = 2;
    public static final int syncMsg    = 3;
    public static final int connecting  = 4;
    public static final int noNetwork   = 5;
    public static final int syncCompleted = 6;
}
