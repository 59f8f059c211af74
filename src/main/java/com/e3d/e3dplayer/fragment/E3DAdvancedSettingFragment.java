/*
 * Advanced settings screen with four tappable rows and a switch. The switch stores the
 * "isReadSystemParam" flag and re-runs SDK initialization. onResume re-reads the device config
 * into the shared deviceConfig field, and the display row's popup later edits and saves that same
 * object, so onResume must run before any selection is made. The calibration row checks camera
 * permission, then screen resolution, and only then opens AngleSSE3DActivity. The test row asks
 * for a password before opening TestModeActivity. Back is signalled by a bus post rather than a
 * back-stack pop.
 */
package com.e3d.e3dplayer.fragment;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.activity.AngleSSE3DActivity;
import com.e3d.e3dplayer.activity.TestModeActivity;
import com.e3d.e3dplayer.adapter.E3DSettingSelectPopAdapter;
import com.e3d.e3dplayer.constant.E3DConstant;
import com.e3d.e3dplayer.databinding.FragmentTallSettingBinding;
import com.e3d.e3dplayer.device.E3DDeviceConfig;
import com.e3d.e3dplayer.device.E3DDeviceUtils;
import com.e3d.e3dplayer.dialog.PermissionApplyHintDialog;
import com.e3d.e3dplayer.dialog.PermissionCloseHintDialog;
import com.e3d.e3dplayer.dialog.ShowCheckS24s24ResoluDialog;
import com.e3d.e3dplayer.dialog.ShowTestModeDialog;
import com.e3d.e3dplayer.params.E3DParamsManage;
import com.e3d.e3dplayer.params.ParamConstant;
import com.e3d.e3dplayer.params.ParamModel;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.pelvevik.base.base.BaseFragment;
import com.pelvevik.base.bus.EVENT;
import com.pelvevik.base.bus.Ebus;
import com.pelvevik.base.bus.EventModel;
import com.pelvevik.base.pop.CommonPopupWindow;
import com.pelvevik.base.utitls.LogUtil;
import com.pelvevik.base.utitls.SPUtils;

import java.util.ArrayList;
import java.util.List;

public class E3DAdvancedSettingFragment extends BaseFragment<FragmentTallSettingBinding> implements View.OnClickListener {
    /**
     * Rebuilt on every showSelectGrade call; item clicks dismiss whichever popup is stored here
     * last.
     */
    private CommonPopupWindow popupWindow;
    /**
     * Filled in onResume and mutated in place by popup selections before being written back
     * through E3DDeviceUtils.setDeviceConfig.
     */
    private E3DDeviceConfig deviceConfig;
    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void onEventBus(EventModel event) {

    }

    @Override
    protected void initView(View rootView) {
        binding.llBack.setOnClickListener(this);
        binding.llDisplay.setOnClickListener(this);
        binding.llImmediatelyCalibration.setOnClickListener(this);
        binding.llGotoTest.setOnClickListener(this);

        // The stored value is cast to Boolean; the default is true when the key has never been
        // written, so the switch starts on for a fresh install.
        binding.sbSystemParam.setChecked((Boolean) SPUtils.get(AppE3D.getInstance(), "isReadSystemParam", true));
        binding.sbSystemParam.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean check) {
                // The flag is stored before init3DSDk runs, so anything the init reads from
                // preferences sees the new value.
                SPUtils.put(AppE3D.getInstance(), "isReadSystemParam", check);
                AppE3D.init3DSDk();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on every resume so the label and the deviceConfig field track any config
        // change made on another screen, such as after calibration or test mode.
        deviceConfig = E3DDeviceUtils.getDeviceConfig();//要实时去读取
        // An empty display value shows the "not configured" string instead of a blank label.
        binding.tvDisplay.setText(TextUtils.isEmpty(deviceConfig.getDisplay())? getResources().getString(R.string.param_un_config): deviceConfig.getDisplay());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_back:
                // Leaving this screen posts the "setting" tag on the MAIN_FRAGMENT channel with an
                // empty boolean array; the fragment itself is not removed here.
                Ebus.post(EVENT.MAIN_FRAGMENT, "setting", new boolean[0]);
                break;
            case R.id.ll_display:
                // Names are added in getParamLists order, so a popup position indexes the same
                // entry in paramList.
                List<String> paramList = new ArrayList<>();
                for (ParamModel model : ParamConstant.getParamLists()){
                    paramList.add(model.name);
                }
                // Type 0 makes the selection update the display field. The popup width matches the
                // row's measured width, which is only non-zero once the row has been laid out.
                showSelectGrade(0, paramList, binding.llDisplay, binding.tvDisplay,binding.llDisplay.getMeasuredWidth());
                break;
            case R.id.ll_immediately_calibration:
                checkPermissions();
                break;
            case R.id.ll_goto_test:
                goToTestMode();
                break;
        }
    }

    public void checkPermissions() {
        // Logs the storage permission state. Only the camera permission below decides the flow.
        LogUtil.e("huang=====WRITE_EXTERNAL_STORAGE====="+XXPermissions.isGranted(myActivity,Manifest.permission.WRITE_EXTERNAL_STORAGE));
            // Without camera permission, an explanatory dialog is shown first and the system
            // request happens only when its OK is tapped. With the permission already held, the
            // flow goes straight to the resolution check.
            if (!XXPermissions.isGranted(myActivity, Manifest.permission.CAMERA)) {
                String msg = myActivity.getResources().getString(R.string.jiaozhun_camera_permission_hint);
                new PermissionApplyHintDialog(myActivity, msg, new PermissionApplyHintDialog.ClickListener() {
                    @Override
                    public void onOKClick(PermissionApplyHintDialog dialog) {
                        XXPermissions.with(myActivity)
                                .permission(Manifest.permission.CAMERA)
                                .request(new OnPermissionCallback() {
                                    @Override
                                    public void onGranted(List<String> permissions, boolean allGranted) {
                                        // A partial grant does nothing; the user must tap
                                        // calibrate again.
                                        if (allGranted) {
                                            checkS24S24Resolution();
                                        }
                                    }

                                    @Override
                                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                                        // On any denial, whether or not doNotAskAgain is set, the
                                        // user is offered the app's system permission page instead
                                        // of being asked again.
                                        String msg = getResources().getString(R.string.please_auth_camera_permission);
                                        new PermissionCloseHintDialog(myActivity, msg, new PermissionCloseHintDialog.ClickListener() {
                                            @Override
                                            public void onOKClick(PermissionCloseHintDialog dialog) {
                                                XXPermissions.startPermissionActivity(myActivity);
                                            }
                                        }).show();
                                    }
                                });
                    }
                }).show();
            } else {
                checkS24S24Resolution();
            }
    }

    private void checkS24S24Resolution() {
        // When the check returns true, calibration is not started on this path. The user must come
        // back and tap the calibration row again after changing the resolution.
        if (E3DDeviceUtils.checkS24S24Resolution()) {//分辨率需调整时，引导进入系统显示设置
            new ShowCheckS24s24ResoluDialog(myActivity, new ShowCheckS24s24ResoluDialog.ClickListener() {
                @Override
                public void onOKClick(ShowCheckS24s24ResoluDialog dialog) {
                    Intent display = new Intent("android.settings.DISPLAY_SETTINGS");
                    // Starts the display settings only if some activity can handle the action,
                    // avoiding an ActivityNotFoundException on devices without that screen.
                    if(display.resolveActivity(myActivity.getPackageManager()) != null) {
                        startActivity(display);
                    }
                }

                @Override
                public void onCancelClick(ShowCheckS24s24ResoluDialog dialog) {
                }
            }).show();
        } else {
            // Reached only when camera permission is held and the resolution check returns false.
            Intent intent = new Intent(myActivity, AngleSSE3DActivity.class);
            startActivity(intent);
        }
    }

    private void goToTestMode() {
        new ShowTestModeDialog(myActivity, new ShowTestModeDialog.CommonDialogClickListener() {
            @Override
            public void onOKClick(ShowTestModeDialog dialog, String content) {
                // An empty entry shows a toast and leaves the dialog open for another try.
                if (TextUtils.isEmpty(content)) {
                    showToast(getResources().getString(R.string.password_not_empty));
                    return;
                }
                // Only an exact match with E3DConstant.testPassword opens test mode and closes the
                // dialog. A mismatch shows an error and keeps the dialog open.
                if (E3DConstant.testPassword.equals(content)) {
                    Intent intent = new Intent(myActivity, TestModeActivity.class);
                    startActivity(intent);
                    dialog.dismiss();
                } else {
                    showToast(getResources().getString(R.string.password_error));
                }
            }

            @Override
            public void onCancelClick(ShowTestModeDialog dialog) {

            }
        }).show();
    }

    /**
     * type picks which deviceConfig field a selection writes: 0 is display, 1 is depth map scale,
     * 2 is warping quality. This fragment only passes 0. Any other value still updates the label
     * and saves the unchanged config.
     */
    private void showSelectGrade(int type, List<String> datas, View gradeLl, TextView gradeTv, int width) {
        popupWindow = new CommonPopupWindow.Builder(myActivity)
                .setView(R.layout.pop_select_setting_grage)
                .setWidthAndHeight(width, ViewGroup.LayoutParams.WRAP_CONTENT)
                .setOutsideTouchable(true)
                .setBackGroundLevel(1f)
                .setViewOnclickListener(new CommonPopupWindow.ViewInterface() {
                    @Override
                    public void getChildView(View view, int layoutResId) {
                        RecyclerView rootview = view.findViewById(R.id.recyclerView);
                        E3DSettingSelectPopAdapter selectPopupWindowAdapter = new E3DSettingSelectPopAdapter();
                        rootview.setLayoutManager(new LinearLayoutManager(myActivity));
                        rootview.setAdapter(selectPopupWindowAdapter);
                        // The adapter is given the same datas list the click handler indexes, so a
                        // position maps directly to the chosen string.
                        selectPopupWindowAdapter.setNewInstance(datas);
                        selectPopupWindowAdapter.notifyDataSetChanged();
                        selectPopupWindowAdapter.setOnItemClickListener(new OnItemClickListener() {
                            @Override
                            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                                // Example: tapping the third row yields datas.get(2); that text
                                // becomes the label and, for type 0, the new display value.
                                String data = datas.get(position);
                                gradeTv.setText(data);
                                popupWindow.dismiss();
                                if (type == 1){
                                    deviceConfig.setDepthmap_Scale(data);
                                }else if (type == 2){
                                    deviceConfig.setWarping_Quality(data);
                                }else if (type == 0){
                                    deviceConfig.setDisplay(data);
                                }
                                // The edited config is saved first, and only then does initParam
                                // reload parameters from it, so the new choice is what gets
                                // applied.
                                E3DDeviceUtils.setDeviceConfig(deviceConfig);
                                E3DParamsManage.initParam(AppE3D.getInstance(),false);
                            }
                        });
                    }
                })
                .create();
        // Anchored below the tapped row, which is the same view whose width sized the popup.
        popupWindow.showAsDropDown(gradeLl);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // 故意不保存任何状态
    }
}
