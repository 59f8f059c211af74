package com.bellemex.im.wukong.manager;

import android.os.Handler;
import android.os.Looper;

import com.bellemex.im.wukong.entity.WKCMD;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CMDManager {

    public interface ICMDListener {
        void onMsg(WKCMD cmd);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, ICMDListener> cmdListeners = new ConcurrentHashMap<>();

    /** A listener under the same key replaces the previous one. */
    public void addCmdListener(String key, ICMDListener listener) {
        if (key != null && listener != null) cmdListeners.put(key, listener);
    }

    public void removeCmdListener(String key) {
        if (key != null) cmdListeners.remove(key);
    }

    /** Called by the connection; listeners hear it on the main thread. */
    public void handleCMD(WKCMD cmd) {
        main.post(() -> {
            for (ICMDListener l : cmdListeners.values()) l.onMsg(cmd);
        });
    }
}
