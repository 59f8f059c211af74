package com.pelvevik.base.utitls;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Background executors: one single thread for database work (so writes keep their order) and a
 * pool for everything else; each task starts after the given delay in milliseconds.
 */
public class ThreadTask {

    private static volatile ThreadTask instance;
    private final ScheduledExecutorService dbExecutor = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService otherExecutor = Executors.newScheduledThreadPool(4);

    public static ThreadTask getInstance() {
        if (instance == null) {
            synchronized (ThreadTask.class) {
                if (instance == null) {
                    instance = new ThreadTask();
                }
            }
        }
        return instance;
    }

    public void executorDBThread(Runnable runnable, long delay) {
        dbExecutor.schedule(runnable, delay, TimeUnit.MILLISECONDS);
    }

    public void executorOtherThread(Runnable runnable, long delay) {
        otherExecutor.schedule(runnable, delay, TimeUnit.MILLISECONDS);
    }
}
