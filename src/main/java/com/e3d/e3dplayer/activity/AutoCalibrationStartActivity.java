/*
 * Entry page for camera-based calibration. The start button checks camera permission and then the
 * display resolution before opening UnityPlayerActivity. Without the permission, a hint dialog
 * comes first, and its OK asks for CAMERA through XXPermissions. A full grant continues to the
 * resolution check, and a denial shows a second dialog whose OK opens the app's permission
 * settings. When E3DDeviceUtils.checkS24S24Resolution returns true, a dialog offers the system
 * display settings and calibration does not start. The tutorial button opens
 * CalibrationTutorialsActivity.
 */
package com.e3d.e3dplayer.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.databinding.ActivityAutoCalitionStartBinding;
import com.e3d.e3dplayer.device.E3DDeviceUtils;
import com.e3d.e3dplayer.dialog.PermissionApplyHintDialog;
import com.e3d.e3dplayer.dialog.PermissionCloseHintDialog;
import com.e3d.e3dplayer.dialog.ShowCheckS24s24ResoluDialog;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.pelvevik.base.base.BaseActivity;
import com.pelvevik.base.bus.EventModel;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

/**
 * 内置相机校准，第一个页面
 */
public class AutoCalibrationStartActivity extends BaseActivity<ActivityAutoCalitionStartBinding> implements View.OnClickListener {

    @Override
    protected void initView() {
        binding.btStart.setOnClickListener(this);
        binding.llLoginBack.setOnClickListener(this);
        binding.btJiaocheng.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void onEventBus(EventModel messageEvent) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebinding and then calling initView re-attaches the three click listeners to the current
        // binding's views after a configuration change.
        initViewBinding();
        initView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_loginBack:
                finish();
                break;
            case R.id.bt_start:
                checkCAMERAGoUnityPlayerActivity();
                break;
            case R.id.bt_jiaocheng:
                startActivity(new Intent(this, CalibrationTutorialsActivity.class));
                break;
        }
    }

    public void checkCAMERAGoUnityPlayerActivity() {
        // If the permission is already granted, both permission dialogs are skipped and the flow
        // goes straight to the resolution check.
        boolean CAMERAGranted = XXPermissions.isGranted(this, Permission.CAMERA);
        if (CAMERAGranted) {
            checkS24S24Resolution();
            return;
        }
        String message = getResources().getString(R.string.jiaozhun_camera_permission_hint);
        new PermissionApplyHintDialog(AutoCalibrationStartActivity.this, message, new PermissionApplyHintDialog.ClickListener() {
            @Override
            public void onOKClick(PermissionApplyHintDialog dialog) {
                //权限申请
                XXPermissions.with(AutoCalibrationStartActivity.this)
                        .permission(Permission.CAMERA)
                        .request(new OnPermissionCallback() {

                            @Override
                            public void onGranted(List<String> permissions, boolean allGranted) {
                                // A partial grant does nothing more, and the user must press start
                                // again.
                                if (allGranted) {
                                    checkS24S24Resolution();
                                }
                            }

                            @Override
                            public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                                // This runs on any denial, whether or not doNotAskAgain is set.
                                // The dialog's OK sends the user to the permission settings page.
                                String message = getResources().getString(R.string.please_auth_camera_permission);
                                new PermissionCloseHintDialog(AutoCalibrationStartActivity.this, message, new PermissionCloseHintDialog.ClickListener() {
                                    @Override
                                    public void onOKClick(PermissionCloseHintDialog dialog) {
                                        //权限重定向
                                        XXPermissions.startPermissionActivity(AutoCalibrationStartActivity.this);
                                    }
                                }).show();
                            }
                        });
            }
        }).show();
    }

    private void checkS24S24Resolution() {
        boolean checkS24S24Resolution = E3DDeviceUtils.checkS24S24Resolution();
        // A true result blocks calibration. The dialog's OK opens display settings and cancel only
        // closes it, so nothing starts until start is pressed again.
        if (checkS24S24Resolution) {
            new ShowCheckS24s24ResoluDialog(AutoCalibrationStartActivity.this, new ShowCheckS24s24ResoluDialog.ClickListener() {
                @Override
                public void onOKClick(ShowCheckS24s24ResoluDialog dialog) {
                    Intent resolutionIntent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
                    // Starts the settings screen only if some activity resolves the intent, which
                    // avoids ActivityNotFoundException. If none does, the tap does nothing.
                    if (resolutionIntent.resolveActivity(getPackageManager()) != null){
                        startActivity(resolutionIntent);
                    }
                }

                @Override
                public void onCancelClick(ShowCheckS24s24ResoluDialog dialog) {

                }
            }).show();
        } else {
            // 使用摄像头校验
            startActivity(new Intent(this, UnityPlayerActivity.class));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
