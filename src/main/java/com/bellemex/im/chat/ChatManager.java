/*
 * Wraps the REST client and WkimManager for one-to-one chat. History pages arrive as DTOs and are
 * decoded into ChatMessage objects. Outgoing text and forwards are built and handed to WkimManager
 * at once, while media first goes through upload(), which posts a multipart file and yields a
 * signed URL that the message then carries. Revoke and read receipts travel as Signal objects
 * rather than chat messages. Every message built here is passed selfUid and marked outgoing.
 */
package com.bellemex.im.chat;

import android.util.Log;

import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.core.ImProgress;
import com.bellemex.im.model.ChatMessage;
import com.bellemex.im.rest.ApiDtos;
import com.bellemex.im.rest.ImRestClient;
import com.bellemex.im.rest.ProgressRequestBody;
import com.bellemex.im.signal.Signal;
import com.bellemex.im.wkim.ChatListener;
import com.bellemex.im.wkim.WkimManager;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * 单聊能力：历史消息拉取（REST）+ 文本 / 图片 / 文件 / 视频 / 语音发送（REST 上传 + {@link WkimManager} 投递），
 * 以及"撤回 / 已读回执"控制信号（经 {@link WkimManager#sendSignal} 发送）。
 * 收消息由 {@link WkimManager} 分发，经 {@link ChatListener} 送达上层。
 */
public class ChatManager {

    private static final String TAG = "ChatManager";
    private final ImRestClient rest;
    private final WkimManager wkim;
    /**
     * Own uid, passed to every ChatMessage factory call below.
     */
    private final String selfUid;

    /**
     * All three dependencies are stored once and the manager keeps no other state, so one instance
     * serves every peer.
     */
    public ChatManager(ImRestClient rest, WkimManager wkim, String selfUid) {
        this.rest = rest;
        this.wkim = wkim;
        this.selfUid = selfUid;
    }

    /** 监听入站消息。 */
    public void addListener(ChatListener l) { wkim.addChatListener(l); }

    /**
     * Listeners live in WkimManager, so this also removes a listener that was added directly
     * there.
     */
    public void removeListener(ChatListener l) { wkim.removeChatListener(l); }

    /** 拉取历史消息（最新一页）。 */
    public void history(String peerUid, int channelType, int limit, ImCallback<List<ChatMessage>> cb) {
        history(peerUid, channelType, limit, 0L, cb);
    }

    /**
     * 拉取历史消息，{@code beforeMessageSeq} 为 {@code 0} 取最新；传 &gt; 0 的 seq 取其之前的旧消息。
     */
    public void history(String peerUid, int channelType, int limit, long beforeMessageSeq,
                        ImCallback<List<ChatMessage>> cb) {
        // The callback receives only messages that decode, so the list can be shorter than limit
        // or empty, but it is never null.
        rest.enqueue(rest.api().messages(peerUid, channelType, limit, beforeMessageSeq),
                new ImCallback<ApiDtos.MessagesResp>() {
                    @Override public void onSuccess(ApiDtos.MessagesResp r) {
                        List<ChatMessage> out = new ArrayList<>();
                        if (r != null && r.messages != null) {
                            for (ApiDtos.MessageDto d : r.messages) {
                                // Entries with null or empty content are skipped without error.
                                if (d.content != null && !d.content.isEmpty()) {
                                    // 服务端时间戳为秒，转为毫秒
                                    ChatMessage m = wkim.decodeHistory(
                                            d.content, d.fromUid,
                                            d.channelId, d.channelType,
                                            d.timestamp > 0 ? d.timestamp * 1000L : 0L);
                                    // decodeHistory can return null, and such entries are dropped;
                                    // before that call, a server timestamp of 90 s was passed as
                                    // 90000 ms, while 0 or a negative value was passed as 0.
                                    if (m != null) {
                                        // 记录频道内 seq
                                        m.seq = d.messageSeq;
                                        out.add(m);
                                    }
                                }
                            }
                        }
                        // Runs on whatever thread rest.enqueue delivers its callback on; no thread
                        // switch happens here.
                        cb.onSuccess(out);
                    }
                    @Override public void onError(ImException e) { cb.onError(e); }
                });
    }

    /** 发送文本，返回本地消息。 */
    public ChatMessage sendText(String peerUid, String text) {
        // The returned object is the same one passed to sendChat.
        ChatMessage msg = ChatMessage.text(selfUid, peerUid, text);
        msg.outgoing = true;
        wkim.sendChat(msg);
        return msg;
    }

    /**
     * 撤回已发出的消息：发控制信号 {@code msg_revoke}（含原消息 clientMsgId）。
     */
    public void revoke(String peerUid, ChatMessage msg) {
        if (msg.clientMsgId == null) return;  // 无 clientMsgId 时不撤回
        // The payload holds only the clientMsgId under key cid, and nothing is changed on msg
        // locally.
        JsonObject data = new JsonObject();
        data.addProperty("cid", msg.clientMsgId);
        wkim.sendSignal(peerUid, new Signal("msg_revoke", data));
    }

    /** 告知对端已读到时间点 {@code ts}（控制信号 {@code msg_read}）。 */
    public void sendRead(String peerUid, long ts) {
        JsonObject data = new JsonObject();
        // The value is sent unchanged, under key ts.
        data.addProperty("ts", Long.valueOf(ts));
        wkim.sendSignal(peerUid, new Signal("msg_read", data));
    }

    /** 先上传图片拿到 URL，再投递图片消息。{@code cb} 的参数为已发送的本地消息。 */
    public void sendImage(String peerUid, File file, ImCallback<ChatMessage> cb) {
        sendImage(peerUid, file, null, cb);
    }

    /** 同上，额外报告上传进度。 */
    public void sendImage(String peerUid, File file, ImProgress progress, ImCallback<ChatMessage> cb) {
        upload(file, "image/*", progress, new ImCallback<ApiDtos.UploadResp>() {
            @Override public void onSuccess(ApiDtos.UploadResp up) {
                // cb fires only after sendChat, so a failed upload never reaches delivery and the
                // caller learns of it through onError instead; size and filename come from the
                // upload response, not from the local File.
                ChatMessage msg = ChatMessage.image(selfUid, peerUid, up.signedUrl);
                msg.outgoing = true;
                msg.size = up.size;
                msg.filename = up.filename;
                wkim.sendChat(msg);
                cb.onSuccess(msg);
            }
            @Override public void onError(ImException e) { cb.onError(e); }
        });
    }

    /** 上传文件拿 URL，再投递文件消息。 */
    public void sendFile(String peerUid, File file, ImCallback<ChatMessage> cb) {
        sendFile(peerUid, file, null, cb);
    }

    /** 同上，额外报告上传进度。 */
    public void sendFile(String peerUid, File file, ImProgress progress, ImCallback<ChatMessage> cb) {
        upload(file, "application/octet-stream", progress, new ImCallback<ApiDtos.UploadResp>() {
            @Override public void onSuccess(ApiDtos.UploadResp up) {
                // Unlike the image path, the file factory takes filename and size directly.
                ChatMessage msg = ChatMessage.file(selfUid, peerUid, up.signedUrl, up.filename, up.size);
                msg.outgoing = true;
                wkim.sendChat(msg);
                cb.onSuccess(msg);
            }
            @Override public void onError(ImException e) { cb.onError(e); }
        });
    }

    /** 上传视频拿 URL，再投递视频消息。视频经 REST multipart 上传。 */
    public void sendVideo(String peerUid, File file, long durationMs, int width, int height,
                          ImCallback<ChatMessage> cb) {
        sendVideo(peerUid, file, durationMs, width, height, null, cb);
    }

    /** 同上，额外报告上传进度。 */
    public void sendVideo(String peerUid, File file, long durationMs, int width, int height,
                          ImProgress progress, ImCallback<ChatMessage> cb) {
        sendVideo(peerUid, file, null, durationMs, width, height, progress, cb);
    }

    /**
     * 带封面的视频发送：{@code coverFile} 为封面图片，可为 null。
     * 先上传封面拿 URL 再传视频，投递的消息携带 coverUrl。
     */
    public void sendVideo(String peerUid, File file, File coverFile, long durationMs, int width, int height,
                          ImProgress progress, ImCallback<ChatMessage> cb) {
        // Cover and video are uploaded one after the other, never in parallel, and progress is
        // reported for the video only, since the cover upload gets a null ImProgress.
        if (coverFile != null) {
            upload(coverFile, "image/*", null, new ImCallback<ApiDtos.UploadResp>() {
                @Override public void onSuccess(ApiDtos.UploadResp cover) {
                    // A null cover response still proceeds, just without a coverUrl.
                    uploadVideo(peerUid, file, cover != null ? cover.signedUrl : null, durationMs, width, height, progress, cb);
                }
                @Override public void onError(ImException e) {
                    // 封面失败不阻塞主视频发送（降级无封面）
                    uploadVideo(peerUid, file, null, durationMs, width, height, progress, cb);
                }
            });
        } else {
            uploadVideo(peerUid, file, null, durationMs, width, height, progress, cb);
        }
    }

    private void uploadVideo(String peerUid, File file, String coverUrl, long durationMs, int width, int height,
                             ImProgress progress, ImCallback<ChatMessage> cb) {
        // Same upload-then-send pattern as sendImage, with coverUrl set last, so it is null
        // whenever the cover step failed or was skipped.
        upload(file, "video/mp4", progress, new ImCallback<ApiDtos.UploadResp>() {
            @Override public void onSuccess(ApiDtos.UploadResp up) {
                ChatMessage msg = ChatMessage.video(selfUid, peerUid, up.signedUrl, durationMs, width, height);
                msg.outgoing = true;
                msg.size = up.size;
                msg.filename = up.filename;
                msg.coverUrl = coverUrl;
                wkim.sendChat(msg);
                cb.onSuccess(msg);
            }
            @Override public void onError(ImException e) { cb.onError(e); }
        });
    }

    /** 上传音频拿 URL，再投递语音消息。{@code durationMs} 为录音时长。 */
    public void sendVoice(String peerUid, File file, long durationMs, ImCallback<ChatMessage> cb) {
        sendVoice(peerUid, file, durationMs, null, cb);
    }

    /** 同上，额外报告上传进度。 */
    public void sendVoice(String peerUid, File file, long durationMs, ImProgress progress, ImCallback<ChatMessage> cb) {
        // The upload is always labelled audio/mp4 whatever the file holds, and durationMs comes
        // from the caller, not from the file.
        upload(file, "audio/mp4", progress, new ImCallback<ApiDtos.UploadResp>() {
            @Override public void onSuccess(ApiDtos.UploadResp up) {
                ChatMessage msg = ChatMessage.voice(selfUid, peerUid, up.signedUrl, durationMs);
                msg.outgoing = true;
                msg.size = up.size;
                msg.filename = up.filename;
                wkim.sendChat(msg);
                cb.onSuccess(msg);
            }
            @Override public void onError(ImException e) { cb.onError(e); }
        });
    }

    /** 转发：复制原消息内容重发给目标会话。 */
    public ChatMessage forward(String peerUid, ChatMessage src) {
        // No upload happens: whatever forwardCopy takes from src is sent as is, and the new
        // message is returned.
        ChatMessage msg = ChatMessage.forwardCopy(selfUid, peerUid, src);
        msg.outgoing = true;
        wkim.sendChat(msg);
        return msg;
    }

    /**
     * 上传文件。{@code progress} 非空时走进度版 RequestBody，否则走普通版。
     */
    private void upload(File file, String mime, ImProgress progress, ImCallback<ApiDtos.UploadResp> cb) {
        // Both branches send the same file with the same MIME type; only the progress reporting
        // differs.
        RequestBody body = progress != null
                ? new ProgressRequestBody(file, mime, progress)
                : RequestBody.create(file, MediaType.parse(mime));
        // The form field is named file, and the part's filename is the local file name, e.g.
        // clip.mp4 for /cache/clip.mp4.
        MultipartBody.Part part =
                MultipartBody.Part.createFormData("file", file.getName(), body);
        // Only the file name is logged, not its path.
        Log.i(TAG, "upload " + file.getName());
        rest.enqueue(rest.api().uploadFile(part), cb);
    }
}
