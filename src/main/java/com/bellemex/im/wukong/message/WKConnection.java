/*
 * Owns the single client link to the IM server, with its state guarded by the instance lock.
 * connect(), forcedReconnection() and onForegroundChanged() bump the generation and schedule
 * open() on the IO thread; open() fetches the address, connects, writes the login and starts
 * readLoop(), which passes each packet to handle(). A successful CONNACK marks the link connected
 * and starts the heartbeat and the watchdog. Read or write failures go to onLost(), which
 * schedules a backoff retry while wanted holds, and server refusals go to refused(), which stops
 * retrying. Every callback compares the generation it captured with the current one before acting.
 */
package com.bellemex.im.wukong.message;

import com.bellemex.im.wukong.WKIM;
import com.bellemex.im.wukong.WKIMApplication;
import com.bellemex.im.wukong.WKPacketCodec;
import com.bellemex.im.wukong.entity.WKCMD;
import com.bellemex.im.wukong.entity.WKMsg;
import com.bellemex.im.wukong.message.timer.LinkWatchdog;
import com.bellemex.im.wukong.message.timer.TimerManager;
import com.bellemex.im.wukong.message.timer.TimerTasks;
import com.bellemex.im.wukong.message.type.WKConnectReason;
import com.bellemex.im.wukong.message.type.WKConnectStatus;
import com.bellemex.im.wukong.message.type.WKMsgType;
import com.bellemex.im.wukong.message.type.WKSendMsgResult;
import com.bellemex.im.wukong.msgmodel.WKTextContent;
import com.bellemex.im.wukong.utils.WKLoggerUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The TCP link to the IM server (framing in {@link WKPacketCodec}). Connects, logs in with CONNECT,
 * keeps the link alive with PING every 25 s, and reconnects with the backoff of
 * {@link WKConnectionPolicy} until disconnect() or a refusal (auth failure, kick).
 * Socket work runs on one IO thread and one reader thread per socket; each connect, loss or
 * disconnect starts a new generation so callbacks of an older socket are dropped.
 */
public class WKConnection {
    private static final String TAG = "WKConnection";
    /**
     * Upper bound for the TCP connect in open(). A timeout there is an IOException, so it takes
     * the onLost() retry path.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final WKConnection INSTANCE = new WKConnection();

    /**
     * All connection attempts and all packet writes, including the login, heartbeat pings and
     * acks, are queued on this one thread. Writes therefore never interleave on the stream, and
     * opens run one at a time.
     */
    private final ScheduledExecutorService io = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "wk-io");
        t.setDaemon(true);
        return t;
    });
    /**
     * Numbers outgoing SEND packets. It is never reset, so numbering continues across reconnects.
     */
    private final AtomicLong clientSeq = new AtomicLong();

    /**
     * Bumped by connect, forced reconnect, foreground retry, disconnect, loss and refusal. Work
     * tagged with an older value is ignored, which keeps a late callback from a closed socket away
     * from the new one.
     */
    private int generation;
    /** True from connect() until disconnect() or a refusal by the server. */
    private boolean wanted;
    /**
     * True only between a successful CONNACK and the next closeSocket(). send() drops packets
     * while it is false, even after the TCP connect and the login write.
     */
    private boolean connected;
    /**
     * Counts consecutive failed attempts and feeds the backoff delay. It is reset to 0 on connect,
     * forced reconnect, foreground retry and CONNACK success.
     */
    private int attempt;
    /**
     * Null from closeSocket() until the next successful TCP connect. onForegroundChanged() reads
     * null as a link waiting for a retry.
     */
    private Socket socket;
    private OutputStream out;

    private WKConnection() {
    }

    public static WKConnection getInstance() {
        return INSTANCE;
    }

    public synchronized void connect() {
        // Resetting attempt gives the first failure after an explicit connect the backoff for
        // attempt 1. Closing the socket and bumping the generation turns any pending open() or
        // live reader of the old socket into a no-op.
        wanted = true;
        attempt = 0;
        closeSocket();
        schedule(++generation, 0L);
    }

    public synchronized void disconnect(boolean isLogout) {
        // Clearing wanted first means no later onLost() can schedule a retry. The disconnect event
        // is recorded only if the link had been acknowledged.
        wanted = false;
        generation++;
        if (connected) record(ConnectionDiagnostics.EVENT_DISCONNECTED, isLogout ? "Logout" : "Disconnect");
        closeSocket();
    }

    /** Drops the current socket and connects again at once (the link watchdog found it silent). */
    public synchronized void forcedReconnection() {
        // A watchdog firing after disconnect() or a refusal must not revive the link.
        if (!wanted) return;
        closeSocket();
        attempt = 0;
        record(ConnectionDiagnostics.EVENT_RECONNECT_ATTEMPT, WKConnectReason.SilentTimeout);
        schedule(++generation, 0L);
    }

    public synchronized void onForegroundChanged(boolean foreground) {
        WKConnectionPolicy.getInstance().setForeground(foreground);
        // Back in the foreground, a link waiting out a long background backoff retries now.
        if (foreground && wanted && socket == null) {
            // socket is also null while an open() is already queued. The new generation makes that
            // earlier open() return without connecting, so only one attempt runs.
            attempt = 0;
            schedule(++generation, 0L);
        }
    }

    public void sendMessage(String content, String channelId, byte channelType) {
        // clientSeq and a random clientMsgNo identify this send, and handle() logs a refused
        // SENDACK by its clientSeq field. The packet is only queued, so this returns before any
        // network work, and a failure shows only in the log.
        JsonObject body = new JsonObject();
        body.addProperty("clientSeq", clientSeq.incrementAndGet());
        body.addProperty("clientMsgNo", UUID.randomUUID().toString());
        body.addProperty("channelId", channelId);
        body.addProperty("channelType", channelType);
        body.addProperty("payload", content);
        send(WKMsgType.SEND, body);
    }

    private void send(short type, JsonObject body) {
        // Takes a snapshot of the generation and the stream under the lock, then writes outside
        // it, so a blocking write does not hold up connect or disconnect. A write error is
        // reported against the snapshotted generation, so it cannot tear down a newer link.
        io.execute(() -> {
            int gen;
            OutputStream target;
            synchronized (this) {
                gen = generation;
                target = connected ? out : null;
            }
            // Packets are dropped, not buffered, while no acknowledged link exists. Pings and acks
            // queued around a reconnect are lost as well.
            if (target == null) {
                WKLoggerUtils.getInstance().e(TAG, "not connected, packet " + type + " dropped");
                return;
            }
            try {
                WKPacketCodec.write(target, type, body);
            } catch (IOException e) {
                onLost(gen, "write: " + e.getMessage());
            }
        });
    }

    private void schedule(int gen, long delayMs) {
        io.schedule(() -> open(gen), delayMs, TimeUnit.MILLISECONDS);
    }

    private void open(int gen) {
        synchronized (this) {
            // Runs on the IO thread. It stops here if a newer generation superseded this attempt
            // or the link is no longer wanted.
            if (gen != generation || !wanted) return;
        }
        status(WKConnectStatus.connecting, WKConnectReason.Connecting);
        String[] host = new String[1];
        int[] port = new int[1];
        // The address listener must call back before getIpAndPort() returns. The one-element
        // arrays carry the values out of the lambda, and an answer that arrives later is not seen.
        WKIM.getInstance().getConnectionManager().getIpAndPort((ip, p) -> {
            host[0] = ip;
            port[0] = p;
        });
        // With no listener registered, or no host given, the attempt goes through onLost() and so
        // gets the normal backoff retry.
        if (host[0] == null) {
            onLost(gen, "no server address");
            return;
        }
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host[0], port[0]), CONNECT_TIMEOUT_MS);
            synchronized (this) {
                // If connect() or disconnect() ran during the blocking connect, the generation has
                // moved on, so this socket is closed unused.
                if (gen != generation) {
                    s.close();
                    return;
                }
                socket = s;
                out = s.getOutputStream();
            }
            // The CONNECT login is written directly from this IO task, before connected is true,
            // because send() would drop it at this point.
            JsonObject login = new JsonObject();
            login.addProperty("uid", WKIMApplication.getInstance().getUid());
            login.addProperty("token", WKIMApplication.getInstance().getToken());
            WKPacketCodec.write(out, WKMsgType.CONNECT, login);
            InputStream in = s.getInputStream();
            // One reader thread per socket. It carries the generation, so its packets and its
            // eventual failure are ignored once the link is replaced.
            Thread reader = new Thread(() -> readLoop(gen, in), "wk-reader");
            reader.setDaemon(true);
            reader.start();
        } catch (IOException e) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
            onLost(gen, "connect: " + e.getMessage());
        }
    }

    private void readLoop(int gen, InputStream in) {
        // A null packet means the stream ended. Any IOException or RuntimeException, including one
        // thrown while handling a packet, also ends the loop and is reported as a loss.
        try {
            while (true) {
                WKPacketCodec.Packet packet = WKPacketCodec.read(in);
                if (packet == null) break;
                synchronized (this) {
                    // Checked per packet. A reader whose socket was replaced exits quietly,
                    // without reporting a loss.
                    if (gen != generation) return;
                }
                // Any inbound packet counts as link activity for the watchdog, not only PONG.
                LinkWatchdog.getInstance().onInboundData();
                handle(gen, packet);
            }
            onLost(gen, "closed by server");
        } catch (IOException | RuntimeException e) {
            onLost(gen, "read: " + e.getMessage());
        }
    }

    private void handle(int gen, WKPacketCodec.Packet packet) {
        JsonObject body = packet.body;
        switch (packet.type) {
            case WKMsgType.CONNACK:
                // A missing code counts as 0 and is compared with WKConnectStatus.success.
                if (intOf(body, "code", 0) == WKConnectStatus.success) {
                    synchronized (this) {
                        if (gen != generation) return;
                        connected = true;
                        attempt = 0;
                    }
                    ConnectionDiagnostics.getInstance().markConnected(System.currentTimeMillis(),
                            WKConnectionPolicy.getInstance().isForeground(), "");
                    // PINGs run every HEARTBEAT_INTERVAL_MS on the timer thread and are queued
                    // through send(). Adding under the same tag replaces any earlier heartbeat.
                    TimerManager.getInstance().addTask(TimerTasks.HEARTBEAT,
                            () -> send(WKMsgType.PING, new JsonObject()),
                            WKConnectionPolicy.HEARTBEAT_INTERVAL_MS, WKConnectionPolicy.HEARTBEAT_INTERVAL_MS);
                    LinkWatchdog.getInstance().start();
                    status(WKConnectStatus.success, WKConnectReason.ConnectSuccess);
                } else {
                    // A missing reason defaults to auth failure. Any other reason is recorded as a
                    // kick.
                    String reason = strOf(body, "reason", WKConnectReason.ReasonAuthFail);
                    refused(gen, WKConnectReason.ReasonAuthFail.equals(reason)
                            ? ConnectionDiagnostics.EVENT_AUTH_FAIL : ConnectionDiagnostics.EVENT_KICKED, reason);
                }
                break;
            case WKMsgType.DISCONNECT:
                refused(gen, ConnectionDiagnostics.EVENT_KICKED,
                        strOf(body, "reason", WKConnectReason.ReasonConnectKick));
                break;
            case WKMsgType.RECEIVED:
                received(body);
                break;
            case WKMsgType.SENDACK:
                // A SENDACK without a code counts as success.
                int code = intOf(body, "code", WKSendMsgResult.send_success);
                if (code != WKSendMsgResult.send_success) {
                    WKLoggerUtils.getInstance().e(TAG, "send " + body.get("clientSeq") + " refused: " + code);
                }
                break;
            case WKMsgType.PING:
                send(WKMsgType.PONG, new JsonObject());
                break;
            default:
                // PONG only refreshes the watchdog, done above.
                break;
        }
    }

    private void received(JsonObject body) {
        // Every RECEIVED packet is acknowledged with its messageId and messageSeq before it is
        // dispatched, whether it carries a command or a chat message.
        JsonObject ack = new JsonObject();
        ack.add("messageId", body.get("messageId"));
        ack.add("messageSeq", body.get("messageSeq"));
        send(WKMsgType.REVACK, ack);
        // A packet with a cmd field never reaches the message listeners. A missing or non-object
        // param becomes an empty object.
        if (body.has("cmd")) {
            JsonObject param = body.has("param") && body.get("param").isJsonObject()
                    ? body.getAsJsonObject("param") : new JsonObject();
            WKIM.getInstance().getCMDManager().handleCMD(new WKCMD(strOf(body, "cmd", null), param));
            return;
        }
        WKMsg msg = new WKMsg();
        msg.content = strOf(body, "payload", null);
        msg.fromUID = strOf(body, "fromUid", null);
        msg.channelID = strOf(body, "channelId", null);
        // channelType defaults to 1. The byte cast wraps larger values, for example 257 becomes 1.
        msg.channelType = (byte) intOf(body, "channelType", 1);
        // A missing timestamp becomes 0.
        msg.timestamp = body.has("timestamp") ? body.get("timestamp").getAsLong() : 0L;
        // Only messages with a payload get a decoded WKTextContent; others keep
        // baseContentMsgModel null.
        if (msg.content != null) msg.baseContentMsgModel = new WKTextContent(msg.content);
        // Each received message is delivered as its own one-element list.
        WKIM.getInstance().getMsgManager().pushNewMsg(Collections.singletonList(msg));
    }

    /** The server refused the login or kicked this client: no automatic reconnect follows. */
    private void refused(int gen, String event, String reason) {
        synchronized (this) {
            // Only a refusal from the current socket counts. Afterwards wanted is false, so no
            // retry follows until connect() is called again.
            if (gen != generation) return;
            wanted = false;
            generation++;
            record(event, reason);
            closeSocket();
        }
        // The status is posted after leaving the lock, and listeners see it on the main thread.
        status(WKConnectStatus.kicked, reason);
    }

    private void onLost(int gen, String why) {
        long delay;
        synchronized (this) {
            // A loss from a superseded socket is ignored. Otherwise the generation bump also drops
            // the second report that the other thread may send for the same socket, for example a
            // failed write and a failed read.
            if (gen != generation) return;
            WKLoggerUtils.getInstance().e(TAG, "link lost: " + why);
            if (connected) record(ConnectionDiagnostics.EVENT_DISCONNECTED, why);
            closeSocket();
            gen = ++generation;
            // After disconnect() the loss ends here, with no retry and no status report.
            if (!wanted) return;
            attempt++;
            // attempt is incremented before the lookup, so the first loss after a success uses
            // backoffDelayMs(1).
            delay = WKConnectionPolicy.getInstance().backoffDelayMs(attempt);
            record(ConnectionDiagnostics.EVENT_RECONNECT_ATTEMPT, why);
            schedule(gen, delay);
        }
        status(WKConnectStatus.fail, why);
    }

    /** Caller holds the lock. */
    private void closeSocket() {
        // Works with no socket open: the heartbeat and the watchdog are stopped and the fields are
        // cleared either way.
        connected = false;
        TimerManager.getInstance().removeTask(TimerTasks.HEARTBEAT);
        LinkWatchdog.getInstance().stop();
        Socket s = socket;
        socket = null;
        out = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void record(String event, String reason) {
        ConnectionDiagnostics.getInstance().record(System.currentTimeMillis(), event, reason, 0L,
                WKConnectionPolicy.getInstance().isForeground(), "");
    }

    private static void status(int status, String reason) {
        WKIM.getInstance().getConnectionManager().setConnectionStatus(status, reason);
    }

    private static int intOf(JsonObject o, String key, int fallback) {
        // Falls back only on a missing or JSON null value. A non-numeric value throws, and inside
        // readLoop that ends the link as a loss.
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsInt();
    }

    private static String strOf(JsonObject o, String key, String fallback) {
        // Uses the same fallback rule as intOf.
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsString();
    }
}
