/*
 * One process-wide instance holds the login context, uid and token set through WKIM.init, plus a
 * sync mode, and other code reads them through getters.
 */
package com.bellemex.im.wukong;

import android.content.Context;

import com.bellemex.im.wukong.entity.WKSyncMsgMode;

/** Connection settings of the current login. */
public class WKIMApplication {
    private static final WKIMApplication INSTANCE = new WKIMApplication();

    /**
     * Volatile makes a value written on one thread visible to readers on other threads.
     */
    private volatile Context context;
    private volatile String uid;
    private volatile String token;
    private volatile WKSyncMsgMode syncMsgMode = WKSyncMsgMode.READ;

    private WKIMApplication() {
    }

    public static WKIMApplication getInstance() {
        return INSTANCE;
    }

    /**
     * This method is package-private, so code outside this package can set the login only through
     * WKIM.init.
     */
    void init(Context context, String uid, String token) {
        // Storing the application context means a passed Activity is not kept alive.
        this.context = context.getApplicationContext();
        this.uid = uid;
        this.token = token;
    }

    /**
     * This returns null until init has run, and so do getUid and getToken.
     */
    public Context getContext() {
        return context;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public void setSyncMsgMode(WKSyncMsgMode mode) {
        this.syncMsgMode = mode;
    }

    public WKSyncMsgMode getSyncMsgMode() {
        return syncMsgMode;
    }
}
