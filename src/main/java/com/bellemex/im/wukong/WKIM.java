/*
 * Process-wide entry point: one eagerly created instance holds one connection manager, one message
 * manager and one command manager, and init passes the login details to WKIMApplication for other
 * code to read.
 */
package com.bellemex.im.wukong;

import android.content.Context;

import com.bellemex.im.wukong.manager.CMDManager;
import com.bellemex.im.wukong.manager.ConnectionManager;
import com.bellemex.im.wukong.manager.MsgManager;

/** Entry of the long-connection client. */
public class WKIM {
    private static final WKIM INSTANCE = new WKIM();

    /**
     * These fields are final, so every caller of getInstance gets the same three managers for the
     * whole process.
     */
    private final ConnectionManager connectionManager = new ConnectionManager();
    private final MsgManager msgManager = new MsgManager();
    private final CMDManager cmdManager = new CMDManager();

    private WKIM() {
    }

    public static WKIM getInstance() {
        return INSTANCE;
    }

    /** Sets the login used by the next connection(); an open connection keeps its login. */
    public void init(Context context, String uid, String token) {
        // A null context throws here, because WKIMApplication.init calls getApplicationContext on
        // it; uid and token are stored without checks.
        WKIMApplication.getInstance().init(context, uid, token);
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public MsgManager getMsgManager() {
        return msgManager;
    }

    public CMDManager getCMDManager() {
        return cmdManager;
    }
}
