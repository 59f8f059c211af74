/*
 * Lets a logged-in user activate an item by entering or scanning a serial number and a device
 * name. The app posts them together with this device's id and model. Tapping the scan icon starts
 * QRCodeScanActivity with request code 109 if camera permission is already granted. Otherwise a
 * hint dialog asks for the permission, and if it is denied a second dialog opens the system
 * permission screen. onActivityResult copies the returned "content" extra into the serial field.
 * On a code 0 reply the list is refreshed and a popup offers to continue to auto calibration.
 * Other codes show the server message in the same popup.
 */
package com.e3d.e3dplayer.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.authdevice.AuthDeviceUtils;
import com.e3d.e3dplayer.bean.EmptyBean;
import com.e3d.e3dplayer.constant.E3DConstantUrl;
import com.e3d.e3dplayer.databinding.ActivityUnAuthDiaphragmBinding;
import com.e3d.e3dplayer.dialog.PermissionApplyHintDialog;
import com.e3d.e3dplayer.dialog.PermissionCloseHintDialog;
import com.e3d.e3dplayer.http.model.HttpData;
import com.e3d.e3dplayer.user.UserUtils;
import com.e3d.e3dplayer.utils.ToastUtil;
import com.hjq.http.EasyHttp;
import com.hjq.http.listener.OnHttpListener;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.pelvevik.base.base.BaseActivity;
import com.pelvevik.base.bus.EventModel;
import com.pelvevik.base.pop2.EasyPopup;
import com.pelvevik.base.utitls.JsonUtil;
import com.pelvevik.base.utitls.SizeUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnAuthDiaphragmActivity extends BaseActivity<ActivityUnAuthDiaphragmBinding> implements View.OnClickListener {

    @Override
    protected void initView() {
        binding.btApply.setOnClickListener(this);
        binding.ivQrcodeSerialSn.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The device id is shown as is. The name field is prefilled with Build.MANUFACTURER and
        // can be edited before it is sent.
        binding.tvDeviceId.setText(AppE3D.deviceId);

        binding.etDeviceName.setText(Build.MANUFACTURER);
    }

    @Override
    protected void onEventBus(EventModel event) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 109 must match the request code passed to both startActivityForResult calls in onClick.
        // The result code is not checked, so any non-null returned intent is read for its
        // "content" extra.
        if (requestCode == 109) {
            if (data != null) {
                String content = data.getStringExtra("content");
                binding.etSerialSn.setText(content);
            }
        }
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

            case R.id.iv_qrcode_serialSn:
                // If the permission is already granted, the scanner opens directly and no dialog
                // is shown.
                boolean hasPermission = XXPermissions.isGranted(this, Permission.CAMERA);
                if (hasPermission) {
                    Intent intent = new Intent(this, QRCodeScanActivity.class);
                    intent.putExtra("type", 1);
                    startActivityForResult(intent, 109);
                } else {
                    String tips = getResources().getString(R.string.scan_camera_permission_hint);
                    PermissionApplyHintDialog permissionCameraDialog = new PermissionApplyHintDialog(this, tips, new PermissionApplyHintDialog.ClickListener() {
                        @Override
                        public void onOKClick(PermissionApplyHintDialog dialog) {
                            XXPermissions.with(UnAuthDiaphragmActivity.this)
                                    // 申请相机权限
                                    .permission(Permission.CAMERA)
                                    .request(new OnPermissionCallback() {
                                        @Override
                                        public void onGranted(List<String> permissions, boolean all) {
                                            // Only CAMERA is requested, so all is true exactly
                                            // when the camera was granted. If it is false, nothing
                                            // is started.
                                            if (all) {
                                                Intent intent = new Intent(UnAuthDiaphragmActivity.this, QRCodeScanActivity.class);
                                                intent.putExtra("type", 1);
                                                startActivityForResult(intent, 109);
                                            }
                                        }

                                        @Override
                                        public void onDenied(List<String> permissions, boolean never) {
                                            // Runs on any denial, and the never flag is not
                                            // consulted. The second dialog's OK button sends the
                                            // user to the app's permission settings through
                                            // XXPermissions.startPermissionActivity.
                                            String tips = getResources().getString(R.string.please_auth_camera_permission);
                                            PermissionCloseHintDialog permissionCameraDialog = new PermissionCloseHintDialog(UnAuthDiaphragmActivity.this, tips, new PermissionCloseHintDialog.ClickListener() {
                                                @Override
                                                public void onOKClick(PermissionCloseHintDialog dialog) {
                                                    XXPermissions.startPermissionActivity(UnAuthDiaphragmActivity.this);
                                                }
                                            });
                                            permissionCameraDialog.show();
                                        }
                                    });
                        }
                    });
                    permissionCameraDialog.show();
                }
                break;

            default:
        }
    }

    /**
     * Checks run in order and stop at the first failure. Not logged in opens the login page and
     * shows a toast. An empty trimmed serial or an empty trimmed name shows a toast. The progress
     * bar is shown only after all checks pass, so no early return leaves it visible. The body
     * holds serialSn, deviceId, deviceName and deviceModel (Build.MODEL).
     */
    private void requestActivateDiaphragm() {
        if (!UserUtils.isLogin()) {
            UserUtils.goLoginPage();
            ToastUtil.showShortTimeMsg(getString(R.string.your_unlogin_please_login));
            return;
        }

        String serialSnString = binding.etSerialSn.getText().toString().trim();
        if (TextUtils.isEmpty(serialSnString)) {
            ToastUtil.showShortTimeMsg(getString(R.string.please_input_serialsn));
            return;
        }

        String deviceNameString = binding.etDeviceName.getText().toString().trim();
        if (TextUtils.isEmpty(deviceNameString)) {
            ToastUtil.showShortTimeMsg(getString(R.string.please_input_jinyao_name));
            return;
        }
        String hint = getResources().getString(R.string.start_activate_ing);
        showProgressBar(true, hint);

        Map<String, Object> map = new HashMap<>();
        map.put("serialSn", serialSnString);
        map.put("deviceId", AppE3D.deviceId);
        map.put("deviceName", deviceNameString);
        map.put("deviceModel", Build.MODEL);

        EasyHttp.post(this)
                .api(E3DConstantUrl.AUTHDIAPHRAGM_URL).json(JsonUtil.obj2json(map))
                .request(new OnHttpListener<HttpData<EmptyBean>>() {
                    @Override
                    public void onHttpSuccess(HttpData<EmptyBean> result) {
                        showProgressBar(false);
                        if (result.getCode() == 0) {
                            // The list is refreshed only on success. A non-zero code passes isOK
                            // false, so the popup's OK button only dismisses it.
                            AuthDeviceUtils.refreshDiaphragmList();
                            showActionOk(true, getString(R.string.diaphragm_action_ok_hint));
                        } else {
                            showActionOk(false, result.getMsg());
                        }
                    }

                    @Override
                    public void onHttpFail(Throwable e) {
                        // On a transport failure the user gets an error toast instead of the
                        // popup.
                        showProgressBar(false);
                        showErrorToast(e.getMessage());
                    }

                });
    }

    /**
     * Builds a new popup on every call and overwrites popupActionOk. The popup is 250dp wide, dims
     * the background to 0.4 black, and closes on an outside tap. Its OK button always dismisses
     * it. Only when isOK is true does it also open AutoCalibrationStartActivity and finish this
     * screen.
     */
    private void showActionOk(boolean isOK,String showhint) {
        popupActionOk = EasyPopup.create()
                //加载布局
                .setContentView(this, R.layout.pop_yiwen)
                // 设置宽度和动画
                .setWidth(SizeUtils.dp2px(this, 250))
                .setAnimationStyle(R.style.BottomPopAnim)
                //设置获取焦点并允许点击外部关闭
                .setFocusAndOutsideEnable(true)
                //设置外面灰色
                .setBackgroundDimEnable(true)
                //设置外面灰色深浅
                .setDimValue(0.4f)
                .setDimColor(Color.BLACK)
                // 创建PopupWindow
                .apply();

        // The popup is shown before the findViewById lookups below, and the hint text is set last.
        popupActionOk.showAtAnchorView(binding.getRoot(), 0,0,0, 0);

        TextView tv_hint = (TextView) popupActionOk.findViewById(R.id.tv_yiwen);
        popupActionOk.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupActionOk.dismiss();
                if (isOK){
                    Intent autoupdateIntent = new Intent(UnAuthDiaphragmActivity.this,AutoCalibrationStartActivity.class);
                    startActivity(autoupdateIntent);
                    finish();
            }
        }
        });
        tv_hint.setText(showhint);
    }
    /**
     * Holds the most recently built popup so the anonymous OK listener can dismiss it.
     */
    private EasyPopup popupActionOk;

}
