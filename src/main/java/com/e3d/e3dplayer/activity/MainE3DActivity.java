/*
 * Runs the app's main screen: a header with the signed-in user, a bottom tab bar, and a content
 * container that shows one of three prebuilt fragments (play, setting, AI center). initData fills
 * the fragment list, selects the AI center tab, opens the lens control on a worker thread, and
 * starts the minute-tick receiver, MQTT, network monitoring and delayed user and update checks.
 * EventBus subscribers and onResume respond to login, device authorization and calibration state
 * by showing or dismissing hint dialogs and popups. currentTabIndex is the state shared by both
 * replaceFragment overloads, setSelectTabView and onClick, so it must be set before they run. A
 * download watcher, attached only between onResume and onPause, stores finished sample downloads
 * in the local database.
 */
package com.e3d.e3dplayer.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.appupdate.AppUpdateUtils;
import com.e3d.e3dplayer.authdevice.AuthDeviceUtils;
import com.e3d.e3dplayer.bean.ConvertExceedBean;
import com.e3d.e3dplayer.bean.EmptyBean;
import com.e3d.e3dplayer.bean.SampleFileBean;
import com.e3d.e3dplayer.constant.E3DConstant;
import com.e3d.e3dplayer.constant.E3DConstantUrl;
import com.e3d.e3dplayer.databinding.ActivityMainBinding;
import com.e3d.e3dplayer.dialog.PermissionApplyHintDialog;
import com.e3d.e3dplayer.dialog.PermissionCloseHintDialog;
import com.e3d.e3dplayer.dialog.ShowConstantQRDialog;
import com.e3d.e3dplayer.dialog.ShutLoginExceedDialog;
import com.e3d.e3dplayer.dialog.ShutLogoutDialog;
import com.e3d.e3dplayer.event.AuthDeviceIDRefreshEvent;
import com.e3d.e3dplayer.event.HomeDatasRefrshEvent;
import com.e3d.e3dplayer.event.LoginTokenErrorEvent;
import com.e3d.e3dplayer.event.LogoutRefreshDataEvent;
import com.e3d.e3dplayer.event.RefreshParamsEvent;
import com.e3d.e3dplayer.event.UserInfoRefreshEvent;
import com.e3d.e3dplayer.fragment.E3DAdvancedSettingFragment;
import com.e3d.e3dplayer.fragment.E3DAiCenterFragment;
import com.e3d.e3dplayer.fragment.E3DPlayFragment;
import com.e3d.e3dplayer.fragment.E3DSettingFragment;
import com.e3d.e3dplayer.greendao.bean.VideoFile;
import com.e3d.e3dplayer.greendao.utitls.DaoUtilsStore;
import com.e3d.e3dplayer.http.model.HttpData;
import com.e3d.e3dplayer.mqtt.MqttService;
import com.e3d.e3dplayer.user.UserBean;
import com.e3d.e3dplayer.user.UserUtils;
import com.e3d.e3dplayer.utils.FormatterUtils;
import com.e3d.e3dplayer.utils.PermissionsUtils;
import com.e3d.e3dplayer.utils.ToastUtil;
import com.hjq.http.EasyHttp;
import com.hjq.http.listener.OnHttpListener;
import com.hjq.http.request.PostRequest;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.pelvevik.base.base.BaseActivity;
import com.pelvevik.base.bus.EVENT;
import com.pelvevik.base.bus.Ebus;
import com.pelvevik.base.bus.EventModel;
import com.pelvevik.base.glide.GlideUtils;
import com.pelvevik.base.pop2.EasyPopup;
import com.pelvevik.base.statusbar.StatusBarUtil;
import com.pelvevik.base.utitls.JsonUtil;
import com.pelvevik.base.utitls.SPUtils;
import com.pelvevik.base.utitls.SizeUtils;
import com.kongqw.network.monitor.NetworkMonitorManager;
import com.kongqw.network.monitor.enums.NetworkState;
import com.kongqw.network.monitor.interfaces.NetworkMonitor;
import com.qw.download.DownloadInfo;
import com.qw.download.manager.DownloadManager;
import com.qw.download.manager.DownloadWatcher;
import com.ixlavio.qas.ASPlaybackView;
import com.ixlavio.qas.Camera_helper;
import com.ixlavio.qasload.Qas3DEngineSDK;
import com.unity3d.player.UnityPlayerActivity;
import com.zlylib.fileselectorlib.utils.DateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import telviro.Lc_lens_control;

/**
 * 主页
 */
public class MainE3DActivity extends BaseActivity<ActivityMainBinding> implements View.OnClickListener, EditModeHost {
    /**
     * Tab constants double as positions in mList. initData adds the play, setting and AI center
     * fragments in exactly this order, so changing one side without the other swaps tabs or breaks
     * the E3DPlayFragment casts in onClick.
     */
    public static final int TAB_PLAY = 0;
    public static final int TAB_SETTING = 1;
    public static final int TAB_AI_CENTER = 2;
    /**
     * Kept so showExitLogout can return early while a logout dialog is already on screen instead
     * of stacking a second one.
     */
    private ShutLogoutDialog shutLogoutDialog;
    /**
     * Kept so showUserInfo returns early while the popup is showing.
     */
    private EasyPopup popUserInfo;
    /**
     * Popup built by showConvertFileExpired; its OK button dismisses it through this field.
     */
    private EasyPopup popupWindowConvertFileExpired;
    /**
     * Selected tab. replaceFragment reads it to pick the fragment and the isSBS argument,
     * setSelectTabView reads it to color the tabs, and onClick uses it to decide whether the play
     * fragment may be cast and called.
     */
    private int currentTabIndex = TAB_PLAY;
    /**
     * Fragments are created once and reused on every tab switch, so the same instance gets a new
     * arguments Bundle each time it is shown.
     */
    private ArrayList<Fragment> mList = new ArrayList<>();
    /**
     * First condition checked by onResuShow before the storage-manage hint is built.
     */
    private boolean refuseManageFilePermission = true;
    /**
     * Built at most once: onResuShow only creates and schedules it while this is null.
     */
    private PermissionCloseHintDialog permissionFileManageHintDialog;
    /**
     * Time of the last Back press that showed the exit toast, used for the two-second double-press
     * exit.
     */
    private long exitTime = 0;
    /**
     * Every use checks for null and whether it is showing before dismissing it, so the handlers
     * below do nothing when no instance exists.
     */
    private PermissionCloseHintDialog permissionAuthDiaphragmHintDialog;
    private long permissionAuthDiaphragmHintShow_time;
    /**
     * Kept so repeated token errors reuse the guard in onEventMainThread instead of opening
     * several dialogs.
     */
    private ShutLoginExceedDialog shutLoginExceedDialog;
    /**
     * Once assigned, showParamHint returns at its first check, so the calibration hint is built at
     * most once per activity instance.
     */
    private PermissionCloseHintDialog paramErrorDialog;


    /**
     * Handles EVENT.MAIN_FRAGMENT jumps posted through Ebus with a string code. "setting" shows
     * the settings tab; "tallSetting" highlights the settings tab but places a new
     * E3DAdvancedSettingFragment in the container; "searchResultBack" re-shows the current list
     * fragment only on the play or setting tab, leaving the AI center untouched. Other codes are
     * ignored.
     */
    @Override
    protected void onEventBus(EventModel eventModel) {
        if (eventModel.getEventCode() == EVENT.MAIN_FRAGMENT) {
            String jumpCode = eventModel.getStr();
            if ("setting".equals(jumpCode)) {
                currentTabIndex = TAB_SETTING;
                replaceFragment();
                setSelectTabView();
            } else if ("tallSetting".equals(jumpCode)) {
                currentTabIndex = TAB_SETTING;
                // A fresh instance rather than one from mList. Because currentTabIndex was just
                // set to TAB_SETTING, its isSBS argument is false.
                replaceFragment(new E3DAdvancedSettingFragment());
                setSelectTabView();
            } else if ("searchResultBack".equals(jumpCode)) {
                if (currentTabIndex == TAB_PLAY) {
                    replaceFragment();
                } else if (currentTabIndex == TAB_SETTING) {
                    replaceFragment();
                }
            }
        }
    }

    /**
     * Routes the three tab rows, the user row and the two edit-mode buttons to onClick, then fixes
     * paddings for the system bars.
     */
    @Override
    protected void initView() {
        binding.llHome.setOnClickListener(this);
        binding.llSetting.setOnClickListener(this);
        binding.llAiCenter.setOnClickListener(this);
        binding.llUser.setOnClickListener(this);
        binding.ivExitEdit.setOnClickListener(this);
        binding.ivDelete.setOnClickListener(this);
        applySystemBarsInsets();
    }

    /**
     * The header's top padding is set once from the status bar height, keeping its other paddings.
     * The root's bottom padding follows the live system-bar insets so content stays above the
     * navigation bar.
     */
    private void applySystemBarsInsets() {
        int top = StatusBarUtil.getStatusBarHeight(this);
        binding.headerContainer.setPadding(
                binding.headerContainer.getPaddingLeft(),
                top,
                binding.headerContainer.getPaddingRight(),
                binding.headerContainer.getPaddingBottom());
        ViewCompat.setOnApplyWindowInsetsListener(binding.rootview, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(),
                    v.getPaddingRight(), insets.bottom);
            // The insets are returned unconsumed, so child views still receive them.
            return windowInsets;
        });
        // Forces an insets dispatch so the listener runs even if insets were delivered before it
        // was attached.
        ViewCompat.requestApplyInsets(binding.rootview);
    }

    /**
     * Order matters: mList must be filled before replaceFragment calls mList.get(currentTabIndex),
     * or the lookup fails with an index out of range.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        // Lc_lens_control.open runs on its own thread so it does not block activity startup;
        // onDestroy calls the matching close.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Lc_lens_control.open();
            }
        }).start();
        // Added in TAB_PLAY, TAB_SETTING, TAB_AI_CENTER order so each list index matches its tab
        // constant.
        mList.add(E3DPlayFragment.getInstance(true));
        mList.add(new E3DSettingFragment());
        mList.add(new E3DAiCenterFragment());
        ASPlaybackView.set_wait_eyetracking_start(true);
        // 设置前置摄像头id
        Camera_helper.set_camera_faceing(0);
        // 初始显示 AI 中心页
        currentTabIndex = TAB_AI_CENTER;
        // Tab colors are updated before the fragment transaction is committed; both read the
        // TAB_AI_CENTER index set just above.
        setSelectTabView();
        replaceFragment();
        //注册系统分钟事件
        registerTimeTick();
        updateTime();// 设置时间
        //连接mqtt
        MqttService.connect();
        // Registering this activity lets NetworkMonitorManager call onNetWorkStateChange;
        // onDestroy unregisters it.
        NetworkMonitorManager.getInstance().register(this);
        // The user info refresh and silent version check run 1200 ms later on the main thread
        // handler, not inline in initData.
        AppE3D.mMainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UserUtils.refreshUserInfo();
                AppUpdateUtils.checkVersionUpdate(MainE3DActivity.this, false);
            }
        }, 1200);

        // The phone-state permission is asked for only when AuthDeviceUtils reports the device-id
        // model.
        if (AuthDeviceUtils.isPermitDeviceIdModel()) {
            checkPhoneStatusPermission();
        }
        // One request per activity creation; a success with code 0 may open the expiring-points
        // popup.
        getConvertFileExpired();
    }


    /**
     * On a token error the header is first redrawn from UserUtils.isLogin, then a single
     * ShutLoginExceedDialog is shown; if one is already showing the method returns. OK dismisses
     * it and opens the login page, and Cancel only dismisses it. Both buttons dismiss through the
     * field, not the callback parameter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoginTokenErrorEvent loginTokenErrorEvent) {
        setUserInfo();
        if (shutLoginExceedDialog != null && shutLoginExceedDialog.isShow()) {
            return;
        }
        shutLoginExceedDialog = new ShutLoginExceedDialog(this, new ShutLoginExceedDialog.ClickListener() {
            @Override
            public void onOKClick(ShutLoginExceedDialog shutLoginExceedDialog) {
                MainE3DActivity.this.shutLoginExceedDialog.dismiss();
                UserUtils.goLoginPage();
            }

            @Override
            public void onCancelClick(ShutLoginExceedDialog shutLoginExceedDialog) {
                MainE3DActivity.this.shutLoginExceedDialog.dismiss();
            }
        });
        shutLoginExceedDialog.show();
    }

    /**
     * Once the device id is permitted, an auth hint dialog that is still showing is closed;
     * otherwise nothing changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAuthDeviceIDRefreshEvent(AuthDeviceIDRefreshEvent authDeviceIDRefreshEvent) {
        if (AuthDeviceUtils.isPermitDeviceId()) {
            if (permissionAuthDiaphragmHintDialog != null && permissionAuthDiaphragmHintDialog.isShow()) {
                permissionAuthDiaphragmHintDialog.dismiss();
            }
        }
    }

    /**
     * Status 1 closes the auth hint dialog if it is showing. Any other status goes to
     * showHintDiaphragm, which may open UnAuthDiaphragmActivity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoRefreshEvent(UserInfoRefreshEvent userInfoRefreshEvent) {
        if (AuthDeviceUtils.getAuthDiaphragmStatus() == 1) {
            if (permissionAuthDiaphragmHintDialog != null && permissionAuthDiaphragmHintDialog.isShow()) {
                permissionAuthDiaphragmHintDialog.dismiss();
            }
        } else {
            showHintDiaphragm();
        }

    }

    /**
     * Re-evaluates the calibration hint each time a RefreshParamsEvent arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshParamsEvent(RefreshParamsEvent refreshParamsEvent) {
        showParamHint();
    }


    /**
     * setUserInfo runs before super.onResume so the header shows the current login state. Each
     * return to the foreground refreshes the three AuthDeviceUtils states and re-checks the
     * storage hint. The download watcher added here is removed in onPause, so finished downloads
     * are recorded only while this activity is resumed.
     */
    @Override
    public void onResume() {
        setUserInfo();
        super.onResume();
        AuthDeviceUtils.refreshAuthDeviceId();
        AuthDeviceUtils.refreshPermitModel();
        AuthDeviceUtils.refreshDiaphragmList();
        onResuShow();
        DownloadManager.addObserver(watcher);
    }

    @Override
    public void onPause() {
        super.onPause();
        DownloadManager.removeObserver(watcher);
    }

    /**
     * Redraws the header from UserUtils. While logged in it also closes the auth hint dialog when
     * the device is not permitted but the status has reached 1.
     */
    private void setUserInfo() {
        if (UserUtils.isLogin()) {
            binding.tvUnlongin.setVisibility(View.GONE);
            binding.llLogin.setVisibility(View.VISIBLE);
            UserBean userInfo = UserUtils.getUserInfo();
            // The account line shows the email and falls back to the phone number when the email
            // is empty.
            binding.tvAccount.setText(TextUtils.isEmpty(userInfo.getEmail()) ? userInfo.getPhone() : userInfo.getEmail());
            binding.tvUsername.setText(userInfo.getUserName());
            // With an empty avatar URL nothing is loaded, so the image view keeps whatever it
            // showed before.
            if (!TextUtils.isEmpty(userInfo.getAvatarUrl())) {
                GlideUtils.loadCircleImage(this, userInfo.getAvatarUrl(), binding.ivHeadImage);
            }
        } else {
            binding.tvUnlongin.setVisibility(View.VISIBLE);
            binding.llLogin.setVisibility(View.GONE);
            // Logged out resets the avatar so a previous user's picture does not stay visible.
            binding.ivHeadImage.setImageResource(R.drawable.default_head_image);
        }
        if (UserUtils.isLogin()) {
            if (!AuthDeviceUtils.isPermit()) {
                if (permissionAuthDiaphragmHintDialog != null && permissionAuthDiaphragmHintDialog.isShow()) {
                    if (AuthDeviceUtils.getAuthDiaphragmStatus() == 1) {
                        permissionAuthDiaphragmHintDialog.dismiss();
                    }
                }
            }
        }
    }


    /**
     * Exits only on a second press within 2000 ms. Example: a press at 10000 ms shows the toast
     * and stores 10000; a press at 11500 gives 1500 < 2000 and finishes; a press at 12500 instead
     * gives 2500, shows the toast again and stores 12500. super is never called, so Back does not
     * pop the fragment back stack.
     */
    @Override
    public void onBackPressed() {
        long nowTime = System.currentTimeMillis();
        if (nowTime - exitTime >= 2000) {
            showToast(getResources().getString(R.string.exit_desc));
            exitTime = nowTime;
        } else {
            finish();
        }
    }

    /**
     * Shows the mList fragment for currentTabIndex. It gets a new Bundle with an empty "type" and
     * "isSBS" true only for the play tab. Each call replaces the container and pushes an unnamed
     * back-stack entry.
     */
    public void replaceFragment() {

        Fragment fragment = mList.get(currentTabIndex);
        Bundle arguments = new Bundle();
        arguments.putString("type", "");
        arguments.putBoolean("isSBS", currentTabIndex == TAB_PLAY);
        fragment.setArguments(arguments);
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction supportFragmentManagerBeginTransaction = supportFragmentManager.beginTransaction();

        supportFragmentManagerBeginTransaction.replace(R.id.content, fragment);
        supportFragmentManagerBeginTransaction.addToBackStack(null);
        supportFragmentManagerBeginTransaction.commit();
    }

    /**
     * Same transaction for a fragment from the caller. isSBS is still taken from currentTabIndex,
     * so callers set the index first, as the "tallSetting" branch does.
     */
    public void replaceFragment(Fragment fragment) {

        Bundle arguments = new Bundle();
        arguments.putString("type", "");
        arguments.putBoolean("isSBS", currentTabIndex == TAB_PLAY);
        fragment.setArguments(arguments);
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction supportFragmentManagerBeginTransaction = supportFragmentManager.beginTransaction();

        supportFragmentManagerBeginTransaction.replace(R.id.content, fragment);
        supportFragmentManagerBeginTransaction.addToBackStack(null);
        supportFragmentManagerBeginTransaction.commit();
    }


    /**
     * Each tab row sets the index, swaps the fragment and recolors the tabs, in that order. The
     * user row opens MeSettingActivity when logged in, otherwise the login page. The exit-edit and
     * delete buttons reach E3DPlayFragment only on the play tab, where mList holds that type, so
     * the casts hold.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_home:
                currentTabIndex = TAB_PLAY;
                replaceFragment();
                setSelectTabView();
                break;
            case R.id.ll_setting:
                currentTabIndex = TAB_SETTING;
                replaceFragment();
                setSelectTabView();
                break;
            case R.id.ll_ai_center:
                currentTabIndex = TAB_AI_CENTER;
                replaceFragment();
                setSelectTabView();
                break;
            case R.id.ll_user:
                if (UserUtils.isLogin()) {
                    startActivity(new Intent(this, MeSettingActivity.class));
                } else {
                    UserUtils.goLoginPage();
                }
                break;
            case R.id.iv_exit_edit:
                isShowEdit(false);
                if (currentTabIndex == TAB_PLAY) {
                    ((E3DPlayFragment) mList.get(currentTabIndex)).exitEdit();
                }
                break;
            case R.id.iv_delete:
                if (currentTabIndex == TAB_PLAY) {
                    ((E3DPlayFragment) mList.get(currentTabIndex)).deleteDatas();
                }
                break;
        }
    }

    private void goToTestMode() {
        startActivity(new Intent(this, TestModeActivity.class));
    }


    /**
     * Returns early while the popup is open. Otherwise it builds the user popup and anchors it
     * below the user row, centered, shifted 45 px left. It fills the usable and total conversion
     * space, the name, the account (email or phone) and the invite code. Every action row
     * dismisses the popup before acting.
     */
    private void showUserInfo() {
        if (popUserInfo != null && popUserInfo.isShowing()) {
            return;
        }
        popUserInfo = EasyPopup.create()
                .setContentView(this, R.layout.pop_user_info, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .setAnimationStyle(R.style.TopPopAnim)
                .setFocusAndOutsideEnable(true)
                .setBackgroundDimEnable(false)
                .setDimValue(0.0f)
                .setDimColor(Color.YELLOW)
                .apply();
        UserBean userInfo = UserUtils.getUserInfo();
        TextView tvTotal = (TextView) popUserInfo.findViewById(R.id.tv_total);
        TextView tvResidue = (TextView) popUserInfo.findViewById(R.id.tv_residue);
        TextView tvUsername = (TextView) popUserInfo.findViewById(R.id.tv_username);
        TextView tvAccount = (TextView) popUserInfo.findViewById(R.id.tv_account);
        TextView tvInviteCode = (TextView) popUserInfo.findViewById(R.id.tv_invitecode);
        // Raw space values from UserBean become readable sizes through
        // FormatterUtils.formatFileSize.
        tvResidue.setText(FormatterUtils.formatFileSize(this, userInfo.getConvertUsableSpace()));
        tvTotal.setText(FormatterUtils.formatFileSize(this, userInfo.getConvertTotalSpace()));
        tvUsername.setText(userInfo.getUserName());
        tvAccount.setText(TextUtils.isEmpty(userInfo.getEmail()) ? userInfo.getPhone() : userInfo.getEmail());
        tvInviteCode.setText(userInfo.getInviteCode());
        popUserInfo.findViewById(R.id.ll_loginout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUserInfo.dismiss();
                showExitLogout();
            }
        });
        popUserInfo.findViewById(R.id.ll_convert_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUserInfo.dismiss();
                startActivity(new Intent(MainE3DActivity.this, ConvertRecordActivity.class));
            }
        });
        popUserInfo.findViewById(R.id.ll_constant_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUserInfo.dismiss();
                new ShowConstantQRDialog(MainE3DActivity.this).show();
            }
        });
        popUserInfo.findViewById(R.id.ll_me_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUserInfo.dismiss();
                startActivity(new Intent(MainE3DActivity.this, MeSettingActivity.class));
            }
        });
        // Focus is turned off while the immersive flags are set on the popup content and turned
        // back on afterwards, so the popup takes focus with system bars hidden like the activity's
        // window.
        popUserInfo.setFocusable(false);
        popUserInfo.getContentView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        popUserInfo.setFocusable(true);
        popUserInfo.showAtAnchorView(binding.llUser, EasyPopup.VERTICAL_BELOW, EasyPopup.HORIZONTAL_CENTER, -45, 0);
    }

    /**
     * Returns early while a logout dialog is showing. OK passes the dialog's isClean choice to
     * logout; Cancel does nothing beyond the dialog's own handling.
     */
    private void showExitLogout() {
        if (shutLogoutDialog != null && shutLogoutDialog.isShow()) {
            return;
        }
        shutLogoutDialog = new ShutLogoutDialog(this, new ShutLogoutDialog.ClickListener() {
            @Override
            public void onOKClick(ShutLogoutDialog shutLogoutDialog, boolean isClean) {
                logout(isClean);
            }

            @Override
            public void onCancelClick(ShutLogoutDialog shutLogoutDialog) {

            }
        });
        shutLogoutDialog.show();
    }

    /**
     * Posts the logout request. Success and failure run the same local steps: clear user info,
     * delete all play-file records if isClean, broadcast LogoutRefreshDataEvent, open the login
     * page. The local logout therefore finishes even when the server call fails.
     */
    private void logout(boolean isClean) {
        PostRequest request = EasyHttp.post(this)
                .api(E3DConstantUrl.LOGINOUT_URL);
        request.request(new OnHttpListener<HttpData<EmptyBean>>() {
            @Override
            public void onHttpSuccess(HttpData<EmptyBean> result) {
                showProgressBar(false);
                UserUtils.clearUserInfo();
                if (isClean) {
                    DaoUtilsStore.getInstance().getPlayFileDaoUtils().deleteAll();
                }
                EventBus.getDefault().post(new LogoutRefreshDataEvent());
                UserUtils.goLoginPage();
            }

            @Override
            public void onHttpFail(Throwable throwable) {
                showProgressBar(false);
                UserUtils.clearUserInfo();
                if (isClean) {
                    DaoUtilsStore.getInstance().getPlayFileDaoUtils().deleteAll();
                }
                EventBus.getDefault().post(new LogoutRefreshDataEvent());
                UserUtils.goLoginPage();
            }
        });

    }


    /**
     * The selected tab gets its "_pr" image with no tint and the theme text color. Each unselected
     * tab gets its "_un" image tinted with the normal color through SRC_IN and normal text. The AI
     * tab has no icon, so its badge background switches between on and off drawables.
     */
    public void setSelectTabView() {
        int tab_unSelect = getResources().getColor(R.color.main_tab_normal);
        int tab_select = getResources().getColor(R.color.text_theme);

        int index = currentTabIndex;
        boolean isHome = index == TAB_PLAY;
        boolean isSetting = index == TAB_SETTING;
        boolean isAi = index == TAB_AI_CENTER;

        binding.ivHome.setImageResource(isHome ? R.mipmap.home_pr : R.mipmap.home_un);
        if (isHome) {
            binding.ivHome.clearColorFilter();
        } else {
            binding.ivHome.setColorFilter(tab_unSelect, PorterDuff.Mode.SRC_IN);
        }
        binding.tvHome.setTextColor(isHome ? tab_select : tab_unSelect);

        binding.ivSetting.setImageResource(isSetting ? R.mipmap.setting_pr : R.mipmap.setting_un);
        if (isSetting) {
            binding.ivSetting.clearColorFilter();
        } else {
            binding.ivSetting.setColorFilter(tab_unSelect, PorterDuff.Mode.SRC_IN);
        }
        binding.tvSetting.setTextColor(isSetting ? tab_select : tab_unSelect);

        binding.tvAiBadge.setBackgroundResource(isAi ? R.drawable.ai_tab_badge_on : R.drawable.ai_tab_badge_off);
        binding.tvAiCenter.setTextColor(isAi ? tab_select : tab_unSelect);
    }

    /**
     * 申请管理权限
     */
    private void requestManagerPermission() {
        // Nothing is requested unless the manifest declares MANAGE_EXTERNAL_STORAGE.
        if (!PermissionsUtils.isManifestHasPermissions(this, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
            return;
        }
        // Only Android 11 (R) and later are handled; on older versions this method does nothing. A
        // grant re-initializes the 3D SDK, and a denial only shows a long toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            //判断是否有管理权限，
            boolean externalStorageManager = Environment.isExternalStorageManager();
            if (!externalStorageManager) {
                XXPermissions.with(this)
                        .permission("android.permission.MANAGE_EXTERNAL_STORAGE")
                        .request(new OnPermissionCallback() {
                            @Override
                            public void onGranted(List<String> permissions, boolean all) {
                                AppE3D.init3DSDk();
                            }

                            @Override
                            public void onDenied(List<String> permissions, boolean never) {
                                ToastUtil.showLongTimeMsg(getString(R.string.un_auth_storage_manage_permission_yingxapp_chengzyuncing));
                            }
                        });
            }
        }

    }


    /**
     * Immersive mode is applied again whenever the window regains focus, for example after a
     * dialog, popup or other activity closes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUI();
        }
    }

    /**
     * With IMMERSIVE_STICKY, bars pulled in by a swipe show briefly and hide again without
     * resetting these flags.
     */
    private void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * ACTION_TIME_TICK fires once a minute and reaches only receivers registered at runtime, so it
     * cannot be declared in the manifest. onDestroy unregisters it.
     */
    private void registerTimeTick() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        registerReceiver(mTimeTickReceiver, filter);
    }

    /**
     * Tear-down mirrors initData: the tick receiver, the network monitor and the lens control
     * opened on the worker thread. It also writes false under "isFirstEntyApp".
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterTimeTick();
        SPUtils.put(MainE3DActivity.this, "isFirstEntyApp", false);
        NetworkMonitorManager.getInstance().unregister(this);
        Lc_lens_control.close();
    }

    /**
     * Called once, from onDestroy; unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private void unregisterTimeTick() {
        unregisterReceiver(mTimeTickReceiver);
    }

    /**
     * 系统时间广播接收器
     */
    private BroadcastReceiver mTimeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ticks that arrive after finish() has been called are ignored.
            if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
                if (!isFinishing())
                    updateTime();// 设置时间
            }
        }
    };

    /**
     * Reads the current date and time fields from Calendar and zero-pads month and day to two
     * digits.
     */
    public void updateTime() {
        Calendar calendar = Calendar.getInstance();
        int iYear = calendar.get(Calendar.YEAR); // 获取年
        int iMonth = calendar.get(Calendar.MONTH) + 1; // 获取月份，0表示1月份
        String timeMonth = iMonth + "";
        // Example: July gives 6 + 1 = 7, "7" has length 1 and becomes "07"; December's "12" stays
        // as is.
        if (timeMonth.length() == 1) {
            timeMonth = "0" + timeMonth;
        }
        int iDay = calendar.get(Calendar.DAY_OF_MONTH); // 获取当前天数
        String timeDay = iDay + "";
        if (timeDay.length() == 1) {
            timeDay = "0" + timeDay;
        }
        int iHour = calendar.get(Calendar.HOUR_OF_DAY); // 获取小时
        int iMin = calendar.get(Calendar.MINUTE); // 获取分钟
        int iSecond = calendar.get(Calendar.SECOND); // 获取秒
    }


    /**
     * Acts only on files whose path contains SAMPLE_FILE_PATH and that report done while no longer
     * downloading. Metadata saved as JSON in SPUtils under "download-" plus the URL supplies the
     * duration, type and SBS flag. The record is built from the file's name, path and length.
     */
    private DownloadWatcher watcher = new DownloadWatcher() {
        @Override
        protected void onChanged(DownloadInfo downloadInfo) {
            String key = downloadInfo.getUrl();
            String filePath = downloadInfo.getPath();
            if (filePath.contains(E3DConstant.SAMPLE_FILE_PATH)) {
                boolean downloading = downloadInfo.isDownloading();
                boolean done = downloadInfo.isDone();
                if (!downloading && done) {
                    File file = new File(filePath);
                    SampleFileBean sampleFileBean = JsonUtil.json2pojo((String) SPUtils.get(MainE3DActivity.this, "download-" + key, ""), SampleFileBean.class);
                    long duration = sampleFileBean.getDuration();
                    int fileType = sampleFileBean.getType();
                    // The file name fills both name arguments; the other booleans are passed as
                    // fixed values.
                    VideoFile playFile = new VideoFile(null, file.getName(), file.getName(), fileType, file.getPath(), duration, false, true, file.length(), false, sampleFileBean.isSbs());
                    // Any existing record with the same type, SBS flag and path is deleted first,
                    // so downloading the same sample again replaces its row instead of adding a
                    // second one.
                    DaoUtilsStore.getInstance().getPlayFileDaoUtils().deleteExistFilePath(playFile.getFileType(), sampleFileBean.isSbs(), playFile.getPath());
                    DaoUtilsStore.getInstance().getPlayFileDaoUtils().insert(playFile);
                    // The home refresh is posted 600 ms after the insert instead of at once.
                    AppE3D.mMainThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new HomeDatasRefrshEvent(playFile));

                        }
                    }, 600);
                }
            }
        }

    };

    /**
     * NetworkMonitorManager calls this because initData registered the activity. On WIFI or
     * CELLULAR the 3D SDK is initialized again unless its status is "OK"; every other state is
     * ignored.
     */
    @NetworkMonitor
    public void onNetWorkStateChange(NetworkState netWorkState) {
        switch (netWorkState) {
            case WIFI:
            case CELLULAR:

                String sdkStatus = Qas3DEngineSDK.getSdkStatus();
                if (!"OK".equals(sdkStatus)) {
                    AppE3D.init3DSDk();
                }
                break;
            default:
                break;
        }
    }

    public void onResuShow() {
        // Requires the flag, Android 11 or later, the permission declared in the manifest, and no
        // manager access yet. The unbraced if controls the null check below, so the dialog is
        // created and scheduled only on the first resume that meets all four.
        if (refuseManageFilePermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && PermissionsUtils.isManifestHasPermissions(this, "android.permission.MANAGE_EXTERNAL_STORAGE") && !Environment.isExternalStorageManager())
            if (permissionFileManageHintDialog == null) {
                String storageManagePermissionHint = getResources().getString(R.string.please_storage_manage_permission);
                permissionFileManageHintDialog = new PermissionCloseHintDialog(this, storageManagePermissionHint, new PermissionCloseHintDialog.ClickListener() {
                    @Override
                    public void onOKClick(PermissionCloseHintDialog commonDialog) {
                        requestManagerPermission();
                    }
                });
                // Shown 3600 ms later after checking again, so it is skipped if access was granted
                // in the meantime or the activity is finishing. Its OK button runs
                // requestManagerPermission.
                AppE3D.mMainThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!Environment.isExternalStorageManager() && !isFinishing()) {
                            permissionFileManageHintDialog.show();
                        }
                    }
                }, 3600);
            }
    }


    /**
     * Runs only until paramErrorDialog has been created, and only when the status is 1 or the
     * device is permitted. A stored "JIAOZHUNSUCCESS_L" of true means no hint is shown. Otherwise
     * "LOADQASCSUCCESS_L" picks the message and OK label: true offers calibration through
     * checkCAMERAGoUnityPlayerActivity; false posts "tallSetting", which onEventBus turns into the
     * advanced settings screen.
     */
    private void showParamHint() {
        int authDiaphragmStatus = AuthDeviceUtils.getAuthDiaphragmStatus();
        if (paramErrorDialog != null) {
            return;
        }
        if (!(authDiaphragmStatus == 1 || AuthDeviceUtils.isPermit())) {
            return;
        }
        boolean isSuccessParam = (boolean) SPUtils.get(AppE3D.getInstance(), "JIAOZHUNSUCCESS_L", false);
        if (isSuccessParam) {
            if (paramErrorDialog != null && paramErrorDialog.isShow()) {
                paramErrorDialog.dismiss();
            }
            return;
        }
        if (paramErrorDialog != null && paramErrorDialog.isShow()) {
            return;
        }
        boolean loadQascSUCCESS = (boolean) SPUtils.get(AppE3D.getInstance(), "LOADQASCSUCCESS_L", false);
        String paramErrorHint = loadQascSUCCESS ? getResources().getString(R.string.no_jiaozhun_hint) : getResources().getString(R.string.no_load_qasc_hint);
        paramErrorDialog = new PermissionCloseHintDialog(this, paramErrorHint, new PermissionCloseHintDialog.ClickListener() {
            @Override
            public void onOKClick(PermissionCloseHintDialog permissionCloseHintDialog) {
                // The flag is read again at click time, so the action follows the current stored
                // value, not the value used to build the text.
                boolean loadQascSUCCESS = (boolean) SPUtils.get(AppE3D.getInstance(), "LOADQASCSUCCESS_L", false);
                if (loadQascSUCCESS) {
                    checkCAMERAGoUnityPlayerActivity();
                } else {
                    Ebus.post(EVENT.MAIN_FRAGMENT, "tallSetting");
                }
            }
        });
        if (loadQascSUCCESS) {
            paramErrorDialog.setOKText(getResources().getString(R.string.immediately_calibration));
        } else {
            paramErrorDialog.setOKText(getResources().getString(R.string.tall_setting));
        }
        paramErrorDialog.show();

    }

    /**
     * Only for a logged-in, non-permitted user whose status is 0 or 2. UnAuthDiaphragmActivity is
     * started only while the global AppE3D.isGoUnAuthDiaphragmActivity flag is false; the flag is
     * then set, so later calls in the same process do not start it again.
     */
    private boolean showHintDiaphragm() {
        if (!UserUtils.isLogin()) {
            return false;
        }
        if (AuthDeviceUtils.isPermit()) {
            return false;
        }
        int authDiaphragmStatus = AuthDeviceUtils.getAuthDiaphragmStatus();
        if (authDiaphragmStatus == 0 || authDiaphragmStatus == 2) {
            if (!AppE3D.isGoUnAuthDiaphragmActivity) {
                MainE3DActivity.this.startActivity(new Intent(MainE3DActivity.this, UnAuthDiaphragmActivity.class));
            }
            AppE3D.isGoUnAuthDiaphragmActivity = true;
        }
        return false;
    }

    /**
     * With CAMERA already granted, UnityPlayerActivity opens at once. Otherwise an explanation
     * dialog leads to the request: a full grant opens the activity, a partial grant returns, and a
     * denial shows a dialog whose OK opens the app's system permission page.
     */
    public void checkCAMERAGoUnityPlayerActivity() {
        if (XXPermissions.isGranted(this, Manifest.permission.CAMERA)) {
            startActivity(new Intent(this, UnityPlayerActivity.class));
            return;
        }
        String cameraPermissionHint = getResources().getString(R.string.jiaozhun_camera_permission_hint);

        PermissionApplyHintDialog permissionApplyHintDialog = new PermissionApplyHintDialog(this, cameraPermissionHint, new PermissionApplyHintDialog.ClickListener() {
            @Override
            public void onOKClick(PermissionApplyHintDialog permissionApplyHintDialog) {
                XXPermissions.with(MainE3DActivity.this)
                        .permission(Manifest.permission.CAMERA)
                        .request(new OnPermissionCallback() {
                            @Override
                            public void onGranted(List<String> permissions, boolean all) {
                                if (!all) {
                                    return;
                                }
                                startActivity(new Intent(MainE3DActivity.this, UnityPlayerActivity.class));
                            }

                            @Override
                            public void onDenied(List<String> permissions, boolean never) {
                                String canmera_permission_hint = getResources().getString(R.string.please_auth_camera_permission);
                                new PermissionCloseHintDialog(MainE3DActivity.this, canmera_permission_hint, new PermissionCloseHintDialog.ClickListener() {
                                    @Override
                                    public void onOKClick(PermissionCloseHintDialog permissionCloseHintDialog) {
                                        XXPermissions.startPermissionActivity(MainE3DActivity.this);
                                    }
                                }).show();
                            }
                        });
            }
        });
        permissionApplyHintDialog.show();
    }


    /**
     * 申请获取设备状态权限
     */
    public void checkPhoneStatusPermission() {
        // Returns when READ_PHONE_STATE is already granted. Otherwise an explanation dialog leads
        // to the request. On a full grant the device id is refreshed before the 3D SDK is
        // initialized again; a denial is ignored.
        if (XXPermissions.isGranted(this, Manifest.permission.READ_PHONE_STATE)) {
            return;
        }
        String hint = getResources().getString(R.string.read_phone_state_permission_hint);
        PermissionApplyHintDialog permissionApplyHintDialog = new PermissionApplyHintDialog(this, hint, new PermissionApplyHintDialog.ClickListener() {
            @Override
            public void onOKClick(PermissionApplyHintDialog permissionApplyHintDialog) {
                XXPermissions.with(MainE3DActivity.this)
                        .permission(Manifest.permission.READ_PHONE_STATE)
                        .request(new OnPermissionCallback() {
                            @Override
                            public void onGranted(List<String> permissions, boolean all) {
                                if (!all) {
                                    return;
                                }
                                AuthDeviceUtils.refreshAuthDeviceId();
                                AppE3D.init3DSDk();
                            }

                            @Override
                            public void onDenied(List<String> permissions, boolean never) {

                            }
                        });
            }
        });
        permissionApplyHintDialog.show();
    }

    /**
     * EditModeHost callback. Edit mode shows the delete bar and makes the AI badge INVISIBLE
     * rather than GONE, so it keeps its space and the tab bar does not shift.
     */
    @Override
    public void isShowEdit(boolean isEdit) {
        binding.llDeleteCmd.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        binding.tvAiBadge.setVisibility(isEdit ? View.INVISIBLE : View.VISIBLE);
    }

    private void getConvertFileExpired() {
        // The request body is an empty JSON object.
        Map<String, Object> json = new HashMap<>();
        PostRequest request = EasyHttp.post(this)
                .api(E3DConstantUrl.COUNTPOINTSBYEXPIRED_URL)
                .json(JsonUtil.obj2json(json));
        request.request(new OnHttpListener<HttpData<ConvertExceedBean>>() {

            @Override
            public void onHttpSuccess(HttpData<ConvertExceedBean> result) {
                // Only code 0 opens the popup; other codes and network failures are ignored.
                if (result.getCode() == 0) {
                    showConvertFileExpired(result.getData());
                }
            }

            @Override
            public void onHttpFail(Throwable throwable) {

            }
        });
    }

    /**
     * Nothing is shown when all three counts are zero. The reminder key includes today's date as
     * yyyyMMdd, so ticking the box hides the popup only until the date changes. Example: counts 2,
     * 0 and 5 show the one-day and three-day rows, such as "label : 2 unit", and hide the two-day
     * row.
     */
    public void showConvertFileExpired(ConvertExceedBean convertExceedBean) {
        int oneExpired = convertExceedBean.getOneExpired();
        int twoExpired = convertExceedBean.getTwoExpired();
        int threeExpired = convertExceedBean.getThreeExpired();
        if (oneExpired == 0 && twoExpired == 0 && threeExpired == 0) {
            return;
        }

        String ck_key = "convert_ex_" + DateUtils.formatDate(new Date(), "yyyyMMdd");
        Object ck_is_hint = SPUtils.get(this, ck_key, false);
        boolean ck_ishit = (boolean) ck_is_hint;
        if (ck_ishit) {
            return;
        }
        popupWindowConvertFileExpired = EasyPopup.create().setContentView(this, R.layout.pop_convert_file_ex)
                .setWidth(SizeUtils.dp2px(this, 250))
                .setAnimationStyle(R.style.BottomPopAnim)
                .setFocusAndOutsideEnable(true)
                .setBackgroundDimEnable(false)
                .setDimValue(0.0f)
                .setDimColor(Color.YELLOW)
                .apply();
        // The popup is shown before its views are looked up and filled in.
        popupWindowConvertFileExpired.showAtAnchorView(binding.getRoot(), 0, 0, 0, 0);
        TextView tvOneDay = (TextView) popupWindowConvertFileExpired.findViewById(R.id.tv_oneDay);
        TextView tvTwoDay = (TextView) popupWindowConvertFileExpired.findViewById(R.id.tv_twoDay);
        TextView tvThreeDay = (TextView) popupWindowConvertFileExpired.findViewById(R.id.tv_threeDay);
        tvOneDay.setVisibility(convertExceedBean.getOneExpired() > 0 ? View.VISIBLE : View.GONE);
        tvTwoDay.setVisibility(convertExceedBean.getTwoExpired() > 0 ? View.VISIBLE : View.GONE);
        tvThreeDay.setVisibility(convertExceedBean.getThreeExpired() > 0 ? View.VISIBLE : View.GONE);
        String one_day_ex = getResources().getString(R.string.one_day_ex);
        String two_day_ex = getResources().getString(R.string.two_day_ex);
        String thress_day_ex = getResources().getString(R.string.thress_day_ex);
        String bi = getResources().getString(R.string.bi);
        tvOneDay.setText(one_day_ex + " : " + convertExceedBean.getOneExpired() + " " + bi);
        tvTwoDay.setText(two_day_ex + " : " + convertExceedBean.getTwoExpired() + " " + bi);
        tvThreeDay.setText(thress_day_ex + " : " + convertExceedBean.getThreeExpired() + " " + bi);

        // The checkbox is read only when OK is tapped. Closing the popup by tapping outside saves
        // nothing, so it appears again on the next check that day.
        AppCompatCheckBox ck_hint = (AppCompatCheckBox) popupWindowConvertFileExpired.findViewById(R.id.ck_hint);
        popupWindowConvertFileExpired.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The key is rebuilt at tap time, so a popup left open past midnight saves under
                // the new day's key. An unchecked box writes false, which leaves the reminder on.
                String ck_key = "convert_ex_" + DateUtils.formatDate(new Date(), "yyyyMMdd");
                SPUtils.put(MainE3DActivity.this, ck_key, ck_hint.isChecked());
                popupWindowConvertFileExpired.dismiss();

            }
        });

    }
}
