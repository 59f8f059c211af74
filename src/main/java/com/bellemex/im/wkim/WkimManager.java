package com.bellemex.im.wkim;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bellemex.im.chat.ConversationPreview;
import com.bellemex.im.chat.ConversationStore;
import com.bellemex.im.core.ConnectionListener;
import com.bellemex.im.core.ConnectionState;
import com.bellemex.im.model.ChatMessage;
import com.bellemex.im.model.MessageType;
import com.bellemex.im.signal.Signal;
import com.bellemex.im.wukong.WKIM;
import com.bellemex.im.wukong.WKIMApplication;
import com.bellemex.im.wukong.entity.WKCMD;
import com.bellemex.im.wukong.entity.WKMsg;
import com.bellemex.im.wukong.entity.WKSyncMsgMode;
import com.bellemex.im.wukong.manager.ConnectionManager;
import com.bellemex.im.wukong.msgmodel.WKTextContent;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/** Wraps the WuKongIM SDK: connection, signals and chat messages. */
public class WkimManager {

    /** Refresh callback invoked on AUTH FAIL so the host can re-mint a token. */
    public interface TokenRefreshCallback {
        void onTokenExpired(String uid, TokenConsumer consumer);
    }
    public interface TokenConsumer { void supply(String token); }

    private static final String TAG = "WkimManager";
    private static final int DEFAULT_TCP_PORT = 5100;
    
    private final Context appContext;
    private final Gson gson = new Gson();
    private final Handler main = new Handler(Looper.getMainLooper());

    private final CopyOnWriteArrayList<ConnectionListener> connListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<SignalListener> signalListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ChatListener> chatListeners = new CopyOnWriteArrayList<>();

    private volatile ConnectionState state = ConnectionState.IDLE;
    private String uid;
    private TokenRefreshCallback tokenRefreshCallback;
    private boolean autoReconnect = true;
    private boolean sdkInited;
    
    /** Listener key for WKIM's listener registry. */
    private static final String LISTENER_KEY = "im_sdk";

    /** Token-lifecycle generation. Bumped on every config change
     *  (`connect`/`disconnect`). A refresh snapshots it and checks it on the
     *  main thread before acting, so a login started right after a disconnect
     *  can't be revived by a stale refresh. `reconnect()` never bumps. */
    private final AtomicLong connectionGeneration = new AtomicLong();

    public WkimManager(Context context) { this.appContext = context.getApplicationContext(); }

    /** Configure WKIM and open the TCP connection. */
    public void connect(String uid, String token, String serverLetter) {
        connectionGeneration.incrementAndGet();
        this.uid = uid;
        autoReconnect = true;
        setState(ConnectionState.CONNECTING);

        // WuKong wants ip + port separately; split the server address.
        String ip = parseHost(serverLetter);
        int port = parsePort(serverLetter);
        
        Log.i(TAG, "connect uid=" + uid + " host=" + ip + ":" + port);
        
        // Get WKIM instance and configure
        WKIM wkim = WKIM.getInstance();
        wkim.init(appContext, uid, token);
        WKIMApplication.getInstance().setSyncMsgMode(WKSyncMsgMode.WRITE);
        sdkInited = true;
        
        // Set IP and port for connection
        ConnectionManager connectionManager = wkim.getConnectionManager();
        connectionManager.addOnGetIpAndPortListener(listener -> listener.onGetSocketIpAndPort(ip, port));
        
        // Register listeners via WKIM's listener registry
        connectionManager.addOnConnectionStatusListener(LISTENER_KEY, (status, reason) -> {
            onWkStatus(status, reason);
        });
        
        wkim.getMsgManager().addOnNewMsgListener(LISTENER_KEY, msgs -> {
            onWkNewMsgs(msgs);
        });
        
        wkim.getCMDManager().addCmdListener(LISTENER_KEY, cmd -> {
            onWkCmd(cmd);
        });
        
        // REQUEST: connect to the IM server.
        connectionManager.connection();
    }

    /** Close the connection. Bumps the generation so no in-flight refresh
     *  callback can re-login after this. */
    public void disconnect() {
        connectionGeneration.incrementAndGet();
        autoReconnect = false;
        if (sdkInited) {
            try {
                WKIM.getInstance().getConnectionManager().disconnect(true);
            } catch (Exception e) {
                Log.w(TAG, "disconnect: " + e.getMessage());
            }
        }
        setState(ConnectionState.DISCONNECTED);
    }

    public void reconnect() {
        if (state == ConnectionState.CONNECTED || state == ConnectionState.CONNECTING) return;
        setState(ConnectionState.RECONNECTING);
        if (sdkInited) {
            try {
                WKIM.getInstance().getConnectionManager().connection();
            } catch (Exception e) {
                Log.w(TAG, "reconnect: " + e.getMessage());
            }
        }
    }

    public void setAutoReconnect(boolean enabled) { this.autoReconnect = enabled; }
    
    /** Whether the connection may auto-reconnect; `disconnect()` sets it false. */
    public boolean autoReconnect() { return autoReconnect; }
    public void setTokenRefreshCallback(TokenRefreshCallback cb) { this.tokenRefreshCallback = cb; }
    public ConnectionState state() { return state; }
    public String uid() { return uid; }
    
    public Gson gson() { return gson; }
    public Context appContext() { return appContext; }

    // ---- OUTBOUND SIGNALS (signals ride the message body) ----

    /** REQUEST: send a signal by wrapping it in a normal DM's content. */
    public void sendSignal(String toUid, Signal signal) {
        sendSignalToChannel(toUid, 1, signal);
    }

    /**
     * REQUEST: send a signal to any channel, wrapped as
     * {@code {"type":..., "data":...}} in a text message.
     */
    public void sendSignalToChannel(String channelId, int channelType,
                                    Signal signal) {
        if (!sdkInited) { Log.w(TAG, "sendSignal before connect"); return; }
        JsonObject wrapper = new JsonObject();
        wrapper.addProperty("type", signal.type);
        wrapper.add("data", signal.data);
        WKTextContent content = new WKTextContent(gson.toJson(wrapper));
        WKIM.getInstance().getMsgManager().sendMessage(content, channelId,
                (byte) channelType);
    }

    /** REQUEST: send a 1:1 typed message to {@code toUid}. */
    public void sendChat(com.bellemex.im.model.ChatMessage message) {
        sendChannelChat(message, message.toUid, 1);
    }

    /** REQUEST: send a channel (group) message. It rides the same {@code imt}
     *  outbound encoder as 1:1, so text / images / files / video / voice all
     *  work in a group exactly as they do in a DM. */
    public void sendChannelChat(com.bellemex.im.model.ChatMessage message,
                                String channelId, int channelType) {
        if (!sdkInited) return;
        String encoded = encodeOutbound(message);
        if (encoded == null) return;
        WKTextContent content = new WKTextContent(encoded);
        WKIM.getInstance().getMsgManager().sendMessage(content, channelId,
                (byte) channelType);
        // Mirror the outgoing message into the conversations inbox.
        noteConversation(channelId, message);
    }

    /** Mirror an outgoing message into {@link ConversationStore}. No-op when
     *  the store is not available or the channel id is null. */
    private void noteConversation(String channelId, com.bellemex.im.model.ChatMessage m) {
        ConversationStore store = ConversationStore.shared();
        if (store == null || channelId == null) return;
        store.note(channelId, ConversationPreview.of(m),
                System.currentTimeMillis());
    }

    /** Encodes a {@link ChatMessage} to the JSON sitting in {@link WKTextContent},
     *  discriminated by the {@code imt} field. Uses the message's
     *  {@code clientMsgId} as the wire {@code mid} (minting one if absent).
     *  Returns null only for a media message without a URL. */
    private String encodeOutbound(
            com.bellemex.im.model.ChatMessage m) {
        // No id yet: mint one and stamp it on the in-memory message.
        if (m.clientMsgId == null) {
            m.clientMsgId = java.util.UUID.randomUUID().toString();
        }
        switch (m.type) {
            case TEXT: {
                JsonObject o = new JsonObject();
                o.addProperty("imt", "text");
                o.addProperty("txt", m.text == null ? "" : m.text);
                o.addProperty("mid", m.clientMsgId);
                return gson.toJson(o);
            }
            case IMAGE:
            case FILE:
            case VIDEO:
            case VOICE: {
                if (m.url == null) return null;   // media not uploaded yet
                JsonObject o = new JsonObject();
                o.addProperty("imt", imtOf(m.type));
                o.addProperty("url", m.url);
                if (m.filename != null) o.addProperty("name", m.filename);
                o.addProperty("size", m.size);
                o.addProperty("w", m.width);
                o.addProperty("h", m.height);
                if (m.durationMs > 0) o.addProperty("dur", m.durationMs);
                if (m.coverUrl != null) o.addProperty("cov", m.coverUrl);
                o.addProperty("mid", m.clientMsgId);
                return gson.toJson(o);
            }
        }
        return m.text;
    }

    /** {@code imt} token for a media {@code type}; anything else is "file". */
    private static String imtOf(com.bellemex.im.model.MessageType type) {
        switch (type) {
            case IMAGE: return "image";
            case VIDEO: return "video";
            case VOICE: return "voice";
            default:    return "file";
        }
    }

    /** Decoded {@code imt} token -> {@link MessageType}; unknown tokens are files. */
    private static com.bellemex.im.model.MessageType typeOfImt(String imt) {
        switch (imt) {
            case "text":  return com.bellemex.im.model.MessageType.TEXT;
            case "image": return com.bellemex.im.model.MessageType.IMAGE;
            case "video": return com.bellemex.im.model.MessageType.VIDEO;
            case "voice": return com.bellemex.im.model.MessageType.VOICE;
            default:      return com.bellemex.im.model.MessageType.FILE;
        }
    }

    /**
     * NORMALIZE a persisted history message into a {@link ChatMessage}.
     *
     * <p>Feeds the raw payload (a text, an {@code imt} media envelope, or a
     * {@code call_log}) plus its conversation context through the same
     * envelope parser ({@link #decodeInboundMedia}) and call-log handling the
     * live path uses.
     *
     * @param channelId   DM peer uid or group channel id (the conversation key)
     * @return the decoded message, or {@code null} for a non-call-log signal (skip)
     */
    public ChatMessage decodeHistory(String payload, String fromUid,
                                     String channelId, int channelType, long ts) {
        if (isSignalEnvelope(payload)) {
            return decodeCallLog(payload, fromUid, channelId, channelType, ts); // null = other signal → skip
        }
        ChatMessage m = decodeInboundMedia(payload);
        if (m != null) {
            m.fromUid = fromUid != null ? fromUid : "";
            m.channelId = channelId;
            m.channelType = channelType;
        } else {
            m = ChatMessage.channelText(fromUid != null ? fromUid : "", channelId, channelType, payload);
            m.type = MessageType.TEXT;
        }
        m.outgoing = this.uid != null && this.uid.equals(fromUid);
        m.timestamp = ts;
        return m;
    }

    /** True when {@code content} is a {@code {"type":...}} signal envelope
     *  with a string type and no {@code imt} field. */
    private boolean isSignalEnvelope(String content) {
        try {
            JsonElement el = JsonParser.parseString(content);
            if (!el.isJsonObject()) return false;
            JsonObject obj = el.getAsJsonObject();
            return obj.has("type") && obj.get("type").isJsonPrimitive()
                    && obj.getAsJsonPrimitive("type").isString()
                    && !obj.has("imt");
        } catch (Exception e) {
            return false;
        }
    }

    /** Render a persisted {@code call_log} envelope as a {@link MessageType#CALL_LOG}
     *  message; returns null for any other signal. */
    private ChatMessage decodeCallLog(String content, String fromUid, String channelId,
                                      int channelType, long ts) {
        try {
            JsonObject obj = JsonParser.parseString(content).getAsJsonObject();
            if (!obj.has("type") || !"call_log".equals(obj.get("type").getAsString())) return null;
            JsonObject data = obj.has("data") && obj.get("data").isJsonObject()
                    ? obj.getAsJsonObject("data") : new JsonObject();

            ChatMessage m = new ChatMessage();
            m.type = MessageType.CALL_LOG;
            m.callStatus = data.has("status") ? data.get("status").getAsString() : "ended";
            m.callDuration = data.has("duration") ? data.get("duration").getAsInt() : 0;
            m.fromUid = fromUid != null ? fromUid : "";
            m.channelId = channelId;
            m.channelType = channelType;
            m.outgoing = this.uid != null && this.uid.equals(fromUid);
            m.timestamp = ts;
            return m;
        } catch (Exception e) {
            return null;
        }
    }

    /** Decode an inbound {@code imt} media envelope into a {@link ChatMessage},
     *  or null if {@code content} isn't one. */
    private ChatMessage decodeInboundMedia(String content) {
        try {
            JsonElement el = JsonParser.parseString(content);
            if (!el.isJsonObject()) return null;
            JsonObject obj = el.getAsJsonObject();
            if (!obj.has("imt") || !obj.get("imt").isJsonPrimitive()) return null;

            ChatMessage m = new ChatMessage();
            m.type = typeOfImt(obj.get("imt").getAsString());
            if (obj.has("txt"))  m.text = obj.get("txt").getAsString();
            if (obj.has("url"))  m.url = obj.get("url").getAsString();
            if (obj.has("name")) m.filename = obj.get("name").getAsString();
            if (obj.has("size")) m.size = obj.get("size").getAsLong();
            if (obj.has("w"))    m.width = obj.get("w").getAsInt();
            if (obj.has("h"))    m.height = obj.get("h").getAsInt();
            if (obj.has("dur"))  m.durationMs = obj.get("dur").getAsLong();
            if (obj.has("cov"))  m.coverUrl = obj.get("cov").getAsString();
            // Surface the wire mid as clientMsgId.
            if (obj.has("mid"))  m.clientMsgId = obj.get("mid").getAsString();
            return m;
        } catch (Exception e) {
            return null;
        }
    }

    // ---- LISTENERS ----

    public void addConnectionListener(ConnectionListener l) { connListeners.addIfAbsent(l); }
    public void removeConnectionListener(ConnectionListener l) { connListeners.remove(l); }
    public void addSignalListener(SignalListener l) { signalListeners.addIfAbsent(l); }
    public void removeSignalListener(SignalListener l) { signalListeners.remove(l); }
    public void addChatListener(ChatListener l) { chatListeners.addIfAbsent(l); }
    public void removeChatListener(ChatListener l) { chatListeners.remove(l); }

    // ---- WUKONG -> APP event translation ----

    /** SYNC: WuKongIM connection-status callback. */
    private void onWkStatus(int status, String reason) {
        switch (status) {
            case 1:
            case 6:
                setState(ConnectionState.CONNECTED);
                break;
            case 4:
                setState(ConnectionState.CONNECTING);
                break;
            case 2: // kicked, or auth failure
                if (isAuthFailReason(reason)) {
                    handleAuthFailed();
                } else {
                    notifyKicked(reason);
                }
                break;
            default:
                setState(autoReconnect ? ConnectionState.RECONNECTING : ConnectionState.DISCONNECTED);
                break;
        }
    }

    /** SYNC: WuKongIM new-message callback. Decode signals / translate to ChatMessage. */
    private void onWkNewMsgs(List<WKMsg> msgs) {
        if (msgs == null) return;
        for (WKMsg msg : msgs) {
            if (msg == null) continue;
            String displayContent = null;
            if (msg.baseContentMsgModel instanceof WKTextContent) {
                displayContent = ((WKTextContent) msg.baseContentMsgModel).getDisplayContent();
            }
            if (displayContent == null) displayContent = msg.content;
            if (displayContent == null) continue;

            // A signal envelope can also arrive through the normal message
            // stream. Route it before treating the body as a visible chat message.
            if (routeSignal(displayContent, msg.fromUID)) continue;

            ChatMessage m = decodeInboundMedia(displayContent);
            if (m != null) {
                m.fromUid = msg.fromUID != null ? msg.fromUID : "";
                m.channelId = msg.channelID;
                m.channelType = msg.channelType;
            } else {
                // Plain text message
                m = ChatMessage.channelText(msg.fromUID != null ? msg.fromUID : "",
                        msg.channelID, msg.channelType, displayContent);
                m.type = MessageType.TEXT;
            }
            // Group channels are "g" + groupId, type 2: the group id lets listeners tell group from DM.
            if (msg.channelType == 2 && msg.channelID != null && msg.channelID.startsWith("g")) {
                m.groupId = msg.channelID.substring(1);
            }
            m.outgoing = this.uid != null && this.uid.equals(msg.fromUID);
            m.timestamp = msg.timestamp > 0 ? msg.timestamp * 1000 : System.currentTimeMillis();
            dispatchChat(m);
        }
    }

    /** SYNC: WuKongIM command callback. Decode into a Signal. */
    private void onWkCmd(WKCMD cmd) {
        if (cmd == null || cmd.cmdKey == null) return;
        // Build a Signal from the command name + param
        JsonObject data = new JsonObject();
        if (cmd.paramJsonObject != null) {
            try {
                // Try to parse param as JSON
                JsonElement el = JsonParser.parseString(cmd.paramJsonObject.toString());
                if (el.isJsonObject()) {
                    data = el.getAsJsonObject();
                }
            } catch (Exception e) {
                // Not valid JSON: keep the empty data object
            }
        }
        injectIncoming(cmd.cmdKey, data, null);
    }

    /** Attempt to route a signal-envelope body into {@link #injectIncoming}.
     *  @return true if consumed. */
    private boolean routeSignal(String content, String fromUid) {
        try {
            JsonElement el = JsonParser.parseString(content);
            if (!el.isJsonObject()) return false;
            JsonObject obj = el.getAsJsonObject();
            if (obj.has("type") && obj.get("type").isJsonPrimitive()
                    && obj.getAsJsonPrimitive("type").isString()) {
                JsonObject data = obj.has("data") && obj.get("data").isJsonObject()
                        ? obj.getAsJsonObject("data") : new JsonObject();
                String eventId = obj.has("eventId") && !obj.get("eventId").isJsonNull()
                        ? obj.get("eventId").getAsString() : null;
                long ts = obj.has("ts") && !obj.get("ts").isJsonNull()
                        ? obj.get("ts").getAsLong() : 0L;
                String type = obj.get("type").getAsString();
                // Kicks come from the server (connection status / CMD), never
                // from a peer's message body.
                if ("kicked".equals(type)) return true;
                injectIncoming(type, data, fromUid, eventId, ts);
                return true;
            }
        } catch (Exception ignored) { }
        return false;
    }

    /** Raw inbound entry point (signal bodies and CMDs call this). */
    public void injectIncoming(String type, JsonObject data,
                               String fromUid) {
        injectIncoming(type, data, fromUid, null, 0L);
    }

    /** Overload carrying {@code eventId} + {@code ts}. */
    public void injectIncoming(String type, JsonObject data,
                               String fromUid, String eventId, long ts) {
        Signal s = new Signal(type, data);
        s.fromUid = fromUid;
        s.eventId = eventId;
        s.ts = ts;
        if ("kicked".equals(type)) { notifyKicked(s.str("reason")); return; }
        if ("msg_revoke".equals(type)) {
            // A message was revoked: notify the chat listeners.
            final String cid = s.str("cid");
            final String byUid = fromUid == null ? "" : fromUid;
            final String groupId = s.str("groupId");
            if (cid != null) main.post(() -> {
                for (ChatListener l : chatListeners) l.onMessageRevoked(cid, byUid, groupId);
            });
            return;
        }
        if ("msg_read".equals(type)) {
            // Read receipt: `ts` is the read watermark.
            final long readTs = data.has("ts") && !data.get("ts").isJsonNull()
                    ? data.get("ts").getAsLong() : 0L;
            final String readerUid = fromUid == null ? "" : fromUid;
            main.post(() -> {
                for (ChatListener l : chatListeners) {
                    l.onMessagesRead(readerUid, readTs);
                }
            });
            return;
        }
        main.post(() -> { for (SignalListener l : signalListeners) l.onSignal(s); });
    }

    /** Dispatch a chat message to the chat listeners on the main thread. */
    public void dispatchChat(ChatMessage message) {
        main.post(() -> { for (ChatListener l : chatListeners) l.onMessage(message); });
    }

    public void dispatchUnread(int total) {
        main.post(() -> { for (ChatListener l : chatListeners) l.onUnreadChanged(total); });
    }

    public void setState(ConnectionState s) {
        state = s;
        main.post(() -> { for (ConnectionListener l : connListeners) l.onStateChanged(s); });
    }

    /** Marks the connection as kicked and notifies the connection listeners. */
    public void notifyKicked(String reason) {
        state = ConnectionState.KICKED;
        main.post(() -> {
            for (ConnectionListener l : connListeners) {
                l.onStateChanged(ConnectionState.KICKED);
                l.onKicked(reason);
            }
        });
    }

    /** AUTH FAIL handling: hand the host a refresh; else surface as reconnect. */
    private static boolean isAuthFailReason(String reason) {
        return reason != null && reason.toLowerCase().contains("auth");
    }

    private void handleAuthFailed() {
        TokenRefreshCallback cb = tokenRefreshCallback;
        if (cb != null && uid != null) {
            setState(ConnectionState.RECONNECTING);
            String u = uid;
            TokenRefreshCallback sameConfig = cb;
            long generation = connectionGeneration.get();
            cb.onTokenExpired(u, token -> {
                // Supplied asynchronously. Re-validate on the main thread so a
                // disconnect/account switch mid-refresh cancels the stale
                // login. The bump inside disconnect() makes disconnect-then-
                // connect equally stale, while reconnect() keeps the generation.
                main.post(() -> {
                    if (connectionGeneration.get() != generation
                            || tokenRefreshCallback != sameConfig
                            || !u.equals(uid) || !sdkInited) return;
                    if (token == null) { setState(ConnectionState.DISCONNECTED); return; }
                    WKIM wkim = WKIM.getInstance();
                    wkim.init(appContext, u, token);
                    wkim.getConnectionManager().connection();
                });
            });
        } else {
            setState(autoReconnect ? ConnectionState.RECONNECTING : ConnectionState.DISCONNECTED);
        }
    }

    // ---- parsing of the server address (e.g. "tcp://host:port") ----

    private static String parseHost(String server) {
        try { 
            Uri u = Uri.parse(server); 
            if (u.getHost() != null) return u.getHost(); 
        } catch (Exception ignored) {}
        String s = server.replaceAll("^\\w+://", "");
        int slash = s.indexOf('/'); if (slash >= 0) s = s.substring(0, slash);
        int colon = s.indexOf(':'); if (colon >= 0) s = s.substring(0, colon);
        return s;
    }

    private static int parsePort(String server) {
        return DEFAULT_TCP_PORT;
    }
}
