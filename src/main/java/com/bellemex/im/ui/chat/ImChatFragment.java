/*
 * Renders one conversation, either one-to-one or group, as a scrolling message list above an input
 * bar with emoji, attachment and hold-to-talk controls. Incoming SDK events reach this screen
 * through the chat listener and are applied in place by append, applyRevoke and applyRead. History
 * loads once when the view is first created, and older pages are prepended as the user scrolls up.
 * Text goes through send and then append. Media is copied to the cache and shown at once as a
 * pending bubble, and the upload callbacks then update that same object. The messages list is the
 * only data the adapter reads, so every change to it is paired with a notify call at the matching
 * index.
 */
package com.bellemex.im.ui.chat;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bellemex.im.ImSdk;
import com.bellemex.im.R;
import com.bellemex.im.core.ImActiveContext;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.core.ImProgress;
import com.bellemex.im.model.ChatMessage;
import com.bellemex.im.model.Friend;
import com.bellemex.im.model.Group;
import com.bellemex.im.model.GroupMember;
import com.bellemex.im.model.MessageType;
import com.bellemex.im.ui.ImResponsiveFragment;
import com.bellemex.im.ui.ImResponsiveMetrics;
import com.bellemex.im.ui.internal.Avatars;
import com.bellemex.im.ui.internal.ImFileDownloader;
import com.bellemex.im.ui.internal.ImImagePreview;
import com.bellemex.im.model.ImNames;
import com.bellemex.im.wkim.ChatListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 通用聊天界面,同时承载单聊与群聊。宿主通过 {@link ImChatConfig} 决定会话,并可用
 * {@link ImChatListener} 接管更深的交互(发送前拦截、消息/头像点击、语音/视频通话)。
 * 支持历史分页、撤回、已读回执、转发、引用,以及图片、视频、语音、文件消息。
 *
 * <p>用法:{@code ImChatFragment f =
 * ImChatFragment.newInstance(ImChatConfig.peer(uid).build());
 * f.setChatListener(...); fm.beginTransaction().replace(id, f).commit();}</p>
 */
public class ImChatFragment extends ImResponsiveFragment {

    /**
     * Key under which newInstance stores the parcelable config and onCreate reads it back out of
     * the arguments bundle.
     */
    private static final String ARG_CONFIG = "im_chat_config";

    // ===== 分页加载参数 =====
    private static final int PAGE_SIZE = 30;
    /**
     * The first screen asks for 50 messages through loadHistory, while each later scroll-up page
     * asks for 30 through loadMore.
     */
    private static final int FIRST_PAGE_SIZE = 50;

    // ===== 录音长按 参数 =====
    private static final int MIN_VOICE_MS = 800;          // 小于此时长视为误触,不发
    /**
     * Compared against the touch y relative to the hold button, in raw pixels rather than dp. A
     * move to y = -250 marks the recording cancelled, and a move to y = -150 does not.
     */
    private static final int CANCEL_SLIDE_PX = 200;       // 上滑超过此距离 = 取消发送

    /** 一组足够的常用 emoji(无需 emoji 库依赖)。 */
    private static final String[] EMOJIS = {
            "😀", "😁", "😂", "🤣", "😊", "😍", "😘", "😜",
            "🤔", "😎", "😢", "😭", "😡", "😱", "👍", "👎",
            "👏", "🙏", "💪", "🤝", "🙌", "👌", "✌️", "🤞",
            "❤️", "💔", "💯", "🔥", "🎉", "🎂", "🌹", "☀️",
            "🌧️", "⭐", "🍺", "🍎", "🍔", "🍜", "⚽", "🏀",
            "🚗", "✈️", "📱", "💰", "🎁", "😴", "😅", "🤗"
    };

    /**
     * Returned by getItemViewType from the outgoing flag. The adapter inflates the outgoing
     * layout, which has the send-state and read labels, or the incoming layout, which has the
     * avatar and sender name.
     */
    private static final int TYPE_OUT = 0;
    private static final int TYPE_IN = 1;

    /**
     * Assigned in onCreate and never null after it, because a missing argument falls back to an
     * empty peer config.
     */
    private ImChatConfig config;
    /**
     * May stay null for the whole lifetime, so every use below checks it first.
     */
    private ImChatListener chatListener;
    /**
     * Set only for groups, from Group.channelIdFor in onCreate. The SDK listener matches group
     * frames against it, and the history calls use it as the channel.
     */
    private String channelId;   // 群会话标识;单聊为 null

    private RecyclerView rv;
    private TextView empty;
    private LinearLayoutManager lm;
    private EditText input;
    private View btnSend;
    private View btnHold;            // 按住说话
    private View panelEmoji;
    private View panelAttach;
    private View recordHint;         // 录音时的横幅
    private TextView recordText;     // 录音横幅文字(上滑取消提示要动态改)
    private View replyBar;           // 引用预览条
    private TextView replyText;

    /**
     * This is a fragment field, so the mode survives view recreation; onViewCreated re-applies it
     * through applyVoiceMode.
     */
    private boolean voiceMode = false;
    /**
     * Recomputed on every MOVE event of the hold gesture and read once by finishRecording to
     * decide between discarding and sending.
     */
    private boolean recordCancelled = false;
    /**
     * Taken from elapsedRealtime, so the computed voice duration does not change if the wall clock
     * is adjusted during a recording.
     */
    private long recordStartMs = 0;
    /**
     * Non-null only between startRecording and stopRecorder. stopRecorder treats null as "nothing
     * is recording".
     */
    private MediaRecorder recorder;
    /**
     * Cache file currently being written. finishRecording hands it on or deletes it, and
     * abortRecording deletes it.
     */
    private File recordingFile;

    /**
     * Held until the next successful text send or until cancelReply. send turns it into a quoted
     * prefix on the outgoing text.
     */
    private ChatMessage replyingTo;  // 当前挂起的"引用"目标
    /**
     * onScrolled fires many times while the list sits near the top, so this flag keeps only one
     * page request in flight.
     */
    private boolean loadingMore;

    private enum Panel { NONE, EMOJI, ATTACH }
    /**
     * Kept on the fragment so that showPanel(panel) in onViewCreated reopens the same panel after
     * the view is recreated.
     */
    private Panel panel = Panel.NONE;

    /**
     * Ordered oldest first, so its indices are exactly the adapter positions. History is inserted
     * at index 0 and live messages are added at the end.
     */
    private final List<ChatMessage> messages = new ArrayList<>();
    /** uid → 群名片 / 昵称,由 {@link #loadGroupMemberNames()} 异步填充,用于非自己消息的发送者显示。 */
    private final Map<String, String> memberNames = new HashMap<>();
    /**
     * Because both this flag and the list live on the fragment, a recreated view keeps the loaded
     * messages and does not fetch the first page again.
     */
    private boolean historyLoaded;       // 历史以 limit=50 拉;之后 append 写入
    /**
     * Reads the messages list directly and keeps no copy of its own.
     */
    private Adapter adapter;
    /** 是否已无更多历史可拉(向上分页返回空时置位)。 */
    private boolean noMoreHistory;
    /** A read receipt came due while the chat was paused; onResume sends it. */
    private boolean readReceiptPending;
    /** 不在底部时收到新消息显示的"回到底部"按钮。 */
    private TextView jumpBottom;
    /** 自从上次回到底部之后的未读入站消息数。 */
    private int unreadCount;
    /** 复用的时间格式 */
    private final SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Used by formatTimeSep for messages from earlier days of the current year.
     */
    private final SimpleDateFormat sepMonthFmt = new SimpleDateFormat("M月d日 HH:mm", Locale.getDefault());
    /**
     * Used by formatTimeSep for messages from any other year.
     */
    private final SimpleDateFormat sepYearFmt = new SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.getDefault());
    /** 同一分组容忍的最大间隔(毫秒):5 分钟。 */
    private static final long TIME_GROUP_GAP_MS = 5 * 60 * 1000L;

    /** 当前进行中的语音播放(同一时刻只播一条)。 */
    private MediaPlayer voicePlayer;

    /**
     * The launchers are registered as field initializers, so registration happens before the
     * fragment starts, as the Activity Result API requires. A null uri means the user backed out
     * of the picker.
     */
    private final ActivityResultLauncher<String> pickImage =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                if (uri != null) sendImage(uri);
            });
    private final ActivityResultLauncher<String> pickFile =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                if (uri != null) sendFilePicked(uri);
            });
    private final ActivityResultLauncher<String> pickVideo =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                if (uri != null) sendVideoPicked(uri);
            });
    /**
     * Only reports a denial. The press that triggered the request does not start recording, so the
     * user has to press again after granting.
     */
    private final ActivityResultLauncher<String> micPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (!granted) toast("需要麦克风权限才能发语音");
            });

    /**
     * Keeps only frames that belong to this conversation. In a group the frame must have channel
     * type 2, which this code pairs with groups, and a matching channelId. In a one-to-one chat,
     * any non-group frame passes if the peer is either its sender or its recipient, so both
     * directions are shown.
     */
    private final ChatListener sdkListener = new ChatListener() {
        @Override public void onMessage(ChatMessage msg) {
            if (config.isGroup()) {
                if (msg.channelType != 2 || channelId == null || !channelId.equals(msg.channelId)) return;
            } else {
                if (msg.channelType == 2 || config.peerUid == null) return;
                if (!config.peerUid.equals(msg.fromUid) && !config.peerUid.equals(msg.toUid)) return;
            }
            // append 内部已按"当前是否在底部"决定 scroll / 未读徽章
            append(msg);
            // 收到对方消息且用户在当前会话 → 立即回执。
            if (!config.isGroup() && !msg.outgoing) sendReadReceipt();
        }

        // Matches on clientMsgId alone; the channel and revoker arguments are not used.
        @Override public void onMessageRevoked(String clientMsgId, String channelId, String byUid) {
            applyRevoke(clientMsgId);
        }

        // applyRead itself checks that byUid is the current peer and that this is not a group
        // chat.
        @Override public void onMessagesRead(String byUid, long readAt) {
            applyRead(byUid);
        }
    };

    /**
     * 创建一个单聊/群聊界面。
     *
     * @param config 会话与外观配置
     * @return 可 replace 进宿主容器的 Fragment
     */
    public static ImChatFragment newInstance(@NonNull ImChatConfig config) {
        // The config travels in the arguments bundle, so it survives when the fragment manager
        // recreates the fragment through the no-argument constructor.
        ImChatFragment f = new ImChatFragment();
        Bundle b = new Bundle();
        b.putParcelable(ARG_CONFIG, config);
        f.setArguments(b);
        return f;
    }

    /** 设置更深的交互回调。 */
    public void setChatListener(@Nullable ImChatListener listener) { this.chatListener = listener; }

    /** 实际生效的标题,供样式化宿主按需绘制顶栏(config 未设则退回 id)。 */
    @NonNull public String resolvedTitle() {
        // Before onCreate runs, config is still null and this returns the empty string. An
        // explicit title wins over the group id or peer uid.
        if (config != null && !TextUtils.isEmpty(config.title)) return config.title;
        return config != null ? (config.isGroup() ? config.groupId : config.peerUid) : "";
    }

    @Override public void onCreate(@Nullable Bundle s) {
        super.onCreate(s);
        // The cast is needed because the untyped getParcelable overload returns a plain
        // Parcelable.
        config = getArguments() != null
                ? (ImChatConfig) getArguments().getParcelable(ARG_CONFIG) : null;
        // With an empty peer uid, loadHistory returns early, the call buttons stay hidden, and
        // send returns nothing only when the uid is null; an empty uid is still passed to the SDK.
        if (config == null) config = ImChatConfig.peer("").build();
        // 会话标识:群用 groupId 规范化;单聊用 peerUid 原样
        if (config.isGroup()) channelId = Group.channelIdFor(config.groupId);
    }

    @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater,
                                                  @Nullable ViewGroup c, @Nullable Bundle s) {
        return inflater.inflate(R.layout.im_fragment_chat, c, false);
    }

    @Override public void onViewCreated(@NonNull View v, @Nullable Bundle s) {
        super.onViewCreated(v, s);
        rv = v.findViewById(R.id.im_rv_messages);
        empty = v.findViewById(R.id.im_empty);
        // Falls back to a built-in prompt when the host gave no empty text.
        empty.setText(TextUtils.isEmpty(config.emptyText) ? "还没有消息,打个招呼吧" : config.emptyText);

        lm = new LinearLayoutManager(requireContext());
        // Stacking from the end keeps a short conversation pinned to the bottom of the screen, as
        // chats usually look.
        lm.setStackFromEnd(true);
        rv.setLayoutManager(lm);
        adapter = new Adapter();
        rv.setAdapter(adapter);
        // 到顶后拉历史;到底后清未读 + 收起"回到底部"按钮。
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // A negative dy means scrolling toward older messages. Firing at position 1 or
                // above starts the fetch just before the top row, and loadMore's own guards absorb
                // the repeated calls.
                if (dy < 0 && lm.findFirstVisibleItemPosition() <= 1) loadMore();
                if (isAtBottom()) resetUnread();
            }
        });
        jumpBottom = v.findViewById(R.id.im_jump_bottom);
        jumpBottom.setOnClickListener(vv -> {
            // The list always scrolls to its last row; the badge clears even when the list is
            // empty.
            if (!messages.isEmpty()) rv.scrollToPosition(messages.size() - 1);
            resetUnread();
        });

        input = v.findViewById(R.id.im_et_input);
        btnHold = v.findViewById(R.id.im_btn_hold);
        btnSend = v.findViewById(R.id.im_btn_send);
        panelEmoji = v.findViewById(R.id.im_panel_emoji);
        panelAttach = v.findViewById(R.id.im_panel_attach);
        recordHint = v.findViewById(R.id.im_record_hint);
        recordText = v.findViewById(R.id.im_record_text);
        replyBar = v.findViewById(R.id.im_reply_bar);
        replyText = v.findViewById(R.id.im_reply_text);
        v.findViewById(R.id.im_reply_cancel).setOnClickListener(x -> cancelReply());
        if (!TextUtils.isEmpty(config.inputHint)) input.setHint(config.inputHint);

        // 有文字才显示发送钮。
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // Trimming means input made only of spaces or newlines keeps the send button
                // hidden.
                btnSend.setVisibility(s.toString().trim().isEmpty() ? View.GONE : View.VISIBLE);
            }
        });
        input.setOnClickListener(x -> showPanel(Panel.NONE));   // 点输入框时收起面板

        btnSend.setOnClickListener(x -> {
            String text = input.getText().toString().trim();
            // The host may veto the text; a veto also clears the input, so the rejected text is
            // not sent on the next tap.
            if (text.isEmpty()) return;   // 防御,实际按钮已隐藏
            // 宿主若接了 ChatListener,先问一句"允许发吗";被拒则清空输入。
            if (chatListener != null && !chatListener.onBeforeSend(text)) {
                input.setText("");
                return;
            }
            // send returns null only for a peer chat with no peer uid, and in that case the typed
            // text is left in place.
            ChatMessage sent = send(text);
            if (sent != null) {
                append(sent);
                input.setText("");
            }
        });

        v.findViewById(R.id.im_btn_voice).setOnClickListener(x -> toggleVoiceMode());
        v.findViewById(R.id.im_btn_emoji).setOnClickListener(x -> togglePanel(Panel.EMOJI));
        v.findViewById(R.id.im_btn_attach).setOnClickListener(x -> togglePanel(Panel.ATTACH));
        View atBtn = v.findViewById(R.id.im_btn_at);
        // 群聊显示 @ 按钮,并把 @ 文本插入输入框。
        if (config.isGroup()) {
            atBtn.setVisibility(View.VISIBLE);
            atBtn.setOnClickListener(x -> showMentionPicker());
        }
        v.findViewById(R.id.im_act_image).setOnClickListener(x -> { showPanel(Panel.NONE); pickImage.launch("image/*"); });
        v.findViewById(R.id.im_act_file).setOnClickListener(x -> { showPanel(Panel.NONE); pickFile.launch("*/*"); });
        v.findViewById(R.id.im_act_video).setOnClickListener(x -> { showPanel(Panel.NONE); pickVideo.launch("video/*"); });
        // 语音/视频通话入口:单聊+群聊都出现,点击后由宿主经 ChatListener 拉起通话界面;
        // 会话未带标识(群未带 groupId、单聊未带 peerUid)时保持隐藏。
        View voiceCall = v.findViewById(R.id.im_act_voice_call);
        View videoCall = v.findViewById(R.id.im_act_video_call);
        // The call entries need the conversation id that startCall will pass to the host, either
        // the group id or the peer uid.
        boolean canCall = config.isGroup() ? !TextUtils.isEmpty(config.groupId)
                : !TextUtils.isEmpty(config.peerUid);
        voiceCall.setVisibility(canCall ? View.VISIBLE : View.GONE);
        videoCall.setVisibility(canCall ? View.VISIBLE : View.GONE);
        if (canCall) {
            voiceCall.setOnClickListener(x -> { showPanel(Panel.NONE); startCall(false); });
            videoCall.setOnClickListener(x -> { showPanel(Panel.NONE); startCall(true); });
        }

        setupEmojiPanel();
        setupHoldToTalk();

        // Registered here and removed in onDestroyView, matching the view lifecycle, so SDK
        // callbacks never update a list whose views are gone.
        ImSdk.client().chat().addListener(sdkListener);
        refreshEmpty();
        // The flag is set before the request starts, so a fast view recreation cannot issue a
        // second first-page fetch.
        if (!historyLoaded) { historyLoaded = true; loadHistory(); }
        // 群聊:异步拉群成员,把 uid → 群名片 缓存起来,供 resolveName 渲染发送者标签。
        if (config.isGroup()) loadGroupMemberNames();
        // These three calls rebuild the input mode, the open panel and the reply bar from fragment
        // fields after the view is recreated.
        applyVoiceMode();
        showPanel(panel);
        renderReplyBar();
    }

    /**
     * Fills memberNames from the group info once per view creation, then redraws every row,
     * because any incoming row's sender label may change.
     */
    private void loadGroupMemberNames() {
        ImSdk.client().groups().info(config.groupId, new ImCallback<Group>() {
            @Override public void onSuccess(Group group) {
                if (!isAdded() || group == null || group.members == null) return;
                for (GroupMember m : group.members) {
                    // The shown name prefers the member's nickname and otherwise uses whatever
                    // ImNames already holds for that uid.
                    String nick = !TextUtils.isEmpty(m.nickname) ? m.nickname : ImNames.of(m.uid);
                    memberNames.put(m.uid, nick);
                    // 同时写入全局 ImNames。
                    ImNames.put(m.uid, m.nickname);
                }
                // A full refresh is used because the names can touch rows at any position.
                adapter.notifyDataSetChanged();
            }
            @Override public void onError(ImException e) { /* 群信息拉取失败:静默回退到 ImNames 缓存 */ }
        });
    }

    /** 解析某条消息发送者的显示名:单聊标题 → 群成员名 → ImNames。 */
    @NonNull private String resolveName(@Nullable String uid) {
        // A question mark is shown for frames that carry no sender.
        if (TextUtils.isEmpty(uid)) return "?";
        // 单聊:对方是当前联系人。
        if (!config.isGroup() && uid.equals(config.peerUid)) {
            // In a one-to-one chat the peer is shown under the conversation title when one was
            // configured.
            return !TextUtils.isEmpty(config.title) ? config.title : ImNames.of(uid);
        }
        // 群聊:先看本次会话 fetch 来的群成员名片。
        String cached = memberNames.get(uid);
        if (!TextUtils.isEmpty(cached)) return cached;
        // 回退到整个 IM 域共享的 ImNames。
        return ImNames.of(uid);
    }

    /** 首屏拉取:对会话最近 {@link #FIRST_PAGE_SIZE} 条消息;后续下拉走 {@link #loadMore}。 */
    private void loadHistory() {
        // The local variable shadows the field. Groups use the normalized channel id with type 2,
        // and peers use the raw uid with type 1, the same pairing the SDK listener filters on.
        String channelId = config.isGroup() ? this.channelId : config.peerUid;
        int channelType = config.isGroup() ? 2 : 1;
        if (TextUtils.isEmpty(channelId)) return;
        ImSdk.client().chat().history(channelId, channelType, FIRST_PAGE_SIZE, new ImCallback<List<ChatMessage>>() {
            @Override public void onSuccess(List<ChatMessage> list) {
                // The callback can arrive after the fragment is detached, and then nothing is
                // touched.
                if (list == null || list.isEmpty() || !isAdded()) return;
                filterDisplayable(list);
                if (list.isEmpty()) return;
                int n = list.size();
                // Inserted at index 0, so any live messages that arrived before this reply stay
                // after the history block.
                messages.addAll(0, list);               // 按旧→新前插
                adapter.notifyItemRangeInserted(0, n);
                // Jumps to the newest message once the first page is in place.
                rv.scrollToPosition(messages.size() - 1);
                refreshEmpty();
                // 打开会话即发已读回执。
                sendReadReceipt();
            }
            @Override public void onError(ImException e) { }
        });
    }

    /** 滚到顶部触发:以当前最旧一条的 seq 为锚点拉更早的 {@link #PAGE_SIZE} 条并前插。 */
    private void loadMore() {
        // Bails out while a page is in flight, after the end has been reached, or before the first
        // page exists, since there is then no anchor.
        if (loadingMore || noMoreHistory || messages.isEmpty()) return;
        // The oldest displayed message's seq is the exclusive upper bound for the next page.
        long beforeSeq = messages.get(0).seq;
        // Locally created messages have no seq until the server confirms them, so an unsent oldest
        // message stops pagination.
        if (beforeSeq <= 0) return;     // 没有 seq,无法分页
        String channelId = config.isGroup() ? this.channelId : config.peerUid;
        int channelType = config.isGroup() ? 2 : 1;
        if (TextUtils.isEmpty(channelId)) return;
        // Cleared in both callbacks, including the one for a detached fragment, so the guard
        // cannot stay stuck.
        loadingMore = true;
        ImSdk.client().chat().history(channelId, channelType, PAGE_SIZE, beforeSeq, new ImCallback<List<ChatMessage>>() {
            @Override public void onSuccess(List<ChatMessage> list) {
                loadingMore = false;
                if (!isAdded()) return;
                // 防御:把末尾 seq 不早于当前最旧一条的回包去掉。
                if (list != null && !list.isEmpty()) {
                    long floor = beforeSeq;
                    // Trims only from the tail. With anchor 100, a reply ending in 98, 99, 100
                    // loses the 100 and then stops at 99.
                    while (!list.isEmpty() && list.get(list.size() - 1).seq >= floor) {
                        list.remove(list.size() - 1);
                    }
                }
                // Once set, this is never cleared for the fragment's lifetime, so scrolling up
                // issues no further requests.
                if (list == null || list.isEmpty()) {
                    noMoreHistory = true;
                    return;
                }
                filterDisplayable(list);
                if (list.isEmpty()) return;
                int n = list.size();
                messages.addAll(0, list);
                adapter.notifyItemRangeInserted(0, n);
                // 保持用户当前视口位置:跳到原第一条的位置,而不是直接吸到顶。
                lm.scrollToPositionWithOffset(n, 0);
            }
            // A failed page leaves noMoreHistory false, so the next scroll-up tries the same page
            // again.
            @Override public void onError(ImException e) { loadingMore = false; }
        });
    }

    /**
     * Marks the raw group id or peer uid as active, not the normalized channel id; onPause clears
     * it.
     */
    @Override public void onResume() {
        super.onResume();
        // 进入会话:标记当前活跃会话。
        ImActiveContext.setActiveConversation(config != null
                ? (config.isGroup() ? config.groupId : config.peerUid) : null);
        if (readReceiptPending) {
            readReceiptPending = false;
            sendReadReceipt();
        }
    }

    @Override public void onPause() {
        super.onPause();
        ImActiveContext.setActiveConversation(null);
    }

    @Override public void onDestroyView() {
        // The listener is removed first so no frame arrives mid-teardown. Player and recorder are
        // then released, and any half-written recording file is deleted.
        ImSdk.client().chat().removeListener(sdkListener);
        stopVoicePlayback();
        abortRecording();
        ImActiveContext.setActiveConversation(null);   // 防止 onPause 未覆盖到的销毁路径
        super.onDestroyView();
    }

    /**
     * With a pending quote, the text is prefixed. Replying to your own "hello" with "ok" sends
     * "「我：hello」", then a newline, then "ok".
     */
    private ChatMessage send(String text) {
        ChatMessage sent;
        // 挂起了"引用"就把被引消息的预览用「…」包在前缀里,以纯文本发出。
        if (replyingTo != null) {
            String quoted = "「" + senderLabel(replyingTo) + "：" + previewOf(replyingTo) + "」\n" + text;
            text = quoted;
        }
        if (config.isGroup()) {
            // The SDK returns the message object synchronously, and that object is what gets
            // appended.
            sent = ImSdk.client().groups().sendText(config.groupId, text);
        } else {
            // Returning here keeps the pending quote, because cancelReply only runs after a real
            // send.
            if (config.peerUid == null) return null;
            sent = ImSdk.client().chat().sendText(config.peerUid, text);
        }
        // Forced outgoing so it renders on the right. The timestamp is filled locally when
        // missing, so the time-group header has a value to work with.
        sent.outgoing = true;
        if (sent.timestamp <= 0) sent.timestamp = System.currentTimeMillis();
        cancelReply();   // 发完清掉引用条
        return sent;
    }

    private void sendImage(@NonNull Uri uri) {
        // Copying first means the upload and any retry read a local file rather than the picked
        // uri.
        File local = copyToCache(uri, ".img");
        if (local == null) { toast("无法读取所选图片"); return; }
        ChatMessage msg = localMedia(MessageType.IMAGE, local);
        // The bubble must be in the list before the upload starts, because notifyChanged looks it
        // up by index.
        append(msg);               // 发送前由本地渲染
        sendMediaUpload(msg);
    }

    private void sendFilePicked(@NonNull Uri uri) {
        File local = copyToCache(uri, ".bin");
        if (local == null) { toast("无法读取所选文件"); return; }
        ChatMessage msg = localMedia(MessageType.FILE, local);
        // Uses the provider's display name when it has one, otherwise the cache file's generated
        // name.
        msg.filename = queryDisplayName(uri, local);
        msg.size = local.length();
        append(msg);
        sendMediaUpload(msg);
    }

    private void sendVideoPicked(@NonNull Uri uri) {
        File local = copyToCache(uri, ".mp4");
        if (local == null) { toast("无法读取所选视频"); return; }
        // 抽取时长 + 宽高等元数据(失败可降级,仍能发送)。未读到的值保持 0。
        long durationMs = 0;
        int w = 0, h = 0;
        // Width, height or duration that cannot be read stay 0, and the video is still sent.
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(local.getAbsolutePath());
            // parseLong turns a missing or non-numeric value into 0.
            durationMs = parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            w = (int) parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            h = (int) parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (Exception ignored) {
        } finally {
            try { r.release(); } catch (Exception ignored) { }
        }
        ChatMessage msg = localMedia(MessageType.VIDEO, local);
        msg.durationMs = durationMs;
        msg.width = w;
        msg.height = h;
        // 抽首帧作本地缩略图,上传时一并带上。
        File cover = generateVideoCover(local);
        if (cover != null) msg.coverUrl = Uri.fromFile(cover).toString();
        append(msg);
        sendMediaUpload(msg);
    }

    /** 抽视频第一帧存到 cacheDir,作 VIDEO msg 本地缩略图;失败返回 null。 */
    @Nullable
    private File generateVideoCover(@NonNull File video) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(video.getAbsolutePath());
            // Takes the sync frame nearest to time zero, which may differ slightly from the exact
            // first frame.
            Bitmap bm = r.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (bm == null) return null;
            File out = new File(requireContext().getCacheDir(), "im_cover_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream fos = new FileOutputStream(out)) {
                // Written as JPEG at quality 80. The try-with-resources closes the stream before
                // the bitmap is recycled.
                bm.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            }
            bm.recycle();
            return out;
        } catch (Exception e) {
            return null;
        } finally {
            try { r.release(); } catch (Exception ignored) { }
        }
    }

    /** 视频的本地缩略图文件(coverUrl 是 file:// URI 且文件存在时)。无则回 null。 */
    @Nullable
    private File localCoverFile(@NonNull ChatMessage m) {
        if (m.coverUrl == null || !m.coverUrl.startsWith("file://")) return null;
        String path = Uri.parse(m.coverUrl).getPath();
        if (path == null) return null;
        File f = new File(path);
        return f.exists() ? f : null;
    }

    /** 本地先渲染的媒体消息。sendState:0 已发送,1 发送中,2 失败。 */
    @NonNull
    private ChatMessage localMedia(@NonNull MessageType type, @NonNull File local) {
        // The message has no clientMsgId or seq yet; onMediaSent fills them, and doRevoke refuses
        // a message without a clientMsgId.
        ChatMessage msg = new ChatMessage();
        msg.type = type;
        msg.outgoing = true;
        msg.timestamp = System.currentTimeMillis();
        msg.localPath = local.getAbsolutePath();
        // Bubbles render straight from the local file until onMediaSent swaps in the server url.
        msg.url = Uri.fromFile(local).toString();   // 媒体气泡直接按 file:// 渲染
        if (config.isGroup()) msg.groupId = config.groupId;
        // State 1 fades the bubble and shows upload progress in the outgoing row.
        msg.sendState = 1;
        msg.uploadPercent = 0;
        return msg;
    }

    /** 上传媒体并发送。气泡已显示,这里只更新其状态、上传进度与成败。 */
    private void sendMediaUpload(@NonNull ChatMessage msg) {
        // Also serves retries, which re-enter here with a failed message.
        if (msg.localPath == null) { onMediaFailed(msg); return; }
        File file = new File(msg.localPath);
        if (!file.exists()) { onMediaFailed(msg); return; }
        // Resets a failed message to "sending" before the new attempt starts.
        msg.sendState = 1;
        msg.uploadPercent = 0;
        notifyChanged(msg);
        // Progress may be reported off the main thread, so each update is posted to the UI thread
        // and dropped once the fragment is detached.
        ImProgress progress = percent -> {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (isAdded()) updateUploadPercent(msg, percent);
                });
            }
        };
        // Both outcomes mutate the same message object that is already in the list, so its
        // position never changes.
        ImCallback<ChatMessage> cb = new ImCallback<ChatMessage>() {
            @Override public void onSuccess(ChatMessage result) {
                if (isAdded()) onMediaSent(msg, result);
            }
            @Override public void onError(ImException e) {
                if (isAdded()) onMediaFailed(msg);
            }
        };
        boolean isGroup = config.isGroup();
        String gid = config.groupId;
        String uid = config.peerUid;
        // TEXT and any other type start no upload. For a peer chat with a null uid, nothing is
        // sent.
        switch (msg.type) {
            case IMAGE:
                if (isGroup) ImSdk.client().groups().sendImage(gid, file, progress, cb);
                else if (uid != null) ImSdk.client().chat().sendImage(uid, file, progress, cb);
                break;
            case VIDEO:
                // May be null, in which case no cover file is passed to the SDK.
                File cover = localCoverFile(msg);
                if (isGroup) ImSdk.client().groups().sendVideo(gid, file, cover, msg.durationMs, msg.width, msg.height, progress, cb);
                else if (uid != null) ImSdk.client().chat().sendVideo(uid, file, cover, msg.durationMs, msg.width, msg.height, progress, cb);
                break;
            case VOICE:
                if (isGroup) ImSdk.client().groups().sendVoice(gid, file, msg.durationMs, progress, cb);
                else if (uid != null) ImSdk.client().chat().sendVoice(uid, file, msg.durationMs, progress, cb);
                break;
            case FILE:
                if (isGroup) ImSdk.client().groups().sendFile(gid, file, progress, cb);
                else if (uid != null) ImSdk.client().chat().sendFile(uid, file, progress, cb);
                break;
            default:
                break;
        }
    }

    /**
     * Drops late progress events that arrive after success or failure has already been applied.
     */
    private void updateUploadPercent(@NonNull ChatMessage msg, int percent) {
        // 仅在仍处于发送中时刷新;已完成或已失败就不再覆盖。
        if (msg.sendState != 1) return;
        msg.uploadPercent = percent;
        notifyChanged(msg);
    }

    private void onMediaSent(@NonNull ChatMessage msg, @NonNull ChatMessage result) {
        // The server's values are copied into the existing object, so the bubble keeps its index
        // and simply re-renders.
        msg.url = result.url;
        msg.size = result.size;
        msg.coverUrl = result.coverUrl;
        if (!TextUtils.isEmpty(result.filename)) msg.filename = result.filename;
        msg.clientMsgId = result.clientMsgId;
        // The seq is only taken when positive, so the message keeps no bogus pagination anchor.
        if (result.seq > 0) msg.seq = result.seq;
        msg.sendState = 0;
        msg.uploadPercent = 100;
        // Clearing the local path makes retrySend refuse this message from now on.
        msg.localPath = null;     // 换成远端 URL 渲染
        notifyChanged(msg);
    }

    private void onMediaFailed(@NonNull ChatMessage msg) {
        // State 2 turns the outgoing row's label red, and applySendState wires every section of
        // the bubble to retrySend.
        msg.sendState = 2;
        notifyChanged(msg);
        toast("发送失败,点按消息重试");
    }

    /** 点击失败消息时调用:重新上传本地文件。源文件若已不在则提示无法重发。 */
    private void retrySend(@NonNull ChatMessage msg) {
        // The cache copy may be gone, for example after onMediaSent cleared the path or the cache
        // was emptied.
        if (msg.localPath == null || !new File(msg.localPath).exists()) {
            toast("源文件已不在,无法重发");
            return;
        }
        sendMediaUpload(msg);
    }

    private void notifyChanged(@NonNull ChatMessage msg) {
        // A message deleted locally is no longer found, and the update is silently skipped.
        int idx = messages.indexOf(msg);
        if (idx >= 0) adapter.notifyItemChanged(idx);
    }

    /** 取所选文件的展示名;拿不到则退回缓存文件名。 */
    @NonNull
    private String queryDisplayName(@NonNull Uri uri, @NonNull File fallback) {
        // A null projection returns all columns; the display name column is looked up by name and
        // may be absent.
        try (Cursor c = requireContext().getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (i >= 0) {
                    String n = c.getString(i);
                    if (!TextUtils.isEmpty(n)) return n;
                }
            }
        } catch (Exception ignored) { }
        // Any failure, including an absent column, ends here.
        return fallback.getName();
    }

    @Nullable
    private File copyToCache(@NonNull Uri uri, @NonNull String suffix) {
        try {
            // File names come from the current millisecond plus a type suffix.
            File out = new File(requireContext().getCacheDir(), "im_send_" + System.currentTimeMillis() + suffix);
            try (InputStream in = requireContext().getContentResolver().openInputStream(uri);
                 FileOutputStream fos = new FileOutputStream(out)) {
                if (in == null) return null;
                // The loop copies in 8 KB chunks until read returns a non-positive count.
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
                return out;
            }
        } catch (Exception e) {
            return null;
        }
    }

    private void togglePanel(@NonNull Panel target) {
        // Tapping the button of the panel already open closes it.
        showPanel(panel == target ? Panel.NONE : target);
    }

    private void showPanel(@NonNull Panel target) {
        // Both panels are driven from this one field, so at most one is ever visible.
        panel = target;
        panelEmoji.setVisibility(target == Panel.EMOJI ? View.VISIBLE : View.GONE);
        panelAttach.setVisibility(target == Panel.ATTACH ? View.VISIBLE : View.GONE);
        if (target != Panel.NONE) {
            // 拉起面板时收起键盘
            InputMethodManager imm = (InputMethodManager) requireContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard and a panel would otherwise compete for the same space.
            if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }

    private void setupEmojiPanel() {
        // The emoji panel view is itself a RecyclerView in the layout, so the cast holds only for
        // that layout.
        RecyclerView grid = (RecyclerView) panelEmoji;
        // Seven columns: the 48 emojis plus the backspace cell fill exactly seven rows.
        grid.setLayoutManager(new GridLayoutManager(requireContext(), 7));
        grid.setAdapter(new EmojiAdapter(EMOJIS, s -> {
            // 在光标处插入 emoji
            int start = Math.max(input.getSelectionStart(), 0);
            int end = Math.max(input.getSelectionEnd(), 0);
            input.getText().replace(Math.min(start, end), Math.max(start, end), s, 0, s.length());
        }, this::deleteBeforeCursor));
    }

    /**
     * 删除选区,或删除光标前一个字符;光标前是代理对的低位时连同高位一起删,
     * 避免把 emoji 删出半个字符。
     */
    private void deleteBeforeCursor() {
        int start = input.getSelectionStart();
        int end = input.getSelectionEnd();
        if (start != end) {
            input.getText().delete(Math.min(start, end), Math.max(start, end));
            return;
        }
        if (start <= 0) return;
        // When the char before the cursor is a low surrogate, two chars are removed. With "a😀" and
        // the cursor at 3, chars 1 and 2 are deleted together.
        int n = (start >= 2 && Character.isLowSurrogate(input.getText().charAt(start - 1))) ? 2 : 1;
        input.getText().delete(start - n, start);
    }

    /** 群聊:拉群成员让用户选一个去 @,把 @昵称 插到输入框光标处。 */
    private void showMentionPicker() {
        // Fetches fresh group info on every tap instead of reading memberNames.
        ImSdk.client().groups().info(config.groupId, new ImCallback<Group>() {
            @Override public void onSuccess(Group group) {
                if (!isAdded()) return;
                if (group == null || group.members == null || group.members.isEmpty()) {
                    toast("没有可 @ 的成员"); return;
                }
                final List<String> names = new ArrayList<>();
                for (GroupMember m : group.members) {
                    // Falls back to the raw uid, not ImNames, when a member has no nickname.
                    names.add(!TextUtils.isEmpty(m.nickname) ? m.nickname : m.uid);
                }
                new AlertDialog.Builder(requireContext())
                        .setTitle("@ 成员")
                        .setItems(names.toArray(new String[0]), (dialog, which) -> insertMention(names.get(which)))
                        .show();
            }
            @Override public void onError(ImException e) { if (isAdded()) toast("获取群成员失败"); }
        });
    }

    /** 把 @name 插到输入框光标处(拼成 "@name "),随后可继续输入文字。 */
    private void insertMention(@NonNull String name) {
        // The trailing space separates the mention from whatever is typed next.
        String mention = "@" + name + " ";
        int start = Math.max(input.getSelectionStart(), 0);
        int end = Math.max(input.getSelectionEnd(), 0);
        input.getText().replace(Math.min(start, end), Math.max(start, end), mention, 0, mention.length());
        input.requestFocus();
    }

    /** 在文字输入与按住说话之间切换。 */
    private void toggleVoiceMode() {
        // Entering either mode closes any panel, and entering voice mode also hides the keyboard.
        voiceMode = !voiceMode;
        showPanel(Panel.NONE);   // 切换模式时收起面板
        applyVoiceMode();
        if (voiceMode) {
            // 进入语音模式时收起键盘
            InputMethodManager imm = (InputMethodManager) requireContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }

    private void applyVoiceMode() {
        // The text field and the hold button swap places; the typed text is kept while hidden.
        input.setVisibility(voiceMode ? View.GONE : View.VISIBLE);
        btnHold.setVisibility(voiceMode ? View.VISIBLE : View.GONE);
    }

    /**
     * 按住说话:Down=开始录、Up=完成发送、上滑超阈值=取消、Cancel(被父容器拦截)=结束。
     * 录音停下后把文件落地成 m4a,本地先渲染一条气泡再上传。
     */
    private void setupHoldToTalk() {
        // DOWN returns true so this view keeps receiving the MOVE and UP events of the same
        // gesture.
        btnHold.setOnTouchListener((view, ev) -> {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // When permission is missing no recording starts; the later UP reaches
                    // finishRecording, which finds no recorder and returns.
                    if (!hasMicPermission()) { micPermission.launch(Manifest.permission.RECORD_AUDIO); return true; }
                    startRecording();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // y 越负 = 上滑越远 = 越想取消。
                    recordCancelled = ev.getY() < -CANCEL_SLIDE_PX;
                    // The hint text flips each time the finger crosses the threshold in either
                    // direction.
                    if (recordText != null) recordText.setText(recordCancelled ? "松手 取消发送" : "手指上滑,取消发送");
                    return true;
                case MotionEvent.ACTION_UP:
                // CANCEL is treated like UP, so a gesture taken over by a parent view still stops
                // the recorder and may still send.
                case MotionEvent.ACTION_CANCEL:
                    finishRecording();
                    return true;
                default:
                    return false;
            }
        });
    }

    private void startRecording() {
        recordCancelled = false;
        // Named by the current millisecond, so each recording gets its own cache file.
        recordingFile = new File(requireContext().getCacheDir(), "im_voice_" + System.currentTimeMillis() + ".m4a");
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // MPEG-4 output with the AAC encoder matches the .m4a suffix; the output format must
            // be set before the encoder.
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(recordingFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            // The start time is taken after start() succeeds, so preparation time is not counted
            // in the duration.
            recordStartMs = SystemClock.elapsedRealtime();
            if (recordText != null) recordText.setText("手指上滑,取消发送");
            recordHint.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // Releases a half-built recorder and deletes the file it was given.
            abortRecording();
            toast("录音启动失败");
        }
    }

    private void finishRecording() {
        recordHint.setVisibility(View.GONE);
        // Measured before stop, so the time stop() takes is not counted.
        long elapsed = SystemClock.elapsedRealtime() - recordStartMs;
        File f = recordingFile;
        // False when no recorder existed, as on the permission path, or when stop threw.
        boolean ok = stopRecorder();
        recordingFile = null;
        if (!ok || f == null) return;
        // A 500 ms press is deleted with a "too short" toast, while a cancelled slide is deleted
        // silently.
        if (recordCancelled || elapsed < MIN_VOICE_MS) {
            f.delete();
            if (!recordCancelled) toast("说话时间太短");
            return;
        }
        ChatMessage msg = localMedia(MessageType.VOICE, f);
        // The duration is measured on the device, not read back from the file.
        msg.durationMs = elapsed;
        append(msg);
        sendMediaUpload(msg);
    }

    /** 停 MediaRecorder。没有在录或 stop 失败时返回 false。 */
    private boolean stopRecorder() {
        // Called from several paths, so a missing recorder simply reports failure.
        if (recorder == null) return false;
        boolean ok = true;
        try { recorder.stop(); }
        catch (Exception e) { ok = false; }   // 没真正录到内容时 stop 会抛,文件已无效
        // Release runs even when stop failed, and the field is nulled in every case.
        try { recorder.release(); } catch (Exception ignored) { }
        recorder = null;
        return ok;
    }

    private void abortRecording() {
        // Can run from onDestroyView before any view lookup, or from a failed start, hence the
        // null check.
        if (recordHint != null) recordHint.setVisibility(View.GONE);
        stopRecorder();
        if (recordingFile != null) { recordingFile.delete(); recordingFile = null; }
    }

    private boolean hasMicPermission() {
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void playVoice(@NonNull ChatMessage m) {
        if (TextUtils.isEmpty(m.url)) return;
        // Any previous player is released first, so only one voice message plays at a time.
        stopVoicePlayback();
        // 先下载到 cacheDir 再播;文件名按 url 哈希,二次播放免重下。
        final String url = m.url;
        // A voice message of this user that is still uploading plays from its own file.
        final String localPath = m.localPath;
        final File cacheDir = requireContext().getCacheDir();
        // The download runs on a plain background thread; playback setup is posted back to the UI
        // thread.
        new Thread(() -> {
            // The cache name comes from the url's hash, so the same url maps to the same file and
            // a replay skips the download.
            File tmp = localPath != null ? new File(localPath) : new File(cacheDir,
                    "im_voice_play_" + Math.abs(url.hashCode()) + ".m4a");
            // A zero-length file counts as missing and is fetched again. The download goes to
            // its own part file, which takes the cache name only once it is complete.
            if (!tmp.exists() || tmp.length() == 0) {
                File part = null;
                try {
                    part = File.createTempFile("im_voice_", ".part", cacheDir);
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // The connection gives up after 10 s and each read after 15 s, and either
                    // timeout goes to the failure toast.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(15000);
                    try (InputStream in = conn.getInputStream();
                         OutputStream os = new FileOutputStream(part)) {
                        byte[] buf = new byte[8192]; int n;
                        while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                    }
                    conn.disconnect();
                    if (!part.renameTo(tmp)) throw new IOException("rename " + part);
                } catch (Exception e) {
                    if (part != null) part.delete();
                    if (isAdded()) requireActivity().runOnUiThread(() -> toast("语音加载失败,请重试"));
                    return;
                }
            }
            // Detaching during the download skips playback but leaves the cached file for next
            // time.
            if (!isAdded()) return;
            requireActivity().runOnUiThread(() -> {
                // The view may have gone meanwhile; a player from an earlier tap is released.
                if (getView() == null) return;
                stopVoicePlayback();
                try {
                    voicePlayer = new MediaPlayer();
                    voicePlayer.setAudioAttributes(
                            new AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .build());
                    voicePlayer.setDataSource(tmp.getAbsolutePath());
                    voicePlayer.setOnCompletionListener(mp -> stopVoicePlayback());
                    // Synchronous prepare is acceptable here because the data source is a local
                    // file.
                    voicePlayer.prepare();
                    voicePlayer.start();
                } catch (Exception e) {
                    stopVoicePlayback();
                    toast("语音播放失败,请重试");
                }
            });
        }).start();
    }

    /**
     * Called on completion, on errors, before new playback, and when the view is destroyed.
     */
    private void stopVoicePlayback() {
        if (voicePlayer != null) {
            try { voicePlayer.release(); } catch (Exception ignored) { }
            voicePlayer = null;
        }
    }

    private void playVideo(@NonNull ChatMessage m) {
        // Video bubbles reach here only with a non-empty url, but a detached fragment could still
        // get a click.
        if (TextUtils.isEmpty(m.url) || !isAdded()) return;
        // 全屏视频预览:Dialog + PlayerView,关闭时释放播放器。
        Dialog d = new Dialog(requireContext(),
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        PlayerView pv = new PlayerView(requireContext());
        pv.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Each preview builds its own player, and the dismiss listener releases it.
        ExoPlayer player = new ExoPlayer.Builder(requireContext()).build();
        pv.setPlayer(player);
        player.setMediaItem(MediaItem.fromUri(Uri.parse(m.url)));
        player.setPlayWhenReady(true);
        player.prepare();
        Window w = d.getWindow();
        if (w != null) w.setGravity(Gravity.CENTER);
        d.setContentView(pv);
        d.setOnDismissListener(di -> {
            try { player.release(); } catch (Exception ignored) { }
        });
        d.show();
    }

    // ============ 消息交互 ============

    /** 长按气泡:弹一个本地动作菜单(复制 / 引用 / 转发 / 撤回 / 删除)。 */
    private void showMessageMenu(@NonNull ChatMessage m) {
        // Menu entries are plain labels dispatched by string, so the labels added here and the
        // case labels below must match exactly.
        List<String> actions = new ArrayList<>();
        if (!m.revoked) {
            // 文本可复制、可引用
            if (m.type == MessageType.TEXT) { actions.add("复制"); actions.add("引用"); }
            // 通话记录不可转发。
            if (m.type != MessageType.CALL_LOG) {
                actions.add("转发");
            }
            // Only your own messages offer revoke, and call logs never do.
            if (m.outgoing && m.type != MessageType.CALL_LOG) actions.add("撤回");
        }
        // Delete is offered for every message, including revoked ones.
        actions.add("删除");   // 仅本地
        new AlertDialog.Builder(requireContext())
                .setItems(actions.toArray(new String[0]), (d, which) -> {
                    switch (actions.get(which)) {
                        case "复制": copyText(m); break;
                        case "引用": startReply(m); break;
                        case "撤回": doRevoke(m); break;
                        case "转发": showForwardPicker(m); break;
                        case "删除": deleteLocal(m); break;
                        default: break;
                    }
                }).show();
    }

    /** 撤回(仅对自己发的)。发出撤回后本地就地改成"已撤回"提示。 */
    private void doRevoke(@NonNull ChatMessage m) {
        // Messages without a server id, such as media still uploading, cannot be revoked.
        if (m.clientMsgId == null) { toast("该消息无法撤回"); return; }
        if (config.isGroup()) {
            ImSdk.client().groups().revoke(config.groupId, m);
        } else if (config.peerUid != null) {
            ImSdk.client().chat().revoke(config.peerUid, m);
        }
        // Marked revoked at once, without waiting for the server's result.
        m.revoked = true;
        int idx = messages.indexOf(m);
        if (idx >= 0) adapter.notifyItemChanged(idx);
    }

    /** 撤回通知:把对应消息就地改成"已撤回"提示。 */
    private void applyRevoke(@NonNull String clientMsgId) {
        // Does not stop at the first match; every unrevoked message with that id is marked.
        for (int i = 0; i < messages.size(); i++) {
            ChatMessage m = messages.get(i);
            if (clientMsgId.equals(m.clientMsgId) && !m.revoked) {
                m.revoked = true;
                adapter.notifyItemChanged(i);
            }
        }
    }

    /** 对端发的已读回执:把自己本会话里**没标已读**的消息就地标记。 */
    private void applyRead(@NonNull String byUid) {
        // Group receipts are ignored, as are receipts from anyone other than the current peer.
        if (config.isGroup() || config.peerUid == null || !config.peerUid.equals(byUid)) return;  // 单聊才处理
        for (int i = 0; i < messages.size(); i++) {
            ChatMessage m = messages.get(i);
            // Every outgoing unread message is marked, regardless of the readAt time.
            if (m.outgoing && !m.read) {
                m.read = true;
                adapter.notifyItemChanged(i);
            }
        }
    }

    /** 打开会话 / 收到消息时发已读回执(仅单聊)。 */
    private void sendReadReceipt() {
        if (config.isGroup() || config.peerUid == null) return;
        // 会话暂停时(如应用在后台)用户看不到消息,等 onResume 再回执。
        if (!isResumed()) {
            readReceiptPending = true;
            return;
        }
        // Sends the current time as the read point; group chats send nothing.
        ImSdk.client().chat().sendRead(config.peerUid, System.currentTimeMillis());
    }

    private void copyText(@NonNull ChatMessage m) {
        ClipboardManager cm = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            // A null body is copied as an empty string.
            cm.setPrimaryClip(ClipData.newPlainText("message", m.text == null ? "" : m.text));
            toast("已复制");
        }
    }

    /** 引用:输入框上方挂预览条,下条消息发出时自动带上被引内容的文本前缀。 */
    private void startReply(@NonNull ChatMessage m) {
        // The bar is shown and the keyboard opened so the reply can be typed at once.
        replyingTo = m;
        renderReplyBar();
        showPanel(Panel.NONE);
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) requireContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    private void cancelReply() {
        replyingTo = null;
        renderReplyBar();
    }

    private void renderReplyBar() {
        // Null until onViewCreated, because send can call cancelReply through this path.
        if (replyBar == null) return;   // 视图未就绪
        if (replyingTo == null) { replyBar.setVisibility(View.GONE); return; }
        // Uses the same sender label and 20-char preview that send puts into the quoted prefix.
        replyText.setText("回复 " + senderLabel(replyingTo) + "：" + previewOf(replyingTo));
        replyBar.setVisibility(View.VISIBLE);
    }

    /** 仅本地删除。 */
    private void deleteLocal(@NonNull ChatMessage m) {
        // Removal is local only; nothing is sent to the SDK.
        int idx = messages.indexOf(m);
        if (idx < 0) return;
        messages.remove(idx);
        adapter.notifyItemRemoved(idx);
        refreshEmpty();
        toast("已删除(仅本地)");
    }

    /** 弹出"转发到" —— 列出好友 + 群,点选即转发。 */
    private void showForwardPicker(@NonNull ChatMessage m) {
        // Friends are fetched first, then groups; the dialog appears only after both succeed, and
        // either failure shows its own toast.
        ImSdk.client().friends().list(new ImCallback<List<Friend>>() {
            @Override public void onSuccess(List<Friend> friends) {
                ImSdk.client().groups().list(new ImCallback<List<Group>>() {
                    @Override public void onSuccess(List<Group> groups) {
                        if (!isAdded()) return;
                        List<String> labels = new ArrayList<>();
                        // labels and actions are parallel lists, so the tapped index picks the
                        // matching forward call.
                        List<Runnable> actions = new ArrayList<>();
                        if (friends != null) {
                            for (Friend f : friends) {
                                // Falls back to the uid when a friend has no display name.
                                String label = TextUtils.isEmpty(f.displayName()) ? f.uid : f.displayName();
                                labels.add("👤 " + label);
                                final String uid = f.uid, nm = label;
                                actions.add(() -> forwardToPeer(uid, nm, m));
                            }
                        }
                        if (groups != null) {
                            for (Group g : groups) {
                                // A group with no name is listed by its id.
                                labels.add("👥 " + (TextUtils.isEmpty(g.name) ? "群 " + g.groupId : g.name));
                                final String gid = g.groupId;
                                actions.add(() -> forwardToGroup(gid, m));
                            }
                        }
                        if (labels.isEmpty()) { toast("没有可转发的对象"); return; }
                        new AlertDialog.Builder(requireContext())
                                .setTitle("转发到")
                                .setItems(labels.toArray(new String[0]), (d, which) -> actions.get(which).run())
                                .show();
                    }
                    @Override public void onError(ImException e) { if (isAdded()) toast("获取群列表失败"); }
                });
            }
            @Override public void onError(ImException e) { if (isAdded()) toast("获取好友失败"); }
        });
    }

    private void forwardToPeer(@NonNull String uid, @NonNull String name, @NonNull ChatMessage m) {
        // The forward returns a message synchronously, and it is appended only when the target is
        // this same conversation.
        ChatMessage sent = ImSdk.client().chat().forward(uid, m);
        toast("已转发给 " + name);
        // 若正好转发到当前会话,把它也就地追加。
        if (!config.isGroup() && uid.equals(config.peerUid)) {
            // The timestamp is overwritten with now so the forwarded copy sorts into the current
            // time group.
            sent.timestamp = System.currentTimeMillis(); append(sent);
        }
    }

    private void forwardToGroup(@NonNull String groupId, @NonNull ChatMessage m) {
        ChatMessage sent = ImSdk.client().groups().forward(groupId, m);
        toast("已转发");
        // Only a forward into the group shown here is appended locally.
        if (config.isGroup() && groupId.equals(config.groupId)) {
            sent.timestamp = System.currentTimeMillis(); append(sent);
        }
    }

    /** 发送者显示名:我 / 对方 / 解析出的名字。 */
    private String senderLabel(@NonNull ChatMessage m) {
        // Incoming messages without a sender uid are labelled with a generic "other side".
        return m.outgoing ? "我"
                : (TextUtils.isEmpty(m.fromUid) ? "对方" : resolveName(m.fromUid));
    }

    /** 引用预览:取消息正文或占位文案,超过 20 字截断。 */
    private static String previewOf(@NonNull ChatMessage m) {
        String body = bodyOf(m);
        if (body == null) return "";
        // Lengths are counted in UTF-16 chars. A 25-char body becomes its first 20 chars plus an
        // ellipsis.
        return body.length() > 20 ? body.substring(0, 20) + "…" : body;
    }

    /** 是否有可展示的内容——空文本帧不入列,免得出现空白气泡。 */
    private static boolean isDisplayable(@Nullable ChatMessage m) {
        if (m == null) return false;
        // A revoked message always shows, even if its text is empty, because the bubble renders
        // fixed revoke text.
        if (m.revoked) return true;   // 撤回提示带真文案,总是展示
        // Text that is null or only whitespace is dropped; every other type is kept.
        if (m.type == MessageType.TEXT) return m.text != null && !m.text.trim().isEmpty();
        return true;
    }

    /** 剔除无效帧(加载历史时用)。 */
    private static void filterDisplayable(@NonNull List<ChatMessage> list) {
        // Filters in place through the iterator, so callers must recheck emptiness afterwards.
        Iterator<ChatMessage> it = list.iterator();
        while (it.hasNext()) if (!isDisplayable(it.next())) it.remove();
    }

    private void append(@NonNull ChatMessage m) {
        // Every path that adds a message passes this same filter as the history loads do.
        if (!isDisplayable(m)) return;
        // Captured before the add, because after inserting a row the list is no longer scrolled to
        // its end.
        boolean wasAtBottom = isAtBottom();
        messages.add(m);
        adapter.notifyItemInserted(messages.size() - 1);
        // Your own messages always jump to the bottom, even when you had scrolled up.
        if (wasAtBottom || m.outgoing) {
            rv.scrollToPosition(messages.size() - 1);
            resetUnread();
        } else {
            // Only messages arriving while scrolled up raise the badge count.
            unreadCount++;
            showJumpBottom();
        }
        refreshEmpty();
    }

    /** 是否在底部(末条消息可见)。无消息也算在底部。 */
    private boolean isAtBottom() {
        // An empty list, or one not laid out yet, counts as being at the bottom.
        if (lm == null || messages.isEmpty()) return true;
        // Compares the last visible position with the last index, so a partly visible last row
        // counts.
        return lm.findLastVisibleItemPosition() >= messages.size() - 1;
    }

    private void showJumpBottom() {
        if (jumpBottom == null) return;
        // The wording is chosen from the count; with a zero count it reads as a plain "back to
        // bottom".
        String text = unreadCount > 0 ? ("↓ " + unreadCount + " 条新消息") : "↓ 回到底部";
        jumpBottom.setText(text);
        jumpBottom.setVisibility(View.VISIBLE);
    }

    private void resetUnread() {
        unreadCount = 0;
        if (jumpBottom != null) jumpBottom.setVisibility(View.GONE);
    }

    private void refreshEmpty() {
        // Called after every add or remove so the placeholder follows the list.
        empty.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private static String callLogText(@NonNull ChatMessage m) {
        // A null status is treated as an empty string and falls to the generic "call ended" text.
        String st = m.callStatus == null ? "" : m.callStatus;
        switch (st) {
            case "cancelled": case "canceled": return "已取消";
            case "rejected": return "已拒绝";
            case "busy": return "对方忙线";
            case "accepted": case "ended": {
                if (m.callDuration > 0) {
                    // callDuration is in seconds: 125 becomes "2:05". Accepted or ended calls with
                    // no duration read "connected".
                    return "通话时长 "
                            + String.format(Locale.getDefault(), "%d:%02d", m.callDuration / 60, m.callDuration % 60);
                }
                return "已接通";
            }
            case "missed": return "未接听";
            default: return "通话已结束";
        }
    }

    private static String bodyOf(ChatMessage m) {
        switch (m.type) {
            case TEXT: return m.text;
            case VIDEO: return "[视频]";
            // Voice shows at least 1 second, because secondsOf never returns below 1.
            case VOICE: return "[语音] " + secondsOf(m.durationMs) + "\"";
            case FILE: return "[文件] " + (TextUtils.isEmpty(m.filename) ? m.url : m.filename);
            case CALL_LOG: return "📞 " + callLogText(m);
            // Covers IMAGE and any other type, showing the type name followed by its url.
            default: return "[" + m.type + "] " + m.url;
        }
    }

    private void bindContent(TextView bubble, View media, ImageView image, View videoPlay,
                             View voice, TextView voiceDur, View file, TextView fileName,
                             TextView fileSize, ChatMessage m) {
        // Every section is hidden first, because recycled rows may still show the previous
        // message's content.
        bubble.setVisibility(View.GONE);
        media.setVisibility(View.GONE);
        voice.setVisibility(View.GONE);
        file.setVisibility(View.GONE);
        // A failed message's retry listener must not stay on the text bubble of the next one.
        bubble.setOnClickListener(null);
        bubble.setClickable(false);
        // 每次都按屏宽当下重算,横/竖屏切换气泡用的上限自动跟着变。
        bubble.setMaxWidth(bubbleMaxWidthPx());
        if (m.revoked) {
            bubble.setVisibility(View.VISIBLE);
            bubble.setText(m.outgoing ? "你撤回了一条消息" : "对方撤回了一条消息");
            return;
        }
        // An image or video without a url falls through to the text branch and shows its bodyOf
        // text.
        if ((m.type == MessageType.IMAGE || m.type == MessageType.VIDEO) && !TextUtils.isEmpty(m.url)) {
            media.setVisibility(View.VISIBLE);
            final boolean isVideo = m.type == MessageType.VIDEO;
            videoPlay.setVisibility(isVideo ? View.VISIBLE : View.GONE);
            TextView dur = media.findViewById(R.id.im_video_dur);
            dur.setVisibility(isVideo && m.durationMs > 0 ? View.VISIBLE : View.GONE);
            // Corner radius is 12 dp, converted to pixels with the display density.
            float density = image.getResources().getDisplayMetrics().density;
            RoundedCorners corners = new RoundedCorners((int) (density * 12));
            ViewGroup.LayoutParams lp = image.getLayoutParams();
            // Video thumbnails are a fixed 200 by 150 dp and center-cropped, so any aspect ratio
            // fills the frame.
            if (isVideo) {
                if (m.durationMs > 0) dur.setText(mmss(m.durationMs));
                // 视频缩略图用固定宽高 + CenterCrop 铺满,任意比例的视频都有可见的预览。
                lp.width = (int) (200 * density);
                lp.height = (int) (150 * density);
                image.setLayoutParams(lp);
                image.setAdjustViewBounds(false);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // 有 coverUrl 就用它;否则让 Glide 从视频地址取第 0 帧。
                RequestBuilder<Drawable> b;
                // A local or remote cover is preferred. Without one, Glide pulls the frame at time
                // 0 from the video url itself.
                if (!TextUtils.isEmpty(m.coverUrl)) {
                    b = Glide.with(image).load(m.coverUrl)
                            .placeholder(R.drawable.im_video_thumb_placeholder)
                            .error(R.drawable.im_video_thumb_placeholder);
                } else {
                    b = Glide.with(image).load(m.url)
                            .apply(new RequestOptions()
                                    .frame(0L)
                                    .placeholder(R.drawable.im_video_thumb_placeholder)
                                    .error(R.drawable.im_video_thumb_placeholder));
                }
                // CenterCrop is applied before the rounded corners so the corners cut the cropped
                // image, not the original.
                b.transform(new CenterCrop(), corners).into(image);
                media.setOnClickListener(vw -> playVideo(m));
            } else {
                // 图片自适应:气泡按真实比例收缩
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                // Images wrap their content and keep their aspect ratio, so the bubble takes the
                // picture's real shape.
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                image.setLayoutParams(lp);
                image.setAdjustViewBounds(true);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Glide.with(image).load(m.url).transform(corners).into(image);
                media.setOnClickListener(vw -> ImImagePreview.show(requireContext(), m.url));
            }
        } else if (m.type == MessageType.VOICE) {
            voice.setVisibility(View.VISIBLE);
            // At least 1 second, so a zero or missing duration still shows "1"".
            long sec = secondsOf(m.durationMs);
            voiceDur.setText(sec + "\"");
            // 气泡宽度按时长变化(1~60s 映射 72~200dp)
            float density = voice.getResources().getDisplayMetrics().density;
            int minW = (int) (72 * density), maxW = (int) (200 * density);
            // With density 2, min is 144 px and max 400 px. A 30 s clip gives 144 + 0.5 × 256 =
            // 272 px, and anything over 60 s stays at 400.
            int w = minW + (int) (Math.min(sec, 60) / 60.0 * (maxW - minW));
            ViewGroup.LayoutParams lp = voice.getLayoutParams();
            lp.width = w;
            voice.setLayoutParams(lp);
            voice.setOnClickListener(vw -> playVoice(m));
        } else if (m.type == MessageType.FILE && !TextUtils.isEmpty(m.url)) {
            file.setVisibility(View.VISIBLE);
            fileName.setText(TextUtils.isEmpty(m.filename) ? "未命名文件" : m.filename);
            // humanSize returns an empty string for a size of zero or less, which hides the size
            // label.
            String sz = humanSize(m.size);
            fileSize.setText(sz);
            fileSize.setVisibility(TextUtils.isEmpty(sz) ? View.GONE : View.VISIBLE);
            file.setOnClickListener(vw -> openFile(m));
        } else {
            bubble.setVisibility(View.VISIBLE);
            bubble.setText(bodyOf(m));
        }
        // Runs last, so for failed messages the retry listeners replace the open or play listeners
        // set above.
        applySendState(bubble, media, voice, file, m);
    }

    /**
     * 把发送状态叠加到气泡上:发送中降低不透明度;失败时点任意渲染段触发重发。
     */
    private void applySendState(View bubble, View media, View voice, View file, ChatMessage m) {
        // Sending fades every section to 55% opacity; other states restore full opacity.
        float a = (m.sendState == 1) ? 0.55f : 1f;
        bubble.setAlpha(a);
        media.setAlpha(a);
        voice.setAlpha(a);
        file.setAlpha(a);

        // For any state other than failed, the click listeners set by the branches above are left
        // as they are.
        if (m.sendState == 2) {
            View.OnClickListener retry = vw -> retrySend(m);
            bubble.setOnClickListener(retry);
            media.setOnClickListener(retry);
            voice.setOnClickListener(retry);
            file.setOnClickListener(retry);
        }
    }

    /** 发起语音/视频通话(群/单聊分发到 ChatListener 对应回调)。 */
    private void startCall(boolean video) {
        // Without a host listener there is nowhere to start a call, so only a toast is shown.
        if (chatListener == null) { toast("宿主未接入通话"); return; }
        if (config.isGroup()) {
            // A group call uses the configured title, or the group id when no title was set.
            String title = !TextUtils.isEmpty(config.title) ? config.title : config.groupId;
            chatListener.onStartGroupCall(config.groupId, title, video);
        } else if (config.peerUid != null) {
            chatListener.onStartCall(config.peerUid, video);
        }
    }

    /** 点文件气泡:交给 {@link ImFileDownloader} 下载。 */
    private void openFile(@NonNull ChatMessage m) {
        if (TextUtils.isEmpty(m.url)) return;
        // The download is handed over with the message's filename, which may be null.
        ImFileDownloader.start(requireContext(), m.url, m.filename);
    }

    private static String mmss(long ms) {
        // Truncates to whole seconds: 65,400 ms gives 65 s, shown as "1:05".
        long s = Math.max(ms / 1000, 0);
        return String.format(Locale.getDefault(), "%d:%02d", s / 60, s % 60);
    }

    private static String humanSize(long b) {
        if (b <= 0) return "";
        String[] u = {"B", "KB", "MB", "GB"};
        double v = b;
        int i = 0;
        // Divides by 1024 up to GB. 500 gives "500B", and 1,572,864 gives "1.5MB".
        while (v >= 1024 && i < u.length - 1) { v /= 1024; i++; }
        return i == 0 ? ((long) v + u[i]) : String.format(Locale.getDefault(), "%.1f%s", v, u[i]);
    }

    private static long secondsOf(long durationMs) {
        // Rounds to the nearest second with a floor of 1: 1,400 ms gives 1, 1,600 ms gives 2, and
        // 0 gives 1.
        return Math.max(Math.round(durationMs / 1000.0), 1);
    }

    // ===== 时间分组 / 分隔条 =====

    /**
     * 一条消息是否需要在自己上方单独挂一行时间(同一时间段
     * ≤ {@link #TIME_GROUP_GAP_MS} 的消息共享一个时间头,拉开间隔才重开一行)。
     * 无时间戳不挂;position==0 一定要;上一条无时间戳或间隔 > {@link #TIME_GROUP_GAP_MS} 也要。
     */
    private boolean isNewTimeGroup(int position) {
        ChatMessage cur = messages.get(position);
        if (cur.timestamp <= 0) return false;
        if (position == 0) return true;
        long prev = messages.get(position - 1).timestamp;
        if (prev <= 0) return true;
        // Compares only with the previous message, so with 10:00, 10:04 and 10:06 the last one
        // shares the 10:00 header, because its gap to 10:04 is 2 minutes.
        return cur.timestamp - prev > TIME_GROUP_GAP_MS;
    }

    /**
     * 把消息时间格式化为居中分隔条文案:
     * <ul>
     *   <li>今天:HH:mm</li>
     *   <li>昨天:昨天 HH:mm</li>
     *   <li>本年:M月d日 HH:mm</li>
     *   <li>往年:yyyy年M月d日 HH:mm</li>
     * </ul>
     */
    private String formatTimeSep(long ms) {
        // A message without a timestamp gets empty separator text.
        if (ms <= 0) return "";
        Calendar now = Calendar.getInstance();
        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(ms);
        Date d = target.getTime();
        // A different calendar year always gets the full date, even for yesterday on the first of
        // January.
        if (now.get(Calendar.YEAR) != target.get(Calendar.YEAR)) {
            return sepYearFmt.format(d);
        }
        // Day-of-year difference within the same year: 0 shows the time only, 1 adds "yesterday",
        // and anything else shows month and day.
        int dayDiff = now.get(Calendar.DAY_OF_YEAR) - target.get(Calendar.DAY_OF_YEAR);
        if (dayDiff == 0) return timeFmt.format(d);
        if (dayDiff == 1) return "昨天 " + timeFmt.format(d);
        return sepMonthFmt.format(d);
    }

    /** 气泡当下最大可用宽度,由 {@link ImResponsiveMetrics} 按屏宽与密度计算。 */
    private int bubbleMaxWidthPx() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Recomputed from the current display metrics on every call, so it follows rotation.
        return ImResponsiveMetrics.chatBubbleMaxWidthPx(dm.widthPixels, dm.density);
    }

    /** 给一条消息的分隔条 view 绑定(显示时套上文本,否则隐藏)。 */
    private void bindTimeSep(TextView view, boolean show, String text) {
        if (show) {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private static long parseLong(@Nullable String s) {
        // Null and unparsable strings both give 0, which the video metadata code treats as
        // unknown.
        if (s != null) try { return Long.parseLong(s); } catch (Exception ignored) { }
        return 0L;
    }

    private void toast(String msg) {
        // Skipped when detached, because requireContext would throw then.
        if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
    }

    // ============ 内部 Adapter ============

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override public int getItemViewType(int position) {
            // Direction alone decides which layout a row uses.
            return messages.get(position).outgoing ? TYPE_OUT : TYPE_IN;
        }

        @NonNull @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inf = LayoutInflater.from(parent.getContext());
            return viewType == TYPE_OUT
                    ? new OutVH(inf.inflate(R.layout.im_item_message_out, parent, false))
                    : new InVH(inf.inflate(R.layout.im_item_message_in, parent, false));
        }

        @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int position) {
            ChatMessage m = messages.get(position);
            // The header is decided at bind time from the neighbouring message.
            boolean sep = isNewTimeGroup(position);
            String sepText = sep ? formatTimeSep(m.timestamp) : null;
            if (h instanceof OutVH) ((OutVH) h).bind(m, sep, sepText);
            else ((InVH) h).bind(m, sep, sepText);
        }

        @Override public int getItemCount() { return messages.size(); }
    }

    private class OutVH extends RecyclerView.ViewHolder {
        final TextView timeSep, bubble, time, sendStateView, voiceDur, fileName, fileSize;
        final View media, voice, file, videoPlay;
        final ImageView image;

        OutVH(@NonNull View v) {
            super(v);
            timeSep = v.findViewById(R.id.im_time_sep);
            bubble = v.findViewById(R.id.im_bubble);
            media = v.findViewById(R.id.im_media);
            image = v.findViewById(R.id.im_image);
            videoPlay = v.findViewById(R.id.im_video_play);
            voice = v.findViewById(R.id.im_voice);
            voiceDur = v.findViewById(R.id.im_voice_dur);
            file = v.findViewById(R.id.im_file);
            fileName = v.findViewById(R.id.im_file_name);
            fileSize = v.findViewById(R.id.im_file_size);
            sendStateView = v.findViewById(R.id.im_send_state);
            time = v.findViewById(R.id.im_time);
        }

        void bind(@NonNull ChatMessage m, boolean showTimeSep, String timeSepText) {
            bindTimeSep(timeSep, showTimeSep, timeSepText);
            bindContent(bubble, media, image, videoPlay, voice, voiceDur, file, fileName, fileSize, m);
            // 发送状态文案仅在发送中 / 失败时显示,其它情况隐藏。
            String stateText = null;
            // Muted is the default color; only a failed send switches it to the danger color.
            int stateColor = ContextCompat.getColor(requireContext(), R.color.im_muted);
            if (m.sendState == 1) {
                // Zero percent shows an ellipsis instead of "0%".
                stateText = m.uploadPercent > 0 ? "上传中 " + m.uploadPercent + "%" : "上传中…";
            } else if (m.sendState == 2) {
                stateText = "发送失败,点按重试";
                stateColor = ContextCompat.getColor(requireContext(), R.color.im_danger);
            }
            sendStateView.setText(stateText == null ? "" : stateText);
            sendStateView.setVisibility(stateText == null ? View.GONE : View.VISIBLE);
            sendStateView.setTextColor(stateColor);

            // 已读回执:仅单聊、已读、未撤回且已发送成功时显示"已读";否则隐藏。
            boolean acked = !config.isGroup() && m.read
                    && !m.revoked && m.sendState == 0;
            // "Read" appears only in one-to-one chats, on delivered messages that are not revoked.
            time.setText(acked ? "已读" : "");
            time.setVisibility(acked ? View.VISIBLE : View.GONE);
            // 单击失败消息 = 重发;否则交给宿主。
            itemView.setOnClickListener(vw -> {
                // Tapping a failed row retries; otherwise the tap goes to the host, if one is set.
                if (m.sendState == 2) retrySend(m);
                else if (chatListener != null) chatListener.onMessageClick(m);
            });
            itemView.setOnLongClickListener(vw -> { showMessageMenu(m); return true; });
        }
    }

    private class InVH extends RecyclerView.ViewHolder {
        final TextView timeSep, avatarText, sender, bubble, time, voiceDur, fileName, fileSize;
        final View avatar, media, voice, file, videoPlay;
        final ImageView image, avatarImg;

        InVH(@NonNull View v) {
            super(v);
            timeSep = v.findViewById(R.id.im_time_sep);
            avatar = v.findViewById(R.id.im_avatar);
            avatarText = v.findViewById(R.id.im_avatar_text);
            avatarImg = v.findViewById(R.id.im_avatar_img);
            sender = v.findViewById(R.id.im_sender);
            bubble = v.findViewById(R.id.im_bubble);
            media = v.findViewById(R.id.im_media);
            image = v.findViewById(R.id.im_image);
            videoPlay = v.findViewById(R.id.im_video_play);
            voice = v.findViewById(R.id.im_voice);
            voiceDur = v.findViewById(R.id.im_voice_dur);
            file = v.findViewById(R.id.im_file);
            fileName = v.findViewById(R.id.im_file_name);
            fileSize = v.findViewById(R.id.im_file_size);
            time = v.findViewById(R.id.im_time);
        }

        void bind(@NonNull ChatMessage m, boolean showTimeSep, String timeSepText) {
            bindTimeSep(timeSep, showTimeSep, timeSepText);
            bindContent(bubble, media, image, videoPlay, voice, voiceDur, file, fileName, fileSize, m);
            time.setVisibility(View.GONE);   // 入站不显示已读
            // A missing uid becomes an empty string, which disables the avatar callbacks below.
            String fromUid = TextUtils.isEmpty(m.fromUid) ? "" : m.fromUid;
            String name = resolveName(m.fromUid);
            // 头像可见性跟配置走。
            avatar.setVisibility(config.showAvatar ? View.VISIBLE : View.GONE);
            if (config.showAvatar) {
                avatarText.setText(Avatars.initial(name));
                // The tint is mutated so recoloring this row does not affect other rows that share
                // the drawable. The color is keyed by uid, or by name when there is no uid.
                avatar.getBackground().mutate().setTint(
                        Avatars.colorFor(fromUid.isEmpty() ? name : fromUid));
                // 宿主给了头像 URL 就渲成圆图盖住首字母占位;没有时清空 ImageView 让首字母露出。
                String url = (chatListener != null && !fromUid.isEmpty())
                        ? chatListener.avatarUrl(fromUid) : null;
                if (!TextUtils.isEmpty(url)) {
                    avatarImg.setVisibility(View.VISIBLE);
                    Glide.with(avatarImg).load(url).circleCrop().into(avatarImg);
                } else {
                    // Clearing cancels any pending load, so a recycled row never shows the
                    // previous sender's picture.
                    Glide.with(avatarImg).clear(avatarImg);
                    avatarImg.setVisibility(View.GONE);
                }
                // 头像点击交给宿主;空 uid 不回调。
                final String uidForClick = fromUid;
                avatar.setOnClickListener(vw -> {
                    if (chatListener != null && !uidForClick.isEmpty())
                        chatListener.onAvatarClick(uidForClick);
                });
            }
            // Sender names appear only in group chats, and only when the config asks for them.
            boolean showSender = config.isGroup() && config.showSenderName;
            sender.setVisibility(showSender ? View.VISIBLE : View.GONE);
            if (showSender) sender.setText(name);
            itemView.setOnClickListener(vw -> { if (chatListener != null) chatListener.onMessageClick(m); });
            itemView.setOnLongClickListener(vw -> { showMessageMenu(m); return true; });
        }
    }

    /** 简单表情面板:网格点选,无外部 emoji 库依赖。 */
    private interface OnEmojiClick { void onClick(String emoji); }

    private static class EmojiAdapter extends RecyclerView.Adapter<EmojiAdapter.VH> {
        /**
         * The emoji strings shown in order; the adapter adds one extra cell after them.
         */
        private final String[] data;
        /**
         * Receives the tapped emoji; the fragment's lambda inserts it at the cursor.
         */
        private final OnEmojiClick cb;
        /**
         * Run by the trailing backspace cell.
         */
        private final Runnable onDelete;

        EmojiAdapter(String[] data, OnEmojiClick cb, Runnable onDelete) {
            this.data = data;
            this.cb = cb;
            this.onDelete = onDelete;
        }

        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Cells are built in code: 46 dp tall and full column width, with 24 sp centered text.
            TextView tv = new TextView(parent.getContext());
            tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (parent.getResources().getDisplayMetrics().density * 46)));
            tv.setTextSize(24);
            tv.setGravity(Gravity.CENTER);
            TypedValue outValue = new TypedValue();
            // Resolves the theme's borderless selectable background so cells show the standard
            // touch feedback.
            parent.getContext().getTheme().resolveAttribute(
                    android.R.attr.selectableItemBackgroundBorderless, outValue, true);
            tv.setBackgroundResource(outValue.resourceId);
            tv.setClickable(true);
            return new VH(tv);
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int position) {
            // 末尾固定一个退格键,点它走 deleteBeforeCursor。
            if (position < data.length) {
                // Positions inside the array are emojis; the one position past the end is the
                // backspace cell.
                String s = data[position];
                h.tv.setText(s);
                h.tv.setOnClickListener(v -> cb.onClick(s));
            } else {
                h.tv.setText("⌫");
                h.tv.setOnClickListener(v -> onDelete.run());
            }
        }

        /**
         * One more than the array length, which makes room for the backspace cell.
         */
        @Override public int getItemCount() { return data.length + 1; }

        static class VH extends RecyclerView.ViewHolder {
            final TextView tv;
            VH(@NonNull TextView tv) { super(tv); this.tv = tv; }
        }
    }
}
