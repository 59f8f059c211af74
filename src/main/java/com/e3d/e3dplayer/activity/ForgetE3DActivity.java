/*
 * Runs the forgot-password screen: the user enters a phone number or email, requests a
 * verification code, then submits that code to get a reset token. Both requests post JSON built
 * from a map and choose a type number by whether the account text contains "@". A response code of
 * 0 counts as success; any other code shows the server message, and a transport failure shows the
 * exception message. On success the token is handed to SetNewPasswordActivity and this screen
 * finishes, so pressing back from the next screen skips it.
 */
package com.e3d.e3dplayer.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.bean.EmptyBean;
import com.e3d.e3dplayer.bean.ForgetPasswordBean;
import com.e3d.e3dplayer.constant.E3DConstantUrl;
import com.e3d.e3dplayer.databinding.ActivityForgetBinding;
import com.e3d.e3dplayer.http.model.HttpData;
import com.e3d.e3dplayer.utils.CountDownTimerUtils;
import com.hjq.http.EasyHttp;
import com.hjq.http.listener.OnHttpListener;
import com.pelvevik.base.base.BaseActivity;
import com.pelvevik.base.bus.EventModel;
import com.pelvevik.base.utitls.JsonUtil;

import java.util.HashMap;
import java.util.Map;

public class ForgetE3DActivity extends BaseActivity<ActivityForgetBinding> implements View.OnClickListener {

    @Override
    protected void onEventBus(EventModel event) {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initView() {
        // All three buttons share this activity as listener, and onClick dispatches on the view
        // id.
        binding.llLoginBack.setOnClickListener(this);
        binding.btLogin.setOnClickListener(this);
        binding.btSendVcode.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_loginBack:
                finish();
                break;
            case R.id.bt_send_vcode:
                sendVCode();
                break;
            case R.id.bt_login:
                findForget();
                break;
        }
    }

    private void findForget() {


        // The fields are checked in order, so an empty account is reported before an empty code,
        // and nothing is sent until both are filled.
        String mobileEmail = binding.etMobileEmail.getText().toString();
        String vcode = binding.etVcode.getText().toString();
        if (TextUtils.isEmpty(mobileEmail)) {
            showErrorToast(getResources().getString(R.string.please_input_mobile_email));
            return;
        }
        if (TextUtils.isEmpty(vcode)) {
            showErrorToast(getResources().getString(R.string.please_input_vcode));
            return;
        }

        Map<String, Object> map = new HashMap<>();
        map.put("forgetFrom", mobileEmail);
        map.put("forgetVCode", vcode);
        if (mobileEmail.contains("@"))
            map.put("forgetType", 2);
        else
            map.put("forgetType", 1);


        EasyHttp.post(this)
                .api(E3DConstantUrl.FORGET_URL)
                .json(JsonUtil.obj2json(map))
                .request(new OnHttpListener<HttpData<ForgetPasswordBean>>() {
                    @Override
                    public void onHttpSuccess(HttpData<ForgetPasswordBean> result) {
                        showProgressBar(false);
                        if (result.getCode() == 0) {
                            ForgetPasswordBean forgetBean = result.getData();

                            Intent intent = new Intent(ForgetE3DActivity.this, SetNewPasswordActivity.class);
                            // Only the token from the response and type 1 are passed on; the
                            // entered account and code are not forwarded.
                            intent.putExtra("updatePasswordToken", forgetBean.getForgetToken());
                            intent.putExtra("type", 1);//1：忘记密码修改密码
                            startActivity(intent);
                            finish();
                        } else {
                            showErrorToast(result.getMsg());
                        }
                    }

                    @Override
                    public void onHttpFail(Throwable throwable) {
                        showProgressBar(false);
                        showErrorToast(throwable.getMessage());
                    }
                });
    }

    private void sendVCode() {
        String mobileEmail = binding.etMobileEmail.getText().toString();
        if (TextUtils.isEmpty(mobileEmail)) {
            showErrorToast(getResources().getString(R.string.please_input_mobile_email));
            return;
        }

        Map<String, Object> map = new HashMap<>();
        map.put("sendAccount", mobileEmail);
        // Uses the same "@" test as findForget but different numbers: vcodeType 7 for email and 6
        // otherwise.
        if (mobileEmail.contains("@"))//email
            map.put("vcodeType", 7);
        else
            map.put("vcodeType", 6);
        showProgressBar(true, getResources().getString(R.string.loading));
        EasyHttp.post(this)
                .api(E3DConstantUrl.SENDVCODE_URL)
                .json(JsonUtil.obj2json(map))
                .request(new OnHttpListener<HttpData<EmptyBean>>() {
                    @Override
                    public void onHttpSuccess(HttpData<EmptyBean> result) {
                        showProgressBar(false);
                        if (result.getCode() == 0) {
                            // Starts a countdown on the send button lasting 1000 * 60 = 60000 ms
                            // in 1000 ms steps, that is 60 one-second ticks, and only after the
                            // server accepted the request.
                            new CountDownTimerUtils(getApplicationContext(), binding.btSendVcode, 1000 * 60, 1000).start();
                        } else {
                            showErrorToast(result.getMsg());
                        }
                    }

                    @Override
                    public void onHttpFail(Throwable throwable) {
                        showProgressBar(false);
                        showErrorToast(throwable.getMessage());
                    }
                });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // initView reads the binding field, so it has to run after initViewBinding for the click
        // listeners to attach to the binding that call sets up.
        this.initViewBinding();
        this.initView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
