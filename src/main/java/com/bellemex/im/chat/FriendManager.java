/*
 * Thin REST front for friend operations: searches, QR codes, friend lists and requests pass the
 * caller's callback straight to ImRestClient. The writes handleRequest, remark and delete
 * intercept success to post a change notice to the main looper before calling the caller back;
 * sendRequest and scan do not broadcast. remark also updates the shared ImNames cache, which
 * ConversationManager reads for row names.
 */
package com.bellemex.im.chat;

import android.os.Handler;
import android.os.Looper;

import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.model.Friend;
import com.bellemex.im.model.FriendRequest;
import com.bellemex.im.model.ImNames;
import com.bellemex.im.model.UserProfile;
import com.bellemex.im.rest.ApiDtos;
import com.bellemex.im.rest.ImRestClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 好友 / 通讯录能力，走 {@link ImRestClient}。
 *
 * <p>注册 {@link FriendChangeListener} 后，处理好友请求 / 备注 / 删除等写操作成功时
 * 会在主线程通知一次，订阅方可重新拉取好友数据。
 */
public class FriendManager {

    /**
     * 好友变更通知（好友列表数据已变，订阅方应重新拉取）。回调在主线程。
     */
    public interface FriendChangeListener { void onFriendsChanged(); }

    private final ImRestClient rest;
    /**
     * A copy-on-write list, so a listener removed during a broadcast does not disturb the loop in
     * progress.
     */
    private final CopyOnWriteArrayList<FriendChangeListener> changeListeners = new CopyOnWriteArrayList<>();
    /**
     * Bound to the main looper, so listeners run on the main thread whichever thread the REST
     * callback uses.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public FriendManager(ImRestClient rest) { this.rest = rest; }

    /** 注册 / 取消订阅好友数据变更通知（写操作成功后广播）。 */
    public void addChangeListener(FriendChangeListener l) { changeListeners.addIfAbsent(l); }

    public void removeChangeListener(FriendChangeListener l) { changeListeners.remove(l); }

    /** 在主线程广播一次好友变更，通知所有订阅方刷新。 */
    private void notifyChanged() {
        // The broadcast is posted, not run inline: when the callback is already on the main
        // thread, cb.onSuccess completes before any listener fires.
        main.post(() -> {
            for (FriendChangeListener l : changeListeners) l.onFriendsChanged();
        });
    }

    /** 把写操作的成功回调改为「先广播变更再走原回调」，供 handleRequest / delete 复用。 */
    private ImCallback<Void> notifying(ImCallback<Void> cb) {
        // Errors pass through untouched and trigger no broadcast.
        return new ImCallback<Void>() {
            @Override public void onSuccess(Void v) { notifyChanged(); cb.onSuccess(v); }
            @Override public void onError(ImException e) { cb.onError(e); }
        };
    }

    /** 按关键字搜索用户。 */
    public void search(String keyword, ImCallback<List<UserProfile>> cb) {
        rest.enqueue(rest.api().searchUser(keyword), cb);
    }

    /** 取我的好友二维码。 */
    public void myQrcode(ImCallback<ApiDtos.QrcodeResp> cb) {
        rest.enqueue(rest.api().myQrcode(), cb);
    }

    /** 扫码：提交扫到的二维码内容。 */
    public void scan(String code, ImCallback<Void> cb) {
        rest.enqueue(rest.api().scanFriend(code), cb);
    }

    /** 拉好友列表。 */
    public void list(ImCallback<List<Friend>> cb) {
        rest.enqueue(rest.api().friends(), cb);
    }

    /** 发送好友请求。 */
    public void sendRequest(String receiverUid, String message, ImCallback<Void> cb) {
        rest.enqueue(rest.api().sendFriendRequest(new ApiDtos.FriendRequestReq(receiverUid, message)), cb);
    }

    /** 拉待处理的好友请求。 */
    public void pendingRequests(ImCallback<List<FriendRequest>> cb) {
        rest.enqueue(rest.api().friendRequests(), cb);
    }

    /** 通过 / 拒绝好友请求（基于请求 id）。成功后广播好友列表变更。 */
    public void handleRequest(long id, boolean agree, ImCallback<Void> cb) {
        rest.enqueue(rest.api().handleFriendRequest(new ApiDtos.HandleFriendReq(id, agree)), notifying(cb));
    }

    /**
     * 修改好友备注（空备注视为清空）。成功后写 {@link ImNames} 共享备注缓存并广播好友列表变更。
     */
    public void remark(String friendUid, String remark, ImCallback<Void> cb) {
        rest.enqueue(rest.api().remarkFriend(new ApiDtos.RemarkReq(friendUid, remark)), new ImCallback<Void>() {
            @Override public void onSuccess(Void v) {
                // An empty remark is stored as null, so "" and null are cached the same way.
                ImNames.put(friendUid, remark != null && !remark.isEmpty() ? remark : null);
                // The cache is written before the broadcast is posted, so listeners that re-read
                // names see the new remark.
                notifyChanged();
                cb.onSuccess(v);
            }
            @Override public void onError(ImException e) { cb.onError(e); }
        });
    }

    /** 删除好友。成功后广播好友列表变更。 */
    public void delete(String friendUid, ImCallback<Void> cb) {
        rest.enqueue(rest.api().deleteFriend(friendUid), notifying(cb));
    }

    /** 原回调类型 R → 新类型 T 的转换回调。 */
    private <R, T> ImCallback<R> wrap(ImCallback<T> cb, Mapper<R, T> mapper) {
        return new ImCallback<R>() {
            @Override public void onSuccess(R r) {
                // A null result skips the mapper and arrives as null; otherwise the mapper's
                // output is passed on.
                cb.onSuccess(r == null ? null : mapper.map(r));
            }
            @Override public void onError(ImException e) { cb.onError(e); }
        };
    }

    private interface Mapper<R, T> { T map(R r); }
}
