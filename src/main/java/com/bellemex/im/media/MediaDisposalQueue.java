package com.bellemex.im.media;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Disposes native media objects (PeerConnections) off the main thread, one at a time, in order. */
final class MediaDisposalQueue {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "media-dispose");
        t.setDaemon(true);
        return t;
    });

    void execute(Runnable task) {
        executor.execute(task);
    }

    /** Blocks until every task queued so far has run. */
    void awaitPending() {
        Future<?> marker = executor.submit(() -> { });
        try {
            marker.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception ignored) {
            // The marker itself cannot fail.
        }
    }
}
