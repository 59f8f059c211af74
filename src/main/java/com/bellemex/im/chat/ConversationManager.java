/*
 * Fetches the conversation list over REST. In listEnriched, it rewrites each entry's display name
 * through ImNames and overlays the preview and time saved locally by ConversationStore, then sorts
 * the list newest first. totalUnread sums the unread field of whatever list it is given.
 */
package com.bellemex.im.chat;

import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.model.Conversation;
import com.bellemex.im.model.ImNames;
import com.bellemex.im.rest.ApiDtos;
import com.bellemex.im.rest.ImRestClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 会话列表管理：拉取当前用户的所有会话。
 */
public class ConversationManager {

    private final ImRestClient rest;

    public ConversationManager(ImRestClient rest) { this.rest = rest; }

    public void list(ImCallback<List<Conversation>> cb) {
        rest.enqueue(rest.api().conversations(), new ImCallback<ApiDtos.ConversationsResp>() {
            @Override public void onSuccess(ApiDtos.ConversationsResp resp) {
                // A null response reaches the caller as null, not as an empty list.
                cb.onSuccess(resp == null ? null : resp.conversations);
            }
            @Override public void onError(ImException e) { cb.onError(e); }
        });
    }

    /**
     * 拉会话列表并用本端 {@link ConversationStore} 的最新快照覆盖 preview/time，且按最新时间降序排序。
     * {@link #list} 的增强版。
     */
    public void listEnriched(ImCallback<List<Conversation>> cb) {
        list(new ImCallback<List<Conversation>>() {
            @Override public void onSuccess(List<Conversation> convs) {
                if (convs == null) convs = new ArrayList<>();
                ConversationStore store = ConversationStore.shared();
                for (Conversation c : convs) {
                    // Entries without a channelId keep their server name, preview and time, yet
                    // still take part in the sort below.
                    if (c.channelId == null) continue;
                    // 会话行名字统一经 ImNames 解析
                    c.name = ImNames.of(c.channelId);
                    // Without an initialized store, only names are rewritten.
                    if (store == null) continue;
                    // 本地快照优先于服务端返回的简介与时间
                    String snap = store.preview(c.channelId);
                    // An empty snapshot or a zero time leaves the server value, so a peer never
                    // noted locally shows what the server sent.
                    if (!snap.isEmpty()) c.preview = snap;
                    long t = store.time(c.channelId);
                    if (t > 0) c.previewTime = t;
                }
                // 按最新时间降序
                Collections.sort(convs, (x, y) -> Long.compare(y.timeMillis(), x.timeMillis()));
                // After sorting, an entry with timeMillis 5000 comes before one with 3000.
                cb.onSuccess(convs);
            }
            @Override public void onError(ImException e) { cb.onError(e); }
        });
    }

    /** 汇总所有会话未读数。 */
    public static int totalUnread(List<Conversation> convs) {
        int n = 0;
        // A null list yields 0.
        if (convs != null) for (Conversation c : convs) n += c.unread;
        return n;
    }
}
