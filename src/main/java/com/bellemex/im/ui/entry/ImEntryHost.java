/*
 * Brings the IM SDK to a usable state from any UI entry point. If it is already initialized, it
 * only restores the session when disconnected. Otherwise it rebuilds the config from the stored
 * session and connects. False means nothing usable was stored, so login is left to the caller.
 */
package com.bellemex.im.ui.entry;

import android.content.Context;

import com.bellemex.im.ImConfig;
import com.bellemex.im.ImSdk;
import com.bellemex.im.session.ImSessionStore;

/**
 * 快速集成的"接入层引导":自动补齐 {@link ImSdk#init} 与登录连接。
 *
 * <p>幂等地初始化、按已保存成套凭证重连,无历史登录即返回 false 由 UI 引导登录。
 */
public final class ImEntryHost {
    private ImEntryHost() {}

    /**
     * SDK 已初始化但未连接时恢复会话;未初始化时用已保存成套会话重新初始化并重连。
     */
    public static boolean ensureReady(Context context) {
        Context app = context.getApplicationContext();
        if (ImSdk.isInitialized()) {
            if (!ImSdk.isConnected()) ImSdk.restoreSession(app);
            return true;
        }
        String[] saved = ImSessionStore.load(app);
        // Both leading entries are required. The optional third entry is reused as the WebSocket
        // URL for both the config and the connect call.
        if (saved == null || saved[0] == null || saved[1] == null) return false;
        String wsUrl = saved.length > 2 ? saved[2] : null;
        ImSdk.init(app, new ImConfig.Builder()
                .defaultWsUrl(wsUrl)
                .appId("demo")
                .debugLogging(true)
                .build());
        ImSdk.client().connectWithToken(saved[0], saved[1], wsUrl);
        return true;
    }
}
