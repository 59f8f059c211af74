/*
 * Keeps an in-memory list of call-log messages and a missed-call counter, and pushes the current
 * count to every registered Listener after each add and after any clear that actually changed the
 * count. recent() returns a copy, so later adds do not show up in a list that was already handed
 * out.
 */
package com.bellemex.im.chat;

import com.bellemex.im.model.ChatMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 音视频呼叫的轻量呼叫记录与未接未读数存储。不渲染 UI——只保存记录，
 * 并维护一枚可清零的未接计数。
 */
public class CallLogStore {

    public interface Listener {
        void onChanged(int missedCount);
    }

    private final List<ChatMessage> logs = new ArrayList<>();
    private int missed;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    /** 追加一条呼叫记录；{@code isMissed} 为 true 时累加未接未读数。 */
    public void add(ChatMessage log, boolean isMissed) {
        logs.add(log);
        // Every add notifies listeners, even when the counter stays the same.
        if (isMissed) missed++;
        notifyChanged();
    }

    public int missedCount() { return missed; }

    /** 清未接未读数；不删记录。 */
    public void clearMissed() {
        if (missed != 0) { missed = 0; notifyChanged(); }
    }

    /** 呼叫记录的只读快照。 */
    public List<ChatMessage> recent() { return Collections.unmodifiableList(new ArrayList<>(logs)); }

    public void addListener(Listener l) { listeners.addIfAbsent(l); }

    public void removeListener(Listener l) { listeners.remove(l); }

    private void notifyChanged() {
        for (Listener l : listeners) l.onChanged(missed);
    }
}
