/*
 * Shows a contact list whose rows come from one of three sources: friends, conversations or a user
 * search. All three write into the shared rows list that the inner Adapter renders. loadFriends
 * runs when the view is created, on every resume and whenever the friend manager reports a change,
 * and an empty or failed friend load falls through to loadConversations. A search submitted from
 * the keyboard replaces the rows with matching users and sets searchMode, which makes a row click
 * open the add-friend dialog instead of calling onOpenChat. Every result ends with refresh, which
 * rebinds the list and toggles the empty view.
 */
package com.bellemex.im.ui.contacts;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bellemex.im.ImSdk;
import com.bellemex.im.R;
import com.bellemex.im.chat.FriendManager;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.model.Conversation;
import com.bellemex.im.model.Friend;
import com.bellemex.im.model.FriendRequest;
import com.bellemex.im.ui.ImResponsiveFragment;
import com.bellemex.im.ui.internal.Avatars;
import com.bellemex.im.model.ImNames;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 通讯录界面。
 * <p>
 * 默认加载并展示好友列表；好友列表为空或加载失败时改为展示会话列表（{@code listEnriched}）。顶部搜索框：
 * <ul>
 *   <li>输入关键词搜索用户（{@code FriendManager.search}），结果点击弹「添加好友」确认框发好友请求；</li>
 *   <li>搜索框清空后回到好友列表。</li>
 * </ul>
 * 点击列表项触发 {@link ImContactsListener#onOpenChat}，由业务决定如何打开聊天。
 *
 * <p>使用示例：
 * <pre>{@code
 * ImContactsFragment frag = ImContactsFragment.newInstance();
 * frag.setContactsListener(new ImContactsListener() {
 *     public void onOpenChat(String peerUid, String peerName) { ... }
 * });
 * }</pre>
 */
public class ImContactsFragment extends ImResponsiveFragment {

    /** 列表项：好友、会话或搜索结果。 */
    private static final class Row {
        /**
         * Each field is display-ready; time and unread are filled only for conversation rows,
         * while friend and search rows use an empty time and zero unread.
         */
        final String peerUid;
        final String name;
        final String sub;
        final String time;
        final int unread;
        Row(String peerUid, String name, String sub, String time, int unread) {
            this.peerUid = peerUid; this.name = name; this.sub = sub; this.time = time; this.unread = unread;
        }
    }

    /** 列表：默认装好友/会话，搜索模式装搜索结果 */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Decides what a row click does: true opens the add-friend dialog, false hands the row to
     * onOpenChat. It is set when a load or search result replaces rows, not when it starts.
     */
    private boolean searchMode;
    private Adapter adapter;
    private TextView empty;
    private TextView newFriendsBadge;
    /**
     * Used by fmtTime: HH:mm for a timestamp from today, MM/dd for an earlier day, both in the
     * default locale.
     */
    private final SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private final SimpleDateFormat md = new SimpleDateFormat("MM/dd", Locale.getDefault());

    private ImContactsListener contactsListener;
    /** 好友变化时重新拉取列表。 */
    private final FriendManager.FriendChangeListener friendChange = this::loadFriends;

    public static ImContactsFragment newInstance() {
        return new ImContactsFragment();
    }

    public void setContactsListener(ImContactsListener listener) {
        this.contactsListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.im_fragment_contacts, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        empty = view.findViewById(R.id.im_empty);

        RecyclerView rv = view.findViewById(R.id.im_rv_contacts);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new Adapter();
        rv.setAdapter(adapter);

        EditText et = view.findViewById(R.id.im_et_search);
        // Only the keyboard's search action is handled and consumed, and other actions return
        // false. A keyword that is empty after trimming reloads the friend list, so three spaces
        // count as a cleared box.
        et.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String kw = et.getText().toString().trim();
                if (kw.isEmpty()) {
                    loadFriends(); // 清空：回到好友列表
                } else {
                    doSearch(kw);
                }
                return true;
            }
            return false;
        });

        // 「新的好友」入口：带待处理好友请求数红点，点击交由宿主处理
        newFriendsBadge = view.findViewById(R.id.im_new_friends_badge);
        // The tap is dropped when no contacts listener has been set.
        view.findViewById(R.id.im_new_friends_row).setOnClickListener(v -> {
            if (contactsListener != null) contactsListener.onOpenNewFriends();
        });

        loadFriends();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so friend changes while the page is paused do
        // not trigger reloads.
        loadPendingCount(); // 每次回到页面刷新红点
        loadFriends();      // 重新拉取好友列表
        ImSdk.client().friends().addChangeListener(friendChange); // 好友变化即触发 loadFriends
    }

    @Override
    public void onPause() {
        super.onPause();
        ImSdk.client().friends().removeChangeListener(friendChange);
    }

    /** 拉取待处理的好友请求数，更新「新的好友」入口的红点。 */
    private void loadPendingCount() {
        // Without an initialized SDK no request is made and the badge keeps its current state.
        if (!ImSdk.isInitialized()) return;
        ImSdk.client().friends().pendingRequests(new ImCallback<List<FriendRequest>>() {
            @Override
            public void onSuccess(List<FriendRequest> value) {
                // The reply can arrive after the fragment is detached, in which case it is
                // ignored.
                if (!isAdded() || newFriendsBadge == null) return;
                int n = value == null ? 0 : value.size();
                // A null list counts as zero and hides the badge; counts above 99 show as "99+",
                // so 150 pending requests display "99+".
                if (n > 0) {
                    newFriendsBadge.setVisibility(View.VISIBLE);
                    newFriendsBadge.setText(n > 99 ? "99+" : String.valueOf(n));
                } else {
                    newFriendsBadge.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(com.bellemex.im.core.ImException e) {
                // 失败时红点保持原状
            }
        });
    }

    /** 默认：好友列表，装入 rows；为空或失败时改拉会话列表。 */
    private void loadFriends() {
        // Returns at once when the SDK is not initialized, leaving rows and searchMode as they
        // were; loadConversations is reached only past this check.
        if (!ImSdk.isInitialized()) return;
        ImSdk.client().friends().list(new ImCallback<List<Friend>>() {
            @Override public void onSuccess(List<Friend> value) {
                // Rows are cleared only once the reply arrives, so the previous list stays on
                // screen while the request is in flight.
                rows.clear();
                searchMode = false;
                if (value != null) {
                    for (Friend f : value) {
                        // 同步联系人昵称进全局缓存
                        ImNames.put(f.uid, f.displayName());
                        // The secondary line shows online status.
                        rows.add(new Row(f.uid, f.displayName(), f.online ? "在线" : "离线", "", 0));
                    }
                }
                // A successful reply with an empty or null list ends here and hands over to the
                // conversation list.
                if (rows.isEmpty()) {
                    // 好友列表为空 → 改拉会话列表，空态文字由其回调决定
                    loadConversations();
                    return;
                }
                empty.setText("还没有好友");
                refresh();
            }

            @Override public void onError(com.bellemex.im.core.ImException e) {
                // 拉好友列表失败则改拉会话列表
                loadConversations();
            }
        });
    }

    /** 拉取会话列表（listEnriched），装入 rows。 */
    private void loadConversations() {
        ImSdk.client().conversations().listEnriched(new ImCallback<List<Conversation>>() {
            @Override public void onSuccess(List<Conversation> value) {
                rows.clear();
                searchMode = false;
                if (value != null) {
                    for (Conversation c : value) {
                        // Conversations without a channel id are skipped; the channel id becomes
                        // the row's uid and is what a later click passes to onOpenChat.
                        if (c.channelId == null) continue;
                        // A missing conversation name falls back to ImNames.of, the lookup that
                        // friend loads and searches feed through ImNames.put.
                        String n = c.name != null ? c.name : ImNames.of(c.channelId);
                        rows.add(new Row(c.channelId, n, c.preview, fmtTime(c.timeMillis()), c.unread));
                    }
                }
                empty.setText("还没有好友或会话");
                refresh();
            }

            @Override public void onError(com.bellemex.im.core.ImException e) {
                // 清空列表并显示错误信息
                rows.clear();
                searchMode = false;
                // With both lists failed, the list is empty and the empty view shows the error
                // text, or a generic network-error text when the exception has no message.
                empty.setText("加载失败:" + (e.getMessage() == null ? "网络错误" : e.getMessage()));
                refresh();
            }
        });
    }

    /** 搜索用户；命中为空显示空态。 */
    private void doSearch(String keyword) {
        // searchMode is set with the results. If the search fails, the earlier rows and their
        // mode remain.
        ImSdk.client().friends().search(keyword, new ImCallback<List<com.bellemex.im.model.UserProfile>>() {
            @Override public void onSuccess(List<com.bellemex.im.model.UserProfile> value) {
                rows.clear();
                // Set together with the new rows, so row clicks from now on open the add-friend
                // dialog.
                searchMode = true;
                if (value != null) {
                    for (com.bellemex.im.model.UserProfile u : value) {
                        ImNames.put(u.uid, u.nickname);
                        // An account number turns into a secondary line such as "账号 1001"; without
                        // one the string is empty and the adapter hides the line.
                        String sub = TextUtils.isEmpty(u.imNo) ? "" : "账号 " + u.imNo;
                        rows.add(new Row(u.uid, u.nickname, sub, "", 0));
                    }
                }
                empty.setText("没有找到用户");
                refresh();
            }

            @Override public void onError(com.bellemex.im.core.ImException e) {
                // 搜索失败：保留原列表，提示错误
                toast(e.getMessage() == null ? "搜索失败" : e.getMessage());
            }
        });
    }

    /** 点击搜索结果：弹确认框，确认后向该 uid 发好友请求。 */
    private void showAddFriend(String peerUid, String name) {
        // The input view is created per dialog and read only when the positive button is pressed.
        EditText reason = new EditText(requireContext());
        reason.setHint("验证消息(可空)");
        new AlertDialog.Builder(requireContext())
                .setTitle("添加「" + name + "」为好友")
                .setView(reason)
                .setPositiveButton("发送请求", (d, w) -> {
                    // The trimmed text may be empty, which sends the request with an empty
                    // verification message.
                    String msg = reason.getText().toString().trim();
                    ImSdk.client().friends().sendRequest(peerUid, msg, new ImCallback<Void>() {
                        @Override public void onSuccess(Void v) { toast("好友请求已发送"); }
                        @Override public void onError(com.bellemex.im.core.ImException e) {
                            toast(e.getMessage() == null ? "发送失败" : e.getMessage());
                        }
                    });
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 安全弹 Toast：仅 Fragment 已挂载才显示。 */
    private void toast(String s) {
        // requireContext throws once the fragment is detached, so late callbacks must pass the
        // isAdded check first.
        if (isAdded()) Toast.makeText(requireContext(), s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Every loader replaces rows wholesale, so the whole list is rebound; the empty view shows
     * only when no rows remain.
     */
    private void refresh() {
        adapter.notifyDataSetChanged();
        empty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private String fmtTime(long ms) {
        // Zero or negative timestamps mean no time and yield an empty string.
        if (ms <= 0) return "";
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(ms);
        // Same day means same year and same day of year in the default time zone, so a timestamp
        // from today renders as hours and minutes and one from yesterday as month and day.
        boolean sameDay = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
        return (sameDay ? hm : md).format(new Date(ms));
    }

    private class Adapter extends RecyclerView.Adapter<Adapter.VH> {

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.im_item_contact, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH vh, int position) {
            Row row = rows.get(position);
            vh.name.setText(row.name);
            vh.avatarText.setText(Avatars.initial(row.name));
            // 按 uid 取头像底色；无 uid 用名字
            String seed = TextUtils.isEmpty(row.peerUid) ? row.name : row.peerUid;
            ((View) vh.avatarText.getParent()).getBackground().mutate().setTint(Avatars.colorFor(seed));

            // Hidden when empty, such as search results without an account number or conversations
            // with a null or empty preview.
            if (TextUtils.isEmpty(row.sub)) {
                vh.sub.setVisibility(View.GONE);
            } else {
                vh.sub.setVisibility(View.VISIBLE);
                vh.sub.setText(row.sub);
            }
            // Always set, even to an empty string, so a recycled view does not keep the time of an
            // earlier row.
            vh.time.setText(row.time);
            // 未读红点
            if (row.unread > 0) {
                vh.unread.setVisibility(View.VISIBLE);
                vh.unread.setText(row.unread > 99 ? "99+" : String.valueOf(row.unread));
            } else {
                vh.unread.setVisibility(View.GONE);
            }

            // searchMode is read when the row is tapped, not when it is bound, so the click
            // follows the mode set by the latest result.
            vh.itemView.setOnClickListener(v -> {
                // Rows without a uid ignore taps, and a null name falls back to the uid.
                if (TextUtils.isEmpty(row.peerUid)) return;
                String peerName = row.name != null ? row.name : row.peerUid;
                if (searchMode) {
                    // 搜索结果：点击发好友请求，不进聊天
                    showAddFriend(row.peerUid, peerName);
                } else if (contactsListener != null) {
                    contactsListener.onOpenChat(row.peerUid, peerName);
                }
            });
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        class VH extends RecyclerView.ViewHolder {
            final TextView avatarText;
            final TextView name;
            final TextView sub;
            final TextView time;
            final TextView unread;

            VH(@NonNull View itemView) {
                super(itemView);
                avatarText = itemView.findViewById(R.id.im_c_avatar_text);
                name = itemView.findViewById(R.id.im_c_name);
                sub = itemView.findViewById(R.id.im_c_sub);
                time = itemView.findViewById(R.id.im_c_time);
                unread = itemView.findViewById(R.id.im_c_unread);
            }
        }
    }
}
