/*
 * Shows the friend list in a RecyclerView and passes a tap on a friend to the registered
 * ImCallContactsListener with the friend's uid and shown name. The list loads from the SDK's
 * friend manager when the view is created and again on each resume. While the fragment is resumed,
 * a change listener reloads the list whenever friends change. Each result replaces the shared data
 * list that the adapter reads. An empty-state text appears when the list is empty or loading
 * fails.
 */
package com.bellemex.im.ui.call;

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
import com.bellemex.im.chat.FriendManager;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.model.Friend;
import com.bellemex.im.ui.ImResponsiveFragment;
import com.bellemex.im.ui.internal.Avatars;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频通话的联系人选择：列出好友，点哪个就打电话打给对方。
 *
 * <p>用法：{@code imCallContactsFragment.setCallContactsListener(listener)}。</p>
 */
public class ImCallContactsFragment extends ImResponsiveFragment {

    private final List<Friend> data = new ArrayList<>();
    /**
     * Kept in a field so that add and remove get the same instance; evaluating this::load at each
     * call could give a different object that removal would not match.
     */
    private final FriendManager.FriendChangeListener friendChange = this::load;

    /**
     * May be null, and taps do nothing until it is set.
     */
    private ImCallContactsListener listener;
    private Adapter adapter;
    private TextView empty;

    public static ImCallContactsFragment newInstance() {
        return new ImCallContactsFragment();
    }

    public void setCallContactsListener(ImCallContactsListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.im_fragment_call_contacts, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        empty = view.findViewById(R.id.im_empty);
        RecyclerView rv = view.findViewById(R.id.im_rv_call_contacts);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The adapter is assigned before load() because the success callback calls
        // notifyDataSetChanged on it.
        rv.setAdapter(adapter = new Adapter());
        // onResume calls load() too, so the first display usually makes two requests.
        load();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The reload catches changes made while paused, since the change listener is removed in
        // onPause.
        load();
        ImSdk.client().friends().addChangeListener(friendChange);
    }

    @Override
    public void onPause() {
        super.onPause();
        ImSdk.client().friends().removeChangeListener(friendChange);
    }

    private void load() {
        ImSdk.client().friends().list(new ImCallback<List<Friend>>() {
            @Override
            public void onSuccess(List<Friend> result) {
                // The callback can arrive after the fragment is detached, and this check skips
                // touching views then.
                if (!isAdded()) return;
                data.clear();
                // The whole list is replaced, and a null result counts as empty.
                if (result != null) data.addAll(result);
                adapter.notifyDataSetChanged();
                empty.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(ImException e) {
                if (!isAdded()) return;
                // Falls back to a fixed text when the exception has no message. Data from an
                // earlier success is not cleared, so old rows stay visible under the error.
                empty.setText("加载失败:" + (e.getMessage() == null ? "网络错误" : e.getMessage()));
                empty.setVisibility(View.VISIBLE);
            }
        });
    }

    private class Adapter extends RecyclerView.Adapter<Adapter.VH> {
        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.im_item_contact, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int position) {
            final Friend f = data.get(position);
            final String who = f.displayName();
            // TextUtils.isEmpty covers null and "", so a friend with displayName "" and uid "u7"
            // is shown as "u7".
            final String name = TextUtils.isEmpty(who) ? f.uid : who;
            h.name.setText(name);
            // The initial comes from the shown name. The parent background is mutated before
            // tinting so the uid-based colour stays on this row and does not spread through shared
            // drawable state.
            h.avatarText.setText(Avatars.initial(name));
            ((View) h.avatarText.getParent()).getBackground().mutate()
                    .setTint(Avatars.colorFor(f.uid));
            h.sub.setVisibility(View.VISIBLE);
            h.sub.setText((f.online ? "● 在线" : "○ 离线") + " · 点击视频通话");
            // Rows are recycled, so time and unread are reset on every bind rather than left from
            // a previous use.
            h.time.setText("");
            h.unread.setVisibility(View.GONE);

            // The listener is read at click time, so one set after binding still receives taps.
            // Friends with an empty uid are ignored.
            h.itemView.setOnClickListener(v -> {
                if (listener != null && !TextUtils.isEmpty(f.uid)) {
                    listener.onStartCall(f.uid, name);
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Looks up a row's child views once so that binding does not search for them again.
         */
        class VH extends RecyclerView.ViewHolder {
            final TextView avatarText;
            final TextView name;
            final TextView sub;
            final TextView time;
            final TextView unread;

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
