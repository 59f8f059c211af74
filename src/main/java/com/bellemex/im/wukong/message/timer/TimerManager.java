package com.bellemex.im.wukong.message.timer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Periodic tasks by tag (TimerTasks); one daemon thread runs them all. */
public class TimerManager {
    private static final TimerManager INSTANCE = new TimerManager();

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "wk-timer");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, ScheduledFuture<?>> tasks = new ConcurrentHashMap<>();

    private TimerManager() {
    }

    public static TimerManager getInstance() {
        return INSTANCE;
    }

    /** Replaces a task already running under the same tag. */
    public synchronized void addTask(String tag, Runnable task, long delayMs, long periodMs) {
        removeTask(tag);
        tasks.put(tag, executor.scheduleAtFixedRate(() -> {
            try {
                task.run();
            } catch (RuntimeException ignored) {
                // One failing run must not cancel the schedule.
            }
        }, delayMs, periodMs, TimeUnit.MILLISECONDS));
    }

    public synchronized void removeTask(String tag) {
        ScheduledFuture<?> f = tasks.remove(tag);
        if (f != null) f.cancel(false);
    }
}
