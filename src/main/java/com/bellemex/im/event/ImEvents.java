package com.bellemex.im.event;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Thread-safe fan-out for {@link ImEvent}s. Not persistent — an event is
 * delivered to currently-subscribed observers and then forgotten.
 *
 * <p>Observers are dispatched on the main thread by default. Pass a custom
 * {@link Executor} via the second constructor to override.
 */
public final class ImEvents {

    public interface Observer {
        void onEvent(ImEvent event);
    }

    private final CopyOnWriteArrayList<Observer> observers = new CopyOnWriteArrayList<>();
    private final Executor dispatcher;

    public ImEvents() {
        Handler handler = new Handler(Looper.getMainLooper());
        dispatcher = handler::post;
    }
    public ImEvents(Executor dispatcher) { this.dispatcher = dispatcher; }

    /** Subscribe. Observers are removed by passing the same instance to
     *  {@link #unsubscribe}. Idempotent — duplicate registrations are no-ops. */
    public void subscribe(Observer o) {
        // Compares with equals, so an instance that is already registered is not added twice.
        observers.addIfAbsent(o);
    }

    /**
     * Subscribe + lifecycle binding. The observer auto-unsubscribes when the
     * owner's lifecycle reaches {@code ON_DESTROY}.
     */
    public void subscribe(LifecycleOwner owner, Observer o) {
        subscribe(o);
        owner.getLifecycle().addObserver((LifecycleEventObserver) (src, ev) -> {
            if (ev == Lifecycle.Event.ON_DESTROY) unsubscribe(o);
        });
    }

    public void unsubscribe(Observer o) { observers.remove(o); }

    /**
     * Emit an event. Delivery runs on {@link #dispatcher} (main thread by
     * default); the caller returns immediately.
     */
    public void post(ImEvent event) {
        // The observer list is read when the task runs, not when post is called. An observer added
        // in between receives the event; one removed in between does not.
        dispatcher.execute(() -> {
            for (Observer o : observers) {
                // Only RuntimeException is caught, so an Error still ends delivery for this event.
                try { o.onEvent(event); }
                catch (RuntimeException e) {
                    // One failing observer must not stop delivery to the others.
                    Log.e("ImEvents",
                            "observer threw for " + event.getClass().getSimpleName(),
                            e);
                }
            }
        });
    }

}
