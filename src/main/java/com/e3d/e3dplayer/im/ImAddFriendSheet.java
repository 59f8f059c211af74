/*
 * Bottom sheet that searches users by keyword and sends friend requests from the result list.
 * Pressing the search key in the keyword field posts the keyword as JSON to the search endpoint.
 * Each returned user becomes an inflated row whose button sends a request through the IM client. A
 * status line reports searching, no match or failure, and it is hidden once rows are shown.
 */
package com.e3d.e3dplayer.im;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.constant.E3DConstantUrl;
import com.e3d.e3dplayer.http.model.HttpData;
import com.bellemex.im.ImSdk;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.hjq.http.EasyHttp;
import com.hjq.http.lifecycle.ApplicationLifecycle;
import com.hjq.http.listener.OnHttpListener;
import com.pelvevik.base.utitls.JsonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 好友搜索底部面板:按关键字搜索用户,点"加好友"经 SDK friends().sendRequest 发申请。
 */
public class ImAddFriendSheet extends BottomSheetDialogFragment {

    /**
     * These views are bound in onViewCreated; every other method assumes they are already set.
     */
    private TextInputEditText etKeyword;
    private TextView tvStatus;
    private LinearLayout llResults;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sheet_im_add_friend, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        etKeyword = view.findViewById(R.id.etKeyword);
        tvStatus = view.findViewById(R.id.tvStatus);
        llResults = view.findViewById(R.id.llResults);
        // Only the IME search action starts a search; other editor actions return false and get
        // the default handling.
        etKeyword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                doSearch();
                return true;
            }
            return false;
        });
    }

    private void doSearch() {
        // A null, empty or whitespace-only keyword does nothing and leaves the previous results
        // and status in place.
        String kw = etKeyword.getText() == null ? "" : etKeyword.getText().toString().trim();
        if (TextUtils.isEmpty(kw)) {
            return;
        }
        // Old rows are cleared before the request, so a failed search shows an empty list with the
        // error status.
        llResults.removeAllViews();
        showStatus("搜索中…");
        Map<String, Object> params = new HashMap<>();
        params.put("keyword", kw);
        EasyHttp.post(ApplicationLifecycle.getInstance())
                .api(E3DConstantUrl.IM_SEARCH_URL)
                .json(JsonUtil.obj2json(params))
                .request(new OnHttpListener<HttpData<List<ImSearchUser>>>() {
                    @Override
                    public void onHttpSuccess(HttpData<List<ImSearchUser>> result) {
                        // The response can arrive after the sheet's view is gone, and in that case
                        // results are dropped instead of being added to detached views.
                        if (getView() == null) {
                            return;
                        }
                        // A non-zero code, missing data and an empty list are all reported the
                        // same way, as no matching user.
                        if (result == null || result.getCode() != 0 || result.getData() == null
                                || result.getData().isEmpty()) {
                            showStatus("没找到该用户,确认手机号 / 邮箱 / 用户名是否正确");
                            return;
                        }
                        hideStatus();
                        for (ImSearchUser user : result.getData()) {
                            addRow(user);
                        }
                    }

                    @Override
                    public void onHttpFail(Throwable throwable) {
                        showStatus("搜索失败,请稍后再试");
                    }
                });
    }

    private void addRow(ImSearchUser user) {
        View row = LayoutInflater.from(getContext()).inflate(R.layout.item_im_search_result, llResults, false);
        TextView tvAvatar = row.findViewById(R.id.tvAvatar);
        TextView tvName = row.findViewById(R.id.tvName);
        TextView tvSub = row.findViewById(R.id.tvSub);
        MaterialButton btnAdd = row.findViewById(R.id.btnAdd);
        // The display name falls back from nickname to account, then to a fixed placeholder; the
        // avatar shows the first character of that name.
        String name = !TextUtils.isEmpty(user.getNickname()) ? user.getNickname()
                : (user.getAccount() == null ? "用户" : user.getAccount());
        tvAvatar.setText(name.isEmpty() ? "" : name.substring(0, 1));
        tvName.setText(name);
        // The subtitle prefers the phone number, then the account, and is empty when neither is
        // present.
        tvSub.setText(!TextUtils.isEmpty(user.getPhone()) ? "手机 " + user.getPhone()
                : (TextUtils.isEmpty(user.getAccount()) ? "" : "账号 " + user.getAccount()));
        btnAdd.setOnClickListener(v -> sendRequest(user, btnAdd));
        llResults.addView(row);
    }

    /** 发好友申请 —— 走 SDK friends().sendRequest。 */
    private void sendRequest(ImSearchUser user, MaterialButton btn) {
        // The click is silently ignored if the IM SDK is not initialised or the user has no uid,
        // and the button stays enabled.
        if (!ImSdk.isInitialized() || TextUtils.isEmpty(user.getUid())) {
            return;
        }
        // Disabled while the request is in flight so repeated taps cannot send duplicates; it
        // stays disabled after success and is re-enabled only on error.
        btn.setEnabled(false);
        ImSdk.client().friends().sendRequest(user.getUid(), "", new ImCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                btn.setText("已申请");
                toast("已发送好友申请,等对方同意");
            }

            @Override
            public void onError(ImException error) {
                btn.setEnabled(true);
                // A null error message is shown as a generic network error.
                String msg = error.getMessage() == null ? "网络错误" : error.getMessage();
                toast("发送失败:" + msg);
            }
        });
    }

    private void showStatus(String text) {
        tvStatus.setText(text);
        tvStatus.setVisibility(View.VISIBLE);
    }

    private void hideStatus() {
        tvStatus.setVisibility(View.GONE);
    }

    private void toast(String text) {
        // getContext is null once the fragment is detached, so late callbacks skip the toast.
        if (getContext() != null) {
            Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
        }
    }
}
