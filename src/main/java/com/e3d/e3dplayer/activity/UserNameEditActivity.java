/*
 * Edits the logged-in user's display name. It prefills the field from UserUtils.getUserInfo() and,
 * on save, sends the text through UpdateUserInfoApi. A code 0 reply refreshes the stored user
 * info, shows a success toast, and closes the screen. Other codes and transport failures show an
 * error toast and keep the screen open.
 */
package com.e3d.e3dplayer.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.bean.EmptyBean;
import com.e3d.e3dplayer.databinding.ActivityUsernameEditBinding;
import com.e3d.e3dplayer.http.api.UpdateUserInfoApi;
import com.e3d.e3dplayer.http.model.HttpData;
import com.e3d.e3dplayer.user.UserBean;
import com.e3d.e3dplayer.user.UserUtils;
import com.hjq.http.EasyHttp;
import com.hjq.http.listener.OnHttpListener;
import com.pelvevik.base.base.BaseActivity;
import com.pelvevik.base.bus.EventModel;

public class UserNameEditActivity extends BaseActivity<ActivityUsernameEditBinding> implements View.OnClickListener {
    @Override
    protected void initView() {
        binding.llBack.setOnClickListener(this);
        binding.btSave.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The result is used without a null check, so this screen expects a logged-in user with
        // stored info.
        UserBean userBean = UserUtils.getUserInfo();
        binding.etUsername.setText(userBean.getUserName());
    }

    @Override
    protected void onEventBus(EventModel event) {

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_Back:
                finish();
                break;

            case R.id.bt_save:
                saveUserInfo();
                break;

            default:break;
        }
    }

    private void saveUserInfo() {
        // Not trimmed: only empty text is rejected, so a name made of spaces is sent.
        String userName = binding.etUsername.getText().toString();
        if (TextUtils.isEmpty(userName)) {
            showErrorToast(getResources().getString(R.string.please_input_userinfoname));
            return;
        }

        // Both callbacks hide this progress bar before doing anything else.
        showProgressBar(true);

        EasyHttp.post(this)
                .api(new UpdateUserInfoApi(userName))
                .request(new OnHttpListener<HttpData<EmptyBean>>() {
                    @Override
                    public void onHttpSuccess(HttpData<EmptyBean> result) {
                        showProgressBar(false);
                        if (result.getCode() == 0) {
                            // The stored user info is refreshed only after the server accepts the
                            // new name.
                            UserUtils.refreshUserInfo();
                            showToast(getString(R.string.update_success));
                            finish();
                        } else {
                            showErrorToast(result.getMsg());
                        }
                    }

                    @Override
                    public void onHttpFail(Throwable e) {
                        showProgressBar(false);
                        showErrorToast(e.getMessage());
                    }

                });

    }

}
