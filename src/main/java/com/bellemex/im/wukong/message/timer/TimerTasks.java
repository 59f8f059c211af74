/*
 * Tags that name TimerManager tasks; LinkWatchdog adds and removes its task under LINK_WATCHDOG.
 */
package com.bellemex.im.wukong.message.timer;

/**
 * 定时器Tag 常量
 */
public class TimerTasks {

    public static final String HEARTBEAT       = "heartbeat";
    public static final String NETWORK_CHECK   = "network_check";
    public static final String LINK_WATCHDOG   = "link_watchdog";
}
