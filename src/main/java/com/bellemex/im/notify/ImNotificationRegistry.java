/*
 * Tracks which aggregation keys have a live notification and when each key was marked ended. Every
 * method is synchronized on the instance. Cancellation goes to the injected Canceller with the id
 * from ImNotificationIds.
 */
package com.bellemex.im.notify;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 通知聚合 key 注册表(纯 JVM,无 Android)。
 *
 * <p>追踪每条已发通知的聚合 key(active);记录终止时间(endedAt),
 * 供判定过期用。线程安全(所有操作同步)。
 */
public final class ImNotificationRegistry {

    public interface Canceller { void cancel(int notificationId); }

    private final Set<String> active = new HashSet<>();
    private final Map<String, Long> endedAt = new HashMap<>();
    private final Canceller canceller;

    public ImNotificationRegistry(Canceller canceller) {
        this.canceller = canceller;
    }

    public synchronized void track(String aggKey) { active.add(aggKey); }

    public synchronized boolean isTracked(String aggKey) { return active.contains(aggKey); }

    /** 取消聚合 key 对应通知并移除;未追踪则空操作。 */
    public synchronized void cancelByKey(String aggKey) {
        // Calls the canceller only when the key was tracked, so a repeated cancel does nothing.
        if (active.remove(aggKey)) canceller.cancel(ImNotificationIds.idOf(aggKey));
    }

    /** 记录终止(保留最大值,乱序不回退)。 */
    public synchronized void markEnded(String aggKey, long atMillis) {
        Long prev = endedAt.get(aggKey);
        // Keeps the largest time: markEnded(k, 200) then markEnded(k, 150) leaves 200.
        if (prev == null || atMillis > prev) endedAt.put(aggKey, atMillis);
    }

    /** 是否过期:存在终止记录且 now <= endedAt 视为过期。 */
    public synchronized boolean isStale(String aggKey, long nowMillis) {
        Long ended = endedAt.get(aggKey);
        // With endedAt 200, now 150 or 200 gives true and now 201 gives false; a key never marked
        // gives false.
        return ended != null && nowMillis <= ended;
    }
}
