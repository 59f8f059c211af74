/*
 * Registration screen that collects a nickname, a phone or email account, a verification code, a
 * password, and an optional invite code and device serial, then posts them as JSON to the register
 * endpoint. initView wires the click listeners, builds the agreement text with two clickable
 * spans, and shows the permit row only in permit model. initData fetches the device id
 * asynchronously for later use by register. The send-code button posts the account to the
 * verification endpoint and starts a countdown on success. The serial field can be filled by
 * scanning, with the result coming back through onActivityResult under request code 109. A
 * successful registration shows a toast and finishes the screen.
 */
package com.e3d.e3dplayer.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.authdevice.AuthDeviceUtils;
import com.e3d.e3dplayer.bean.EmptyBean;
import com.e3d.e3dplayer.constant.E3DConstantUrl;
import com.e3d.e3dplayer.databinding.ActivityRegisterBinding;
import com.e3d.e3dplayer.http.model.HttpData;
import com.e3d.e3dplayer.utils.CountDownTimerUtils;
import com.hjq.http.EasyHttp;
import com.hjq.http.listener.OnHttpListener;
import com.hjq.http.request.PostRequest;
import com.pelvevik.base.base.BaseActivity;
import com.pelvevik.base.bus.EventModel;
import com.pelvevik.base.utitls.JsonUtil;
import com.ixlavio.qasload.IDeviceSn;
import com.ixlavio.qasload.QasDeviceSnUtils;

import java.util.HashMap;
import java.util.Map;

public class RegisterE3DActivity extends BaseActivity<ActivityRegisterBinding> implements View.OnClickListener {

    /**
     * Password visibility flag. It starts false, so the first press of the eye icon masks the
     * password.
     */
    private boolean hide;

    @Override
    protected void initView() {
        initProtol();
        initListener();
        setPermitView();

    }

    private void setPermitView() {
        // Both branches set the visibility, so rerunning initView after a configuration change
        // always matches the current mode.
        if (AuthDeviceUtils.isPermitModel()) {
            binding.llPermit.setVisibility(View.VISIBLE);
        }else {
            binding.llPermit.setVisibility(View.GONE);

        }
    }

    private void initListener() {
        binding.ivEye.setOnClickListener(this);
        binding.llLoginBack.setOnClickListener(this);
        binding.btRegister.setOnClickListener(this);
        binding.rlLogin.setOnClickListener(this);
        binding.btSendVcode.setOnClickListener(this);
        binding.ivQrcodeSerialSn.setOnClickListener(this);
    }

    /**
     * Span offsets come from the same four pieces that were concatenated, in the same order, so
     * each span covers exactly one label plus its trailing space. With piece lengths 5, 7, 4 and
     * 8, the agreement span is [5, 12) and the privacy span is [16, 24).
     */
    private void initProtol() {
        String agreementText = getResources().getString(R.string.user_agreement) + " ";
        String privacyText = getResources().getString(R.string.privacy_policy) + " ";
        String readPrefix = getResources().getString(R.string.tip1) + " ";
        String agreeText = getResources().getString(R.string.tips2) + " ";
        String content1 = readPrefix + agreementText + agreeText + privacyText;

        SpannableString spannableString = new SpannableString(content1);

        ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void onClick(View widget) {

                Intent intent1 = new Intent(RegisterE3DActivity.this, ProtocolWebActivity.class);
                // Type 1 opens the user agreement page; the privacy span below passes 0 instead.
                intent1.putExtra("type", 1);
                startActivity(intent1);


            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Draws the link in the theme colour without the default underline.
                ds.setColor(getColor(R.color.themeColor));
                ds.setUnderlineText(false);
            }
        };

        spannableString.setSpan(clickableSpan, readPrefix.length(), readPrefix.length() + agreementText.length()
                , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        ClickableSpan clickableSpan2 = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                Intent intent2 = new Intent(RegisterE3DActivity.this, ProtocolWebActivity.class);
                intent2.putExtra("type", 0);
                startActivity(intent2);

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getColor(R.color.themeColor));
                ds.setUnderlineText(false);
            }
        };


        // Without LinkMovementMethod the ClickableSpans would still render, but taps on them would
        // not reach onClick.
        binding.tvProtocol.setMovementMethod(LinkMovementMethod.getInstance());
        spannableString.setSpan(clickableSpan2, readPrefix.length() + agreementText.length() + agreeText.length()
                , readPrefix.length() + agreementText.length() + agreeText.length() + privacyText.length()
                , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        binding.tvProtocol.setText(spannableString);
    }


    /**
     * Calls initViewBinding and then initView so listeners, spans and the permit row are set again
     * on the resulting binding. initData is not rerun, so deviceId is kept.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initViewBinding();
        initView();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // Scan type 1 makes the scanner accept any non-empty text. Request code 109 is matched
            // in onActivityResult.
            case R.id.iv_qrcode_serialSn:
                intent = new Intent(this, QRCodeScanActivity.class);
                intent.putExtra("type", 1);
                startActivityForResult(intent, 109);
                break;
            case R.id.ll_loginBack:
                finish();
                break;

            case R.id.bt_register:
                register();
                break;

            case R.id.iv_eye:
                // Each press flips the flag: true masks the password with the hide icon, and false
                // shows it with the eye icon.
                hide = !hide;
                if (hide) {
                    binding.ivEye.setImageResource(R.mipmap.icon_hide);
                    binding.etLoginPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    binding.ivEye.setImageResource(R.mipmap.icon_eye);
                    binding.etLoginPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                break;

            case R.id.rl_login:
                // Tapping the background closes the soft keyboard, using the password field's
                // window token.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(binding.etLoginPassword.getWindowToken(), 0);
                break;

            case R.id.bt_send_vcode:
                sendVCode();

                break;

            default:
                break;
        }
    }


    /**
     * Device serial from QasDeviceSnUtils. It stays null until the callback in initData runs, and
     * register sends whatever value it holds at that moment.
     */
    private String deviceId;

    @Override
    protected void initData(Bundle savedInstanceState) {
        QasDeviceSnUtils.getDeviceSerial(this, new IDeviceSn() {
            @Override
            public void onResult(String deviceid) {
                deviceId = deviceid;
            }
        });

    }

    /**
     * Fields are checked in the order nickname, account, code, password, then agreement checkbox,
     * and only the first failure is shown. The invite code and serial may be empty.
     */
    private void register() {
        String registerUserName = binding.etNick.getText().toString();
        String registerReason = binding.etLoginUserName.getText().toString();
        String registerVCode = binding.etVcode.getText().toString();
        String registerPassword = binding.etLoginPassword.getText().toString();
        String inviteCode = binding.etInvitationCode.getText().toString();
        String serialSn = binding.etSerialSn.getText().toString();


        if (TextUtils.isEmpty(registerUserName)) {
            showErrorToast(getResources().getString(R.string.please_input_nickname));
            return;
        }
        if (TextUtils.isEmpty(registerReason)) {
            showErrorToast(getResources().getString(R.string.please_input_mobile_email));
            return;
        }
        if (TextUtils.isEmpty(registerVCode)) {
            showErrorToast(getResources().getString(R.string.please_input_vcode));
            return;
        }
        if (TextUtils.isEmpty(registerPassword)) {
            showErrorToast(getResources().getString(R.string.please_input_password));
            return;
        }
        if (!binding.ckProtol.isChecked()) {
            showErrorToast(getResources().getString(R.string.please_agree_protocol));
            return;
        }

        Map<String, Object> stringMap = new HashMap<>();
        stringMap.put("registerUserName", registerUserName);
        stringMap.put("registerReason", registerReason);
        stringMap.put("registerVCode", registerVCode);
        stringMap.put("registerPassword", registerPassword);
        stringMap.put("inviteCode", inviteCode);
        if (registerReason.contains("@")) {
            stringMap.put("registerType", 2);
        } else {
            stringMap.put("registerType", 1);

        }
        // Device details are attached only when a serial was entered or scanned. An empty serial
        // registers the account alone, with no deviceId, name or model.
        if (!TextUtils.isEmpty(serialSn)) {
            stringMap.put("serialSn", serialSn);
            stringMap.put("deviceId", deviceId);
            stringMap.put("deviceName", Build.MANUFACTURER);
            stringMap.put("deviceModel", Build.MODEL);

        }
        String api = E3DConstantUrl.REGISTERDIAPHRAGM_URL;
        // The map is serialised to a JSON body and posted; the response is parsed as HttpData
        // wrapping an EmptyBean, so only code and msg are used.
        String objToJsonStr = JsonUtil.obj2json(stringMap);
        PostRequest requestApi = EasyHttp.post(this)
                .api(api)
                .json(objToJsonStr);
        requestApi.request(new OnHttpListener<HttpData<EmptyBean>>() {
            @Override
            public void onHttpSuccess(HttpData<EmptyBean> httpData) {
                showProgressBar(false);
                int code = httpData.getCode();
                // Code 0 is success and closes the screen. Any other code shows the server's
                // message and keeps the form filled for another try.
                if (code == 0) {
                    showToast(getResources().getString(R.string.register_success));
                    finish();

                } else {
                    showErrorToast(httpData.getMsg());

                }

            }

            @Override
            public void onHttpFail(Throwable throwable) {
                showProgressBar(false);
                showErrorToast(throwable.getMessage());
            }
        });


    }

    /**
     * Only the account field is needed. vcodeType is 2 when the account contains "@" and 3
     * otherwise, a different numbering from registerType in register.
     */
    private void sendVCode(){
        String registerReason = binding.etLoginUserName.getText().toString();

        if (TextUtils.isEmpty(registerReason)) {
            showErrorToast(getResources().getString(R.string.please_input_mobile_email));
            return;
        }
        Map<String, Object> stringMap = new HashMap<>();
        stringMap.put("sendAccount", registerReason);
        if (registerReason.contains("@")) {
            stringMap.put("vcodeType", 2);
        } else {
            stringMap.put("vcodeType", 3);

        }
        // The progress bar shown here is hidden in both callbacks below, on success and on
        // failure.
        showProgressBar(true, getResources().getString(R.string.loading));
        String api = E3DConstantUrl.SENDVCODE_URL;
        String objToJsonStr = JsonUtil.obj2json(stringMap);
        PostRequest requestApi = EasyHttp.post(this)
                .api(api)
                .json(objToJsonStr);
        requestApi.request(new OnHttpListener<HttpData<EmptyBean>>() {
            @Override
            public void onHttpSuccess(HttpData<EmptyBean> httpData) {
                showProgressBar(false);
                int code = httpData.getCode();
                if (code == 0) {
                    // The countdown is tied to the send button with a 60000 ms span and a 1000 ms
                    // interval. It starts only after the server accepts the request, so a failed
                    // send leaves the button as it was.
                    CountDownTimerUtils countDownTimerUtils = new CountDownTimerUtils(getApplicationContext(), binding.btSendVcode, 60000, 1000);
                    countDownTimerUtils.start();
                } else {
                    showErrorToast(httpData.getMsg());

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
    protected void onEventBus(EventModel model) {

    }


    /**
     * Request 109 is the serial scan started from onClick, and resultCode is not checked. data is
     * null when the scanner closes without setting a result, for example via its back button, and
     * the field is then left unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 109:
                if (data != null) {
                    String content = data.getStringExtra("content");
                    binding.etSerialSn.setText(content);
                }
                break;

        }
    }


    @Override
    public void onResume() {
        super.onResume();

    }




}
