/*
 * Lets the user rename an item that is already activated. It reads a UserDiaphragmBean from the
 * "userDiaphragmBean" intent extra, prefills that bean's name, and on apply posts the bean's id
 * with the trimmed new name. A code 0 reply shows a success toast, refreshes the list through
 * AuthDeviceUtils, and closes the screen. Other codes and transport failures show an error toast
 * and keep the screen open so the user can retry.
 */
package com.e3d.e3dplayer.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.authdevice.AuthDeviceUtils;
import com.e3d.e3dplayer.bean.EmptyBean;
import com.e3d.e3dplayer.bean.UserDiaphragmBean;
import com.e3d.e3dplayer.constant.E3DConstantUrl;
import com.e3d.e3dplayer.databinding.ActivityUpdateDiaphragmBinding;
import com.e3d.e3dplayer.http.model.HttpData;
import com.e3d.e3dplayer.utils.ToastUtil;
import com.hjq.http.EasyHttp;
import com.hjq.http.listener.OnHttpListener;
import com.pelvevik.base.base.BaseActivity;
import com.pelvevik.base.bus.EventModel;
import com.pelvevik.base.utitls.JsonUtil;

import java.util.HashMap;
import java.util.Map;

public class UpdateDiaphragmActivity extends BaseActivity<ActivityUpdateDiaphragmBinding> implements View.OnClickListener {
    /**
     * Set once in initData from the launching intent. requestActivateDiaphragm later reads its id
     * from here.
     */
    private UserDiaphragmBean userDiaphragmBean;

    @Override
    protected void initView() {
        binding.btApply.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The caller must put a UserDiaphragmBean under this key, because initData reads its name
        // right away.
        userDiaphragmBean = (UserDiaphragmBean) getIntent().getSerializableExtra("userDiaphragmBean");
        binding.etDeviceName.setText(userDiaphragmBean.getDeviceName());
    }

    @Override
    protected void onEventBus(EventModel event) {

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public void onClickBack(View view) {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_apply:
                requestActivateDiaphragm();
                break;

            default:
        }
    }

    /**
     * Despite the name, this sends only id and deviceName to the update endpoint. An empty trimmed
     * name stops here before the progress bar is shown, so the bar is never left visible.
     */
    private void requestActivateDiaphragm() {
        String deviceNameString = binding.etDeviceName.getText().toString().trim();
        if (TextUtils.isEmpty(deviceNameString)) {
            ToastUtil.showShortTimeMsg(getString(R.string.please_input_jinyao_name));
            return;
        }
        String hint = getResources().getString(R.string.update_ing);
        showProgressBar(true, hint);

        Map<String, Object> map = new HashMap<>();
        map.put("id", userDiaphragmBean.getId());
        map.put("deviceName", deviceNameString);

        EasyHttp.post(this)
                .api(E3DConstantUrl.UPDATE_AUTHDIAPHRAGM_URL).json(JsonUtil.obj2json(map))
                .request(new OnHttpListener<HttpData<EmptyBean>>() {
                    @Override
                    public void onHttpSuccess(HttpData<EmptyBean> result) {
                        showProgressBar(false);
                        if (result.getCode() == 0) {
                            String hint = getResources().getString(R.string.update_success);
                            showToast(hint);
                            // The list is refreshed only on success, just before the screen
                            // closes.
                            AuthDeviceUtils.refreshDiaphragmList();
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
