/*
 * Shows the current user's groups in a RecyclerView and lets the user create a group from a name
 * and a comma-separated member list. Every change path ends in load(), which refetches the whole
 * list, replaces the shared data list and refreshes the adapter. Those paths are creation success
 * and each group signal pushed to the registered GroupListener. The empty-state TextView also
 * shows validation and failure messages. Tapping a row hands the group id and shown title to the
 * host's ImGroupListListener, if one was set.
 */
package com.bellemex.im.ui.group;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bellemex.im.ImSdk;
import com.bellemex.im.R;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.model.Group;
import com.bellemex.im.ui.ImResponsiveFragment;
import com.bellemex.im.ui.internal.Avatars;
import com.bellemex.im.wkim.GroupListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 群聊列表(只负责群):列出当前用户的群,支持新建,点开进入群聊时回调
 * {@link ImGroupListListener#onOpenGroupChat}。
 */
public class ImGroupListFragment extends ImResponsiveFragment {

    /**
     * Backing list for the adapter; it is only replaced wholesale inside load's success callback.
     */
    private final List<Group> data = new ArrayList<>();
    private Adapter adapter;
    private TextView empty;
    private ImGroupListListener groupListener;

    /**
     * 群成员/群信息信令推送,重新加载列表。
     */
    private final GroupListener signalListener = new GroupListener() {
        // Each event ignores its arguments and reloads the full list rather than patching single
        // rows.
        @Override public void onMemberJoined(String g, String u) { load(); }
        @Override public void onMemberLeft(String g, String u) { load(); }
        @Override public void onGroupUpdated(String g, String n, String a) { load(); }
        @Override public void onOwnerTransferred(String g, String u) { load(); }
        @Override public void onGroupDismissed(String g) { load(); }
    };

    public static ImGroupListFragment newInstance() {
        return new ImGroupListFragment();
    }

    /**
     * Optional; without a listener, row taps do nothing.
     */
    public void setGroupListListener(ImGroupListListener listener) {
        this.groupListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.im_fragment_grouplist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        empty = view.findViewById(R.id.im_empty);
        RecyclerView rv = view.findViewById(R.id.im_rv_groups);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new Adapter();
        rv.setAdapter(adapter);

        EditText etName = view.findViewById(R.id.im_et_group_name);
        EditText etMembers = view.findViewById(R.id.im_et_members);
        view.findViewById(R.id.im_btn_create).setOnClickListener(v -> {
            String name = etName.getText().toString().trim();
            // A blank name stops here and reuses the empty-state view as the prompt, so no request
            // is sent.
            if (name.isEmpty()) {
                empty.setText("请输入群名称");
                empty.setVisibility(View.VISIBLE);
                return;
            }
            // The second argument is null. Members come from parseMembers, so an empty field
            // yields an empty list.
            ImSdk.client().groups().create(name, null, parseMembers(etMembers.getText().toString()), new ImCallback<Group>() {
                @Override public void onSuccess(Group value) {
                    // Inputs are cleared only on success, then the list is reloaded so the new
                    // group appears.
                    etName.setText("");
                    etMembers.setText("");
                    load();
                }

                // Failures are shown in the empty-state TextView, and both inputs keep their text so the user can retry.
                @Override public void onError(ImException code) {
                    empty.setText("创建群聊失败,请重试");
                    empty.setVisibility(View.VISIBLE);
                }
            });
        });
        // Registered after the adapter and empty view exist, because any signal calls load(),
        // whose callback touches both. It is removed again in onDestroyView.
        ImSdk.client().groups().addGroupListener(signalListener);
        load();
    }

    @Override
    public void onDestroyView() {
        // Removal is skipped unless the SDK reports it is initialized, so ImSdk.client() is only
        // reached in that state.
        if (ImSdk.isInitialized()) ImSdk.client().groups().removeGroupListener(signalListener);
        super.onDestroyView();
    }

    /**
     * Splits on commas, trims each piece and drops blanks: " a, ,b " gives [a, b], and null gives
     * an empty list.
     */
    private List<String> parseMembers(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null) return out;
        for (String m : raw.split(",")) {
            m = m.trim();
            if (!m.isEmpty()) out.add(m);
        }
        return out;
    }

    private void load() {
        ImSdk.client().groups().list(new ImCallback<List<Group>>() {
            @Override public void onSuccess(List<Group> value) {
                data.clear();
                if (value != null) data.addAll(value);
                // The text is reset on every load, so a leftover validation or failure message
                // goes back to the normal empty hint. Visibility then follows the new size.
                empty.setText("还没有群聊,创建一个吧");
                adapter.notifyDataSetChanged();
                empty.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
            }

            // Load failures are ignored, so the previous list and empty-state stay as they were.
            @Override public void onError(ImException code) { }
        });
    }

    private class Adapter extends RecyclerView.Adapter<Adapter.VH> {
        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.im_item_contact, parent, false));
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            final Group g = data.get(position);
            // A blank name falls back to a generic label, and that same title feeds the avatar
            // initial and the tap callback.
            String title = TextUtils.isEmpty(g.name) ? "群" : g.name;
            holder.name.setText(title);
            holder.avatarText.setText(Avatars.initial(title));
            ((View) holder.avatarText.getParent()).getBackground().mutate().setTint(Avatars.colorFor(g.groupId));
            holder.sub.setVisibility(View.VISIBLE);
            // For memberCount 3 and groupId g1 this reads "成员 3 · g1".
            holder.sub.setText("成员 " + g.memberCount + " · " + g.groupId);
            // Cleared on every bind so a recycled row shows no stale time or unread badge.
            holder.time.setText("");
            holder.unread.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(v -> {
                if (groupListener != null) groupListener.onOpenGroupChat(g.groupId, title);
            });
        }

        @Override
        public int getItemCount() { return data.size(); }

        class VH extends RecyclerView.ViewHolder {
            final TextView avatarText, name, sub, time, unread;

            VH(View v) {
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
