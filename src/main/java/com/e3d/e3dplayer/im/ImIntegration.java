/*
 * Wires the IM SDK into the app. It builds the SDK configuration with a token provider and
 * notification settings, initializes the SDK once per process, and registers handlers that open
 * call screens on incoming invites. connectWithSession connects with a uid, token and socket URL
 * supplied by the caller. ensureSdkReady initializes the SDK and restores a stored session before
 * IM screens open. Both end by registering the incoming-call handlers, which the watching flag
 * limits to one registration. The token provider fetches a token over HTTP, posting the request to
 * the main thread, and reports any failure as three nulls.
 */
package com.e3d.e3dplayer.im;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.e3d.e3dplayer.constant.E3DConstantUrl;
import com.e3d.e3dplayer.http.model.HttpData;
import com.bellemex.im.ImConfig;
import com.bellemex.im.ImSdk;
import com.bellemex.im.ImTokenProvider;
import com.bellemex.im.notify.ImNotificationConfig;
import com.bellemex.im.ui.groupcall.ImGroupCallConfig;
import com.hjq.http.EasyHttp;
import com.hjq.http.lifecycle.ApplicationLifecycle;
import com.hjq.http.listener.OnHttpListener;

/**
 * IM 模块的应用集成：SDK 初始化、token 提供、通知落地页映射与来电拉起。
 */
public final class ImIntegration {

    /** IM 网关地址（HTTP 基址）。 */
    public static final String API_BASE = System.getProperty("im.api", "http://127.0.0.1:18090/api/v1/");

    /**
     * Passed to the SDK in every config that config() builds.
     */
    public static final String APP_ID = "YOUR_IM_APP_ID";

    // 主线程 Handler：token 请求在主线程发起。
    private static final Handler MAIN =
            new Handler(Looper.getMainLooper());

    /**
     * Static and set only after both incoming handlers are registered; nothing here resets it, so
     * later connects skip registration.
     */
    private static boolean watching;

    private ImIntegration() {
    }

    /**
     * 通过 {@link E3DConstantUrl#IM_TOKEN_URL} 请求 IM token，复用全局 {@link EasyHttp} 配置；
     * 成功 → 回调 token+uid+wsUrl，否则 → 回调 (null,null,null)。
     */
    private static final ImTokenProvider TOKEN_PROVIDER = callback ->
            MAIN.post(() -> EasyHttp
                    .post(ApplicationLifecycle.getInstance())
                    .api(E3DConstantUrl.IM_TOKEN_URL)
                    .request(new OnHttpListener<HttpData<ImTokenData>>() {
                        @Override
                        public void onHttpSuccess(HttpData<ImTokenData> result) {
                            // Success needs code 0 and a non-empty token and uid; wsUrl may be
                            // null and is passed through. Every other response shape, like an HTTP
                            // failure, reports three nulls, giving the SDK a single failure
                            // signal.
                            ImTokenData d = (result != null) ? result.getData() : null;
                            if (result != null && result.getCode() == 0 && d != null
                                    && !TextUtils.isEmpty(d.getImToken())
                                    && !TextUtils.isEmpty(d.getUid())) {
                                callback.onToken(d.getImToken(), d.getUid(), d.getWsUrl());
                            } else {
                                callback.onToken(null, null, null);
                            }
                        }

                        @Override
                        public void onHttpFail(Throwable throwable) {
                            callback.onToken(null, null, null);
                        }
                    }));

    /**
     * 用已有的 IM 会话信息建连，必要时先初始化 SDK。
     */
    public static void connectWithSession(Application app,
                                          String uid, String imToken, String wsUrl) {
        // init runs once, so if an earlier ensureSdkReady already initialized without a default
        // socket URL, this wsUrl is not set as the config default; it is still passed to
        // connectWithToken directly.
        if (!ImSdk.isInitialized()) {
            ImSdk.init(app.getApplicationContext(), config(wsUrl));
        }
        ImSdk.client().connectWithToken(imToken, uid, wsUrl);
        // Runs after the SDK is initialized, which the watch requires; repeated calls do nothing.
        startIncomingCallWatch(app);
    }

    /**
     * 进入 IM 功能前调用：确保 SDK 已初始化并恢复持久化会话。没有可恢复的会话时返回 false。
     */
    public static boolean ensureSdkReady(Application app) {
        // A known self uid means the client already holds a session, so no restore is attempted.
        if (ImSdk.isInitialized() && ImSdk.client().selfUid() != null) {
            return true;
        }
        if (!ImSdk.isInitialized()) {
            ImSdk.init(app.getApplicationContext(), config(null));
        }
        // false means no stored session could be restored; in that case no incoming-call handlers
        // are registered.
        boolean ok = ImSdk.restoreSession(app.getApplicationContext());
        if (ok) {
            startIncomingCallWatch(app);
        }
        return ok;
    }

    private static ImConfig config(String defaultWs) {
        // Every config built here has debug logging turned on and shares the single token
        // provider.
        return new ImConfig.Builder()
                .apiBaseUrl(API_BASE)
                .defaultWsUrl(defaultWs)  // 网关下发的 wsUrl，可为 null
                .appId(APP_ID)
                .debugLogging(true)
                .notification(notificationConfig())
                .tokenProvider(TOKEN_PROVIDER)
                .build();
    }

    /** 后台通知 / 全屏来电通知的行为。 */
    private static ImNotificationConfig notificationConfig() {
        // There are two launch paths: tapping a regular notification opens the hub, which reads
        // the im_route extras, while the full-screen incoming-call notification builds the same
        // call Intent as the foreground handler, with peerName added.
        return new ImNotificationConfig.Builder()
                // 非来电通知的点击落地页。
                .launchActivity(ImHubActivity.class)
                // 来电全屏通知：拉起 ImHostActivity 的通话页。
                .incomingCallIntent((context, sid, peerUid, peerName, audioOnly) ->
                        ImHostActivity.intent(context, ImHostActivity.F_CALL)
                                .putExtra("incoming", true)
                                .putExtra("incomingSid", sid)
                                .putExtra("peerUid", peerUid)
                                .putExtra("peerName", peerName)
                                .putExtra("audioOnly", audioOnly))
                .build();
    }

    /**
     * 前台/全局来电：SDK 收到邀请时拉起 ImHostActivity 的通话页。只注册一次。
     */
    public static void startIncomingCallWatch(Application app) {
        // Returns early when the SDK is not initialized, leaving watching false so a later call
        // can still register.
        if (watching || !ImSdk.isInitialized()) {
            return;
        }
        // Starting an Activity from the application context requires NEW_TASK. SINGLE_TOP lets an
        // ImHostActivity already on top receive onNewIntent, which swaps in the incoming call
        // fragment.
        ImSdk.client().setIncomingCallHandler((sid, peerUid, audioOnly) ->
                app.startActivity(ImHostActivity.intent(app, ImHostActivity.F_CALL)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("incoming", true)
                        .putExtra("incomingSid", sid)
                        .putExtra("peerUid", peerUid)
                        .putExtra("audioOnly", audioOnly)));
        // 群来电 → 拉起群通话页。
        ImSdk.client().setIncomingGroupCallHandler((sid, callerUid, callerName, video, title) ->
                app.startActivity(ImHostActivity.intent(app, ImHostActivity.F_GROUPCALL)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("gcConfig",
                                ImGroupCallConfig.incoming(
                                        sid, title, callerName, video))));
        watching = true;
    }
}
