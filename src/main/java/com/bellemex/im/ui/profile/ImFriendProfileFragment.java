/*
 * Shows one friend's profile. The uid and an optional name come in through the fragment arguments,
 * and the header is drawn at once from them. The friend list is then fetched, and the matching
 * entry's nickname, remark and avatar refine the page. Remark edits and deletion go through the
 * friend service, while message and call taps only forward the uid to the listener. The mute and
 * pin switches read and write local conversation preferences keyed by uid, and async callbacks
 * that touch views first check isAdded.
 */
package com.bellemex.im.ui.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bellemex.im.ImSdk;
import com.bellemex.im.R;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.model.Friend;
import com.bellemex.im.ui.ImResponsiveFragment;
import com.bellemex.im.ui.internal.Avatars;
import com.bellemex.im.ui.internal.ImConvPrefs;
import com.bellemex.im.model.ImNames;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.List;

/**
 * 好友资料页。
 * <p>
 * 操作：发消息、语音通话、视频通话、备注（点击即改）、删除好友，以及两个设置开关：
 * 消息免打扰、置顶（写入本地会话偏好）。昵称/备注/头像从服务端拉取。
 * <p>
 * 操作通过 {@link ImFriendProfileListener} 回传给宿主；宿主为空时安全空操作。
 */
public class ImFriendProfileFragment extends ImResponsiveFragment {

    /**
     * Keys shared by newInstance and onCreate, so both must change together.
     */
    private static final String ARG_UID = "uid";
    private static final String ARG_NAME = "name";

    /**
     * Never null after onCreate, because a missing argument becomes the empty string.
     */
    private String uid;
    private String name;            // 构造时传入的初始昵称（可能为空，拉取后覆盖）
    /**
     * Null until the list loads or a save succeeds; displayName treats an empty remark as unset.
     */
    private String remark;          // 后台备注（拉取后填充）
    private ImFriendProfileListener listener;

    private TextView avatarText;
    private ImageView avatarImg;
    private TextView nameView;
    private TextView uidView;
    private TextView remarkView;

    /** 创建一个好友资料页。{@code name} 为请求方额外携带的展示名（可空）。 */
    public static ImFriendProfileFragment newInstance(String uid, String name) {
        // The values go into arguments rather than fields so that they survive fragment
        // re-creation; name may be null.
        ImFriendProfileFragment f = new ImFriendProfileFragment();
        Bundle b = new Bundle();
        b.putString(ARG_UID, uid);
        b.putString(ARG_NAME, name);
        f.setArguments(b);
        return f;
    }

    /** 设置操作监听器（宿主可选）。 */
    public void setListener(ImFriendProfileListener l) {
        // A plain field that the arguments do not carry, so a re-created fragment has no listener
        // until the host sets it again.
        this.listener = l;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uid = (getArguments() != null) ? getArguments().getString(ARG_UID, "") : "";
        name = (getArguments() != null) ? getArguments().getString(ARG_NAME) : null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.im_fragment_friend_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        avatarText = view.findViewById(R.id.im_pf_avatar_text);
        avatarImg = view.findViewById(R.id.im_pf_avatar_img);
        nameView = view.findViewById(R.id.im_pf_name);
        uidView = view.findViewById(R.id.im_pf_uid);
        remarkView = view.findViewById(R.id.im_pf_remark);

        // Until the server replies, a null or empty passed name falls back to ImNames.of(uid).
        bindHeader(!TextUtils.isEmpty(name) ? name : ImNames.of(uid));
        uidView.setVisibility(View.GONE);                 // 不展示 uid

        view.findViewById(R.id.im_pf_remark_row).setOnClickListener(v -> editRemark());
        view.findViewById(R.id.im_pf_act_message).setOnClickListener(v -> {
            // displayName is read at click time, so a remark or nickname that has already loaded
            // is used.
            if (listener != null) listener.onSendMessage(uid, displayName());
        });
        view.findViewById(R.id.im_pf_act_voice).setOnClickListener(v -> {
            if (listener != null) listener.onStartCall(uid, false);
        });
        view.findViewById(R.id.im_pf_act_video).setOnClickListener(v -> {
            if (listener != null) listener.onStartCall(uid, true);
        });
        view.findViewById(R.id.im_pf_delete).setOnClickListener(v -> confirmDelete());

        SwitchMaterial mute = view.findViewById(R.id.im_pf_mute);
        SwitchMaterial pin = view.findViewById(R.id.im_pf_pin);
        // Checked states are set before the change listeners are attached, so these initial values
        // are not written back to the preferences.
        mute.setChecked(ImConvPrefs.isMuted(requireContext(), uid));
        pin.setChecked(ImConvPrefs.isPinned(requireContext(), uid));
        mute.setOnCheckedChangeListener(
                (b, checked) -> ImConvPrefs.setMuted(requireContext(), uid, checked));
        pin.setOnCheckedChangeListener(
                (b, checked) -> ImConvPrefs.setPinned(requireContext(), uid, checked));

        // Runs only after all views are bound, because the callback writes to remarkView and
        // avatarImg.
        loadFriend();
    }

    /**
     * The initial and the tint both come from the same string, so the avatar colour follows the
     * display name, for example after a remark is saved. mutate() keeps the tint from reaching
     * other views that share the drawable, and the parent of avatarText must have a background.
     */
    private void bindHeader(String n) {
        nameView.setText(n);
        avatarText.setText(Avatars.initial(n));
        ((View) avatarText.getParent()).getBackground().mutate().setTint(Avatars.colorFor(n));
    }

    /** 拉好友列表，取当前好友的昵称/备注/头像并刷新页面。 */
    private void loadFriend() {
        // Fetches the whole list and scans it for the uid; if nothing matches, the page keeps its
        // initial header and remark text.
        ImSdk.client().friends().list(new ImCallback<List<Friend>>() {
            @Override
            public void onSuccess(List<Friend> result) {
                // A reply that arrives after the fragment is detached is dropped before any view
                // is touched.
                if (!isAdded() || result == null) return;
                for (Friend f : result) {
                    if (f.uid != null && f.uid.equals(uid)) {
                        remark = f.remark;
                        // An empty server nickname keeps the name that was passed in, and the
                        // header is rebound when a nickname or a remark arrives.
                        if (!TextUtils.isEmpty(f.nickname)) {
                            name = f.nickname;
                        }
                        if (!TextUtils.isEmpty(f.nickname) || !TextUtils.isEmpty(remark)) {
                            bindHeader(displayName());
                        }
                        // Stores the resolved name under uid in ImNames, whether or not the header
                        // was rebound.
                        ImNames.put(uid, displayName());
                        remarkView.setText(TextUtils.isEmpty(remark) ? "未设置" : remark);
                        // 加载好友头像并渲染为圆形（initial 作占位，加载完成后覆盖）。
                        if (!TextUtils.isEmpty(f.avatar)) {
                            // The image is shown over the initial only when an avatar URL exists;
                            // otherwise the initial stays visible.
                            avatarImg.setVisibility(View.VISIBLE);
                            Glide.with(avatarImg).load(f.avatar).circleCrop().into(avatarImg);
                        }
                        // Stops at the first match, so when uids are duplicated the first entry
                        // wins.
                        return;
                    }
                }
            }

            @Override
            public void onError(ImException e) { /* 静默 */ }
        });
    }

    /** 编辑备注：弹输入框，写后台，成功回填。 */
    private void editRemark() {
        final EditText input = new EditText(requireContext());
        input.setText(remark == null ? "" : remark);
        // Places the cursor at the end of the prefilled remark.
        input.setSelection(input.getText().length());
        new AlertDialog.Builder(requireContext())
                .setTitle("设置备注")
                .setView(input)
                .setPositiveButton("保存", (d, w) -> {
                    // An empty result is still sent. On success it clears the remark, so the name
                    // falls back to the nickname or uid.
                    final String v = input.getText().toString().trim();
                    ImSdk.client().friends().remark(uid, v, new ImCallback<Void>() {
                        @Override
                        public void onSuccess(Void r) {
                            if (!isAdded()) return;
                            // The local remark changes only after the server confirms, and the
                            // header is rebound because a remark takes precedence over the
                            // nickname.
                            remark = v;
                            remarkView.setText(TextUtils.isEmpty(v) ? "未设置" : v);
                            bindHeader(displayName());
                            toast("已保存");
                        }

                        @Override
                        public void onError(ImException e) {
                            if (isAdded()) toast("保存失败");
                        }
                    });
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 确认后删除好友，成功后回调宿主。 */
    private void confirmDelete() {
        new AlertDialog.Builder(requireContext())
                .setTitle("删除好友")
                .setMessage("确定删除好友「" + displayName() + "」?")
                .setPositiveButton("删除", (d, w) -> ImSdk.client().friends().delete(uid,
                        new ImCallback<Void>() {
                            @Override
                            public void onSuccess(Void r) {
                                if (!isAdded()) return;
                                toast("已删除");
                                // The fragment does not close itself; anything after deletion is
                                // left to the host's onDeleted.
                                if (listener != null) listener.onDeleted(uid);
                            }

                            @Override
                            public void onError(ImException e) {
                                if (isAdded()) toast("删除失败");
                            }
                        }))
                .setNegativeButton("取消", null)
                .show();
    }

    /** 展示名：优先备注，否则昵称，都没有用 uid。 */
    private String displayName() {
        // A remark of "Al" with name "Alice" gives "Al". An empty remark with a null name and uid
        // "u1" gives "u1".
        if (!TextUtils.isEmpty(remark)) return remark;
        return TextUtils.isEmpty(name) ? uid : name;
    }

    private void toast(String s) {
        // The guard matters because requireContext throws once the fragment is detached.
        if (isAdded()) Toast.makeText(requireContext(), s, Toast.LENGTH_SHORT).show();
    }
}
