/*
 * Binds a phone number, or an email if one is typed, to the account through a verification code.
 * The send button asks the code endpoint to deliver a code and, once accepted, starts a 60000 ms
 * countdown on itself. The confirm button submits account and code to the binding endpoint,
 * refreshes user info via UserUtils and finishes on a zero result code. The '@' test chooses the
 * type for both requests. Server rejections and transport errors appear as error toasts without
 * closing the screen.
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
import com.e3d.e3dplayer.databinding.ActivityBingPhoneBinding;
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

public class BindPhoneE3DActivity extends BaseActivity<ActivityBingPhoneBinding> implements View.OnClickListener {
    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initView() {
        // The back, confirm and send views share onClick. This wiring is repeated after each
        // configuration change.
        binding.llLoginBack.setOnClickListener(this);
        binding.btLogin.setOnClickListener(this);
        binding.btSendVcode.setOnClickListener(this);
    }

    @Override
    protected void onEventBus(EventModel event) {

    }

    public void onClick(View v){
        // Unknown ids fall through with no action.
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
     * The empty checks run in order, account first, so with both fields empty only the phone
     * prompt appears.
     */
    private void findForget() {
        String mobile_email = binding.etMobileEmail.getText().toString();
        String vcode = binding.etVcode.getText().toString();
        if (TextUtils.isEmpty(mobile_email)) {
            showErrorToast(getResources().getString(R.string.please_input_phone));
            return;
        }
        if (TextUtils.isEmpty(vcode)) {
            showErrorToast(getResources().getString(R.string.please_input_vcode));
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("account", mobile_email);
        params.put("voucher", vcode);
        // The phone screen still honours '@': "x@y" is sent as type 1 and "5550100" as type 2.
        if(mobile_email.contains("@")) {
            //邮箱
            params.put("type",1);
        }else{
            //手机
            params.put("type",2);
        }
        // The JSON body carries account, voucher and type to the same binding endpoint used for
        // email.
        EasyHttp.post(this).api(E3DConstantUrl.BINDPHONEOREMAIL_URL).json(JsonUtil.obj2json(params)).request(new OnHttpListener<HttpData<ForgetPasswordBean>>() {
            @Override
            public void onHttpSuccess(HttpData<ForgetPasswordBean> result) {
                // Only code 0 counts as success. In that case the refresh and toast happen before
                // finish, and other codes surface the server's message.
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
                // The throwable's message is shown as is, and no state is reset.
                showErrorToast(throwable.getMessage());
            }
        });

    }

    /**
     * Only the account field is needed to request a code, and an empty one stops here with the
     * phone prompt.
     */
    private void sendVCode() {
        String mobile_email = binding.etMobileEmail.getText().toString();
        if (TextUtils.isEmpty(mobile_email)) {
            showErrorToast(getResources().getString(R.string.please_input_phone));
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("sendAccount", mobile_email);
        // vcodeType is 4 when the text contains '@' and 5 otherwise.
        if(mobile_email.contains("@")) {
            //邮箱
            params.put("vcodeType",4);
        }else{
            //手机
            params.put("vcodeType",5);
        }
        // Every path through the callbacks hides this progress bar.
        showProgressBar(true,getResources().getString(R.string.loading));
        EasyHttp.post(this).api(E3DConstantUrl.SENDVCODE_URL).json(JsonUtil.obj2json(params)).request(new OnHttpListener<HttpData<EmptyBean>>() {
            @Override
            public void onHttpSuccess(HttpData<EmptyBean> result) {
                showProgressBar(false);
                if (result.getCode() == 0) {
                    // The countdown uses the application context and the current binding's send
                    // button, 60000 ms total in 1000 ms ticks.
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
        // initViewBinding replaces the views, so initView has to follow it or the new buttons
        // would have no listeners.
        initViewBinding();
        initView();
    }

    public void onResume(){
        super.onResume();
    }
}
