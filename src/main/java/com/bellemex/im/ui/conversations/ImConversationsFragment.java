/*
 * Shows the conversation list and refreshes it on every resume and on every incoming chat message.
 * load first reloads friend names, then group names, into ImNames, and fetches the conversations
 * only after that. If either step fails, the fetch still goes ahead. Rows without a preview are
 * then backfilled one by one with their latest message, and each success redraws the whole list.
 * Row clicks go to the optional listener, split into group and direct chats.
 */
package com.bellemex.im.ui.conversations;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bellemex.im.ImSdk;
import com.bellemex.im.R;
import com.bellemex.im.chat.ConversationPreview;
import com.bellemex.im.chat.ConversationStore;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.model.ChatMessage;
import com.bellemex.im.model.Conversation;
import com.bellemex.im.model.Friend;
import com.bellemex.im.model.Group;
import com.bellemex.im.ui.ImResponsiveFragment;
import com.bellemex.im.ui.internal.Avatars;
import com.bellemex.im.model.ImNames;
import com.bellemex.im.wkim.ChatListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 会话列表页。
 * 先依次拉好友名片（ImSdk.friends().list()）和群名片（ImSdk.groups().list()）写入 ImNames，用于把 id 显示成名字，
 * 再拉会话列表渲染；出错时只展示错误文本。
 */
public class ImConversationsFragment extends ImResponsiveFragment {

    /**
     * Filled by fetchConversations; backfillPreviews then sets preview fields on these same
     * objects.
     */
    private final List<Conversation> rows = new ArrayList<>();
    /**
     * Read at click time, so it can be set or replaced at any point. While it is null, clicks do
     * nothing.
     */
    @Nullable private ImConversationsListener listener;
    private TextView empty;
    private Adapter adapter;

    /**
     * Two formats used by fmtTime in the default locale: time of day for today, month/day
     * otherwise.
     */
    private final SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private final SimpleDateFormat md = new SimpleDateFormat("MM/dd", Locale.getDefault());

    /**
     * 新消息一来就重刷会话列表，切回主线程再调 {@link #load()}；视图已销毁(getView()==null)就跳过。
     */
    private final ChatListener liveListener = msg -> {
        View v = getView();
        if (v != null) v.post(this::load);
    };

    /**
     * No arguments are needed; the click listener is supplied afterwards through
     * setConversationsListener.
     */
    public static ImConversationsFragment newInstance() { return new ImConversationsFragment(); }

    public void setConversationsListener(@Nullable ImConversationsListener l) {
        this.listener = l;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.im_fragment_conversations, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        empty = view.findViewById(R.id.im_empty);
        RecyclerView rv = view.findViewById(R.id.im_rv_conversations);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new Adapter();
        rv.setAdapter(adapter);
        // 全局新消息监听：收到任意会话的消息都刷新列表。
        if (ImSdk.isInitialized()) ImSdk.client().chat().addListener(liveListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading in onResume rather than in onViewCreated refreshes names and rows each time the
        // page comes back, including the first time it is shown.
        load();
    }

    @Override
    public void onDestroyView() {
        if (ImSdk.isInitialized()) ImSdk.client().chat().removeListener(liveListener);
        super.onDestroyView();
    }

    /**
     * 每次都重拉好友和群名片写入 ImNames，让新名字覆盖旧的；无论成败都接着拉会话列表。
     */
    private void load() {
        // Without an initialized SDK, nothing is loaded and the empty view keeps its layout text.
        if (!ImSdk.isInitialized() || !isAdded()) return;
        ImSdk.client().friends().list(new ImCallback<List<Friend>>() {
            @Override public void onSuccess(List<Friend> result) {
                if (result != null) {
                    // Later puts overwrite earlier names, so a renamed friend shows the new name
                    // after the next load.
                    for (Friend f : result) ImNames.put(f.uid, f.displayName());
                }
                ImSdk.client().groups().list(new ImCallback<List<Group>>() {
                    @Override public void onSuccess(List<Group> groups) {
                        if (groups != null) {
                            for (Group g : groups) {
                                // The key gets a "g" prefix to match the channel ids that group
                                // conversations use, so ImNames.of(channelId) in onBindViewHolder
                                // finds group names. Groups missing a name or id are skipped.
                                if (g.name != null && g.groupId != null) ImNames.put("g" + g.groupId, g.name);
                            }
                        }
                        // Conversations are fetched after both name lists so rows bind with fresh
                        // names; each error path also continues to the fetch.
                        fetchConversations();
                    }
                    @Override public void onError(ImException error) {
                        fetchConversations();
                    }
                });
            }
            @Override public void onError(ImException error) {
                fetchConversations();
            }
        });
    }

    private void fetchConversations() {
        if (!isAdded()) return;
        ImSdk.client().conversations().listEnriched(new ImCallback<List<Conversation>>() {
            @Override public void onSuccess(List<Conversation> result) {
                if (!isAdded()) return;
                rows.clear();
                if (result != null) rows.addAll(result);
                // Restores the normal empty text, which an earlier error may have replaced.
                empty.setText("还没有会话");
                refreshEmpty();
                // Backfill starts only after the rows are shown, so the list first appears without
                // the missing previews.
                backfillPreviews();
            }

            @Override public void onError(ImException error) {
                if (!isAdded()) return;
                // Clears the old rows so the error text is not shown beside stale conversations.
                rows.clear();
                empty.setText("加载失败:" + (error.getMessage() == null ? "网络错误" : error.getMessage()));
                refreshEmpty();
            }
        });
    }

    private void refreshEmpty() {
        // The adapter and empty view are null before onViewCreated, so the null checks let this
        // run early without failing.
        if (adapter != null) adapter.notifyDataSetChanged();
        if (empty != null) empty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * 对没有预览的会话拉最新一条消息补上：副标题 + 时间，并写回 ConversationStore。
     */
    private void backfillPreviews() {
        if (!ImSdk.isInitialized()) return;
        for (int i = 0; i < rows.size(); i++) {
            final Conversation c = rows.get(i);
            if (c.channelId == null) continue;
            // Rows that have no channel, or that already have a non-empty preview, send no
            // request.
            if (c.preview != null && !c.preview.isEmpty()) continue;
            // Sends one history request per row lacking a preview, with a count argument of 1.
            // Each callback captures its own conversation object c.
            ImSdk.client().chat().history(c.channelId, c.channelType, 1, new ImCallback<List<ChatMessage>>() {
                @Override public void onSuccess(List<ChatMessage> result) {
                    if (!isAdded() || result == null || result.isEmpty()) return;
                    // The last element of the result is used as the newest message.
                    ChatMessage last = result.get(result.size() - 1);
                    c.preview = ConversationPreview.of(last);
                    // A zero or negative timestamp leaves previewTime unchanged.
                    if (last.timestamp > 0) c.previewTime = last.timestamp;
                    ConversationStore s = ConversationStore.shared();
                    // Passes the channel, preview and time to the shared store only when one
                    // exists.
                    if (s != null) s.note(c.channelId, c.preview, c.timeMillis());
                    // Each backfilled row redraws the whole list, so n missing previews lead to up
                    // to n full redraws.
                    refreshEmpty();
                }

                // On failure the row simply stays without a subtitle.
                @Override public void onError(ImException error) { /* 忽略 */ }
            });
        }
    }

    /** 今天显示时间 HH:mm，否则显示日期 MM/dd；0/无时间返回空串 */
    private String fmtTime(long ms) {
        if (ms <= 0) return "";
        Calendar today = Calendar.getInstance();
        Calendar that = Calendar.getInstance();
        that.setTimeInMillis(ms);
        // Year and day-of-year are compared in the default time zone, so the same day one year
        // earlier differs in YEAR and shows MM/dd.
        boolean sameDay = today.get(Calendar.YEAR) == that.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == that.get(Calendar.DAY_OF_YEAR);
        return (sameDay ? hm : md).format(new Date(ms));
    }

    private class Adapter extends RecyclerView.Adapter<Adapter.VH> {

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.im_item_contact, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int position) {
            final Conversation c = rows.get(position);
            String name;
            // A server-supplied name wins. Otherwise the name comes from ImNames, keyed by
            // channelId, which load filled for friends and "g"-prefixed groups.
            if (!TextUtils.isEmpty(c.name)) {
                name = c.name; // 服务端给了会话名就用
            } else {
                name = ImNames.of(c.channelId); // 否则用 ImNames 缓存的名字
            }
            h.name.setText(name);
            h.avatarText.setText(Avatars.initial(name));
            // 头像背景是首字母文本的父视图，按 channelId 着色
            ((View) h.avatarText.getParent()).getBackground().mutate()
                    .setTint(Avatars.colorFor(c.channelId != null ? c.channelId : name));
            if (TextUtils.isEmpty(c.preview)) {
                h.sub.setVisibility(View.GONE); // 没有预览就隐藏副标题
            } else {
                h.sub.setVisibility(View.VISIBLE);
                h.sub.setText(c.preview); // 末条消息预览
            }
            h.time.setText(fmtTime(c.timeMillis()));
            // For example, 5 unread shows "5" and 150 shows "99+". Zero or negative hides the
            // badge.
            if (c.unread > 0) {
                h.unread.setVisibility(View.VISIBLE);
                h.unread.setText(c.unread > 99 ? "99+" : String.valueOf(c.unread));
            } else {
                h.unread.setVisibility(View.GONE);
            }
            h.itemView.setOnClickListener(v -> {
                // Clicks are ignored while no listener is set or the conversation has no
                // channelId.
                if (listener != null && c.channelId != null) {
                    if (c.isGroup()) {
                        // 群聊：去掉 channelId 的 g 前缀得到群 id
                        String gid = c.channelId.startsWith("g") ? c.channelId.substring(1) : c.channelId;
                        // The name passed on is the one resolved at bind time, not read again at
                        // click time.
                        listener.onOpenGroupChat(gid, name);
                    } else {
                        listener.onOpenChat(c.channelId, name);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        /**
         * Has no field for the avatar background; onBindViewHolder reaches it as the parent of
         * avatarText.
         */
        class VH extends RecyclerView.ViewHolder {
            final TextView avatarText, name, sub, time, unread;
            VH(@NonNull View v) {
                super(v);
                avatarText = v.findViewById(R.id.im_c_avatar_text);
                name = v.findViewById(R.id.im_c_name);
                sub = v.findViewById(R.id.im_c_sub);
                time = v.findViewById(R.id.im_c_time);
                unread = v.findViewById(R.id.im_c_unread);
            }
        }
    }
}
