/*
 * Settings screen for the 3D player: it shows the device model, serial, app version, 3D engine and
 * calibration state, authorization and grating-board status, and lets the user run app updates,
 * calibration, 2D-to-3D algorithm selection and authorization requests. initView wires the clicks,
 * initData wires the switches and the authorization row, and onResume rebuilds every status view
 * from the AppE3D statics and the util classes. EventBus handlers on the main thread re-run single
 * parts of that refresh when the app reports init, authorization, parameter, update or user
 * changes. The deviceConfig field read in onResume is the object the auto-start switch later
 * changes and saves.
 */
package com.e3d.e3dplayer.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.activity.AboutUsActivity;
import com.e3d.e3dplayer.activity.ApplyE3DActivity;
import com.e3d.e3dplayer.activity.AutoCalibrationE3DActivity;
import com.e3d.e3dplayer.activity.AutoCalibrationStartActivity;
import com.e3d.e3dplayer.activity.DiaphragmManageActivity;
import com.e3d.e3dplayer.adapter.E3DSettingSelectPopAdapter;
import com.e3d.e3dplayer.appupdate.AppUpdateUtils;
import com.e3d.e3dplayer.authdevice.AuthDeviceUtils;
import com.e3d.e3dplayer.bean.E3DAuthDeviceInfoBean;
import com.e3d.e3dplayer.constant.E3DConstant;
import com.e3d.e3dplayer.databinding.FragmentSettingBinding;
import com.e3d.e3dplayer.device.E3DDeviceConfig;
import com.e3d.e3dplayer.device.E3DDeviceUtils;
import com.e3d.e3dplayer.device.YeJingGuangShanUtils;
import com.e3d.e3dplayer.dialog.ShowGoToJiaoZhun;
import com.e3d.e3dplayer.dialog.ShowImportPasswrodDialog;
import com.e3d.e3dplayer.event.AuthDeviceIDRefreshEvent;
import com.e3d.e3dplayer.event.Init2to3Event;
import com.e3d.e3dplayer.event.RefreshParamsEvent;
import com.e3d.e3dplayer.event.UpdateAppEvent;
import com.e3d.e3dplayer.event.UserInfoRefreshEvent;
import com.e3d.e3dplayer.user.UserUtils;
import com.e3d.e3dplayer.utils.DataUtils;
import com.e3d.e3dplayer.utils.ToastUtil;
import com.pelvevik.base.base.BaseFragment;
import com.pelvevik.base.bus.EVENT;
import com.pelvevik.base.bus.Ebus;
import com.pelvevik.base.bus.EventModel;
import com.pelvevik.base.pop.CommonPopupWindow;
import com.pelvevik.base.utitls.LogUtil;
import com.pelvevik.base.utitls.SPUtils;
import com.ixlavio.qasload.IDeviceSn;
import com.ixlavio.qasload.Qas3DEngineSDK;
import com.ixlavio.qasload.QasDeviceSnUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * e3d相关配置
 */
public class E3DSettingFragment extends BaseFragment<FragmentSettingBinding> implements View.OnClickListener {
    /**
     * Loaded fresh in setSDKParam on every resume; the auto-start switch listener changes this
     * same object and saves it back, so the switch only works once onResume has run at least once.
     */
    private E3DDeviceConfig deviceConfig;
    /**
     * Filled by the serial-number callback in setSDKParam.
     */
    private String deviceId;
    /**
     * True from update event types 1 and 2 until type 3 or 4 arrives; while true the update icon
     * is hidden and a click on it starts no new version check.
     */
    private boolean isUpdate = false;
    /**
     * Kept as a field so the item-click callback built inside showSelectGrade can dismiss the
     * popup that create() returned.
     */
    private CommonPopupWindow popupWindow;

    @Override
    protected void initView(View mRootView) {
        // All these views share this fragment's onClick, which picks the action by view id.
        binding.ivGotall.setOnClickListener(this);
        binding.tvParam.setOnClickListener(this);
        binding.ivUpdateIcon.setOnClickListener(this);
        binding.ivApplyIcon.setOnClickListener(this);
        binding.ivCut2to3.setOnClickListener(this);
        binding.ivJiaozhun.setOnClickListener(this);
        binding.llUnpermit.setOnClickListener(this);
        binding.llAboutUs.setOnClickListener(this);
        String model = Build.MODEL;
        binding.tvDeviceModel.setText(model);

        //液晶光栅
        //判断该设备是否有液晶光栅控制
        if (YeJingGuangShanUtils.isLiquidCrystalGrating()) {
            // The liquid-crystal grating row is shown only on devices that report this hardware;
            // setYejinggsStatus checks the same condition before reading or driving the switch.
            binding.llYejinggsStatus.setVisibility(View.VISIBLE);
        } else {
            binding.llYejinggsStatus.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Every change of the auto-start switch is written straight to the stored device config.
        // The setChecked call in setSDKParam fires this listener too whenever it changes the
        // state, and saves the value it just read.
        binding.sbOpenStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                deviceConfig.setOpenStart(b);
                E3DDeviceUtils.setDeviceConfig(deviceConfig);
            }
        });

        //液晶光栅
        binding.sbYejinggs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // control reports whether the hardware accepted the new state; on failure the
                // switch is put back to its old position.
                boolean control = YeJingGuangShanUtils.control(myActivity, b);
                if (control) {
                    LogUtil.e("dev===========液晶光栅控制成功: " + (b ? "开启" : "关闭"));
                } else {
                    LogUtil.e("dev===========液晶光栅控制失败: " + (b ? "开启" : "关闭"));
                    //控制失败时恢复开关状态，不触发监听
                    binding.sbYejinggs.setOnCheckedChangeListener(null);
                    binding.sbYejinggs.setChecked(!b);
                    binding.sbYejinggs.setOnCheckedChangeListener(this);
                }
            }
        });

        //授权id信息
        if (AuthDeviceUtils.isPermitDeviceIdModel() && AuthDeviceUtils.hasDeviceId()) {
            // The row is shown only when the device-id authorization mode is active and an id
            // exists; otherwise it stays hidden and the text is not filled.
            binding.llAuthStatus.setVisibility(View.VISIBLE);
            setDeviceAuthInfo();
        } else {
            binding.llAuthStatus.setVisibility(View.GONE);
        }
    }

    /**
     * 显示设备授权信息
     */
    private void setDeviceAuthInfo() {
        // Picks one of three texts by expire type: 0 is permanent, 1 is limited to a time, and any
        // other value is unauthorized. The apply icon is shown only when authorization is missing
        // or has expired. A null bean leaves the views unchanged.
        E3DAuthDeviceInfoBean deviceInfo = AuthDeviceUtils.getAuthDeviceIdInfo();
        if (deviceInfo != null) {
            if (deviceInfo.getExpireType() == 0) { //永久授权
                binding.tvAuthStatus.setText(getResources().getString(R.string.perpetual_authorization) + "   ");
                binding.ivApplyIcon.setVisibility(View.GONE);
            } else {
                if (deviceInfo.getExpireType() == 1) {
                    //授权使用时间
                    String expireTime = deviceInfo.getExpireTime();
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    // If the expire string is null or does not parse, time stays 0, which is never
                    // in the future, so the case is shown as expired with the apply icon. Example:
                    // an expiry 90 minutes ahead gives a difference of 5,400,000 ms, and
                    // DataUtils.getTimeStr formats that for the remaining-time text.
                    long time = 0;
                    try {
                        time = simpleDateFormat.parse(expireTime).getTime();
                    } catch (Exception e) {
                    }
                    //判断是否过期
                    if (time > System.currentTimeMillis()) {
                        String diffTime = DataUtils.getTimeStr(time - System.currentTimeMillis());
                        binding.tvAuthStatus.setText(getResources().getString(R.string.yet_auth_shengyu_time) + ":" + diffTime);
                        binding.ivApplyIcon.setVisibility(View.GONE);
                    } else {
                        binding.tvAuthStatus.setText(getResources().getString(R.string.yet_expire) + "," + getResources().getString(R.string.click_apply_auth));
                        binding.ivApplyIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    // For the unauthorized case the trial time shown is whatever
                    // DataUtils.getTimeStr makes of zero milliseconds.
                    String timeStr = DataUtils.getTimeStr(0);
                    binding.tvAuthStatus.setText(getResources().getString(R.string.un_authorization) + "," + getResources().getString(R.string.click_apply_auth) + "\n" + getResources().getString(R.string.test_expire_time) + ":" + timeStr);
                    binding.ivApplyIcon.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Posted when the 2D-to-3D engine init state changes; it redraws the algorithm type and status
     * from AppE3D.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Init2to3Event event) {
        setInit2to3Status();
    }

    /**
     * 设置2维转3维当前的状态
     */
    private void setInit2to3Status() {
        // The row is made visible on every call, so after the first resume it always shows the
        // current AppE3D.init2to3Type and init2to3Status on two lines.
        binding.llInit2to3.setVisibility(View.VISIBLE);
        String yuansuanfangshi = getResources().getString(R.string.yuansuanfangshi) + ":" + AppE3D.init2to3Type;
        String status = getResources().getString(R.string.status) + ":" + AppE3D.init2to3Status;
        binding.tvInit2to3Status.setText(yuansuanfangshi + "\n" + status);
    }


    //授权ID信息发生变化
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AuthDeviceIDRefreshEvent event) {
        // Redraws only the authorization text and apply icon; the row's visibility set in initData
        // is left as it is.
        setDeviceAuthInfo();
    }

    //参数发生变化，刷新界面
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RefreshParamsEvent event) {
        // Calls onResume directly so that every status section (engine, config, grating board,
        // liquid crystal) is rebuilt, not just the parameters.
        onResume();
    }


    //升级通知结果及进度百分比
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UpdateAppEvent event) {
        // Types 1 and 2 mark an update in progress: 1 shows the updating text, 2 shows progress,
        // e.g. percent 40 gives the progress label followed by ":40%". Types 3 (installing) and 4
        // (download error) clear the flag. Any other type changes no text or flag, but the icon
        // visibility below is still re-applied.
        if (event.getType() == 1) {
            isUpdate = true;
            binding.tvAppVersion.setText(getText(R.string.update_ing));
        }
        if (event.getType() == 2) {
            isUpdate = true;
            binding.tvAppVersion.setText(getString(R.string.download_jindu) + ":" + event.getPercent() + "%");
        }
        if (event.getType() == 3) {
            isUpdate = false;
            binding.tvAppVersion.setText(getString(R.string.install_ing));
        }
        if (event.getType() == 4) {
            isUpdate = false;
            binding.tvAppVersion.setText(getString(R.string.downing_error_again));
        }
        // The update icon is hidden while an update runs, so the user cannot start a second check
        // from this screen.
        binding.ivUpdateIcon.setVisibility(isUpdate ? View.GONE : View.VISIBLE);
    }

    /**
     * 用户信息发生变化，刷新光栅板状态
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserInfoRefreshEvent event) {
        // Grating-board permission depends on the logged-in user, so it is re-evaluated whenever
        // user info changes.
        setDevcieDiaphragm();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Everything shown here is rebuilt on each resume, because other screens (calibration,
        // authorization, login) can change it while this fragment is in the background.
        setInit2to3Status();
        setSDKParam();
        setDevcieDiaphragm();
        setYejinggsStatus();
    }

    /**
     * 设置当前设备是否开启光栅板模式
     */
    private void setDevcieDiaphragm() {
        // With permission, the permit row is shown and the clickable unpermit row is hidden.
        // Without it, the unpermit row shows the activation state: 0 is not activated (red), 1 is
        // activated and shows the user's board device name, and 2 is activated but no board is
        // selected (warning colour). Any other value leaves the previous text.
        if (AuthDeviceUtils.isPermit()) { //账号有光栅板权限
            binding.llPermit.setVisibility(View.VISIBLE);
            binding.llUnpermit.setVisibility(View.GONE);
        } else {
            binding.llPermit.setVisibility(View.GONE);
            binding.llUnpermit.setVisibility(View.VISIBLE);
            if (AuthDeviceUtils.getAuthDiaphragmStatus() == 0) { //未激活光栅板
                binding.tvActivate.setText(getResources().getString(R.string.un_activate));
                binding.tvActivate.setTextColor(getResources().getColor(R.color.red_color));
            } else if (AuthDeviceUtils.getAuthDiaphragmStatus() == 1) { //已经激活光栅板
                binding.tvActivate.setText(UserUtils.getUserInfo().getUserDiaphragmBean().getDeviceName());
                binding.tvActivate.setTextColor(getResources().getColor(R.color.text_main));
            } else if (AuthDeviceUtils.getAuthDiaphragmStatus() == 2) { //未选择需要激活光栅板
                binding.tvActivate.setText(getResources().getString(R.string.un_select_activate));
                binding.tvActivate.setTextColor(getResources().getColor(R.color.warring_color));
            }
        }
    }

    /**
     * 获取当前设备液晶光栅状态
     */
    private void setYejinggsStatus() {
        // The switch is set from the hardware state with its listener detached, so showing the
        // current state does not send a control command. A new listener with the same
        // undo-on-failure logic is then attached. If reading the state throws, the error is logged
        // and the switch keeps its earlier state and listener.
        if (YeJingGuangShanUtils.isLiquidCrystalGrating()) {
            try {
                boolean open = YeJingGuangShanUtils.isOpen();
                binding.sbYejinggs.setOnCheckedChangeListener(null);
                binding.sbYejinggs.setChecked(open);
                binding.sbYejinggs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        boolean control = YeJingGuangShanUtils.control(myActivity, b);
                        if (control) {
                            LogUtil.e("dev===========液晶光栅控制成功: " + (b ? "开启" : "关闭"));
                        } else {
                            LogUtil.e("dev===========液晶光栅控制失败: " + (b ? "开启" : "关闭"));
                            // Same reset as in initData: detach, flip back, then re-attach this
                            // same listener object.
                            binding.sbYejinggs.setOnCheckedChangeListener(null);
                            binding.sbYejinggs.setChecked(!b);
                            binding.sbYejinggs.setOnCheckedChangeListener(this);
                        }
                    }
                });
            } catch (Exception e) {
                LogUtil.e("dev===========读取液晶光栅状态失败: " + e.getMessage());
            }
        }
    }

    /**
     * 获取SDK的参数及校准信息
     */
    private void setSDKParam() {
        // deviceConfig must be set here before the auto-start switch is touched below, because
        // setChecked may fire the listener, which writes deviceConfig.
        deviceConfig = E3DDeviceUtils.getDeviceConfig();
        // The serial number arrives through a callback, which stores it in deviceId and shows it.
        QasDeviceSnUtils.getDeviceSerial(myActivity, new IDeviceSn() {
            @Override
            public void onResult(String s) {
                deviceId = s;
                binding.tvDeviceId.setText(s);
            }
        });
        // The version text is "v" plus the version name, the version code in brackets, and a fixed
        // SDK suffix; the update handler overwrites this text while an update is running.
        binding.tvAppVersion.setText("v" + E3DDeviceUtils.getVersionName(myActivity) + "(" + E3DDeviceUtils.getVersionCode(myActivity) + ")" + "-SDK:0.20.225_2to3");
        binding.sbOpenStart.setChecked(deviceConfig.isOpenStart());
        // An empty or null display string shows the not-configured text instead.
        binding.tvParam.setText(TextUtils.isEmpty(deviceConfig.getDisplay()) ? getResources().getString(R.string.param_un_config) : (deviceConfig.getDisplay()));

        //试用期和校准信息
        String sdkStatus = AppE3D.sdkStatus;
        // These statics come from the engine load in AppE3D. qasc statuses 1 to 6 all display as
        // OK and 0 means the orientation is not supported. Param statuses map 1 to cache, 2 and 3
        // to OK, 4 to network, 5 to system, and anything else to noload.
        int qascStatusL = AppE3D.qascStatusL;
        int qascStatusP = AppE3D.qascStatusP;
        int paramStatusL = AppE3D.paramStatusL;
        int paramStatusP = AppE3D.paramStatusP;
        String engintShiyong2 = "";//引擎使用状态
        String jiaozhun2L;
        String jiaozhun2P;
        String heng = getString(R.string.hengping);
        String shu = getString(R.string.shuping);
        String shenyu = getString(R.string.yet_jiaozhun);
        String noShenyu = getString(R.string.not_jiaozhun);
        String tryoutHint = getResources().getString(R.string.tryout_hint);
        // The text always starts with the trial hint and the SDK status; per-orientation lines are
        // added after it.
        engintShiyong2 = tryoutHint + "SDK->" + sdkStatus;
        //引擎都加载成功后，才显示支持及状态信息
        if (AppE3D.status == Qas3DEngineSDK.Qas3DEngine.SUCCESS) {
            // Example with engine SUCCESS, qascStatusL 2, paramStatusL 4 and qascStatusP 0: the
            // added lines are "landscape:qascL->OK,paramL->network" and "portrait:nonsupport".
            if (qascStatusL != 0) {
                engintShiyong2 += "\n" + "landscape:";
                if (qascStatusL == 1) {
                    engintShiyong2 += "qascL->OK";
                } else if (qascStatusL == 2) {
                    engintShiyong2 += "qascL->OK";
                } else if (qascStatusL == 3) {
                    engintShiyong2 += "qascL->OK";
                } else if (qascStatusL == 4) {
                    engintShiyong2 += "qascL->OK";
                } else if (qascStatusL == 5) {
                    engintShiyong2 += "qascL->OK";
                } else if (qascStatusL == 6) {
                    engintShiyong2 += "qascL->OK";
                } else {
                    engintShiyong2 += "qascL->noload";
                }

                if (paramStatusL == 1) {
                    engintShiyong2 += ",paramL->cache";
                } else if (paramStatusL == 2) {
                    engintShiyong2 += ",paramL->OK";
                } else if (paramStatusL == 3) {
                    engintShiyong2 += ",paramL->OK";
                } else if (paramStatusL == 4) {
                    engintShiyong2 += ",paramL->network";
                } else if (paramStatusL == 5) {
                    engintShiyong2 += ",paramL->system";
                } else {
                    engintShiyong2 += ",paramL->noload";
                }
            } else {
                // A qasc status of 0 prints nonsupport and skips the param part for that
                // orientation.
                engintShiyong2 += "\n" + "landscape:nonsupport";
            }

            if (qascStatusP != 0) {
                engintShiyong2 += "\n" + "portrait:";
                if (qascStatusP == 1) {
                    engintShiyong2 += "qascP->OK";
                } else if (qascStatusP == 2) {
                    engintShiyong2 += "qascP->OK";
                } else if (qascStatusP == 3) {
                    engintShiyong2 += "qascP->OK";
                } else if (qascStatusP == 4) {
                    engintShiyong2 += "qascP->OK";
                } else if (qascStatusP == 5) {
                    engintShiyong2 += "qascP->OK";
                } else if (qascStatusP == 6) {
                    engintShiyong2 += "qascP->OK";
                } else {
                    engintShiyong2 += "qascP->noload";
                }

                if (paramStatusP == 1) {
                    engintShiyong2 += ",paramP->cache";
                } else if (paramStatusP == 2) {
                    engintShiyong2 += ",paramP->OK";
                } else if (paramStatusP == 3) {
                    engintShiyong2 += ",paramP->OK";
                } else if (paramStatusP == 4) {
                    engintShiyong2 += ",paramP->network";
                } else if (paramStatusP == 5) {
                    engintShiyong2 += ",paramP->system";
                } else {
                    engintShiyong2 += ",paramP->noload";
                }
            } else {
                engintShiyong2 += "\n" + "portrait:nonsupport";
            }

            // Only qasc statuses 1 to 5 count as calibrated for the calibration text; 0, 6 and any
            // other value give the not-calibrated text, even though 6 shows as OK in the engine
            // line above.
            if (qascStatusL == 1 || qascStatusL == 2 || qascStatusL == 3 || qascStatusL == 4 || qascStatusL == 5) {
                jiaozhun2L = heng + ":" + shenyu;
            } else {
                jiaozhun2L = heng + ":" + noShenyu;
            }

            if (qascStatusP == 1 || qascStatusP == 2 || qascStatusP == 3 || qascStatusP == 4 || qascStatusP == 5) {
                jiaozhun2P = shu + ":" + shenyu;
            } else {
                jiaozhun2P = shu + ":" + noShenyu;
            }
        } else {
            // When the engine did not load successfully, both orientations are shown as
            // unsupported and not calibrated, whatever the individual status values are.
            engintShiyong2 += "\n" + "landscape:nonsupport" + "\n" + "portrait:nonsupport";
            jiaozhun2L = heng + ":" + noShenyu;
            jiaozhun2P = shu + ":" + noShenyu;
        }
        // The engine and support lines go in the trial-time view; the two calibration lines,
        // landscape then portrait, go in the calibration view.
        binding.tvTrialTime.setText(engintShiyong2);
        binding.tvJiaozhunStatus.setText(jiaozhun2L + "\n" + jiaozhun2P);
    }

    @Override
    public void onClick(View view) {
        // Both the parameter text and its arrow open the same calibration choice dialog.
        switch (view.getId()) {
            case R.id.tv_param:
            case R.id.iv_gotall:
                showGoJiaoZhun();
                break;
            case R.id.iv_update_icon:
                // The serial is only logged here; the lookup runs before the isUpdate check, so it
                // happens even when no update check follows.
                QasDeviceSnUtils.getDeviceSerial(myActivity, new IDeviceSn() {
                    @Override
                    public void onResult(String s) {
                        LogUtil.e("dev========QasDeviceSnUtils====================" + s);
                    }
                });
                // While a download or update is in progress the click is ignored.
                if (isUpdate) {
                    return;
                }
                AppUpdateUtils.checkVersionUpdate(getActivity(), true);
                break;
            // Stored authorization data is reset first, then the apply-authorization screen is
            // opened.
            case R.id.iv_apply_icon:
                //清空授权属性
                AuthDeviceUtils.refreshAuthDeviceId();
                //前往申请授权界面
                startActivity(new Intent(myActivity, ApplyE3DActivity.class));
                break;
            case R.id.iv_cut_2to3:
                // The choices are listed in popup order; showSelectGrade with select 0 treats the
                // chosen string as the new 2D-to-3D algorithm type.
                List<String> grages = new ArrayList<>();
                grages.add("GPU");
                grages.add("NPU");
                grages.add("QNN");
                // No text view is passed, so the choice is not written into any label, and the
                // popup is 250 wide and wraps its height.
                showSelectGrade(0, grages, binding.ivCut2to3, null, 250);
                break;
            case R.id.iv_jiaozhun:
                startActivity(new Intent(myActivity, AutoCalibrationE3DActivity.class));
                break;
            case R.id.ll_unpermit:
                // Managing grating boards needs a logged-in user; otherwise the login page opens
                // with a toast and no screen is started.
                if (!UserUtils.isLogin()) {
                    UserUtils.goLoginPage();
                    ToastUtil.showShortTimeMsg(getString(R.string.your_unlogin_please_login));
                    return;
                }
                startActivity(new Intent(myActivity, DiaphragmManageActivity.class));
                break;
            case R.id.ll_about_us:
                startActivity(new Intent(myActivity, AboutUsActivity.class));
                break;
        }
    }

    /**
     * 进行校准
     */
    private void showGoJiaoZhun() {
        // The dialog's OK button leads to the password prompt for manual parameter setting; its
        // cancel button opens the automatic calibration start screen.
        ShowGoToJiaoZhun showGoToJiaoZhun = new ShowGoToJiaoZhun(myActivity, new ShowGoToJiaoZhun.CommonDialogClickListener() {
            @Override
            public void onOKClick(ShowGoToJiaoZhun showDialog) {
                //输入密码
                showImportPassword();
            }

            @Override
            public void onCancelClick(ShowGoToJiaoZhun dialog) {
                //前往自动校准界面
                startActivity(new Intent(myActivity, AutoCalibrationStartActivity.class));
            }
        });
        showGoToJiaoZhun.show();
    }

    /**
     * 输入编辑密码
     */
    private void showImportPassword() {
        //密码输入框
        ShowImportPasswrodDialog showImportPasswrodDialog = new ShowImportPasswrodDialog(myActivity, new ShowImportPasswrodDialog.CommonDialogClickListener() {
            @Override
            public void onOKClick(ShowImportPasswrodDialog showDialog, String password) {
                // An empty password shows a toast and keeps the dialog open.
                if (TextUtils.isEmpty(password)) {
                    showToast(getResources().getString(R.string.password_not_empty));
                    return;
                }

                // Only a password equal to E3DConstant.devicePassword closes the dialog and posts
                // "tallSetting" to the main fragment's event channel; a wrong one shows a toast
                // and leaves the dialog open.
                if (E3DConstant.devicePassword.equals(password)) {
                    showDialog.dismiss();
                    //发出通知
                    Ebus.post(EVENT.MAIN_FRAGMENT, "tallSetting");
                } else {
                    showToast(getResources().getString(R.string.password_error));
                }
            }

            @Override
            public void onCancelClick(ShowImportPasswrodDialog dialog) {
            }
        });
        // The prompt can be dismissed with back or an outside touch; cancelling does nothing.
        showImportPasswrodDialog.setCancelable(true);
        showImportPasswrodDialog.setCanceledOnTouchOutside(true);
        showImportPasswrodDialog.show();
    }

    private void showSelectGrade(int select, List<String> datas, View showView, TextView textView, int width) {
        // Builds a dropdown list under showView from datas. select tells the click handler what
        // the choice means, and textView, if not null, gets the chosen text.
        popupWindow = new CommonPopupWindow.Builder(myActivity)
                .setView(R.layout.pop_select_setting_grage)
                .setWidthAndHeight(width, ViewGroup.LayoutParams.WRAP_CONTENT)
                .setOutsideTouchable(true)
                .setBackGroundLevel(1.0f)
                .setViewOnclickListener(new CommonPopupWindow.ViewInterface() {
                    @Override
                    public void getChildView(View view, int layoutResId) {
                        // The list is built each time the popup view is inflated, with a new
                        // adapter holding datas.
                        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
                        E3DSettingSelectPopAdapter popAdapter = new E3DSettingSelectPopAdapter();
                        recyclerView.setLayoutManager(new LinearLayoutManager(myActivity));
                        recyclerView.setAdapter(popAdapter);
                        popAdapter.setNewInstance(datas);
                        popAdapter.notifyDataSetChanged();
                        popAdapter.setOnItemClickListener(new OnItemClickListener() {
                            @Override
                            public void onItemClick(BaseQuickAdapter<?, ?> baseQuickAdapter, View view, int i) {
                                // The popup is dismissed before the type check, so picking the
                                // current value just closes it.
                                String data = datas.get(i);
                                if (textView != null) {
                                    textView.setText(data);
                                }
                                popupWindow.dismiss();
                                if (select == 0) { //2维转3维算法类型
                                    // Choosing the algorithm already in use returns early, so the
                                    // engine is not initialized again for nothing.
                                    if (data.equals(AppE3D.init2to3Type)) {
                                        return;
                                    }
                                    AppE3D.init2to3Type = data;
                                    // The new type is kept in AppE3D for this run and saved under
                                    // "init2to3Type" for later runs, then the 2D-to-3D engine is
                                    // initialized again; the Init2to3Event handler is what shows
                                    // the new status.
                                    SPUtils.put(AppE3D.getInstance(), "init2to3Type", data);
                                    AppE3D.getApp().init_2d_to_3d();
                                }
                            }
                        });
                    }
                })
                .create();
        // The field is assigned before showing, so the item click can always dismiss this popup.
        popupWindow.showAsDropDown(showView);
    }

    @Override
    protected void onEventBus(EventModel event) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
}
