/*
 * Routes chat messages between the app and the connection. Outgoing text goes straight to the
 * shared WKConnection, and each incoming batch is posted to the main thread and handed to every
 * listener registered by key.
 */
package com.bellemex.im.wukong.manager;

import android.os.Handler;
import android.os.Looper;

import com.bellemex.im.wukong.entity.WKMsg;
import com.bellemex.im.wukong.message.WKConnection;
import com.bellemex.im.wukong.msgmodel.WKTextContent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MsgManager {

    public interface INewMsgListener {
        void newMsg(List<WKMsg> msgs);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, INewMsgListener> newMsgListeners = new ConcurrentHashMap<>();

    /** A listener under the same key replaces the previous one. */
    public void addOnNewMsgListener(String key, INewMsgListener listener) {
        if (key != null && listener != null) newMsgListeners.put(key, listener);
    }

    public void removeNewMsgListener(String key) {
        if (key != null) newMsgListeners.remove(key);
    }

    public void sendMessage(WKTextContent content, String channelId, byte channelType) {
        // Only the display text is sent. A null content throws here, before anything is queued on
        // the connection.
        WKConnection.getInstance().sendMessage(content.getDisplayContent(), channelId, channelType);
    }

    /** Called by the connection; listeners hear it on the main thread. */
    public void pushNewMsg(List<WKMsg> msgs) {
        // Listeners run later on the main thread, so a listener registered after this call but
        // before the post runs still receives the batch, and every listener gets the same list
        // object.
        main.post(() -> {
            for (INewMsgListener l : newMsgListeners.values()) l.newMsg(msgs);
        });
    }
}
