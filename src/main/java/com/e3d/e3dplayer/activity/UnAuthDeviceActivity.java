/*
 * Shows the id of a device that is not yet authorized, asks the server for the status of its
 * authorization application, and offers three exits: back, apply, or activate. initData posts the
 * device id as a JSON body. A reply with code 0 stores the returned bean in deviceInfoBean, and
 * status 0 switches the label to the in-progress text. onClick reads that same field, so its
 * status check only has an effect after the reply has arrived. Both forward buttons start the next
 * screen and then finish this one.
 */
package com.e3d.e3dplayer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.bean.ApplyInfoBean;
import com.e3d.e3dplayer.constant.E3DConstantUrl;
import com.e3d.e3dplayer.databinding.ActivityUnAuthBinding;
import com.e3d.e3dplayer.http.model.HttpData;
import com.hjq.http.EasyHttp;
import com.hjq.http.listener.OnHttpListener;
import com.pelvevik.base.base.BaseActivity;
import com.pelvevik.base.bus.EventModel;
import com.pelvevik.base.utitls.JsonUtil;

import java.util.HashMap;
import java.util.Map;

public class UnAuthDeviceActivity extends BaseActivity<ActivityUnAuthBinding> implements View.OnClickListener {
    /**
     * Null until a reply with code 0 carries data. It stays null if the reply has another code or
     * the request fails.
     */
    private ApplyInfoBean deviceInfoBean;

    @Override
    protected void initView() {
        binding.btBack.setOnClickListener(this);
        binding.btApply.setOnClickListener(this);
        binding.tvUseActivate.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The label is the localized device-id string, a colon, then AppE3D.deviceId, for example
        // "Device ID:abc123".
        binding.tvDeviceId.setText(getString(R.string.device_id)+":"+AppE3D.deviceId);

        Map<String, Object> map = new HashMap<>();
        map.put("deviceId", AppE3D.deviceId);
        EasyHttp.post(this)
                .api(E3DConstantUrl.GETAPPLYAUTHSTATUS_URL)
                .json(JsonUtil.obj2json(map))
                .request(new OnHttpListener<HttpData<ApplyInfoBean>>() {
                    @Override
                    public void onHttpSuccess(HttpData<ApplyInfoBean> result) {
                        showProgressBar(false);
                        if (result.getCode() == 0) {
                            deviceInfoBean = result.getData();
                            // Only status 0 changes the label. Any other status, or a null
                            // payload, leaves the text from the layout.
                            if (deviceInfoBean != null && deviceInfoBean.getStatus() == 0) {
                                binding.tvApplyStatus.setText(getString(R.string.apply_ing));
                            }
                        }
                    }

                    @Override
                    public void onHttpFail(Throwable e) {

                    }
                });

    }

    @Override
    protected void onEventBus(EventModel event) {

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_back:
                finish();
                break;

            case R.id.bt_apply:
                // The label is updated only if status 0 was already received. The navigation below
                // runs in every case.
                if (deviceInfoBean != null && deviceInfoBean.getStatus() == 0) {
                    binding.tvApplyStatus.setText(getString(R.string.apply_ing));
                }

                Intent applyE3DIntent =new Intent(this,ApplyE3DActivity.class);
                startActivity(applyE3DIntent);
                finish();
                break;

            case R.id.tv_use_activate:
                Intent intent = new Intent(this,UnAuthDiaphragmActivity.class);
                startActivity(intent);
                finish();
                break;
            default:
        }
    }
}
