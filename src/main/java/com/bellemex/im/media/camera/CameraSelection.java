/*
 * Holds at most one pending camera choice. begin installs a new Ticket and fails the previous one
 * as cancelled. A ticket then ends through firstFrame, fail or cancel, and only the first of these
 * counts, because finish sets done once. Finishing also clears pending when this ticket is still
 * the pending one, so a later begin or close does not cancel a ticket that has already finished.
 */
package com.bellemex.im.media.camera;

import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.core.ImRequest;

import java.util.concurrent.Executor;

/**
 * Reports the outcome of one camera choice: success on the first frame, or the failure. A newer
 * choice cancels the pending one. Callbacks run on the executor, at most once per ticket.
 */
public final class CameraSelection {

    private final Executor executor;
    /**
     * Guarded by this selection's monitor; null when no choice is waiting.
     */
    private Ticket pending;

    public CameraSelection(Executor executor) {
        this.executor = executor;
    }

    public synchronized Ticket begin(CameraSource source, ImCallback<CameraSource> callback) {
        Ticket previous = pending;
        // The new ticket is installed before the old one fails, so the old ticket's finish sees
        // that pending is no longer itself and leaves the new ticket in place.
        pending = new Ticket(source, callback);
        // If the previous ticket already finished, its fail does nothing, because finish returns
        // false.
        if (previous != null) previous.fail(new ImException(ImException.CODE_CANCELLED, "camera selection superseded"));
        return pending;
    }

    /** Capture stopped: the pending choice fails as cancelled. */
    public synchronized void close() {
        Ticket previous = pending;
        pending = null;
        if (previous != null) previous.fail(new ImException(ImException.CODE_CANCELLED, "camera capture stopped"));
    }

    public final class Ticket implements ImRequest {
        private final CameraSource source;
        private final ImCallback<CameraSource> callback;
        private boolean done;

        Ticket(CameraSource source, ImCallback<CameraSource> callback) {
            this.source = source;
            this.callback = callback;
        }

        public void firstFrame() {
            // finish runs even when callback is null, so the ticket is still marked done and
            // leaves pending.
            if (finish() && callback != null) executor.execute(() -> callback.onSuccess(source));
        }

        public void fail(ImException error) {
            if (finish() && callback != null) executor.execute(() -> callback.onError(error));
        }

        @Override
        public void cancel() {
            // Marks the ticket done without calling the callback at all.
            finish();
        }

        @Override
        public synchronized boolean isDone() {
            return done;
        }

        /**
         * Takes the selection monitor, then the ticket monitor. The selection monitor is
         * reentrant, so calls made from begin or close, which already hold it, still work. Only
         * the first caller gets true.
         */
        private boolean finish() {
            synchronized (CameraSelection.this) {
                if (pending == this) pending = null;
            }
            synchronized (this) {
                if (done) return false;
                done = true;
                return true;
            }
        }
    }
}
