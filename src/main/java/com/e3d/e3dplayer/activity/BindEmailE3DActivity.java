/*
 * Links an email address or phone number to the account using a verification code. The send button
 * posts the typed account to the code endpoint and, if the server accepts it, starts a
 * CountDownTimerUtils on that button. The confirm button posts the account and the code to the
 * binding endpoint; on success it calls UserUtils.refreshUserInfo and closes the screen. Both
 * requests pick their type value by whether the text contains '@'. Any non-zero result code or
 * transport failure is shown as an error toast, and the screen stays open.
 */
package com.e3d.e3dplayer.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.bean.EmptyBean;
import com.e3d.e3dplayer.bean.ForgetPasswordBean;
import com.e3d.e3dplayer.constant.E3DConstantUrl;
import com.e3d.e3dplayer.databinding.ActivityBingEmailBinding;
import com.e3d.e3dplayer.http.model.HttpData;
import com.e3d.e3dplayer.user.UserUtils;
import com.e3d.e3dplayer.utils.CountDownTimerUtils;
import com.hjq.http.EasyHttp;
import com.hjq.http.listener.OnHttpListener;
import com.pelvevik.base.base.BaseActivity;
import com.pelvevik.base.bus.EventModel;
import com.pelvevik.base.utitls.JsonUtil;

import java.util.HashMap;
import java.util.Map;

public class BindEmailE3DActivity extends BaseActivity<ActivityBingEmailBinding> implements View.OnClickListener {
    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initView() {
        // Every clickable view is routed to onClick. onConfigurationChanged repeats this wiring
        // after it rebuilds the binding.
        binding.llLoginBack.setOnClickListener(this);
        binding.btLogin.setOnClickListener(this);
        binding.btSendVcode.setOnClickListener(this);
    }

    @Override
    protected void onEventBus(EventModel event) {

    }

    public void onClick(View v){
        // Dispatch is by view id, and ids not listed here do nothing.
        switch (v.getId()){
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

    /**
     * Both fields are checked before any request. An empty account or code shows a toast and
     * returns without contacting the server.
     */
    private void findForget() {
        String mobile_email = binding.etMobileEmail.getText().toString();
        String vcode = binding.etVcode.getText().toString();
        if (TextUtils.isEmpty(mobile_email)) {
            showErrorToast(getResources().getString(R.string.please_input_email));
            return;
        }
        if (TextUtils.isEmpty(vcode)) {
            showErrorToast(getResources().getString(R.string.please_input_vcode));
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("account", mobile_email);
        params.put("voucher", vcode);
        if(mobile_email.contains("@")) {
            //邮箱
            params.put("type",1);
        }else{
            //手机
            params.put("type",2);
        }
        // The three-key map is serialized to JSON and used as the body of the binding request.
        EasyHttp.post(this).api(E3DConstantUrl.BINDPHONEOREMAIL_URL).json(JsonUtil.obj2json(params)).request(new OnHttpListener<HttpData<ForgetPasswordBean>>() {
            @Override
            public void onHttpSuccess(HttpData<ForgetPasswordBean> result) {
                // A result code of 0 is the only success case: user info is refreshed, a toast is
                // shown, then the activity finishes. Any other code shows the server's message and
                // keeps the form filled for another try.
                if (result.getCode() == 0) {
                    UserUtils.refreshUserInfo();
                    showToast(getString(R.string.bind_success));
                    finish();
                } else {
                    //弹窗提示
                    showErrorToast(result.getMsg());
                }
            }

            @Override
            public void onHttpFail(Throwable throwable) {
                // Transport failures show the throwable's message and leave the screen open for a
                // retry.
                showErrorToast(throwable.getMessage());
            }
        });

    }

    /**
     * Requests a code for the typed account. Only emptiness is checked, and the code field is not
     * read.
     */
    private void sendVCode() {
        String mobile_email = binding.etMobileEmail.getText().toString();
        if (TextUtils.isEmpty(mobile_email)) {
            showErrorToast(getResources().getString(R.string.please_input_email));
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("sendAccount", mobile_email);
        // '@' selects vcodeType 4 and anything else selects 5, matching the type split in
        // findForget.
        if(mobile_email.contains("@")) {
            //邮箱
            params.put("vcodeType",4);
        }else{
            //手机
            params.put("vcodeType",5);
        }
        // The progress bar shown here is hidden in both callbacks, so each outcome of this request
        // clears it.
        showProgressBar(true,getResources().getString(R.string.loading));
        EasyHttp.post(this).api(E3DConstantUrl.SENDVCODE_URL).json(JsonUtil.obj2json(params)).request(new OnHttpListener<HttpData<EmptyBean>>() {
            @Override
            public void onHttpSuccess(HttpData<EmptyBean> result) {
                showProgressBar(false);
                if (result.getCode() == 0) {
                    // The countdown starts only after the server accepts, running 60000 ms in 1000
                    // ms steps on the send button. A rejected send leaves the button untouched.
                    new CountDownTimerUtils(getApplicationContext(), binding.btSendVcode, 60000, 1000).start();
                } else {
                    //弹窗提示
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
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The listeners from initView were set on the old binding's views, so initView must run
        // after initViewBinding to wire the new ones.
        initViewBinding();
        initView();
    }

    public void onResume(){
        super.onResume();
    }
}
