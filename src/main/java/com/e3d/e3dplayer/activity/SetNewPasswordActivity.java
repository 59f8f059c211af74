/*
 * Screen for choosing a new password, using a token handed over in the intent. initData reads the
 * "updatePasswordToken" and "type" extras and closes the screen at once if the token is empty;
 * otherwise it wires the two eye icons and the back and confirm buttons. Confirming checks that
 * both fields are filled and equal. It then posts the password with the token to one of two
 * endpoints chosen by type, and finishes on a zero response code.
 */
package com.e3d.e3dplayer.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.bean.EmptyBean;
import com.e3d.e3dplayer.constant.E3DConstantUrl;
import com.e3d.e3dplayer.databinding.ActivitySetpasswordBinding;
import com.e3d.e3dplayer.http.model.HttpData;
import com.hjq.http.EasyHttp;
import com.hjq.http.listener.OnHttpListener;
import com.hjq.http.request.PostRequest;
import com.pelvevik.base.base.BaseActivity;
import com.pelvevik.base.bus.EventModel;
import com.pelvevik.base.utitls.JsonUtil;

import java.util.HashMap;
import java.util.Map;

public class SetNewPasswordActivity extends BaseActivity<ActivitySetpasswordBinding> implements View.OnClickListener {

    @Override
    protected void initView() {

    }

    /**
     * Visibility flag for the new-password field; hideeye02 does the same for the repeat field.
     * Each starts false, so the first tap on either eye masks that field.
     */
    private boolean hideeye;

    private String updatePasswordToken;

    private boolean hideeye02;
    /**
     * Endpoint chosen in comfirm_update. Because it is a field, it keeps the last value chosen
     * across calls.
     */
    private String url;

    @Override
    protected void initData(Bundle savedInstanceState) {
        updatePasswordToken = getIntent().getStringExtra("updatePasswordToken");
        type = getIntent().getIntExtra("type", 0);
        // Returning right after finish leaves the listeners unset, so nothing on the screen can
        // send a request while it closes.
        if (TextUtils.isEmpty(updatePasswordToken)) {
            showErrorToast(getResources().getString(R.string.auth_error));
            finish();
            return;
        }
        binding.ivEye.setOnClickListener(this);
        binding.ivEye02.setOnClickListener(this);
        binding.llLoginBack.setOnClickListener(this);
        binding.btComfirmUpdate.setOnClickListener(this);
    }

    /**
     * 1 sends the token as forgetToken to the new-password endpoint, and 2 sends it as
     * updatePasswordToken to the update endpoint. The extra defaults to 0.
     */
    private int type;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_eye:

                hideeye = !hideeye;
                if (hideeye) {
                    binding.ivEye.setImageResource(R.mipmap.icon_hide);
                    binding.etNewPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    binding.ivEye.setImageResource(R.mipmap.icon_eye);
                    binding.etNewPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }


                break;

            case R.id.iv_eye_02:
                hideeye02 = !hideeye02;
                if (hideeye02) {
                    binding.ivEye02.setImageResource(R.mipmap.icon_hide);
                    binding.etAgainPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    binding.ivEye02.setImageResource(R.mipmap.icon_eye);
                    binding.etAgainPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }

                break;
            case R.id.ll_loginBack:
                finish();
                break;

            case R.id.bt_comfirm_update:
                comfirm_update();
                break;

        }

    }

    /**
     * Checks run in the order new, repeat, then equality. Equality uses String.equals and is
     * case-sensitive, so "Abc1" and "abc1" are rejected as differing.
     */
    private void comfirm_update() {
        String newPassword = binding.etNewPassword.getText().toString();
        String againPassword = binding.etAgainPassword.getText().toString();
        if (TextUtils.isEmpty(newPassword)) {
            showErrorToast(getResources().getString(R.string.please_input_new_password));
            return;
        }
        if (TextUtils.isEmpty(againPassword)) {
            showErrorToast(getResources().getString(R.string.please_input_again_password));
            return;
        }
        if (!againPassword.equals(newPassword)) {
            showErrorToast(getResources().getString(R.string.entered_passwords_differ));
            return;
        }

        Map<String, Object> stringMap = new HashMap<>();
        stringMap.put("newPassword", newPassword);
        // For a type other than 1 or 2, only newPassword is sent, and url keeps whatever it held
        // before, which is null on the first call.
        if (type == 1) {
            stringMap.put("forgetToken", updatePasswordToken);
            url = E3DConstantUrl.NEWPASSWORD_URL;
        } else if (type == 2) {
            stringMap.put("updatePasswordToken", updatePasswordToken);
            url = E3DConstantUrl.UPDATEPASSWORD_URL;
        }
        String api = url;
        String objToJsonStr = JsonUtil.obj2json(stringMap);
        PostRequest requestApi = EasyHttp.post(this)
                .api(api)
                .json(objToJsonStr);
        requestApi.request(new OnHttpListener<HttpData<EmptyBean>>() {
            @Override
            public void onHttpSuccess(HttpData<EmptyBean> httpData) {
                showProgressBar(false);
                int code = httpData.getCode();
                // Code 0 means the change was accepted and the screen closes. Otherwise the server
                // message is shown and the fields stay for a retry.
                if (code == 0) {
                    showToast(getResources().getString(R.string.update_success));
                    finish();
                } else {
                    showErrorToast(httpData.getMsg());

                }

            }

            @Override
            public void onHttpFail(Throwable throwable) {
                // Transport or parse failures show the exception message and keep the screen open.
                showProgressBar(false);
                showErrorToast(throwable.getMessage());
            }
        });


    }


    @Override
    protected void onEventBus(EventModel model) {

    }

    @Override
    public void onResume() {
        super.onResume();
    }




}
