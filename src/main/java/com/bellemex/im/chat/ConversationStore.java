/*
 * Persists one preview string and one millisecond time per peer in a private SharedPreferences
 * file, keyed as p_ plus the uid and t_ plus the uid. init must run before shared() returns
 * anything. Writes go through apply(), so they reach disk asynchronously.
 */
package com.bellemex.im.chat;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 会话最新消息「快照」本地存储。
 *
 * <p>按 peer uid 为 key 存入 SharedPreferences 的单例，进程内全局可读；
 * 保存每个会话的预览文本与时间，供会话列表覆盖服务端返回值。
 */
public final class ConversationStore {

    private static final String PREFS = "im_conversation_store";
    private static final String KEY_PREVIEW = "p_";
    private static final String KEY_TIME = "t_";

    /**
     * volatile makes the instance created in init visible to shared() on other threads.
     */
    private static volatile ConversationStore INSTANCE;
    private final SharedPreferences sp;

    private ConversationStore(Context ctx) {
        sp = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Only the first call builds the instance; later calls do nothing, whatever Context they pass.
     */
    public static void init(Context ctx) {
        if (INSTANCE == null) {
            synchronized (ConversationStore.class) {
                if (INSTANCE == null) INSTANCE = new ConversationStore(ctx);
            }
        }
    }

    /** 全局单例；未 {@link #init} 时返回 null（调用方需判空兜底）。 */
    public static ConversationStore shared() { return INSTANCE; }

    /** 记录 / 覆盖某人会话的最新预览文本与时间（毫秒）。重复调用幂等覆盖。 */
    public void note(String peerUid, String preview, long timeMillis) {
        // A null or empty uid writes nothing, and a null preview is stored as an empty string,
        // which preview() then treats as no snapshot.
        if (peerUid == null || peerUid.isEmpty()) return;
        sp.edit()
                .putString(KEY_PREVIEW + peerUid, preview != null ? preview : "")
                .putLong(KEY_TIME + peerUid, timeMillis)
                .apply();
    }

    /** 取某人会话的本地最新预览文本；无快照返回空串。 */
    public String preview(String peerUid) {
        return sp.getString(KEY_PREVIEW + peerUid, "");
    }

    /** 取某人会话的本地最新消息时间（毫秒）；无快照返回 0。 */
    public long time(String peerUid) {
        return sp.getLong(KEY_TIME + peerUid, 0L);
    }

    /** 清空全部快照。 */
    public void clear() { sp.edit().clear().apply(); }
}
