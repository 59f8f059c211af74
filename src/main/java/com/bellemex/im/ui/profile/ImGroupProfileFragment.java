/*
 * Shows one group's profile and lets the user manage it. onCreate reads the group id from the
 * arguments, and load() fetches the group to fill the header, the owner-first member list and the
 * five-column grid. The grid always ends with an invite cell. members holds the last loaded list
 * and shown is the filtered copy the adapter draws, so the search box, load() and the adapter all
 * go through these two lists. ownerUid is only set once load() succeeds, so owner-only actions
 * (rename, kick, transfer) stay unavailable until then. Kick, transfer and invite each call load()
 * again on success, and leaving reports the group id to the listener.
 */
package com.bellemex.im.ui.profile;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bellemex.im.ImSdk;
import com.bellemex.im.R;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.model.Friend;
import com.bellemex.im.model.Group;
import com.bellemex.im.model.GroupMember;
import com.bellemex.im.rest.ApiDtos;
import com.bellemex.im.ui.ImResponsiveFragment;
import com.bellemex.im.ui.internal.Avatars;
import com.bellemex.im.ui.internal.ImConvPrefs;
import com.bellemex.im.model.ImNames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 群资料页：成员网格(任何人可邀请, 群主可踢/转让)、改群名、会话操作、退群。
 */
public class ImGroupProfileFragment extends ImResponsiveFragment {

    /**
     * Bundle key under which newInstance stores the group id and onCreate reads it back.
     */
    private static final String ARG_GID = "groupId";

    /**
     * Empty string, never null, when the fragment was created without arguments.
     */
    private String groupId;
    /**
     * Null until the first successful load, which makes isOwner() false before the group info
     * arrives.
     */
    private String ownerUid;
    private String groupName = "";
    private ImGroupProfileListener listener;
    /**
     * Full member list from the most recent load, sorted owners first; inGroup and
     * applyMemberFilter read it, and the adapter never reads it directly.
     */
    private final List<GroupMember> members = new ArrayList<>();
    /**
     * The rows the grid actually shows; it is always rebuilt from members, either fully or through
     * the search filter.
     */
    private final List<GroupMember> shown = new ArrayList<>();

    private TextView avatarText, nameView, countView, nameValue, nameChevron;
    private ImageView avatarImg;
    private RecyclerView membersRv;
    private android.widget.EditText memberSearch;
    private TextView membersLabel;
    private com.google.android.material.switchmaterial.SwitchMaterial muteSwitch, pinSwitch;
    private MemberAdapter adapter;

    public static ImGroupProfileFragment newInstance(String groupId) {
        ImGroupProfileFragment f = new ImGroupProfileFragment();
        Bundle b = new Bundle();
        b.putString(ARG_GID, groupId);
        f.setArguments(b);
        return f;
    }

    public void setListener(ImGroupProfileListener l) { this.listener = l; }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        groupId = getArguments() != null ? getArguments().getString(ARG_GID, "") : "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup c, Bundle saved) {
        return inflater.inflate(R.layout.im_fragment_group_profile, c, false);
    }

    @Override
    public void onViewCreated(View v, Bundle saved) {
        super.onViewCreated(v, saved);
        avatarText = v.findViewById(R.id.im_gp_avatar_text);
        avatarImg = v.findViewById(R.id.im_gp_avatar_img);
        nameView = v.findViewById(R.id.im_gp_name);
        countView = v.findViewById(R.id.im_gp_count);
        nameValue = v.findViewById(R.id.im_gp_name_value);
        nameChevron = v.findViewById(R.id.im_gp_name_chevron);
        membersLabel = v.findViewById(R.id.im_gp_members_label);
        memberSearch = v.findViewById(R.id.im_gp_member_search);
        muteSwitch = v.findViewById(R.id.im_gp_mute);
        pinSwitch = v.findViewById(R.id.im_gp_pin);

        membersRv = v.findViewById(R.id.im_gp_members);
        // Five cells per row, so for example 7 members plus the invite cell take two rows.
        membersRv.setLayoutManager(new GridLayoutManager(requireContext(), 5));
        adapter = new MemberAdapter();
        membersRv.setAdapter(adapter);

        memberSearch.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable s) {
                // The query is trimmed, so whitespace-only input counts as empty and restores the
                // full list.
                applyMemberFilter(s.toString().trim());
            }
        });

        v.findViewById(R.id.im_gp_name_row).setOnClickListener(vv -> {
            // Depends on ownerUid, so tapping before load() finishes always shows the not-owner
            // toast.
            if (isOwner()) editName(); else toast("仅群主可改群名");
        });
        v.findViewById(R.id.im_gp_leave).setOnClickListener(vv -> confirmLeave());
        bindConvToggles();
        load();
    }

    private void bindConvToggles() {
        // Conversation id is "g" plus the group id, e.g. group "42" gives "g42", the key used for
        // both mute and pin prefs.
        String convId = "g" + groupId;
        muteSwitch.setChecked(ImConvPrefs.isMuted(requireContext(), convId));
        pinSwitch.setChecked(ImConvPrefs.isPinned(requireContext(), convId));
        // Listeners are attached after setChecked, so setting the initial state does not write the
        // same value back to prefs.
        muteSwitch.setOnCheckedChangeListener((b, on) -> ImConvPrefs.setMuted(requireContext(), convId, on));
        pinSwitch.setOnCheckedChangeListener((b, on) -> ImConvPrefs.setPinned(requireContext(), convId, on));
    }

    /**
     * Case-insensitive substring match on the display name or the uid; e.g. query "Al" keeps a
     * member named "alice" or one with uid "al07".
     */
    private void applyMemberFilter(String q) {
        shown.clear();
        if (q.isEmpty()) {
            shown.addAll(members);
        } else {
            String lq = q.toLowerCase();
            for (GroupMember m : members) {
                if (nameOf(m).toLowerCase().contains(lq)
                        || (m.uid != null && m.uid.toLowerCase().contains(lq))) {
                    shown.add(m);
                }
            }
        }
        // A full refresh is used because shown was cleared and rebuilt rather than edited item by
        // item.
        adapter.notifyDataSetChanged();
    }

    private void load() {
        ImSdk.client().groups().info(groupId, new ImCallback<Group>() {
            @Override public void onSuccess(Group g) {
                // The callback can arrive after the fragment is detached; touching views or
                // requireContext() then would fail, so it returns early, and a null group is
                // ignored the same way.
                if (!isAdded() || g == null) return;
                ownerUid = g.ownerUid;
                // A missing name falls back to "群" plus the id, and that text also drives the
                // avatar initial and tint color.
                groupName = TextUtils.isEmpty(g.name) ? ("群" + groupId) : g.name;
                nameView.setText(groupName);
                nameValue.setText(groupName);
                avatarText.setText(Avatars.initial(groupName));
                View avatarBg = (View) avatarText.getParent();
                // The avatar circle is the text view's parent; mutate() keeps the tint from
                // spreading to other views sharing the same background drawable.
                avatarBg.getBackground().mutate().setTint(Avatars.colorFor(groupName));
                // The image is only made visible when an avatar URL exists; otherwise the initial
                // letter stays the visible avatar.
                if (!TextUtils.isEmpty(g.avatar)) {
                    avatarImg.setVisibility(View.VISIBLE);
                    Glide.with(avatarImg).load(g.avatar).circleCrop().into(avatarImg);
                }
                // A positive memberCount wins; e.g. memberCount 0 with 3 listed members shows "共 3
                // 人".
                int count = g.memberCount > 0 ? g.memberCount : (g.members != null ? g.members.size() : 0);
                countView.setText("共 " + count + " 人");
                nameChevron.setVisibility(isOwner() ? View.VISIBLE : View.GONE);

                members.clear();
                if (g.members != null) members.addAll(g.members);
                // Stores each nickname by uid in ImNames, which nameOf falls back to for members
                // without a group nickname.
                for (GroupMember m : members) ImNames.put(m.uid, m.nickname);
                // Owners sort first because Boolean.compare(b, a) puts true before false;
                // Collections.sort is stable, so everyone else keeps the server order.
                Collections.sort(members, (a, b) -> Boolean.compare(b.isOwner(), a.isOwner()));
                membersLabel.setText("群成员 (" + members.size() + ")");
                // Search is offered only above 15 members, e.g. 16 shows it and 15 hides it.
                memberSearch.setVisibility(members.size() > 15 ? View.VISIBLE : View.GONE);
                // The list is reset to the full, unfiltered members, so a reload after kick or
                // invite shows everyone.
                shown.clear();
                shown.addAll(members);
                adapter.notifyDataSetChanged();
            }

            @Override public void onError(ImException e) {
                if (isAdded()) toast("加载群信息失败");
            }
        });
    }

    private boolean isOwner() {
        String me = ImSdk.client().selfUid();
        return me != null && me.equals(ownerUid);
    }

    /** 群成员显示名: 群内昵称优先, 否则用 ImNames 里的名字. */
    private String nameOf(GroupMember m) {
        // An empty or null nickname both fall back to ImNames.
        return TextUtils.isEmpty(m.nickname) ? ImNames.of(m.uid) : m.nickname;
    }

    private void editName() {
        final android.widget.EditText edit = new android.widget.EditText(requireContext());
        edit.setText(groupName);
        // Puts the cursor after the current name so typing appends.
        edit.setSelection(edit.getText().length());
        new AlertDialog.Builder(requireContext())
                .setTitle("修改群名称").setView(edit)
                .setPositiveButton("保存", (d, w) -> {
                    String n = edit.getText().toString().trim();
                    // A blank name is rejected locally and never sent to the server.
                    if (TextUtils.isEmpty(n)) { toast("群名不能为空"); return; }
                    // Only the name is sent here; the third argument is left null.
                    ImSdk.client().groups().update(groupId, n, null, new ImCallback<Void>() {
                        @Override public void onSuccess(Void r) {
                            if (!isAdded()) return;
                            groupName = n;
                            nameView.setText(n);
                            nameValue.setText(n);
                            // On success only the text fields are refreshed, without calling
                            // load() again.
                            avatarText.setText(Avatars.initial(n));
                            toast("已修改");
                        }
                        @Override public void onError(ImException e) {
                            if (isAdded()) toast("修改失败");
                        }
                    });
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 成员点击: 群主点击其他成员时弹出菜单(踢/转让). */
    private void onMemberClick(GroupMember m) {
        String me = ImSdk.client().selfUid();
        boolean isSelf = me != null && me.equals(m.uid);
        // Non-owners and the owner's own cell get no menu; the tap does nothing.
        if (!isOwner() || isSelf) return;
        new AlertDialog.Builder(requireContext())
                .setTitle(nameOf(m))
                .setItems(new String[]{"移出群聊", "转让群主"}, (d, which) -> {
                    // Index 0 is the first item ("移出群聊"), so any other index means transfer.
                    if (which == 0) kick(m); else transfer(m);
                })
                .show();
    }

    private void kick(GroupMember m) {
        new AlertDialog.Builder(requireContext())
                .setMessage("将「" + nameOf(m) + "」移出群聊?")
                .setPositiveButton("移出", (d, w) -> {
                    ImSdk.client().groups().kick(groupId, m.uid, new ImCallback<Void>() {
                        @Override public void onSuccess(Void r) {
                            if (!isAdded()) return;
                            toast("已移出");
                            // Reloading refreshes the grid, the member count and the label after
                            // the member is removed.
                            load();
                        }
                        @Override public void onError(ImException e) {
                            if (isAdded()) toast("操作失败");
                        }
                    });
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void transfer(GroupMember m) {
        new AlertDialog.Builder(requireContext())
                .setMessage("将群主转让给「" + nameOf(m) + "」?")
                .setPositiveButton("转让", (d, w) -> {
                    ImSdk.client().groups().transfer(groupId, m.uid, new ImCallback<Void>() {
                        @Override public void onSuccess(Void r) {
                            if (!isAdded()) return;
                            toast("已转让");
                            // The reload picks up the new ownerUid, so this user loses the owner
                            // menu and the name chevron.
                            load();
                        }
                        @Override public void onError(ImException e) {
                            if (isAdded()) toast("操作失败");
                        }
                    });
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void inviteMembers() {
        ImSdk.client().friends().list(new ImCallback<List<Friend>>() {
            @Override public void onSuccess(List<Friend> friends) {
                if (!isAdded()) return;
                if (friends == null || friends.isEmpty()) { toast("没有可邀请的好友"); return; }
                // 过滤掉已在群里的
                List<Friend> candidates = new ArrayList<>();
                for (Friend f : friends) {
                    // Members already in the group are dropped, judged against the last loaded
                    // list.
                    if (!inGroup(f.uid)) candidates.add(f);
                }
                if (candidates.isEmpty()) { toast("好友都已在群里"); return; }
                String[] names = new String[candidates.size()];
                boolean[] checked = new boolean[candidates.size()];
                for (int i = 0; i < candidates.size(); i++) names[i] = candidates.get(i).displayName();
                new AlertDialog.Builder(requireContext())
                        .setTitle("邀请好友入群")
                        .setMultiChoiceItems(names, checked, (d, idx, on) -> checked[idx] = on)
                        .setPositiveButton("邀请", (d, w) -> {
                            List<String> uids = new ArrayList<>();
                            for (int i = 0; i < candidates.size(); i++) {
                                if (checked[i]) uids.add(candidates.get(i).uid);
                            }
                            // With nothing ticked the dialog just closes and no request is sent.
                            if (uids.isEmpty()) return;
                            ImSdk.client().groups().invite(groupId, uids,
                                    new ImCallback<ApiDtos.InviteGroupResp>() {
                                        @Override public void onSuccess(ApiDtos.InviteGroupResp resp) {
                                            if (!isAdded()) return;
                                            toast("已邀请");
                                            load();
                                        }
                                        @Override public void onError(ImException e) {
                                            if (isAdded()) toast("邀请失败");
                                        }
                                    });
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
            @Override public void onError(ImException e) {
                if (isAdded()) toast("获取好友失败");
            }
        });
    }

    private boolean inGroup(String uid) {
        for (GroupMember m : members) {
            // Entries with a null uid are skipped and never count as a match.
            if (m.uid != null && m.uid.equals(uid)) return true;
        }
        return false;
    }

    private void confirmLeave() {
        new AlertDialog.Builder(requireContext())
                .setTitle("退出群聊").setMessage("确定退出该群聊?")
                .setPositiveButton("退出", (d, w) -> ImSdk.client().groups().leave(groupId, new ImCallback<Void>() {
                    @Override public void onSuccess(Void r) {
                        if (!isAdded()) return;
                        toast("已退出");
                        // The listener is optional; without one the leave still succeeds but only
                        // the toast shows it.
                        if (listener != null) listener.onLeft(groupId);
                    }
                    @Override public void onError(ImException e) {
                        if (isAdded()) toast("退出失败");
                    }
                }))
                .setNegativeButton("取消", null)
                .show();
    }

    private void toast(String m) {
        // Guarded again because callers may run from async callbacks after detach.
        if (isAdded()) Toast.makeText(requireContext(), m, Toast.LENGTH_SHORT).show();
    }

    private class MemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * One extra position for the trailing invite cell, so an empty or fully filtered list
         * still shows it at position 0.
         */
        @Override public int getItemCount() { return shown.size() + 1; }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int vt) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.im_item_group_member, parent, false);
            // Plain holder with no cached views; onBindViewHolder looks the views up on every
            // bind.
            return new RecyclerView.ViewHolder(v) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            TextView at = holder.itemView.findViewById(R.id.im_gm_avatar_text);
            View ab = holder.itemView.findViewById(R.id.im_gm_avatar_bg);
            TextView name = holder.itemView.findViewById(R.id.im_gm_name);
            TextView owner = holder.itemView.findViewById(R.id.im_gm_owner);
            // Every position below shown.size() is a member, and the one position past the end is
            // the invite cell.
            if (pos < shown.size()) {
                GroupMember m = shown.get(pos);
                String n = nameOf(m);
                at.setText(Avatars.initial(n));
                ab.getBackground().mutate().setTint(Avatars.colorFor(n));
                at.setVisibility(View.VISIBLE);
                owner.setVisibility(m.isOwner() ? View.VISIBLE : View.GONE);
                name.setText(n);
                // The click listener is set again on each bind because recycled views would
                // otherwise keep another row's handler.
                holder.itemView.setOnClickListener(vv -> onMemberClick(m));
            } else {
                // "+" 邀请格子
                at.setText("+");
                at.setVisibility(View.VISIBLE);
                // Fixed gray tint so the invite cell never takes a member's name-derived color.
                ab.getBackground().mutate().setTint(0xFFCBD5E1);
                owner.setVisibility(View.GONE);
                name.setText("邀请");
                holder.itemView.setOnClickListener(vv -> inviteMembers());
            }
        }
    }
}
