/*
 * Sends a request to authorize this device. On start it asks QasDeviceSnUtils for the device
 * serial. The apply button then posts a JSON body to APPLYAUTHDEVICE_URL holding the serial,
 * manufacturer, model and the typed explanation. A result code of 0 shows a success toast and
 * closes the page, while any other code or a network failure shows an error toast and keeps the
 * page open.
 */
package com.e3d.e3dplayer.activity;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.bean.EmptyBean;
import com.e3d.e3dplayer.constant.E3DConstantUrl;
import com.e3d.e3dplayer.databinding.ActivityApplyBinding;
import com.e3d.e3dplayer.http.model.HttpData;
import com.hjq.http.EasyHttp;
import com.hjq.http.listener.OnHttpListener;
import com.pelvevik.base.base.BaseActivity;
import com.pelvevik.base.bus.EventModel;
import com.pelvevik.base.utitls.JsonUtil;
import com.ixlavio.qasload.IDeviceSn;
import com.ixlavio.qasload.QasDeviceSnUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 申请E3D权限
 */
public class ApplyE3DActivity extends BaseActivity<ActivityApplyBinding> implements View.OnClickListener {

    /**
     * Set only by the serial callback in initData, so it stays null until that callback returns.
     */
    private String deviceId;

    @Override
    protected void initView() {
        binding.llBack.setOnClickListener(this);
        binding.btApply.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        QasDeviceSnUtils.getDeviceSerial(this, new IDeviceSn() {
            @Override
            public void onResult(String serial) {
                deviceId = serial;
            }
        });
    }

    @Override
    protected void onEventBus(EventModel messageEvent) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_Back:
                finish();
                break;
            case R.id.bt_apply:
                applyRequest();
                break;
        }
    }

    private void applyRequest() {
        String content = binding.etContent.getText().toString();
        // An empty explanation stops here with a toast, and no request is sent.
        if (TextUtils.isEmpty(content)) {
            showErrorToast(getResources().getString(R.string.please_apply_content));
            return;
        }
        final Map<String, Object> jsonMap = new HashMap<>();
        jsonMap.put("deviceId", deviceId);
        // deviceType is always sent as the fixed value 0.
        jsonMap.put("deviceType", 0);
        jsonMap.put("deviceName", android.os.Build.MANUFACTURER);
        jsonMap.put("deviceModel", android.os.Build.MODEL);
        jsonMap.put("applyExplain", content);
        EasyHttp.post(this)
                .api(E3DConstantUrl.APPLYAUTHDEVICE_URL)
                .json(JsonUtil.obj2json(jsonMap))
                .request(new OnHttpListener<HttpData<EmptyBean>>() {

                    @Override
                    public void onHttpSuccess(HttpData<EmptyBean> result) {
                        // Only code 0 counts as success. For any other code the server's msg is
                        // shown as the error.
                        if (result.getCode() == 0) {
                            showToast(getResources().getString(R.string.commit_success));
                            finish();
                        } else {
                            showErrorToast(result.getMsg());
                        }
                    }

                    @Override
                    public void onHttpFail(Throwable throwable) {
                        showErrorToast(throwable.getMessage());
                    }
                });
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Running initView again after initViewBinding re-attaches both click listeners to the
        // current binding's views. initData is not rerun, so deviceId keeps its value.
        initViewBinding();
        initView();
    }

    public void onResume() {
        super.onResume();
    }
}
