/*
 * Keeps a shared, bounded log of IM connection events for diagnostics. markConnected stores the
 * connect time and logs a CONNECTED entry. record logs any other event, with an online time
 * measured from that stored time. Every entry goes through add, which keeps only the newest 50.
 * snapshot copies the log, toReadableText renders one line per entry, and clear empties the log
 * and forgets the connect time. All public methods synchronize on the single instance.
 */
package com.bellemex.im.wukong.message;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

public final class ConnectionDiagnostics {

    public static final String EVENT_DISCONNECTED = "DISCONNECTED";
    public static final String EVENT_RECONNECT_ATTEMPT = "RECONNECT_ATTEMPT";
    public static final String EVENT_CONNECTED = "CONNECTED";
    public static final String EVENT_KICKED = "KICKED";
    public static final String EVENT_AUTH_FAIL = "AUTH_FAIL";
    public static final String EVENT_SILENT_TIMEOUT = "SILENT_TIMEOUT";

    /**
     * Once the log holds more than this many entries, the oldest are dropped.
     */
    private static final int MAX_RECORDS = 50;
    private static final ConnectionDiagnostics INSTANCE = new ConnectionDiagnostics();

    public static ConnectionDiagnostics getInstance() {
        return INSTANCE;
    }

    private final Deque<Record> records = new ArrayDeque<>();
    /**
     * Zero until the first markConnected and again after clear; recording a disconnect does not
     * reset it.
     */
    private long connectedAtMs;

    private ConnectionDiagnostics() {
    }

    public synchronized void markConnected(long nowMs, boolean foreground, String network) {
        connectedAtMs = nowMs;
        add(new Record(nowMs, EVENT_CONNECTED, "ConnectSuccess", 0L, 0L, foreground, network));
    }

    public synchronized void record(long nowMs,
                                    String event,
                                    String reason,
                                    long silentDurationMs,
                                    boolean foreground,
                                    String network) {
        // With connectedAtMs 10_000 and nowMs 13_500, the entry gets 3_500; with no connection
        // since start or clear, it gets 0.
        long onlineDurationMs = connectedAtMs > 0L ? nowMs - connectedAtMs : 0L;
        add(new Record(nowMs, event, reason, onlineDurationMs, silentDurationMs, foreground, network));
    }

    /**
     * Not synchronized itself; both callers already hold the instance lock. Appending the 51st
     * entry removes exactly the oldest one.
     */
    private void add(Record record) {
        records.addLast(record);
        while (records.size() > MAX_RECORDS) {
            records.removeFirst();
        }
    }

    public synchronized List<Record> snapshot() {
        // Returns a copy, so callers can iterate without holding the lock or seeing later changes.
        return new ArrayList<>(records);
    }

    public synchronized void clear() {
        records.clear();
        connectedAtMs = 0L;
    }

    public synchronized String toReadableText() {
        // Shows only the time of day to the millisecond, so entries from different days look
        // alike.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
        StringBuilder builder = new StringBuilder();
        builder.append("=== IM 连接诊断(最近 ").append(records.size()).append(" 条)===\n");
        // An empty log still yields the header with a count of 0, followed by a placeholder line.
        if (records.isEmpty()) {
            builder.append("(暂无记录)\n");
            return builder.toString();
        }
        for (Record record : records) {
            builder.append(format.format(new Date(record.timestampMs)))
                    .append(' ')
                    .append(record.event)
                    .append(" reason=")
                    .append(record.reason)
                    .append(" 在线=")
                    .append(record.onlineDurationMs)
                    .append("ms");
            // The silent time is printed only when positive; CONNECTED entries always store 0.
            if (record.silentDurationMs > 0L) {
                builder.append(" 静默=").append(record.silentDurationMs).append("ms");
            }
            builder.append(' ')
                    .append(record.foreground ? "前台" : "后台")
                    .append(' ')
                    .append(record.network)
                    .append('\n');
        }
        return builder.toString();
    }

    /**
     * Immutable event entry; a null network is stored as an empty string so that field never
     * renders as null.
     */
    public static final class Record {
        public final long timestampMs;
        public final String event;
        public final String reason;
        public final long onlineDurationMs;
        public final long silentDurationMs;
        public final boolean foreground;
        public final String network;

        Record(long timestampMs,
               String event,
               String reason,
               long onlineDurationMs,
               long silentDurationMs,
               boolean foreground,
               String network) {
            this.timestampMs = timestampMs;
            this.event = event;
            this.reason = reason;
            this.onlineDurationMs = onlineDurationMs;
            this.silentDurationMs = silentDurationMs;
            this.foreground = foreground;
            this.network = network == null ? "" : network;
        }
    }
}
