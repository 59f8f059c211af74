/*
 * Deletes the account after verifying a code sent to the typed phone number or email. The send
 * button requests a code, with vcodeType chosen by whether the text contains '@', and starts a
 * 60000 ms countdown once the server accepts. The confirm button posts account, code and type to
 * the deletion endpoint. On a zero result code it calls UserUtils.clearUserInfo, shows a toast,
 * posts a LoginStatusEvent with status 0 on the default EventBus and finishes.
 * CancelAccountHintActivity's subscriber closes on that status.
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
import com.e3d.e3dplayer.databinding.ActivityCancelAccountBinding;
import com.e3d.e3dplayer.event.LoginStatusEvent;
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

import org.greenrobot.eventbus.EventBus;

/**
 * 通过验证码注销账号
 */
public class CancelAccountActivity extends BaseActivity<ActivityCancelAccountBinding> implements View.OnClickListener {
    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initView() {
        // All three controls go through onClick. These listeners are re-attached after a
        // configuration change.
        binding.llLoginBack.setOnClickListener(this);
        binding.btLogin.setOnClickListener(this);
        binding.btSendVcode.setOnClickListener(this);
    }

    @Override
    protected void onEventBus(EventModel event) {

    }

    public void onClick(View v){
        // Ids without a case are ignored.
        switch (v.getId()){
            case R.id.ll_loginBack:
                finish();
                break;
            case R.id.bt_send_vcode:
                sendVCode();
                break;
            case R.id.bt_login:
                cancelAccount();
                break;
        }
    }

    /**
     * Account and code must both be non-empty. The first empty one shows its prompt and no request
     * is sent.
     */
    private void cancelAccount() {
        String mobile_email = binding.etMobileEmail.getText().toString();
        String vcode = binding.etVcode.getText().toString();
        if (TextUtils.isEmpty(mobile_email)) {
            showErrorToast(getResources().getString(R.string.please_input_mobile_email));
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
        // The request goes to the deletion endpoint with the same body shape the bind screens use.
        EasyHttp.post(this).api(E3DConstantUrl.DESTROYACCOUNT_URL).json(JsonUtil.obj2json(params)).request(new OnHttpListener<HttpData<ForgetPasswordBean>>() {
            @Override
            public void onHttpSuccess(HttpData<ForgetPasswordBean> result) {
                // Only code 0 deletes locally: user info is cleared before the logout event is
                // posted. Other codes show the server's message.
                if (result.getCode() == 0) {
                    UserUtils.clearUserInfo();
                    showToast(getString(R.string.cancel_account_success));
                    //发送通知退出登录
                    EventBus.getDefault().post(new LoginStatusEvent(0));
                    finish();
                } else {
                    //弹窗提示
                    showErrorToast(result.getMsg());
                }
            }

            @Override
            public void onHttpFail(Throwable throwable) {
                // A failed request leaves local user info untouched.
                showErrorToast(throwable.getMessage());
            }
        });

    }

    /**
     * Needs only the account field. An empty value shows the prompt and stops.
     */
    private void sendVCode() {
        String mobile_email = binding.etMobileEmail.getText().toString();
        if (TextUtils.isEmpty(mobile_email)) {
            showErrorToast(getResources().getString(R.string.please_input_mobile_email));
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("sendAccount", mobile_email);
        // vcodeType 8 when the text contains '@', 9 otherwise, distinct from the 4 and 5 the bind
        // screens send.
        if(mobile_email.contains("@")) {
            //邮箱
            params.put("vcodeType",8);
        }else{
            //手机
            params.put("vcodeType",9);
        }
        // Both callbacks hide this progress bar again.
        showProgressBar(true,getResources().getString(R.string.loading));
        EasyHttp.post(this).api(E3DConstantUrl.SENDVCODE_URL).json(JsonUtil.obj2json(params)).request(new OnHttpListener<HttpData<EmptyBean>>() {
            @Override
            public void onHttpSuccess(HttpData<EmptyBean> result) {
                showProgressBar(false);
                if (result.getCode() == 0) {
                    // The countdown runs only on acceptance, 60000 ms in 1000 ms steps on the send
                    // button.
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
        initViewBinding();
        // Must follow initViewBinding so the listeners land on the new binding's views.
        initView();
    }

    public void onResume(){
        super.onResume();
    }

}
