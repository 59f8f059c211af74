/*
 * Builds the REST client, the WKIM transport, a connection coordinator and the feature managers,
 * then wires WKIM signal, chat and connection listeners into one event bus and the local
 * conversation store. Credentials live in fields guarded by connectionLock. Each connect captures
 * the coordinator generation and a connection attempt counter, so late refresh, restore and reauth
 * callbacks that belong to an older identity or attempt are dropped. Expired tokens are re-fetched
 * on a background thread through the configured token provider, and the reconnect is posted to the
 * main thread. chat(), groups() and the session factories need a successful connectWithToken (or
 * connect/authenticateAndConnect) first, and logout or disconnect undo it.
 */
package com.bellemex.im;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bellemex.im.chat.CallLogStore;
import com.bellemex.im.chat.ChatManager;
import com.bellemex.im.chat.ConversationManager;
import com.bellemex.im.chat.ConversationPreview;
import com.bellemex.im.chat.ConversationStore;
import com.bellemex.im.chat.FriendManager;
import com.bellemex.im.chat.GroupManager;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.event.ImEvent;
import com.bellemex.im.event.ImEventDecoder;
import com.bellemex.im.event.ImEvents;
import com.bellemex.im.media.MediaDelegate;
import com.bellemex.im.media.NormalMediaDelegate;
import com.bellemex.im.media.WebRtcMediaDelegate;
import com.bellemex.im.model.MessageType;
import com.bellemex.im.model.UserProfile;
import com.bellemex.im.notify.ImNotifier;
import com.bellemex.im.rest.ApiDtos;
import com.bellemex.im.rest.ImRestClient;
import com.bellemex.im.session.CallSession;
import com.bellemex.im.session.ImSessionStore;
import com.bellemex.im.session.ImTokenUtil;
import com.bellemex.im.session.LiveSession;
import com.bellemex.im.session.MeetingSession;
import com.bellemex.im.signal.Signal;
import com.bellemex.im.smartlive.SmartLiveEngine;
import com.bellemex.im.smartlive.SmartLiveHostSession;
import com.bellemex.im.smartlive.SmartLiveManager;
import com.bellemex.im.smartlive.SmartLiveMediaDelegate;
import com.bellemex.im.smartlive.SmartLiveProfile;
import com.bellemex.im.user.UserManager;
import com.bellemex.im.wkim.WkimManager;
import com.bellemex.im.wukong.message.ConnectionDiagnostics;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * IM SDK 入口（无 UI），本类只是门面：
 * <ul>
 *   <li>{@link #events()} —— 入站信令、消息、未读与连接状态的事件总线。</li>
 *   <li>{@link #chat()}/{@link #groups()} 等 manager —— 各业务模块。</li>
 * </ul>
 */
public class ImClient {
    /**
     * Default timeout, 15 seconds, for the connectWithToken, awaitConnected and restoreSession
     * overloads that take a callback but no timeout.
     */
    public static final long DEFAULT_CONNECTION_TIMEOUT_MS = 15_000L;
    /**
     * Application context, used for persistence, notifications, media delegates and starting the
     * incoming-call activity.
     */
    private final Context appContext;
    private final ImConfig config;
    /**
     * Single REST client shared by every manager and session. It also holds the current IM token,
     * which reauthenticateBlocking and reconnect read as the live credential.
     */
    private final ImRestClient rest;
    /**
     * WKIM transport, whose state() is the connection state reported to callers and to the
     * coordinator.
     */
    private final WkimManager wkim;

    // ── 子模块 ──
    private final FriendManager friends;
    private final UserManager users;
    private final ConversationManager conversations;
    private final CallLogStore callLogs;
    private final SmartLiveManager smartLive;

    /**
     * Rebuilt for the new uid on every real connect and set to null by closeConnection. chat() and
     * groups() throw while they are null.
     */
    private ChatManager chat;
    private GroupManager groups;

    // 当前登录态
    private volatile String selfUid;
    /**
     * Endpoint and token of the last connect, compared by connectWithToken to skip an identical
     * reconnect. connectionWs is also reused by reconnect().
     */
    private String connectionWs;
    private String connectionToken;
    /**
     * With a null handler, 1v1 invites fall back to the notification config's intent, while
     * group-call invites are ignored.
     */
    private ImIncomingCallHandler incomingCallHandler;
    private ImIncomingGroupCallHandler incomingGroupCallHandler;
    /** 本地通知器（config.enableLocalNotification() 时装配），否则为 null。 */
    private final ImNotifier notifier;
    /** 规范事件总线 + 解码器：核心驱动，长期复用。UI 全部从 events().subscribe 订阅，不接协议回调。 */
    private final ImEvents events = new ImEvents();
    private final ImEventDecoder decoder = new ImEventDecoder();
    /** 分发用主线程，避免在后台线程直触 UI。 */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * connectionLock guards the credential fields, restoring, connectionAttempt and the manager
     * fields. reauthLock lets only one reauthentication fetch at a time, and
     * reauthenticateBlocking always takes it before connectionLock.
     */
    private final Object connectionLock = new Object();
    private final Object reauthLock = new Object();
    /**
     * Tracks the current identity and generation and completes ImRequest callbacks on the main
     * thread.
     */
    private final ImConnectionCoordinator connectionCoordinator;
    /**
     * Incremented by each real connect. Token-refresh callbacks compare their captured value
     * against it, so a result from an earlier connect is ignored.
     */
    private long connectionAttempt;
    /**
     * True while restoreSession's background reauthentication is in flight. While it is set, a
     * repeated restoreSession returns true at once. Connect, disconnect, close and a failed
     * restore clear it.
     */
    private boolean restoring;
    /**
     * Upper bound on how long reauthenticateBlocking waits for the token provider's callback.
     */
    private static final long REAUTH_TIMEOUT_SEC = 20L;

    /**
     * Package-private. Everything wired here lives as long as the client, and each listener below
     * is registered once.
     */
    ImClient(Context context, ImConfig config) {
        this.appContext = context.getApplicationContext();
        this.config = config;
        this.rest = new ImRestClient(config);
        this.wkim = new WkimManager(appContext);
        // Coordinator tasks and timeouts always run on the main looper through the main Handler.
        this.connectionCoordinator = new ImConnectionCoordinator(new ImConnectionCoordinator.Scheduler() {
            @Override
            public void execute(Runnable task) {
                main.post(task);
            }

            @Override
            public Runnable schedule(Runnable task, long delayMillis) {
                // Handler.postDelayed adds the delay to uptimeMillis(), so the delay is clamped to
                // avoid overflow. With uptime 1000 and delay Long.MAX_VALUE, remaining becomes
                // Long.MAX_VALUE - 1000.
                long remaining = Math.min(delayMillis, Long.MAX_VALUE - SystemClock.uptimeMillis());
                main.postDelayed(task, remaining);
                // The returned Runnable cancels the timeout by removing exactly this task from the
                // main Handler.
                return () -> main.removeCallbacks(task);
            }
        }, new ImConnectionCoordinator.Source() {
            @Override
            public com.bellemex.im.core.ConnectionState state() {
                // The coordinator reads live state from WKIM and the identity from selfUid, so it
                // needs no copy of them.
                return wkim.state();
            }

            @Override
            public String uid() {
                return selfUid;
            }
        });

        // 各业务 Manager 共享同一 rest。
        this.friends = new FriendManager(rest);
        this.users = new UserManager(rest);
        this.conversations = new ConversationManager(rest);
        this.callLogs = new CallLogStore();
        this.smartLive = new SmartLiveManager(rest);

        com.bellemex.im.core.ImAppStateBridge.install();

        // 票券过期 → 经 tokenProvider 阻塞地重新获取 token。
        rest.setReauthenticator(this::reauthenticateBlocking);

        // 入站信令：仅解码 + 投递到 events，不接触任何 UI。
        wkim.addSignalListener((Signal s) -> {
            // Signals whose fromUid equals selfUid are echoes of this client's own sends and are
            // dropped before decoding. Signals with a null fromUid still pass.
            if (s.fromUid != null && s.fromUid.equals(selfUid)) return; // 丢弃自发
            ImEvent e = decoder.decode(s);
            // The decoder returns null for signals it does not map, and those are not posted.
            if (e != null) events.post(e);
        });
        // IM 消息/未读 → 同样走规范 events 总线（UI 只订 events，不接协议回调）。
        wkim.addChatListener(new com.bellemex.im.wkim.ChatListener() {
            @Override public void onMessage(com.bellemex.im.model.ChatMessage message) {
                ImEvent e = decoder.decodeChat(message);
                if (e != null) events.post(e);
            }
            // Unread totals, revokes and read receipts are posted straight to the bus without
            // going through the decoder.
            @Override public void onUnreadChanged(int totalUnread) { events.post(new ImEvent.UnreadChanged(totalUnread)); }
            // 撤回 → 走规范 events 总线。
            @Override public void onMessageRevoked(String channelId, String messageId, String revokerUid) {
                events.post(new ImEvent.MessageRevoked(null, 0L, channelId, messageId, revokerUid));
            }
            // 已读回执 → 走规范 events 总线。
            @Override public void onMessagesRead(String channelId, long readAt) {
                events.post(new ImEvent.MessagesRead(null, 0L, channelId, readAt));
            }
        });
        // 连接状态变化与被踢下线同样投递到 events。
        wkim.addConnectionListener(new com.bellemex.im.core.ConnectionListener() {
            @Override public void onStateChanged(com.bellemex.im.core.ConnectionState s) {
                // The coordinator is told first so it can re-read state() through its Source for
                // pending requests, and only then do subscribers get the event.
                connectionCoordinator.stateChanged();
                events.post(new ImEvent.ConnectionStateChanged(s));
            }
            @Override public void onKicked(String reason) {
                // A null kick reason is replaced by "kicked", so subscribers always get a non-null
                // reason.
                events.post(new ImEvent.Kicked(reason != null ? reason : "kicked"));
            }
        });
        // 本地通知（可选）：事件总线上的一个普通订阅者。调用方可关(enableLocalNotification=false)。
        if (config.enableLocalNotification()) {
            // If no notification config is supplied, the defaults are used. The notifier is then
            // just another bus subscriber.
            com.bellemex.im.notify.ImNotificationConfig nc = config.notification() != null
                    ? config.notification() : com.bellemex.im.notify.ImNotificationConfig.defaults();
            notifier = new ImNotifier(appContext, nc);
            events.subscribe(notifier);
        } else notifier = null;
        // A second signal listener for incoming calls. It does not share the self-echo filter
        // above, so dispatchIncoming rejects its own uid itself.
        wkim.addSignalListener(this::dispatchIncoming);

        // IM 消息 → 本机会话库记录预览与时间；会话库未初始化则跳过。
        ConversationStore.init(appContext);
        // Every chat message except call-log entries updates the local conversation preview. A
        // timestamp of 0 or less is replaced by the current wall-clock time.
        wkim.addChatListener(m -> {
            if (m == null || m.type == MessageType.CALL_LOG) return; // 通话记录不计入会话预览
            ConversationStore cs = ConversationStore.shared();
            if (cs == null || m.channelId == null) return;
            long ts = m.timestamp > 0 ? m.timestamp : System.currentTimeMillis();
            cs.note(m.channelId, ConversationPreview.of(m), ts);
        });
    }

    // ====== 规范事件总线 ======

    /** 规范事件总线。UI 全部从这里订阅（连接/消息/未读/入站来电等）。 */
    public ImEvents events() { return events; }

    /** 本地通知器（未启用则 null）。 */
    public ImNotifier notifier() { return notifier; }

    public String dumpConnectionDiagnostics() {
        // Returns the shared diagnostics singleton's readable text. It does not depend on this
        // client's connection state.
        return ConnectionDiagnostics.getInstance().toReadableText();
    }

    // ====== 认证 / 连接 ======

    public void authenticateAndConnect(String userId, ImCallback<String> cb) {
        // Fetches a token for appId and userId, connects with the returned uid and token, falls
        // back to the configured default WebSocket URL when wsUrl is null, and then reports the
        // uid.
        rest.enqueue(rest.api().authToken(new ApiDtos.TokenReq(config.appId(), userId)),
                new ImCallback<ApiDtos.TokenResp>() {
                    @Override public void onSuccess(ApiDtos.TokenResp d) {
                        connect(d.uid, d.imToken,
                                d.wsUrl != null ? d.wsUrl : config.defaultWsUrl());
                        cb.onSuccess(d.uid);
                    }
                    @Override public void onError(ImException e) { cb.onError(e); }
                });
    }

    /** 访客登录并连接 IM。 */
    public void guestAuthAndConnect(String roomId, String nick, ImCallback<String> cb) {
        // Same flow as authenticateAndConnect, but the credentials come from the guest endpoint
        // for a room and nickname.
        rest.enqueue(rest.api().guestAuth(new ApiDtos.GuestAuthReq(nick, roomId)),
                new ImCallback<ApiDtos.GuestMeetingResp>() {
                    @Override public void onSuccess(ApiDtos.GuestMeetingResp d) {
                        connect(d.uid, d.imToken,
                                d.wsUrl != null ? d.wsUrl : config.defaultWsUrl());
                        cb.onSuccess(d.uid);
                    }
                    @Override public void onError(ImException e) { cb.onError(e); }
                });
    }

    /** 使用调用方鉴权层已领取的凭证接管唯一IM连接。 */
    public void connectWithToken(String connectionToken, String uid, String wsUrl) {
        // The whole switch runs under connectionLock, so credential fields, managers and the
        // persisted session change together.
        synchronized (connectionLock) {
            // Blank credentials are rejected before any state changes, so the previous connection
            // is left intact.
            if (connectionToken == null || connectionToken.trim().isEmpty()
                    || uid == null || uid.trim().isEmpty()) {
                throw new IllegalArgumentException("Missing IM credentials");
            }
            if (wsUrl == null) wsUrl = config.defaultWsUrl();
            if (wsUrl == null || wsUrl.trim().isEmpty()) {
                throw new IllegalArgumentException("Missing IM endpoint");
            }
            com.bellemex.im.core.ConnectionState state = wkim.state();
            // An identical request is a no-op while the socket is connected or working on it. For
            // example, calling again with the same uid, token and URL during RECONNECTING returns
            // here without a disconnect. A DISCONNECTED state falls through to a full reconnect.
            if (uid.equals(selfUid)
                    && connectionToken.equals(this.connectionToken)
                    && wsUrl.equals(connectionWs)
                    && (state == com.bellemex.im.core.ConnectionState.CONNECTED
                    || state == com.bellemex.im.core.ConnectionState.CONNECTING
                    || state == com.bellemex.im.core.ConnectionState.RECONNECTING)) {
                restoring = false;
                return;
            }
            // Registers the new identity with the coordinator before capturing generation below,
            // so isCurrent checks from earlier connects stop matching.
            connectionCoordinator.identityChanged(uid);
            // Tears down the previous socket only when an identity was already set.
            if (selfUid != null) wkim.disconnect();
            wkim.setAutoReconnect(true);
            restoring = false;
            connectionWs = wsUrl;
            this.connectionToken = connectionToken;
            selfUid = uid;
            rest.setImToken(connectionToken);
            // Managers are bound to the uid and are rebuilt on every identity or credential
            // change.
            chat = new ChatManager(rest, wkim, uid);
            groups = new GroupManager(rest, wkim, uid);
            // Persisted in the order token, uid, URL, which is the order restoreSession reads back
            // as s[0], s[1], s[2].
            ImSessionStore.save(appContext, connectionToken, uid, wsUrl);
            long generation = connectionCoordinator.generation();
            long attempt = ++connectionAttempt;
            // When WKIM needs a fresh token, authRefresh runs over REST. A current result updates
            // REST, the field and the store, and is supplied to WKIM. A null token supplies null.
            // Results for an older generation or attempt are dropped without calling the callback.
            wkim.setTokenRefreshCallback((expired, callback) -> {
                rest.enqueue(rest.api().authRefresh(), new ImCallback<ApiDtos.TokenResp>() {
                    @Override public void onSuccess(ApiDtos.TokenResp response) {
                        synchronized (connectionLock) {
                            if (!connectionCoordinator.isCurrent(generation, uid)
                                    || attempt != connectionAttempt) return;
                            if (response == null || response.imToken == null) {
                                callback.supply(null);
                                return;
                            }
                            rest.setImToken(response.imToken);
                            ImClient.this.connectionToken = response.imToken;
                            ImSessionStore.updateToken(appContext, response.imToken);
                            callback.supply(response.imToken);
                        }
                    }
                    @Override public void onError(ImException exception) {
                        synchronized (connectionLock) {
                            if (connectionCoordinator.isCurrent(generation, uid)
                                    && attempt == connectionAttempt) {
                                callback.supply(null);
                            }
                        }
                    }
                });
            });
            wkim.connect(uid, connectionToken, wsUrl);
        }
    }

    public com.bellemex.im.core.ImRequest connectWithToken(String connectionToken, String uid,
                                                      String wsUrl, long timeoutMillis,
                                                      ImCallback<String> callback) {
        // The coordinator runs the connect action and reports to the callback when the connection
        // settles or timeoutMillis passes. It returns an ImRequest handle.
        return connectionCoordinator.request(timeoutMillis, callback, () ->
                connectWithToken(connectionToken, uid, wsUrl));
    }

    public com.bellemex.im.core.ImRequest connectWithToken(String connectionToken, String uid,
                                                      String wsUrl,
                                                      ImCallback<String> callback) {
        return connectWithToken(connectionToken, uid, wsUrl,
                DEFAULT_CONNECTION_TIMEOUT_MS, callback);
    }

    /** Waits for the already-current IM connection; does not replace credentials. */
    public com.bellemex.im.core.ImRequest awaitConnected(long timeoutMillis, ImCallback<String> callback) {
        // A null action means nothing is replaced, and the request only waits on the existing
        // connection.
        return connectionCoordinator.request(timeoutMillis, callback, null);
    }

    public com.bellemex.im.core.ImRequest awaitConnected(ImCallback<String> callback) {
        return awaitConnected(DEFAULT_CONNECTION_TIMEOUT_MS, callback);
    }

    /**
     * Alias with uid first and token second, the reverse of connectWithToken's parameter order.
     */
    public void connect(String uid, String imToken, String wsUrl) {
        connectWithToken(imToken, uid, wsUrl);
    }

    /**
     * 启动恢复：用本地保存的 {@code imToken+uid+wsUrl} 直连。
     * <ul>
     *   <li>IM token 未过期 → 立即连并返回 {@code true}。</li>
     *   <li>已过期且配置了 tokenProvider → 后台重新获取 token 后连接，返回 {@code true}；
     *       未配置 tokenProvider → 返回 {@code false}。</li>
     *   <li>本地无凭证 → 返回 {@code false}。</li>
     * </ul>
     */
    public boolean restoreSession() {
        synchronized (connectionLock) {
            // A restore already in flight counts as success and is not started twice.
            if (restoring) return true;
            String[] s = ImSessionStore.load(appContext);
            if (s == null) return false;
            // s[0] is the token, s[1] the uid and s[2] the URL. An unexpired token connects right
            // away on the calling thread.
            if (!ImTokenUtil.isExpired(s[0])) {
                connectWithToken(s[0], s[1], s[2]);
                return true;
            }
            if (config.tokenProvider() == null) return false;
            // For an expired token, the identity is registered first so reauthenticateBlocking
            // finds a non-null identity and a generation to match.
            connectionCoordinator.identityChanged(s[1]);
            long generation = connectionCoordinator.generation();
            restoring = true;
            // The stale token goes into REST so reauthenticateBlocking can tell whether someone
            // else has already replaced it.
            rest.setImToken(s[0]);
            new Thread(() -> {
                String fresh = reauthenticateBlocking(s[0]);
                // On success, reauthenticateBlocking has already posted the reconnect, so this
                // thread only handles failure.
                if (fresh != null) return;
                main.post(() -> {
                    synchronized (connectionLock) {
                        // Failure is reported only if this restore is still the active one. A
                        // later connect, disconnect or logout clears restoring or changes the
                        // generation.
                        if (restoring && connectionCoordinator.isCurrent(generation, s[1])) {
                            restoring = false;
                            connectionCoordinator.failed(new ImException(2,
                                    "IM session restoration failed"));
                            wkim.disconnect();
                        }
                    }
                });
            }, "im-reauth").start();
            return true;
        }
    }

    /** Restores only an already-present credential through the request lifecycle. */
    public com.bellemex.im.core.ImRequest restoreSession(long timeoutMillis,
                                                    ImCallback<String> callback) {
        // Runs restoreSession as a coordinator request. If no stored credential exists, it fails
        // with ImException code 3 instead of waiting out the timeout.
        return connectionCoordinator.request(timeoutMillis, callback, () -> {
            if (!restoreSession()) {
                throw new ImException(3, "No restorable IM session");
            }
        });
    }

    public com.bellemex.im.core.ImRequest restoreSession(ImCallback<String> callback) {
        return restoreSession(DEFAULT_CONNECTION_TIMEOUT_MS, callback);
    }

    /**
     * 会话过期后经 tokenProvider 重新获取 token 并同步到 REST/WKIM。
     * 返回当前身份的新 token；失败返回 null。
     */
    private String reauthenticateBlocking(String staleToken) {
        // Returns null with no provider or no identity. It snapshots generation and identity first
        // so every later step can check it is still current.
        ImTokenProvider provider = config.tokenProvider();
        if (provider == null) return null;
        final String identity;
        final long generation;
        synchronized (connectionLock) {
            generation = connectionCoordinator.generation();
            identity = connectionCoordinator.identity();
        }
        if (identity == null) return null;
        synchronized (reauthLock) {
            synchronized (connectionLock) {
                if (!connectionCoordinator.isCurrent(generation, identity)) return null;
                String current = rest.imToken();
                // Checked under the lock. If REST already holds a token other than the stale one,
                // a concurrent refresh won and that token is returned without a fetch. For
                // example, stale "a" with current "b" returns "b".
                if (current != null && !current.equals(staleToken)) return current;
            }
            final CountDownLatch latch = new CountDownLatch(1);
            final String[] t = new String[3];
            boolean fetched;
            try {
                // The provider may answer on any thread. The latch waits up to 20 seconds, and
                // fetched is false on timeout.
                provider.fetchToken((token, uid, wsUrl) -> {
                    t[0] = token;
                    t[1] = uid;
                    t[2] = wsUrl;
                    latch.countDown();
                });
                fetched = latch.await(REAUTH_TIMEOUT_SEC, TimeUnit.SECONDS);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag so the caller still sees the interruption. Both
                // failure paths return null.
                Thread.currentThread().interrupt();
                return null;
            } catch (RuntimeException ignored) {
                return null;
            }
            if (!fetched || t[0] == null) return null;
            String[] saved = ImSessionStore.load(appContext);
            // A missing uid falls back to selfUid and then to the saved session. A missing URL
            // falls back to the saved URL and then to the config default.
            String uid = t[1] != null ? t[1] : (selfUid != null ? selfUid : (saved != null ? saved[1] : null));
            String ws = t[2] != null ? t[2]
                    : (saved != null && saved[2] != null ? saved[2] : config.defaultWsUrl());
            // A token for a different uid than the identity being refreshed is discarded.
            if (uid == null || ws == null || !identity.equals(uid)) return null;
            synchronized (connectionLock) {
                // Re-checked after the unlocked wait, because a connect, logout or rival refresh
                // may have run meanwhile.
                if (!connectionCoordinator.isCurrent(generation, identity)) return null;
                String current = rest.imToken();
                if (current != null && !current.equals(staleToken)) return current;
                rest.setImToken(t[0]);
                ImSessionStore.save(appContext, t[0], uid, ws);
                final String tok = t[0];
                final String u = uid;
                final String w = ws;
                // 在主线程用新凭证重连（身份与 token 仍为当前时）。
                main.post(() -> {
                    synchronized (connectionLock) {
                        if (connectionCoordinator.isCurrent(generation, identity)
                                && tok.equals(rest.imToken())) {
                            connectWithToken(tok, u, w);
                        }
                    }
                });
                return tok;
            }
        }
    }

    /**
     * Logout also deletes the persisted session and clears the conversation store.
     * releaseForReplacement keeps both.
     */
    public void logout() { closeConnection(true); }

    /** Releases this transport without deleting another installation's restorable session. */
    void releaseForReplacement() { closeConnection(false); }

    private void closeConnection(boolean clearSession) {
        synchronized (connectionLock) {
            // Invalidates coordinator requests before clearing credentials, then detaches the
            // refresh callback before disconnecting so WKIM cannot request a token for the
            // released identity.
            connectionCoordinator.invalidate(true);
            restoring = false;
            connectionWs = null;
            connectionToken = null;
            rest.setImToken(null);
            if (clearSession) ImSessionStore.clear(appContext);
            wkim.setTokenRefreshCallback(null);
            wkim.disconnect();
            selfUid = null;
            ConversationStore cs = ConversationStore.shared();
            if (clearSession && cs != null) cs.clear();
            chat = null;
            groups = null;
        }
    }

    /**
     * 更新当前登录用户的档案（昵称 / 头像，二选一或同时）。
     *
     * @param nickname 新昵称；不改传 null
     * @param avatar   头像；不改传 null
     */
    public void updateProfile(String nickname, String avatar, ImCallback<Void> cb) {
        // Rejects a call with nothing to change using code 7, without any network request.
        if (nickname == null && avatar == null) {
            cb.onError(new ImException(7,
                    "nickname 和 avatar 不能同时为空"));
            return;
        }
        users.update(nickname, avatar, new ImCallback<UserProfile>() {
            @Override public void onSuccess(UserProfile data) { cb.onSuccess(null); }
            @Override public void onError(ImException e) { cb.onError(e); }
        });
    }

    /** 已连 IM 则立刻执行；未连则等连接建立后执行一次。 */
    public void whenConnected(Runnable action) {
        // The listener is added before the state is checked, so a transition between the two steps
        // is not missed. compareAndSet makes the action run exactly once whichever path sees
        // CONNECTED first.
        final java.util.concurrent.atomic.AtomicBoolean ran = new java.util.concurrent.atomic.AtomicBoolean();
        com.bellemex.im.core.ConnectionListener listener = new com.bellemex.im.core.ConnectionListener() {
            @Override public void onStateChanged(com.bellemex.im.core.ConnectionState s) {
                if (s == com.bellemex.im.core.ConnectionState.CONNECTED && ran.compareAndSet(false, true)) {
                    wkim.removeConnectionListener(this);
                    action.run();
                }
            }
        };
        wkim.addConnectionListener(listener);
        if (wkim.state() == com.bellemex.im.core.ConnectionState.CONNECTED && ran.compareAndSet(false, true)) {
            wkim.removeConnectionListener(listener);
            action.run();
        }
    }

    /** 刷新会话令牌（不重连）：用新 token 更新 REST 层与本地会话。 */
    public void refreshToken(ImCallback<Void> cb) {
        // Snapshots identity, generation and attempt, so a refresh that finishes after a reconnect
        // or logout reports error 10 or 9 instead of overwriting newer credentials.
        final long generation;
        final String identity;
        final long attempt;
        synchronized (connectionLock) {
            generation = connectionCoordinator.generation();
            identity = connectionCoordinator.identity();
            attempt = connectionAttempt;
        }
        rest.enqueue(rest.api().authRefresh(), new ImCallback<ApiDtos.TokenResp>() {
            @Override public void onSuccess(ApiDtos.TokenResp d) {
                ImException refreshStale = null;
                synchronized (connectionLock) {
                    if (!connectionCoordinator.isCurrent(generation, identity)) {
                        refreshStale = new ImException(10, "IM identity changed");
                    } else if (attempt != connectionAttempt) {
                        refreshStale = new ImException(9,
                                "IM credential request superseded");
                    } else if (d != null && d.imToken != null) {
                        rest.setImToken(d.imToken);
                        ImClient.this.connectionToken = d.imToken;
                        ImSessionStore.updateToken(appContext, d.imToken);
                    }
                }
                if (refreshStale == null) cb.onSuccess(null);
                else cb.onError(refreshStale);
            }
            @Override public void onError(ImException e) { cb.onError(e); }
        });
    }

    /** 未连接时用当前凭证重连；无完整凭证则交给 WKIM 自行重连。 */
    public void reconnect() {
        synchronized (connectionLock) {
            // Skips when CONNECTED or CONNECTING. RECONNECTING falls through, and connectWithToken
            // then returns early if the credentials are identical.
            if (wkim.state() == com.bellemex.im.core.ConnectionState.CONNECTED
                    || wkim.state() == com.bellemex.im.core.ConnectionState.CONNECTING) return;
            // Uses rest.imToken() rather than connectionToken, so a token stored by
            // reauthentication is picked up.
            if (selfUid != null && rest.imToken() != null && connectionWs != null) {
                connectWithToken(rest.imToken(), selfUid, connectionWs);
                return;
            }
            wkim.reconnect();
        }
    }

    /** 断开 IM 连接，可由 {@link #reconnect()} 恢复。 */
    public void disconnect() {
        synchronized (connectionLock) {
            // Unlike closeConnection, it keeps uid, token, endpoint and the managers, so
            // reconnect() can resume with them.
            connectionCoordinator.invalidate(false);
            restoring = false;
            wkim.disconnect();
        }
    }

    public com.bellemex.im.core.ConnectionState connectionState() { return wkim.state(); }

    /** App-owned SmartLive selection and host/audience coordination. */
    public SmartLiveManager smartLive() { return smartLive; }

    // ====== 装配：无 UI 的媒体与会话 ======

    public NormalMediaDelegate newNormalMediaDelegate() {
        // Media delegates reuse the REST client's HTTP and signaling clients and the configured
        // API base URL.
        return new NormalMediaDelegate(appContext, rest.okHttpClient());
    }

    public WebRtcMediaDelegate newWebRtcMediaDelegate() {
        return new WebRtcMediaDelegate(appContext, rest.mediaSignalingClient(), config.apiBaseUrl());
    }

    public WebRtcMediaDelegate newWebRtcMediaDelegate(boolean enableIceGet) {
        return new WebRtcMediaDelegate(appContext, rest.mediaSignalingClient(), config.apiBaseUrl(), enableIceGet);
    }

    /** 直播会话门面，需已连接。 */
    public LiveSession newLiveSession(MediaDelegate livekit) {
        // requireConnected only checks that selfUid is set, not WKIM's live state.
        requireConnected();
        return new LiveSession(rest, wkim, livekit, selfUid);
    }

    /** Binds SmartLive payloads and lifecycle signals to one LiveSession publisher. */
    public SmartLiveHostSession newSmartLiveHostSession(SmartLiveProfile profile, SmartLiveEngine engine) {
        requireConnected();
        // The SmartLive engine is wrapped as the LiveSession's media delegate, so the host session
        // and the live session share one publisher.
        SmartLiveMediaDelegate delegate = new SmartLiveMediaDelegate(engine);
        LiveSession liveSession = new LiveSession(rest, wkim, delegate, selfUid);
        return new SmartLiveHostSession(smartLive, profile, engine, liveSession, selfUid);
    }

    public void liveRooms(ImCallback<java.util.List<ApiDtos.LiveRoomBrief>> callback) {
        rest.enqueue(rest.api().liveList(), callback);
    }

    public void digitalHumanPresets(String keyword, boolean enabledOnly,
                                    ImCallback<ApiDtos.DigitalHumanPresetListResp> callback) {
        // When enabledOnly is false, null is passed instead of Boolean.FALSE.
        rest.enqueue(rest.api().digitalHumans(keyword, enabledOnly ? Boolean.TRUE : null, 100), callback);
    }

    public void digitalHumanPreset(long presetId, ImCallback<ApiDtos.DigitalHumanPreset> callback) {
        rest.enqueue(rest.api().digitalHuman(presetId), callback);
    }

    /** 多人会议会话门面，需已连接。 */
    public MeetingSession newMeetingSession(MediaDelegate media) {
        requireConnected();
        return new MeetingSession(rest, wkim, media, selfUid);
    }

    /** 1v1 通话会话门面，需已连接；通话记录写入 callLogs。 */
    public CallSession newCallSession(MediaDelegate media) {
        requireConnected();
        // The shared callLogs store is passed in so finished calls are recorded where callLogs()
        // exposes them.
        return new CallSession(rest, wkim, media, selfUid, callLogs);
    }

    // ====== 来电注册 / 分派 ======

    /**
     * 注册 1v1 来电处理器（null 取消）。注册后来电交业务层接听；
     * 未注册时用通知配置解析出的来电 Intent 兜底。
     */
    public void setIncomingCallHandler(ImIncomingCallHandler handler) {
        // These handler fields are read by dispatchIncoming on each invite, so changes apply to
        // the next invite.
        this.incomingCallHandler = handler;
    }

    /**
     * 注册群通话（多人语音/视频）来电处理器（null 取消）。群通话复用会议信令
     * （{@code meeting_invite} + {@code groupCall=true}）。
     */
    public void setIncomingGroupCallHandler(ImIncomingGroupCallHandler handler) {
        this.incomingGroupCallHandler = handler;
    }

    /** 入站来电 / 群通话邀请分派给已注册的处理器，或启动配置的来电 Intent。 */
    private void dispatchIncoming(Signal s) {
        if ("call_invite".equals(s.type)) {
                // A 1v1 invite needs a sessionId and a caller, taken from fromUid or else the
                // payload. It is dropped if it comes from this user or from someone already in an
                // active call with us.
                String cs = s.str("sessionId");
                String caller = s.fromUid != null ? s.fromUid : s.str("fromUid");
                if (cs == null || caller == null || caller.equals(selfUid)) return;
                if (com.bellemex.im.core.ImActiveContext.isInCallWith(caller)) return;
                boolean av = s.bool("audioOnly", false);
                // A registered handler takes priority, and no activity is started.
                if (incomingCallHandler != null) {
                    incomingCallHandler.onIncomingCall(cs, caller, av);
                    return;
                }
                String callerName = s.str("fromName");
                // A missing display name falls back to ImNames for the caller's uid.
                if (callerName == null || callerName.isEmpty()) callerName = com.bellemex.im.model.ImNames.of(caller);
                android.content.Intent ci = config.notification() != null
                    ? config.notification().resolveIncomingCallIntent(
                    appContext, cs, caller, callerName, av)
                    : null;
                if (ci == null) {
                    android.util.Log.w("ImClient", "Incoming call has no configured presentation; use an incoming handler or optional UIKit");
                    return;
                }
                // NEW_TASK is needed because the activity is started from the application context.
                // SINGLE_TOP reuses an instance already on top.
                ci.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                        | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
                appContext.startActivity(ci);
        } else if ("meeting_invite".equals(s.type)) {
            // 群通话邀请交业务层接听；没注册处理器时不展示。
            if (incomingGroupCallHandler == null) return;
            // Only meeting invites whose groupCall field is the string "true" count as group
            // calls.
            if (!"true".equals(s.str("groupCall"))) return;   // 这是普通会议邀请，不是群通话
            String meetingId = s.str("meetingId");
            String caller = s.fromUid != null ? s.fromUid : s.str("fromUid");
            if (meetingId == null || caller == null || caller.equals(selfUid)) return;
            // Video is on unless the field is exactly "false", so an absent field means a video
            // call.
            boolean video = !"false".equals(s.str("video"));   // 缺省按视频
            // Unlike 1v1 invites, fromName is not consulted here, and the name always comes from
            // ImNames.
            String callerName = com.bellemex.im.model.ImNames.of(caller);
            String title = s.str("title");
            incomingGroupCallHandler.onIncomingGroupCall(meetingId, caller, callerName, video, title);
        }
    }

    // ====== Manager 入口 ======

    public FriendManager friends() { return friends; }
    public UserManager users() { return users; }
    public ConversationManager conversations() { return conversations; }
    public ChatManager chat() {
        // Reads the field into a local once, so a concurrent close cannot null it between the
        // check and the return.
        ChatManager chat = this.chat;
        if (chat == null) throw new IllegalStateException("connect() must be called first");
        return chat;
    }
    public GroupManager groups() {
        GroupManager groups = this.groups;
        if (groups == null) throw new IllegalStateException("connect() must be called first");
        return groups;
    }
    public CallLogStore callLogs() { return callLogs; }
    public WkimManager wkim() { return wkim; }
    public ImRestClient rest() { return rest; }
    public ImConfig config() { return config; }

    public String selfUid() { return selfUid; }

    private void requireConnected() {
        // Relies on selfUid, which connectWithToken sets and closeConnection clears, so it passes
        // while a connection is still being established or is reconnecting.
        if (selfUid == null) {
            throw new IllegalStateException("not connected: call authenticateAndConnect()/connect() first");
        }
    }
}
