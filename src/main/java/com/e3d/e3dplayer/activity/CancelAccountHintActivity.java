/*
 * Deletes the account without a verification code once the protocol checkbox is ticked. bt_cancel
 * posts an empty parameter map to the forced-deletion endpoint. A zero result code calls
 * UserUtils.clearUserInfo, toasts, posts a LoginStatusEvent with status 0 and finishes. The
 * onLoginStatusEvent subscriber also finishes the screen on status 0, which both deletion paths in
 * this package post.
 */
package com.e3d.e3dplayer.activity;

import android.os.Bundle;
import android.view.View;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.bean.EmptyBean;
import com.e3d.e3dplayer.constant.E3DConstantUrl;
import com.e3d.e3dplayer.databinding.ActivityCancelAccountHintBinding;
import com.e3d.e3dplayer.event.LoginStatusEvent;
import com.e3d.e3dplayer.http.model.HttpData;
import com.e3d.e3dplayer.user.UserUtils;
import com.hjq.http.EasyHttp;
import com.hjq.http.listener.OnHttpListener;
import com.pelvevik.base.base.BaseActivity;
import com.pelvevik.base.bus.EventModel;
import com.pelvevik.base.utitls.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CancelAccountHintActivity extends BaseActivity<ActivityCancelAccountHintBinding> implements View.OnClickListener {


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginStatusEvent(LoginStatusEvent loginStatusEvent) {
        int loginStatus = loginStatusEvent.getStatus();
        if (loginStatus == 0) {
            finish();
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        UserUtils.getUserInfo();
    }

    @Override
    protected void initView() {
        binding.llBack.setOnClickListener(this);
        binding.btCancel.setOnClickListener(this);
    }

    @Override
    protected void onEventBus(EventModel event) {

    }

    public void onClick(View v){
        switch (v.getId()){
            case R.id.ll_Back:
                finish();
                break;
            case R.id.bt_cancel:
                cancelAccount();
                break;
        }
    }

    private void cancelAccount() {
        // The ticked checkbox is the only precondition. An unticked box shows a toast and sends
        // nothing.
        if(!binding.ckProtol.isChecked()){
            showErrorToast(getResources().getString(R.string.please_agree_protocol));
            return ;
        }
        // No parameters are added, so the request carries only the serialized empty map.
        Map<String, Object> params = new HashMap<>();
        EasyHttp.post(this).api(E3DConstantUrl.DESTROYACCOUNTFORCE_URL).json(JsonUtil.obj2json(params)).request(new OnHttpListener<HttpData<EmptyBean>>() {
            @Override
            public void onHttpSuccess(HttpData<EmptyBean> result) {
                showProgressBar(false);
                // Code 0 is the only success: user info is cleared, a toast is shown, status 0 is
                // broadcast, then finish. Other codes show the server's message.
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
                // On failure nothing local is cleared and the screen stays open.
                showProgressBar(false);
                showErrorToast(throwable.getMessage());
            }
        });
    }


    public void onResume(){
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
