/*
 * Tracks requests that wait for an IM connection under the current identity and completes each at
 * most once. request() stamps a Pending with the current identity and generation, then begin()
 * runs the optional Start, arms a timeout and calls check(), which compares the Source's state and
 * uid with that stamp. identityChanged() and invalidate() bump the generation and fail older
 * requests. Shared fields are guarded by this object's monitor, and callbacks are posted through
 * the Scheduler outside it.
 */
package com.bellemex.im;

import com.bellemex.im.core.ConnectionState;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.core.ImRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

final class ImConnectionCoordinator {

    /**
     * The Runnable returned by schedule is used as the cancel handle for the delayed task;
     * finish() runs it to disarm a request's timeout.
     */
    interface Scheduler {
        void execute(Runnable task);
        Runnable schedule(Runnable task, long delayMs);
    }

    interface Source {
        String uid();
        ConnectionState state();
    }

    /**
     * An ImException thrown here is passed to the callback unchanged, an IllegalArgumentException
     * becomes code 7 and any other RuntimeException becomes code 99.
     */
    interface Start {
        void run() throws ImException;
    }

    private final Scheduler scheduler;
    private final Source source;
    /**
     * Outstanding requests in creation order; a Pending stays here until it completes. The list is
     * changed only under this monitor and is copied before it is iterated outside the monitor.
     */
    private final List<Pending> requests = new ArrayList<>();
    private long generation;
    private long sequence;
    private String identity;
    /**
     * Code reported to requests found stale later: 10 after identityChanged(), and 9 or 3 after
     * invalidate(), depending on clearIdentity.
     */
    private int invalidationCode = 10;
    private Pending starting;
    private Thread startingThread;

    ImConnectionCoordinator(Scheduler scheduler, Source source) {
        this.scheduler = scheduler;
        this.source = source;
    }

    synchronized long generation() {
        return generation;
    }

    synchronized String identity() {
        return identity;
    }

    synchronized boolean isCurrent(long token, String uid) {
        return token == generation && Objects.equals(uid, identity);
    }

    /**
     * Repeating the current uid does nothing. Otherwise every outstanding request fails with code
     * 10, except when this runs on the thread executing a Start: then that request and any request
     * created after it that has not begun are re-stamped to the new uid. Example: 1 starting on
     * this thread, 2 begun elsewhere, 3 not begun; a change to uid b keeps 1 and 3 and fails 2.
     */
    void identityChanged(String uid) {
        List<Pending> toFail;
        synchronized (this) {
            if (Objects.equals(identity, uid)) return;
            identity = uid;
            generation++;
            invalidationCode = 10;
            toFail = new ArrayList<>();
            // Requests started on this thread keep running under the new identity
            boolean startingOnThis = starting != null && startingThread == Thread.currentThread();
            for (Pending pending : requests) {
                if (startingOnThis && (pending == starting
                        || !pending.begun && pending.order > starting.order)) {
                    pending.uid = uid;
                    pending.version = generation;
                } else {
                    toFail.add(pending);
                }
            }
        }
        for (Pending pending : toFail) {
            pending.finish(null, new ImException(10,
                    "IM identity changed"));
        }
    }

    /**
     * Fails every outstanding request, with code 9 and a null identity when clearIdentity is set,
     * and code 3 otherwise; the code is also stored so stale checks that race with this call
     * report the same value.
     */
    void invalidate(boolean clearIdentity) {
        List<Pending> toFail;
        synchronized (this) {
            generation++;
            invalidationCode = clearIdentity ? 9 : 3;
            if (clearIdentity) identity = null;
            toFail = new ArrayList<>(requests);
        }
        int code = clearIdentity ? 9 : 3;
        for (Pending pending : toFail) {
            pending.finish(null, new ImException(code, "IM connection stopped"));
        }
    }

    /**
     * A null callback throws before anything is registered. The stamp may hold a null identity;
     * begin() runs later on the scheduler, and the returned handle supports cancel() and isDone()
     * at any time.
     */
    ImRequest request(long timeoutMs, ImCallback<String> callback, Start start) {
        Objects.requireNonNull(callback, "callback");
        Pending pending;
        synchronized (this) {
            pending = new Pending(timeoutMs, callback, start, ++sequence);
            pending.uid = identity;
            pending.version = generation;
            requests.add(pending);
        }
        scheduler.execute(pending::begin);
        return pending;
    }

    /**
     * Requests whose Start has not returned ignore this, because check() waits for readyToCheck.
     */
    void stateChanged() {
        List<Pending> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(requests);
        }
        for (Pending pending : snapshot) pending.check();
    }

    void failed(ImException error) {
        List<Pending> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(requests);
        }
        for (Pending pending : snapshot) pending.finish(null, error);
    }

    /**
     * done is the single-completion guard: whichever of finish() or the connected delivery flips
     * it first wins, and later attempts are ignored.
     */
    private final class Pending implements ImRequest {
        private final long timeoutMs;
        private final ImCallback<String> callback;
        private final Start start;
        private final long order;
        private final AtomicBoolean done = new AtomicBoolean();
        private String uid;
        private long version;
        private boolean begun;
        /**
         * Stays false until Start returns, so earlier check() calls do nothing.
         */
        private boolean readyToCheck;
        private boolean onlineDeliveryQueued;
        private Runnable cancelTimeout;

        Pending(long timeoutMs, ImCallback<String> callback, Start start, long order) {
            this.timeoutMs = timeoutMs;
            this.callback = callback;
            this.start = start;
            this.order = order;
        }

        void begin() {
            if (done.get()) return;
            if (timeoutMs <= 0L) {
                finish(null, new ImException(7,
                        "Invalid connection timeout"));
                return;
            }
            synchronized (ImConnectionCoordinator.this) {
                if (done.get()) return;
                begun = true;
                starting = this;
                startingThread = Thread.currentThread();
            }
            try {
                if (start != null) start.run();
            } catch (ImException error) {
                finish(null, error);
                return;
            } catch (IllegalArgumentException error) {
                finish(null, new ImException(7,
                        "Invalid connection parameters"));
                return;
            } catch (RuntimeException error) {
                finish(null, new ImException(99,
                        "IM connection failed"));
                return;
            } finally {
                // starting is cleared only if it still points here, since a begin() on another
                // thread may have replaced it.
                synchronized (ImConnectionCoordinator.this) {
                    if (starting == this) {
                        starting = null;
                        startingThread = null;
                    }
                }
            }
            synchronized (ImConnectionCoordinator.this) {
                if (done.get()) return;
                readyToCheck = true;
            }
            // The uid may have been re-stamped by identityChanged() during Start; a request that
            // still has no identity fails with code 3 instead of waiting.
            if (uid == null) {
                finish(null, new ImException(3,
                        "No IM identity"));
                return;
            }
            // When the timer fires, a request with a Start that sees the Source KICKED fails with
            // code 2; every other timeout fails with code 8.
            Runnable timeout = scheduler.schedule(() -> {
                boolean kicked = start != null
                        && source.state() == ConnectionState.KICKED;
                finish(null, new ImException(
                        kicked ? 2 : 8,
                        kicked ? "IM connection kicked" : "IM connection timed out"));
            }, timeoutMs);
            // If finish() ran between schedule() and this store, it found no cancel handle, so the
            // handle is run here to disarm the timer.
            synchronized (ImConnectionCoordinator.this) {
                cancelTimeout = timeout;
                if (done.get()) timeout.run();
            }
            check();
        }

        /**
         * Requests without a Start complete here: success with uid when connected as that uid,
         * code 2 when kicked, code 3 when disconnected. Requests with a Start ignore KICKED and
         * DISCONNECTED and wait for a connection or the timeout.
         */
        void check() {
            if (done.get() || !readyToCheck) return;
            if (!isCurrent(version, uid)) {
                int code;
                synchronized (ImConnectionCoordinator.this) {
                    code = invalidationCode;
                }
                finish(null, new ImException(code, "IM identity changed"));
                return;
            }
            ConnectionState state = source.state();
            if (state == ConnectionState.CONNECTED && uid.equals(source.uid())) {
                if (start == null) {
                    finish(uid, null);
                } else {
                    deliverConnectedOperation();
                }
            } else if (state == ConnectionState.KICKED && start == null) {
                finish(null, new ImException(2,
                        "IM connection kicked"));
            } else if (state == ConnectionState.DISCONNECTED && start == null) {
                finish(null, new ImException(3,
                        "IM connection disconnected"));
            }
        }

        /**
         * The connection is checked again inside the posted task; if it dropped in between,
         * nothing completes and the request waits for the next check or its timeout. Completion,
         * removal and timeout cancel happen in one locked step before onSuccess runs.
         */
        private void deliverConnectedOperation() {
            synchronized (ImConnectionCoordinator.this) {
                if (done.get() || onlineDeliveryQueued) return;
                onlineDeliveryQueued = true;
            }
            scheduler.execute(() -> {
                ImException error = null;
                boolean success = false;
                synchronized (ImConnectionCoordinator.this) {
                    onlineDeliveryQueued = false;
                    if (done.get()) return;
                    if (!isCurrent(version, uid)) {
                        error = new ImException(invalidationCode,
                                "IM identity invalidated");
                    } else if (source.state() == ConnectionState.CONNECTED
                            && uid.equals(source.uid())) {
                        success = done.compareAndSet(false, true);
                        if (success) {
                            requests.remove(this);
                            Runnable timeoutCancel = cancelTimeout;
                            if (timeoutCancel != null) timeoutCancel.run();
                        }
                    }
                }
                if (error != null) {
                    finish(null, error);
                } else if (success) {
                    callback.onSuccess(uid);
                }
            });
        }

        /**
         * An error is delivered as it is. A success value is checked again when the callback runs:
         * it becomes the stored invalidation code if the stamp went stale, or code 3 if the Source
         * is no longer connected as uid.
         */
        void finish(String value, ImException error) {
            if (!done.compareAndSet(false, true)) return;
            synchronized (ImConnectionCoordinator.this) {
                requests.remove(this);
                Runnable timeoutCancel = cancelTimeout;
                if (timeoutCancel != null) timeoutCancel.run();
            }
            scheduler.execute(() -> {
                if (error != null) {
                    callback.onError(error);
                    return;
                }
                ImException identityError = null;
                synchronized (ImConnectionCoordinator.this) {
                    if (!isCurrent(version, uid)) {
                        identityError = new ImException(invalidationCode,
                                "IM identity invalidated");
                    }
                }
                if (identityError != null) {
                    callback.onError(identityError);
                } else if (source.state() == ConnectionState.CONNECTED
                        && uid.equals(source.uid())) {
                    callback.onSuccess(value);
                } else {
                    callback.onError(new ImException(3,
                            "IM connection disconnected"));
                }
            });
        }

        /**
         * Cancelling a request that is already done has no effect; otherwise it fails with code 9.
         */
        @Override public void cancel() {
            finish(null, new ImException(9,
                    "IM connection wait cancelled"));
        }

        @Override public boolean isDone() {
            return done.get();
        }
    }
}
