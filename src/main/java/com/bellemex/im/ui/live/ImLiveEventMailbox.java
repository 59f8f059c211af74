/*
 * Holds actions aimed at a receiver that may not be attached yet, and runs them immediately when
 * one is present. Each queued event gets a rising sequence number. A keyed event replaces an older
 * event with the same key, while unkeyed events stay sorted by order and are capped. attach()
 * drains both stores and replays them in sequence order. It stops if clear() runs during replay,
 * and re-queues the remaining events if the receiver is detached.
 */
package com.bellemex.im.ui.live;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * 直播 UI 事件信箱。
 *
 * <p>没有 receiver 时暂存事件：带 key 的事件按 key 只保留最新一条，无 key 的事件最多保留
 * {@value #TRANSIENT_LIMIT} 条。attach 时按发送顺序重放；重放期间若被 clear() 则停止。</p>
 */
final class ImLiveEventMailbox<T> {
    private static final int TRANSIENT_LIMIT = 60;

    private static final class Event<T> {
        long order;
        String key;
        Consumer<T> action;

        Event(long order, String key, Consumer<T> action) {
            this.order = order;
            this.key = key;
            this.action = action;
        }
    }

    private final Map<String, Event<T>> durable = new LinkedHashMap<>();
    private final List<Event<T>> transientEvents = new ArrayList<>();
    private T receiver;
    private long sequence;
    private long epoch;

    void send(String key, Consumer<T> action) {
        T current = receiver;
        if (current != null) {
            action.accept(current);
            return;
        }
        // The pre-increment gives the first queued event order 1.
        enqueue(new Event<>(++sequence, key, action));
    }

    private void enqueue(Event<T> event) {
        if (event.key != null) {
            Event<T> old = durable.get(event.key);
            if (old == null || old.order < event.order) durable.put(event.key, event);
            return;
        }
        int at = transientEvents.size();
        while (at > 0 && transientEvents.get(at - 1).order > event.order) at--;
        transientEvents.add(at, event);
        // Past the cap, the smallest-order event at index 0 is dropped, e.g. a 61st queued event
        // evicts the first.
        if (transientEvents.size() > TRANSIENT_LIMIT) transientEvents.remove(0);
    }

    void attach(T target) {
        receiver = target;
        List<Event<T>> events = new ArrayList<>(durable.values());
        events.addAll(transientEvents);
        durable.clear();
        transientEvents.clear();
        events.sort(Comparator.comparingLong(event -> event.order));
        long generation = epoch;
        for (int index = 0; index < events.size(); index++) {
            Event<T> event = events.get(index);
            // epoch changes only in clear(), so an action that calls clear() ends the replay here.
            if (epoch != generation) return;
            T currentReceiver = receiver;
            if (currentReceiver == null) {
                // Re-queuing through enqueue keeps the key and order rules, so a newer same-key
                // event sent during replay is not overwritten.
                for (int rest = index; rest < events.size(); rest++) enqueue(events.get(rest));
                return;
            }
            event.action.accept(currentReceiver);
        }
    }

    void detach(T target) {
        if (receiver == target) receiver = null;
    }

    void clear() {
        epoch++;
        receiver = null;
        durable.clear();
        transientEvents.clear();
    }
}
