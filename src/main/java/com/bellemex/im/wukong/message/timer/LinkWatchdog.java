/*
 * Detects a dead link from the client side: a timer task runs every 25 s and asks
 * WKConnectionPolicy whether the time since the last inbound data counts as silent. If it does, it
 * logs the silence, records a SILENT_TIMEOUT diagnostic, resets the baseline and forces a
 * reconnect. onInboundData must be called for inbound traffic to keep the timestamp fresh.
 */
package com.bellemex.im.wukong.message.timer;

import com.bellemex.im.wukong.message.ConnectionDiagnostics;
import com.bellemex.im.wukong.message.WKConnection;
import com.bellemex.im.wukong.message.WKConnectionPolicy;
import com.bellemex.im.wukong.message.type.WKConnectReason;
import com.bellemex.im.wukong.utils.WKLoggerUtils;

/**
 * 链路静默探测
 * <p>
 * 检测周期：每 25s 一次
 * 是否静默由 WKConnectionPolicy.isSilent 判定
 * 达成条件后：记录诊断 → reset → 触发重连
 */
public class LinkWatchdog {
    private static final String TAG = "LinkWatchdog";

    /**
     * volatile is needed by the double-checked locking in getInstance so another thread never sees
     * a half-built instance.
     */
    private static volatile LinkWatchdog instance;

    // 最近一次收到入站数据的时间戳
    private volatile long lastInboundMs = 0L;

    private LinkWatchdog() {
    }

    public static LinkWatchdog getInstance() {
        if (instance == null) {
            synchronized (LinkWatchdog.class) {
                if (instance == null) {
                    instance = new LinkWatchdog();
                }
            }
        }
        return instance;
    }

    /** 收到入站数据时刷新时间戳 */
    public void onInboundData() {
        lastInboundMs = System.currentTimeMillis();
    }

    public long lastInboundMs() {
        return lastInboundMs;
    }

    /** 将时间基线重置为当前时间 */
    public void reset() {
        lastInboundMs = System.currentTimeMillis();
    }

    /**
     * The reset comes first so the first check, 25 s later, measures from now rather than from 0
     * or an old stamp that would look like a long silence.
     */
    public void start() {
        reset();
        TimerManager.getInstance().addTask(
                TimerTasks.LINK_WATCHDOG,
                this::check,
                25000L,
                25000L);
    }

    public void stop() {
        TimerManager.getInstance().removeTask(TimerTasks.LINK_WATCHDOG);
    }

    private void check() {
        long now = System.currentTimeMillis();
        // Read the volatile once so the silence test and the logged duration use the same value
        // even if onInboundData runs at the same time.
        long lastIn = lastInboundMs;
        if (!WKConnectionPolicy.getInstance().isSilent(lastIn, now)) {
            return;
        }
        long silentMs = now - lastIn;
        WKLoggerUtils.getInstance().e(TAG,
                "链路静默 " + silentMs + "ms,判定连接已死,触发重连");
        ConnectionDiagnostics.getInstance().record(
                now,
                "SILENT_TIMEOUT",
                WKConnectReason.SilentTimeout,
                silentMs,
                WKConnectionPolicy.getInstance().isForeground(),
                "");
        // 重置时间基线后强制重连
        reset();
        // Without the reset, the next check would still see the old stamp and reconnect again
        // before the new link had any data.
        WKConnection.getInstance().forcedReconnection();
    }
}
