/*
 * Loads pending friend requests once per view creation and lists them, with accept and reject
 * buttons on each row that is still pending. The data list is shared by the load callback, the
 * adapter and handle. handle disables the row's buttons, sends the decision and, on success,
 * writes the new status into the same request object and redraws only that row. The rebind then
 * hides the buttons and shows the status label. On failure the buttons are re-enabled.
 */
package com.bellemex.im.ui.contacts;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bellemex.im.ImSdk;
import com.bellemex.im.R;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.model.FriendRequest;
import com.bellemex.im.ui.ImResponsiveFragment;
import com.bellemex.im.ui.internal.Avatars;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友申请列表。
 * 拉取 pending 申请，逐条显示头像（{@link Avatars}）/ 昵称 / 留言，同意 / 拒绝 后就地刷新为「已添加 / 已拒绝」。
 */
public class ImFriendRequestsFragment extends ImResponsiveFragment {

    public static ImFriendRequestsFragment newInstance() { return new ImFriendRequestsFragment(); }

    /**
     * Backing list for the adapter. load replaces its contents wholesale, while handle changes the
     * status of elements in place.
     */
    private final List<FriendRequest> data = new ArrayList<>();
    private Adapter adapter;
    private TextView empty;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.im_fragment_friend_requests, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        empty = view.findViewById(R.id.im_fr_empty);
        RecyclerView rv = view.findViewById(R.id.im_fr_list);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new Adapter();
        rv.setAdapter(adapter);
        // The only call to load, so the list is fetched once per view; handled rows keep their new
        // status rather than being reloaded.
        load();
    }

    private void load() {
        ImSdk.client().friends().pendingRequests(new ImCallback<List<FriendRequest>>() {
            @Override public void onSuccess(List<FriendRequest> result) {
                // Callbacks can arrive after the fragment is detached, so they stop there instead
                // of touching views or the context.
                if (!isAdded()) return;
                data.clear();
                // A null result is treated as no requests, which shows the empty view.
                if (result != null) data.addAll(result);
                adapter.notifyDataSetChanged();
                empty.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
            }
            @Override public void onError(ImException error) {
                if (!isAdded()) return;
                // Earlier rows are left as they are. The error text replaces the empty text, with
                // a fallback when the exception has no message.
                empty.setText("加载失败:" + (error.getMessage() == null ? "网络错误" : error.getMessage()));
                empty.setVisibility(View.VISIBLE);
            }
        });
    }

    private void handle(FriendRequest r, boolean accept, VH holder) {
        // Both buttons are disabled so no second decision is sent while the first is in flight.
        holder.accept.setEnabled(false);
        holder.reject.setEnabled(false);
        ImSdk.client().friends().handleRequest(r.id, accept, new ImCallback<Void>() {
            @Override public void onSuccess(Void result) {
                if (!isAdded()) return;
                r.status = accept ? "accepted" : "rejected";
                // indexOf returns -1 when data no longer holds this object, and then nothing is
                // redrawn.
                int pos = data.indexOf(r);
                // Rebinding this row sees a non-pending status, hides both buttons and shows the
                // status label.
                if (pos >= 0) adapter.notifyItemChanged(pos);
                toast(accept ? "已添加" : "已拒绝");
            }
            @Override public void onError(ImException error) {
                if (!isAdded()) return;
                holder.accept.setEnabled(true);
                holder.reject.setEnabled(true);
                toast("操作失败");
            }
        });
    }

    private void toast(String msg) {
        if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
    }

    private class Adapter extends RecyclerView.Adapter<VH> {
        @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.im_item_friend_request, parent, false));
        }
        @Override public void onBindViewHolder(@NonNull VH holder, int position) {
            FriendRequest r = data.get(position);
            // Falls back to fromUid when there is no nickname; the initial below is taken from the
            // same string.
            String display = !TextUtils.isEmpty(r.nickname) ? r.nickname : r.fromUid;
            holder.name.setText(display);
            holder.avatarText.setText(Avatars.initial(display));
            // mutate keeps the tint on this row's own drawable. The colour is keyed on fromUid
            // when present, so it stays stable if the nickname changes.
            holder.avatarBg.getBackground().mutate().setTint(Avatars.colorFor(!TextUtils.isEmpty(r.fromUid) ? r.fromUid : display));
            if (!TextUtils.isEmpty(r.avatar)) {
                holder.avatarImg.setVisibility(View.VISIBLE);
                Glide.with(holder.avatarImg).load(r.avatar).circleCrop().into(holder.avatarImg);
            } else {
                // Hiding the image on rows without a URL keeps a recycled row from showing the
                // previous request's avatar over the initial.
                holder.avatarImg.setVisibility(View.GONE);
            }
            holder.message.setText(TextUtils.isEmpty(r.message) ? "请求添加你为好友" : r.message);

            // A null status counts as pending, so such rows still get buttons.
            boolean pending = r.status == null || "pending".equals(r.status);
            holder.accept.setVisibility(pending ? View.VISIBLE : View.GONE);
            holder.reject.setVisibility(pending ? View.VISIBLE : View.GONE);
            // A recycled holder may still have buttons that handle disabled, so they are
            // re-enabled on every bind.
            holder.accept.setEnabled(true);
            holder.reject.setEnabled(true);
            if (pending) {
                holder.status.setVisibility(View.GONE);
            } else {
                holder.status.setVisibility(View.VISIBLE);
                // Any status that is neither pending nor "accepted" is shown as rejected.
                holder.status.setText("accepted".equals(r.status) ? "已添加" : "已拒绝");
            }
            // Listeners are set again on each bind so they capture the request and holder
            // currently shown.
            holder.accept.setOnClickListener(v -> handle(r, true, holder));
            holder.reject.setOnClickListener(v -> handle(r, false, holder));
        }
        @Override public int getItemCount() { return data.size(); }
    }

    private static class VH extends RecyclerView.ViewHolder {
        final View avatarBg;
        final TextView avatarText;
        final ImageView avatarImg;
        final TextView name, message, status;
        final MaterialButton accept, reject;
        VH(@NonNull View v) {
            super(v);
            avatarBg = v.findViewById(R.id.im_fr_avatar_bg);
            avatarText = v.findViewById(R.id.im_fr_avatar_text);
            avatarImg = v.findViewById(R.id.im_fr_avatar_img);
            name = v.findViewById(R.id.im_fr_name);
            message = v.findViewById(R.id.im_fr_message);
            status = v.findViewById(R.id.im_fr_status);
            accept = v.findViewById(R.id.im_fr_accept);
            reject = v.findViewById(R.id.im_fr_reject);
        }
    }
}
