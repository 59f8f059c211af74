/*
 * Group members for a multi-person call are shown as a checkable list, and the chosen uids are
 * handed to a host listener. The group id, group name and video flag arrive as fragment arguments.
 * onViewCreated builds the list and button, then loads the group asynchronously. A successful load
 * drops the caller's own uid, rebuilds members and recomputes selected through selectionFor. Row
 * clicks and the start button both read and change the shared selected set, and updateBtn keeps
 * the button label and enabled state in step with it.
 */
package com.bellemex.im.ui.groupcall;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bellemex.im.ImSdk;
import com.bellemex.im.R;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.model.Group;
import com.bellemex.im.model.GroupMember;
import com.bellemex.im.ui.ImResponsiveFragment;
import com.bellemex.im.ui.internal.Avatars;
import com.bellemex.im.model.ImNames;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** "发起多人通话" 选人页：
 *  排除自己、首次加载默认全选、可多选；点 "发起通话" 回调宿主 ImGroupCallPickerListener。 */
public class ImGroupCallPickerFragment extends ImResponsiveFragment {

    private static final String A_GID = "gid";
    private static final String A_NAME = "name";
    private static final String A_VIDEO = "video";

    private final List<GroupMember> members = new ArrayList<>();
    /**
     * Holds the chosen uids in insertion order, so the list passed to onPicked follows member
     * order on a load and then the order of later taps.
     */
    private final Set<String> selected = new LinkedHashSet<>();
    private String groupId;
    private String groupName;
    private boolean video;
    /**
     * False until the first successful load, which is when every member is preselected. These
     * fields live on the fragment, not the view, so a recreated view keeps the earlier members,
     * choices and flag.
     */
    private boolean membersLoaded;
    private Adapter adapter;
    private MaterialButton startBtn;
    private ImGroupCallPickerListener listener;

    public static ImGroupCallPickerFragment newInstance(String gid, String name, boolean video) {
        ImGroupCallPickerFragment f = new ImGroupCallPickerFragment();
        Bundle a = new Bundle();
        a.putString(A_GID, gid);
        a.putString(A_NAME, name);
        a.putBoolean(A_VIDEO, video);
        f.setArguments(a);
        return f;
    }

    public void setPickerListener(ImGroupCallPickerListener l) {
        this.listener = l;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.im_fragment_group_call_picker, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Missing arguments fall back to empty strings and audio-only, so later code never sees a
        // null arguments bundle.
        groupId = getArguments() != null ? getArguments().getString(A_GID) : "";
        groupName = getArguments() != null ? getArguments().getString(A_NAME) : "";
        video = getArguments() != null && getArguments().getBoolean(A_VIDEO);

        RecyclerView rv = view.findViewById(R.id.im_gc_pick_rv);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new Adapter();
        rv.setAdapter(adapter);

        startBtn = view.findViewById(R.id.im_gc_pick_start);
        startBtn.setOnClickListener(v -> {
            // Clicks do nothing with no listener set, even though the button may be enabled.
            if (selected.isEmpty() || listener == null) return;
            // The set is copied so the listener gets its own list, which later taps cannot change.
            listener.onPicked(groupId, groupName, new ArrayList<>(selected), video);
        });
        updateBtn();

        // The own uid is read once before the request, and the callback compares each member
        // against it.
        String self = ImSdk.client().selfUid();
        ImSdk.client().groups().info(groupId, new ImCallback<Group>() {
            @Override
            public void onSuccess(Group group) {
                // The callback can arrive after the fragment is detached, and requireContext would
                // then throw, so it returns early.
                if (!isAdded()) return;
                members.clear();
                List<String> candidates = new ArrayList<>();
                if (group != null && group.members != null) {
                    for (GroupMember m : group.members) {
                        // 排除自己。
                        if (m.uid == null || m.uid.equals(self)) continue;
                        // Registers each nickname under its uid, and onBindViewHolder reads the
                        // row label back through ImNames.of.
                        ImNames.put(m.uid, m.nickname);
                        members.add(m);
                        candidates.add(m.uid);
                    }
                }
                // On the first load this selects every candidate. Later loads keep only earlier
                // choices that are still members.
                Set<String> nextSelection = selectionFor(selected, candidates, !membersLoaded);
                selected.clear();
                selected.addAll(nextSelection);
                membersLoaded = true;
                // The whole list is redrawn because members was rebuilt wholesale.
                adapter.notifyDataSetChanged();
                updateBtn();
            }

            @Override
            public void onError(ImException e) {
                if (!isAdded()) return;
                Toast.makeText(requireContext(), "加载群成员失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Pure helper that works without a view. For example, previous {u1,u3}, candidates [u1,u2] and
     * defaultSelect false give {u1}, while defaultSelect true gives {u1,u2}. Null uids are
     * skipped, and a null previous keeps nothing unless defaultSelect is true.
     */
    static Set<String> selectionFor(@Nullable Set<String> previous, @NonNull List<String> candidates,
                                    boolean defaultSelect) {
        Set<String> next = new LinkedHashSet<>();
        for (String uid : candidates) {
            if (uid == null) continue;
            if (defaultSelect || (previous != null && previous.contains(uid))) next.add(uid);
        }
        return next;
    }

    private void updateBtn() {
        startBtn.setText("发起通话(" + selected.size() + ")");
        startBtn.setEnabled(!selected.isEmpty());
    }

    /**
     * Binds one row per entry in members and reads and toggles the fragment's selected set
     * directly.
     */
    private class Adapter extends RecyclerView.Adapter<Adapter.VH> {

        class VH extends RecyclerView.ViewHolder {

            final CheckBox cb;
            final TextView av;
            final TextView name;

            VH(@NonNull View v) {
                super(v);
                cb = v.findViewById(R.id.im_gc_pick_cb);
                av = v.findViewById(R.id.im_gc_pick_av);
                name = v.findViewById(R.id.im_gc_pick_name);
            }
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.im_item_gc_pick, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int position) {
            GroupMember gm = members.get(position);
            String label = ImNames.of(gm.uid);
            h.name.setText(label);
            // The avatar letter and tint come from the label, but the tint is keyed on the uid, so
            // the colour stays fixed even if the nickname changes.
            h.av.setText(Avatars.initial(label));
            ((android.view.View) h.av.getParent()).getBackground().mutate()
                    .setTint(Avatars.colorFor(gm.uid));
            // Rows are recycled, so the check state has to be reset from selected on every bind.
            h.cb.setChecked(selected.contains(gm.uid));
            // A tap toggles the uid and updates only this row's checkbox and the button, with no
            // adapter notify. The lambda captures gm, so it always acts on the member bound here.
            h.itemView.setOnClickListener(v -> {
                if (selected.contains(gm.uid)) selected.remove(gm.uid);
                else selected.add(gm.uid);
                h.cb.setChecked(selected.contains(gm.uid));
                updateBtn();
            });
        }

        @Override
        public int getItemCount() {
            return members.size();
        }
    }
}
