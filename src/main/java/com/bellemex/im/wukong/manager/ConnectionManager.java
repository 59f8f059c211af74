package com.bellemex.im.wukong.manager;

import android.os.Handler;
import android.os.Looper;

import com.bellemex.im.wukong.message.WKConnection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionManager {

    /** Receives the server address. */
    public interface IGetIpAndPort {
        void onGetSocketIpAndPort(String ip, int port);
    }

    /** Asked for the server address before each connection attempt. */
    public interface IGetSocketIpAndPortListener {
        void getSocketIpAndPort(IGetIpAndPort callback);
    }

    public interface IConnectionStatus {
        /** status: a WKConnectStatus code; reason: a WKConnectReason. */
        void onStatus(int status, String reason);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, IConnectionStatus> statusListeners = new ConcurrentHashMap<>();
    private volatile IGetSocketIpAndPortListener ipAndPortListener;

    /** The latest listener replaces the previous one. */
    public void addOnGetIpAndPortListener(IGetSocketIpAndPortListener listener) {
        ipAndPortListener = listener;
    }

    /** A listener under the same key replaces the previous one. */
    public void addOnConnectionStatusListener(String key, IConnectionStatus listener) {
        if (key != null && listener != null) statusListeners.put(key, listener);
    }

    public void removeOnConnectionStatusListener(String key) {
        if (key != null) statusListeners.remove(key);
    }

    /** Connects with the login set by WKIM.init, closing any open connection first. */
    public void connection() {
        WKConnection.getInstance().connect();
    }

    /** Closes the connection; no reconnect follows until the next connection(). */
    public void disconnect(boolean isLogout) {
        WKConnection.getInstance().disconnect(isLogout);
    }

    public void getIpAndPort(IGetIpAndPort callback) {
        IGetSocketIpAndPortListener l = ipAndPortListener;
        if (l != null) l.getSocketIpAndPort(callback);
    }

    /** Called by the connection; listeners hear it on the main thread. */
    public void setConnectionStatus(int status, String reason) {
        main.post(() -> {
            for (IConnectionStatus l : statusListeners.values()) l.onStatus(status, reason);
        });
    }
}
