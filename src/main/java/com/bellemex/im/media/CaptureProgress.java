/*
 * Tracks a media session's phase and publishes it to observers, with every state change and
 * delivery running as a task on the given executor. Each attempt gets a generation number from
 * begin, and callers tag later updates with it. Any task whose generation is no longer current is
 * dropped, so reports from a restarted or ended attempt are ignored. New observers are first
 * handed the current state, and each observer skips a state object it has already received.
 */
package com.bellemex.im.media;

import com.bellemex.im.core.ImException;
import com.bellemex.im.core.ImSubscription;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

final class CaptureProgress {

    private final Executor dispatcher;
    private final AtomicInteger generation = new AtomicInteger();
    private final CopyOnWriteArrayList<Binding> observers = new CopyOnWriteArrayList<>();
    /**
     * Volatile so state() can be read from any thread while executor tasks replace it.
     */
    private volatile MediaState state = new MediaState(MediaState.Phase.IDLE, null);

    CaptureProgress(Executor dispatcher) {
        this.dispatcher = dispatcher;
    }

    MediaState state() {
        return state;
    }

    /**
     * Forced, so CONNECTING replaces even a sticky FAILED or ENDED left by the previous attempt.
     */
    int begin() {
        final int gen = generation.incrementAndGet();
        dispatch(gen, new MediaState(MediaState.Phase.CONNECTING, null), true);
        return gen;
    }

    boolean current(int gen) {
        return generation.get() == gen;
    }

    void update(int gen, MediaState.Phase phase) {
        dispatch(gen, new MediaState(phase, null), false);
    }

    void fail(int gen, String detail) {
        dispatch(gen, new MediaState(MediaState.Phase.FAILED, new ImException(5, detail)), false);
    }

    /** Terminal: starts a new generation so updates still queued for an earlier one are dropped. */
    void end() {
        dispatch(generation.incrementAndGet(), new MediaState(MediaState.Phase.ENDED, null), true);
    }

    ImSubscription observe(MediaObserver observer) {
        Binding binding = new Binding(observer);
        observers.add(binding);
        // Queued on the executor rather than called inline, so it is ordered with dispatch tasks;
        // the reference check in deliver skips it if a dispatch already delivered that same
        // object.
        dispatcher.execute(() -> binding.deliver(state));
        return new ImSubscription() {
            @Override public void cancel() {
                binding.active = false;
                observers.remove(binding);
            }
            @Override public boolean isCancelled() { return !binding.active; }
        };
    }

    /**
     * FAILED and ENDED stick unless forced, and FIRST_FRAME never falls back to CONNECTED unless
     * forced. A repeat of the same phase keeps the stored state, even when forced, and only
     * reaches observers that have not yet received it.
     */
    private void dispatch(int gen, MediaState next, boolean force) {
        dispatcher.execute(() -> {
            if (!current(gen)) return;
            final MediaState previous = state;
            if (!force && (previous.phase == MediaState.Phase.FAILED
                    || previous.phase == MediaState.Phase.ENDED)) {
                return;
            }
            if (!force && previous.phase == MediaState.Phase.FIRST_FRAME
                    && next.phase == MediaState.Phase.CONNECTED) {
                return;
            }
            final MediaState shown = previous.phase == next.phase ? previous : next;
            state = shown;
            for (Binding binding : observers) {
                // Stops mid-loop once a newer generation has started, so remaining observers are
                // not handed a superseded state.
                if (!current(gen)) break;
                binding.deliver(shown);
            }
        });
    }

    private static final class Binding {
        final MediaObserver observer;
        MediaState delivered;
        volatile boolean active = true;

        Binding(MediaObserver observer) {
            this.observer = observer;
        }

        void deliver(MediaState next) {
            // Compares by reference, so a new MediaState object with an equal phase is still
            // delivered.
            if (active && delivered != next) {
                delivered = next;
                observer.onStateChanged(next);
            }
        }
    }
}
