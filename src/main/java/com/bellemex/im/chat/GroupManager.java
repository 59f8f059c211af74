/*
 * Gives the app one entry point for group chats: management calls go out as REST requests whose
 * results go straight to the caller's ImCallback, while messages become ChatMessage objects on the
 * group's channel (type 2) that are handed to wkim. Media sends chain callbacks: upload the file,
 * put the returned signedUrl into the message, send it, then notify the caller; an upload error
 * reaches the callback and nothing is sent. Group signals from wkim pass through onSignal to every
 * registered GroupListener. The constructor subscribes to wkim and release() unsubscribes.
 */
package com.bellemex.im.chat;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.core.ImProgress;
import com.bellemex.im.model.ChatMessage;
import com.bellemex.im.model.Group;
import com.bellemex.im.rest.ApiDtos;
import com.bellemex.im.rest.ImRestClient;
import com.bellemex.im.rest.ProgressRequestBody;
import com.bellemex.im.signal.Signal;
import com.bellemex.im.wkim.GroupListener;
import com.bellemex.im.wkim.SignalListener;
import com.bellemex.im.wkim.WkimManager;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * 群聊管理。HTTP（CRUD/邀请）走 REST，群消息走 WuKongIM 频道。
 * 频道 id = Group.channelIdFor(groupId)，频道类型固定 CHANNEL_TYPE_GROUP=2。
 */
public class GroupManager {

    // 群聊频道类型。
    public static final int CHANNEL_TYPE_GROUP = 2;

    private static final String TAG = "GroupManager";

    private final ImRestClient rest;
    private final WkimManager wkim;
    /**
     * Sender uid stamped on every outgoing message built here.
     */
    private final String selfUid;
    /**
     * Iteration runs over a snapshot, so a listener that adds or removes listeners during onSignal
     * dispatch does not disturb the current loop.
     */
    private final CopyOnWriteArrayList<GroupListener> groupListeners = new CopyOnWriteArrayList<>();
    /**
     * Kept in a field so that release() passes wkim the very same object that was registered;
     * writing this::onSignal again could yield a different instance that would not match.
     */
    private final SignalListener signalListener = this::onSignal;

    public GroupManager(ImRestClient rest, WkimManager wkim, String selfUid) {
        this.rest = rest;
        this.wkim = wkim;
        this.selfUid = selfUid;
        // Registration starts in the constructor, so group signals can reach listeners as soon as
        // any are added; pair every instance with a call to release().
        wkim.addSignalListener(signalListener);
    }

    // ── 生命周期 ─────────────────────────────────────────────────────────────

    public void addGroupListener(GroupListener l) { groupListeners.addIfAbsent(l); }

    /**
     * Removing a listener that was never added changes nothing.
     */
    public void removeGroupListener(GroupListener l) { groupListeners.remove(l); }

    /**
     * After this, group signals no longer reach this manager's listeners, but REST and send
     * methods still work.
     */
    public void release() { wkim.removeSignalListener(signalListener); }

    // ── HTTP：群管理 ─────────────────────────────────────────────────────────

    public void create(@NonNull String name, @Nullable String avatar, @NonNull List<String> memberUids,
                       @NonNull ImCallback<Group> cb) {
        // The group REST methods keep no local state: each builds its request DTO, and the
        // enqueued result or error goes unchanged to cb.
        rest.enqueue(rest.api().groupCreate(new ApiDtos.CreateGroupReq(name, avatar, memberUids)), cb);
    }

    public void invite(@NonNull String groupId, @NonNull List<String> memberUids,
                       @NonNull ImCallback<ApiDtos.InviteGroupResp> cb) {
        rest.enqueue(rest.api().groupInvite(new ApiDtos.InviteGroupReq(groupId, memberUids)), cb);
    }

    public void list(@NonNull ImCallback<List<Group>> cb) {
        rest.enqueue(rest.api().groups(), cb);
    }

    public void info(@NonNull String groupId, @NonNull ImCallback<Group> cb) {
        rest.enqueue(rest.api().groupInfo(groupId), cb);
    }

    public void leave(@NonNull String groupId, @NonNull ImCallback<Void> cb) {
        rest.enqueue(rest.api().groupLeave(new ApiDtos.GroupIdReq(groupId)), cb);
    }

    public void update(@NonNull String groupId, @Nullable String name, @Nullable String avatar,
                       @NonNull ImCallback<Void> cb) {
        rest.enqueue(rest.api().groupUpdate(new ApiDtos.UpdateGroupReq(groupId, name, avatar)), cb);
    }

    public void kick(@NonNull String groupId, @NonNull String uid, @NonNull ImCallback<Void> cb) {
        rest.enqueue(rest.api().groupKick(new ApiDtos.KickGroupReq(groupId, uid)), cb);
    }

    public void transfer(@NonNull String groupId, @NonNull String uid, @NonNull ImCallback<Void> cb) {
        rest.enqueue(rest.api().groupTransfer(new ApiDtos.TransferGroupReq(groupId, uid)), cb);
    }

    // ── 发送：消息走 WuKongIM 频道 ──────────────────────────────────────────

    public static String channelId(@NonNull String groupId) {
        // Every send, forward and revoke derives the channel through this one method, so they all
        // address the same channel for a given group id.
        return Group.channelIdFor(groupId);
    }

    /** 发群文本。 */
    @NonNull
    public ChatMessage sendText(@NonNull String groupId, @NonNull String content) {
        // Returns the message as soon as it is handed to wkim; delivery success or failure is not
        // reported by this method.
        String channelId = channelId(groupId);
        ChatMessage msg = ChatMessage.channelText(selfUid, channelId, CHANNEL_TYPE_GROUP, content);
        msg.groupId = groupId;
        msg.outgoing = true;
        wkim.sendChannelChat(msg, channelId, CHANNEL_TYPE_GROUP);
        return msg;
    }

    /** 撤回群消息：走频道 signal 通知群。 */
    public void revoke(@NonNull String groupId, @NonNull ChatMessage msg) {
        // A message without a client id cannot be identified on the channel, so the revoke is
        // silently skipped.
        if (msg.clientMsgId == null) return;
        JsonObject payload = new JsonObject();
        // Receivers see the message by its client id "cid" plus the group id, sent as a
        // "msg_revoke" signal on the group channel rather than as a chat message.
        payload.addProperty("cid", msg.clientMsgId);
        payload.addProperty("groupId", groupId);
        wkim.sendSignalToChannel(channelId(groupId), CHANNEL_TYPE_GROUP,
                new Signal("msg_revoke", payload));
    }

    /** 发群图片：先传图（signedUrl）再发频道图片消息。 */
    public void sendImage(@NonNull String groupId, @NonNull File imageFile, @NonNull ImCallback<ChatMessage> cb) {
        // Same as the full overload but without progress reporting; the plain file body is used.
        sendImage(groupId, imageFile, null, cb);
    }

    public void sendImage(@NonNull String groupId, @NonNull File imageFile,
                          @Nullable ImProgress progress, @NonNull ImCallback<ChatMessage> cb) {
        // The message is only built after the upload succeeds, because its content is the server's
        // signedUrl.
        upload(imageFile, "image/*", progress, new ImCallback<ApiDtos.UploadResp>() {
            @Override public void onSuccess(ApiDtos.UploadResp r) {
                String channelId = channelId(groupId);
                ChatMessage msg = ChatMessage.channelImage(selfUid, channelId, CHANNEL_TYPE_GROUP, r.signedUrl);
                msg.groupId = groupId;
                msg.outgoing = true;
                // Size and filename come from the upload response, not from the local File.
                msg.size = r.size; msg.filename = r.filename;
                wkim.sendChannelChat(msg, channelId, CHANNEL_TYPE_GROUP);
                // cb sees the message after it has been passed to wkim, so the caller can show it
                // as sent-out.
                cb.onSuccess(msg);
            }
            // Upload failures pass straight through; no message is created.
            @Override public void onError(ImException e) { cb.onError(e); }
        });
    }

    /** 发群文件：先传文件再发频道文件消息。 */
    public void sendFile(@NonNull String groupId, @NonNull File file, @NonNull ImCallback<ChatMessage> cb) {
        sendFile(groupId, file, null, cb);
    }

    public void sendFile(@NonNull String groupId, @NonNull File file,
                         @Nullable ImProgress progress, @NonNull ImCallback<ChatMessage> cb) {
        upload(file, "application/octet-stream", progress, new ImCallback<ApiDtos.UploadResp>() {
            @Override public void onSuccess(ApiDtos.UploadResp r) {
                String channelId = channelId(groupId);
                // File messages take url, filename and size in the factory, unlike images, which
                // get size and filename afterward.
                ChatMessage msg = ChatMessage.channelFile(selfUid, channelId, CHANNEL_TYPE_GROUP,
                        r.signedUrl, r.filename, r.size);
                msg.groupId = groupId;
                msg.outgoing = true;
                wkim.sendChannelChat(msg, channelId, CHANNEL_TYPE_GROUP);
                cb.onSuccess(msg);
            }
            @Override public void onError(ImException e) { cb.onError(e); }
        });
    }

    /** 发群视频：有封面时先上传封面，再传视频本体，最后发送频道视频消息。 */
    public void sendVideo(@NonNull String groupId, @NonNull File video, long durationMs,
                          int width, int height, @NonNull ImCallback<ChatMessage> cb) {
        sendVideo(groupId, video, durationMs, width, height, null, cb);
    }

    public void sendVideo(@NonNull String groupId, @NonNull File video, long durationMs,
                          int width, int height, @Nullable ImProgress progress, @NonNull ImCallback<ChatMessage> cb) {
        sendVideo(groupId, video, null, durationMs, width, height, progress, cb);
    }

    public void sendVideo(@NonNull String groupId, @NonNull File video, @Nullable File cover,
                          long durationMs, int width, int height,
                          @Nullable ImProgress progress, @NonNull ImCallback<ChatMessage> cb) {
        // No cover: go straight to the video upload with a null cover URL.
        if (cover == null) {
            uploadVideo(groupId, video, null, durationMs, width, height, progress, cb);
            return;
        }
        // The cover upload reports no progress; the caller's progress follows only the video
        // itself.
        upload(cover, "image/*", null, new ImCallback<ApiDtos.UploadResp>() {
            @Override public void onSuccess(ApiDtos.UploadResp cr) {
                // A null upload response is treated like a missing cover rather than an error.
                uploadVideo(groupId, video, cr == null ? null : cr.signedUrl,
                        durationMs, width, height, progress, cb);
            }
            @Override public void onError(ImException e) {
                // A failed cover upload does not fail the send; the video still goes out, just
                // without a cover.
                uploadVideo(groupId, video, null, durationMs, width, height, progress, cb);
            }
        });
    }

    private void uploadVideo(@NonNull String groupId, @NonNull File video, @Nullable String coverUrl,
                             long durationMs, int width, int height,
                             @Nullable ImProgress progress, @NonNull ImCallback<ChatMessage> cb) {
        upload(video, "video/mp4", progress, new ImCallback<ApiDtos.UploadResp>() {
            @Override public void onSuccess(ApiDtos.UploadResp r) {
                String channelId = channelId(groupId);
                ChatMessage msg = ChatMessage.channelVideo(selfUid, channelId, CHANNEL_TYPE_GROUP,
                        r.signedUrl, durationMs, width, height);
                msg.groupId = groupId;
                msg.outgoing = true;
                msg.size = r.size;
                msg.filename = r.filename;
                // Null when no cover was given or its upload failed.
                msg.coverUrl = coverUrl;
                wkim.sendChannelChat(msg, channelId, CHANNEL_TYPE_GROUP);
                cb.onSuccess(msg);
            }
            @Override public void onError(ImException e) { cb.onError(e); }
        });
    }

    /** 发群语音：先传 AAC/M4A 音频再发频道语音消息。 */
    public void sendVoice(@NonNull String groupId, @NonNull File audioFile, long durationMs,
                          @NonNull ImCallback<ChatMessage> cb) {
        sendVoice(groupId, audioFile, durationMs, null, cb);
    }

    public void sendVoice(@NonNull String groupId, @NonNull File audioFile, long durationMs,
                          @Nullable ImProgress progress, @NonNull ImCallback<ChatMessage> cb) {
        // Uploaded with "audio/mp4" as the part content type; the duration comes from the caller,
        // not from the file.
        upload(audioFile, "audio/mp4", progress, new ImCallback<ApiDtos.UploadResp>() {
            @Override public void onSuccess(ApiDtos.UploadResp r) {
                String channelId = channelId(groupId);
                ChatMessage msg = ChatMessage.channelVoice(selfUid, channelId, CHANNEL_TYPE_GROUP,
                        r.signedUrl, durationMs);
                msg.groupId = groupId;
                msg.outgoing = true;
                msg.size = r.size;
                msg.filename = r.filename;
                wkim.sendChannelChat(msg, channelId, CHANNEL_TYPE_GROUP);
                cb.onSuccess(msg);
            }
            @Override public void onError(ImException e) { cb.onError(e); }
        });
    }

    /** 群聊逐条转发：复制原消息的内容，走目标群频道。 */
    @NonNull
    public ChatMessage forward(@NonNull String groupId, @NonNull ChatMessage src) {
        String channelId = channelId(groupId);
        // Content is copied from src by the factory; the copy gets this user as sender and the
        // target group's channel, and is sent like a new message.
        ChatMessage msg = ChatMessage.channelForwardCopy(selfUid, channelId, CHANNEL_TYPE_GROUP, src);
        msg.groupId = groupId;
        msg.outgoing = true;
        wkim.sendChannelChat(msg, channelId, CHANNEL_TYPE_GROUP);
        return msg;
    }

    /** 通用上传，取 signedUrl。mimeType 决定 multipart 的 Content-Type。 */
    private void upload(@NonNull File file, @NonNull String mimeType,
                        @Nullable ImProgress progress, @NonNull ImCallback<ApiDtos.UploadResp> cb) {
        // With a progress callback the body is a ProgressRequestBody; otherwise a plain file body
        // of the same media type is used.
        RequestBody body = progress != null
                ? new ProgressRequestBody(file, mimeType, progress)
                : RequestBody.create(file, MediaType.parse(mimeType));
        // The server reads the upload from the multipart field "file", with the local file name as
        // filename.
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), body);
        Log.i(TAG, "group upload " + file.getName());
        // Success yields an UploadResp with signedUrl, size and filename, which the send methods
        // copy into the message.
        rest.enqueue(rest.api().uploadFile(part), cb);
    }

    // ── 入站：群成员/群状态 signal ───────────────────────────────────────────

    private void onSignal(@NonNull Signal sig) {
        // Signals without a groupId are ignored outright, whatever their type.
        String gid = sig.str("groupId");
        if (gid == null) return;
        switch (sig.type) {
            case "group_member_joined":
                String joined = sig.str("uid");
                // Join and leave signals are dropped if "uid" is missing, so listeners never get a
                // null member.
                if (joined != null) for (GroupListener l : groupListeners) l.onMemberJoined(gid, joined);
                break;
            case "group_member_left":
                String left = sig.str("uid");
                if (left != null) for (GroupListener l : groupListeners) l.onMemberLeft(gid, left);
                break;
            case "group_updated":
                for (GroupListener l : groupListeners)
                    l.onGroupUpdated(gid, sig.str("name"), sig.str("avatar"));
                break;
            case "group_owner_transferred":
                String newOwner = sig.str("newOwner");
                // Ownership changes without a "newOwner" value are dropped.
                if (newOwner != null) for (GroupListener l : groupListeners) l.onOwnerTransferred(gid, newOwner);
                break;
            case "group_dismissed":
                for (GroupListener l : groupListeners) l.onGroupDismissed(gid);
                break;
            // Any other signal type, including non-group ones, is ignored here.
            default:
                break;
        }
    }
}
