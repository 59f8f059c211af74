/*
 * First step of a password change: it checks the old password with the server. On a code 0 reply
 * it opens SetNewPasswordActivity with the returned token under "updatePasswordToken" and type 2,
 * then closes this screen. Other codes and transport failures show an error toast and keep the
 * screen open. The back row only finishes the activity. A configuration change rebinds the views
 * and sets the listeners again.
 */
package com.e3d.e3dplayer.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.bean.UpdatePasswordBean;
import com.e3d.e3dplayer.constant.E3DConstantUrl;
import com.e3d.e3dplayer.databinding.ActivityAuthOldpwdBinding;
import com.e3d.e3dplayer.http.model.HttpData;
import com.hjq.http.EasyHttp;
import com.hjq.http.listener.OnHttpListener;
import com.pelvevik.base.base.BaseActivity;
import com.pelvevik.base.bus.EventModel;
import com.pelvevik.base.utitls.JsonUtil;

import java.util.HashMap;
import java.util.Map;

public class UpdatePwdE3DActivity extends BaseActivity<ActivityAuthOldpwdBinding> implements View.OnClickListener {

    @Override
    protected void initView() {
        binding.llLoginBack.setOnClickListener(this);
        binding.btLogin.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void onEventBus(EventModel event) {

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_loginBack:
                UpdatePwdE3DActivity.this.finish();
                break;

            case R.id.bt_login:
                authOldPwd();
                break;

            default:break;
        }
    }

    private void authOldPwd() {
        // Not trimmed: only an empty string is rejected, so input made of spaces is sent as the
        // old password.
        String oldPwd = binding.etVcode.getText().toString();
        if (TextUtils.isEmpty(oldPwd)) {
            showErrorToast(getResources().getString(R.string.please_input_oldpwd));
            return;
        }
        Map<String, Object> map = new HashMap<>();
        // The body carries only oldPassword.
        map.put("oldPassword", oldPwd);

        EasyHttp.post(this)
                .api(E3DConstantUrl.VERIFYPASSWORD_URL).json(JsonUtil.obj2json(map))
                .request(new OnHttpListener<HttpData<UpdatePasswordBean>>() {
                    @Override
                    public void onHttpSuccess(HttpData<UpdatePasswordBean> result) {
                        showProgressBar(false);
                        if (result.getCode() == 0) {
                            // The data is used directly, so a code 0 reply must include a token
                            // object.
                            UpdatePasswordBean updatePasswordBean = result.getData();
                            Intent intent = new Intent(UpdatePwdE3DActivity.this,SetNewPasswordActivity.class);
                            intent.putExtra("updatePasswordToken",updatePasswordBean.getUpdatePasswordToken());
                            intent.putExtra("type",2);
                            startActivity(intent);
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

    //当屏幕横竖屏切换时的处理
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // initViewBinding runs first, then initView, so both click listeners are set on the views
        // that binding refers to afterwards. initData is not run again here.
        initViewBinding();
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
