/*
 * Plays web content in a WebView whose rendered surface feeds a 3D playback view, while an eye
 * tracker steers that view through face, offset and eye-position callbacks. initData loads the URL
 * from the intent, starts the orientation listener and wires up the playback view, the tracker and
 * the WebView surface listener. When the playback view reports its Surface through onSurfaceReady,
 * startPlayImage hands that Surface to the WebView and sizes the output to the screen. A floating
 * button can be dragged, snaps to a side edge, opens a fan menu for exit, back, the 3D/2D toggle
 * and a disparity slider, and slides mostly off-screen after an idle delay. Lifecycle callbacks
 * pause and resume the view, tracker and WebView, and onDestroy releases them and stores a play
 * record with the elapsed time.
 */
package com.e3d.e3dplayer.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;

import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.bean.PlayDataRecordBean;
import com.e3d.e3dplayer.databinding.ActivityPlayWeb3dBinding;
import com.e3d.e3dplayer.device.E3DDeviceUtils;
import com.e3d.e3dplayer.device.YeJingGuangShanUtils;
import com.e3d.e3dplayer.utils.ScreenUtils;
import com.e3d.e3dplayer.widget.FanMenuView;
import com.pelvevik.base.base.BaseActivity;
import com.pelvevik.base.bus.EventModel;
import com.pelvevik.base.utitls.LogUtil;
import com.pelvevik.base.utitls.SPUtils;
import com.pelvevik.base.utitls.SizeUtils;
import com.ixlavio.qas.ASConstants;
import com.ixlavio.qas.ASDetectionListener;
import com.ixlavio.qas.ASPlaybackView;
import com.ixlavio.qas.FaceDetectorBase;
import com.ixlavio.qas.Surface_webview;
import com.ixlavio.qas.interface_pack.Process_Listener;

import java.text.SimpleDateFormat;

import telviro.Eyetracking;

/**
 * Registers itself as the listener for clicks, detection, offsets, eye positions, surface
 * readiness, processing time, FPS and eye tracking, so all those callbacks update this one
 * activity's views and fields.
 */
public class PlayWeb3DActivity extends BaseActivity<ActivityPlayWeb3dBinding> implements View.OnClickListener, ASDetectionListener, FaceDetectorBase.ViewOffsetListener, FaceDetectorBase.EyePositionListener, ASPlaybackView.IOnSurfaceReadyCallback, Process_Listener, FaceDetectorBase.FPSListener, FaceDetectorBase.EyetrackingListener {
    private ActionBar actionBar;
    private FanMenuView fanMenu;
    private boolean isControlsHided = true;
    /**
     * Idle delay in milliseconds before the floating button collapses; every touch on the web view
     * restarts a timer with this value.
     */
    private int hideInterval = 5000;
    /**
     * True while the floating button is slid mostly past its edge; a tap then re-expands it
     * instead of opening the menu.
     */
    private boolean suspendCollapsed = false;
    /**
     * Set once a touch moves beyond the touch slop; on release it decides whether the gesture was
     * a click or a drag.
     */
    private boolean suspendDragging = false;
    /**
     * Side edge the button last snapped to; expand and collapse both compute their target X from
     * it.
     */
    private boolean suspendPinnedLeft = false;
    /**
     * Raw screen coordinates at ACTION_DOWN; moves are measured against these so the button
     * follows the finger.
     */
    private float suspendDownRawX = 0.0f;
    private float suspendDownRawY = 0.0f;
    /**
     * Button position in parent coordinates at ACTION_DOWN; a drag adds the raw delta to it.
     */
    private float suspendStartX = 0.0f;
    private float suspendStartY = 0.0f;
    /**
     * Platform touch slop in pixels, filled in by initView; movements at or below it keep the
     * gesture a click.
     */
    private int suspendTouchSlop = 0;
    /**
     * Posted by scheduleSuspendAutoHide; it collapses the button unless the fan menu is showing or
     * the settings panel is visible, so an open menu never loses its anchor.
     */
    private final Runnable suspendAutoHideRunnable = new Runnable() {
        @Override
        public void run() {
            if (fanMenu != null && fanMenu.isShowing()) {
                return;
            }
            if (binding.llSetting.getVisibility() == View.VISIBLE) {
                return;
            }
            collapseSuspendButton();
        }
    };
    /**
     * Mirrors the mode last passed to playbackView.set3DMode; it starts true to match
     * initPlayBackView, and the menu item reads it for its icon and label.
     */
    private boolean is3D = true;

    /**
     * Passed to set_frame_reverse once during setup; nothing in this activity changes it.
     */
    private boolean isSort = false;
    private boolean screenType = false;

    /**
     * Record of this playback session; initPlayBackView fills format, type and parameters, and
     * onDestroy fills duration and time.
     */
    private PlayDataRecordBean playDataRecordBean = new PlayDataRecordBean();
    /**
     * Overwritten in initPlayBackView, so the duration measured in onDestroy starts when the
     * playback view is configured.
     */
    private long startPlayTime = System.currentTimeMillis();

    @Override
    protected void onEventBus(EventModel event) {

    }

    /**
     * Answers false to the base class hook for system-bar padding; the content is laid out
     * full-screen using the window flags set in initView.
     */
    @Override
    protected boolean useSystemBarsPadding() {
        return false;
    }

    /**
     * Alias of the layout's player surface; onDestroy sets it to null, which is why the callbacks
     * check it before use.
     */
    private ASPlaybackView playbackView;
    /**
     * Surface handed over by onSurfaceReady; startPlayImage passes it to the WebView.
     */
    private Surface mSurface;
    private Eyetracking eyetracking;

    private int mediaVolume;

    /**
     * Requests an orientation before super.onCreate only when exactly one load flag is set: the
     * first flag alone gives landscape and the second alone gives portrait. With both flags set,
     * the orientation listener picks the orientation; with neither set, nothing here changes it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(AppE3D.isLoadQascL && !AppE3D.isLoadQascP){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (!AppE3D.isLoadQascL && AppE3D.isLoadQascP) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Sets the full-screen and no-limits window flags, takes the player view from the binding,
     * loads the eye-lost animation and prepares the floating button's click, slop and drag
     * handling.
     */
    @Override
    protected void initView() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 允许窗口布局超出屏幕边界
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);


        playbackView = binding.playerSurface;

        // The animation list is set as the drawable so that onFaceFound and onFaceLost can cast it
        // to AnimationDrawable.
        binding.imageEyeLost.setImageResource(R.drawable.lottery_animlist2);
        binding.suspendbutton.setOnClickListener(this);
        suspendTouchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        initSuspendButtonBehavior();
        // Called with true here and with false in onDestroy, so the two calls bracket the
        // activity's life.
        YeJingGuangShanUtils.control(this,true);

        // 监听系统 UI 可见性
        setupSystemUIListener();
    }
    /**
     * Hides the bars again whenever the navigation bar becomes visible, which keeps the immersive
     * full-screen state after the user swipes the bars in.
     */
    private void setupSystemUIListener() {
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                (visibility) -> {
                    if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                        // 导航栏显示时重新隐藏
                        hideSystemUI();
                    }
                }
        );
    }
    /**
     * The WebView starts loading before the playback view is wired up, and setHideHeadButtomView
     * runs last, so the button's idle timer starts once setup is done.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        String name = getIntent().getStringExtra("name");

        initWebView();
        initDisplayListener();

        initPlayBackView();
        setHideHeadButtomView(hideInterval);

        // Current media volume, replaced by the value stored under mediaVolume when that key
        // exists.
        mediaVolume = AudioUtil.getInstance(this).getMediaVolume();
        mediaVolume  = (int) SPUtils.get(getBaseContext(),"mediaVolume",mediaVolume);
    }

    /**
     * Loads the url intent extra. The touch listener returns false, so the WebView still receives
     * every touch while each touch brings the button back and restarts its idle timer.
     */
    private void initWebView() {
        String playPath = getIntent().getStringExtra("url");
        LogUtil.i("play---url---" + playPath);
        binding.webview.loadUrl(playPath);
        binding.webview.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setHideHeadButtomView(hideInterval);
                return false;
            }
        });

    }

    /**
     * True when the screen size class is at least large; for example a large layout (3) passes the
     * test while a normal one (2) does not.
     */
    public static boolean isPad(Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


    /**
     * Configures the playback view, creates and starts the tracker, applies the stored disparity
     * and fills the play record from the loaded parameters.
     */
    private void initPlayBackView() {
        playbackView.setASPlaybackListener(this);
        playbackView.useFaceDetection(false);
        playbackView.setEnhanced3DMode(true);

        // The tracker reports faces, view offsets and eye-tracking data back to this activity,
        // which forwards them to playbackView.
        eyetracking = new Eyetracking(this);

        // For one specific build model, the tracker's base rotation is set to 1 before the first
        // update_rotation call.
        if(Build.MODEL.contains("aiot8893p1_64_bsp")){
            eyetracking.set_base_rotation(1);
        }

        eyetracking.setFaceDetectionListener(this);
        eyetracking.setOffsetListener(this);
        eyetracking.setEyetrackingListener(this);

        // update_rotation runs before start here, and again on each configuration change.
        eyetracking.update_rotation();
        eyetracking.start();


        playbackView.set_frame_reverse(isSort);
        playbackView.set3DMode(true);

        playbackView.setInputFormat(ASConstants.InputFormat._2dz);

        // Parameters for both orientations are loaded before the record string below is built from
        // the getters.
        playbackView.reloadParamsFromPref(false);
        playbackView.reloadParamsFromPref_port(false);

        playbackView.set_update_texture_ratio(false);
        // 初始化3D增强参数
        float disparity = (float) com.pelvevik.base.utitls.SPUtils.get(this, "3d_enhance", 0.05f);
        playbackView.set_disparity(disparity);

        // Each WebView surface change passes its width and height to the playback view;
        // startPlayImage and onConfigurationChanged also set a size, so the last call wins.
        binding.webview.set_surface_state_listener(new Surface_webview.Surface_state_listener() {
            @Override
            public void state_change(boolean available, int width, int height) {
                playbackView.set_video_width_height(width, height);
            }
        });

        playDataRecordBean.setFormat("webPlay");
         // The record parameter joins the plain getter triple and the _port triple with '='; for
         // example values 1, 2, 3 and 4, 5, 6 give "1,2,3=4,5,6".
         String left = playbackView.get_h3_error()+","+playbackView.get_v3_error()+","+playbackView.get_shift_error();
         String right = playbackView.get_h3_error_port()+","+playbackView.get_v3_error_port()+","+playbackView.get_shift_error_port();
         playDataRecordBean.setType("web");
         playDataRecordBean.setParam(left+"="+right);

        startPlayTime = System.currentTimeMillis();
    }

    /**
     * Runs on the UI thread from onSurfaceReady; the null check covers a surface that arrives
     * after onDestroy has cleared playbackView. Gives the saved Surface to the WebView and sizes
     * the output to the full screen.
     */
    private void startPlayImage() {
        if (playbackView == null) return;

        binding.webview.surfaceTexture = mSurface;
        // 设置显示区域大小
        playbackView.set_video_width_height(SizeUtils.getScreenWidth(this), SizeUtils.getScreenHeight(this));
    }

    /**
     * Shows the floating button, hides the settings panel, moves the button back onto its edge
     * without animation and restarts the idle timer with delayMills. Every web view touch calls
     * this, so tapping the page brings a collapsed button back. The action bar is hidden each
     * time.
     */
    private void setHideHeadButtomView(long delayMills) {
        binding.suspendbutton.setVisibility(View.VISIBLE);
        binding.llSetting.setVisibility(View.GONE);

        expandSuspendButton(false);
        scheduleSuspendAutoHide(delayMills);
        isControlsHided = false;

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();  // 隐藏系统ActionBar/ToolBar
        }
    }

    /**
     * Stops rendering, tracking and the idle timer so that no collapse runs while paused; onResume
     * restarts each of them.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (playbackView != null) {
            playbackView.onPause();
        }
        if (eyetracking != null) {
            eyetracking.stop();
        }
        cancelSuspendAutoHide();
        binding.webview.onPause();
    }

    /**
     * Restarts the view, tracker and WebView before super.onResume and reschedules the collapse
     * that onPause cancelled.
     */
    @Override
    public void onResume() {
        //恢复播放和跟踪
        if (playbackView != null) {
            playbackView.onResume();
        }
        if (eyetracking != null) {
            eyetracking.start();
        }
        binding.webview.onResume();
        scheduleSuspendAutoHide(hideInterval);
        super.onResume();

    }


    /**
     * Refreshes the tracker rotation and resizes the output to the new screen width and height.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        eyetracking.update_rotation();
        playbackView.set_video_width_height(SizeUtils.getScreenWidth(this), SizeUtils.getScreenHeight(this));

    }

    private OrientationEventListener mOrientationListener;
    /**
     * Last device-angle bucket set by the orientation listener: 0, 90, 180 or 270.
     */
    private int orientation_status = 0;
    private int orientation_status_old = 360;

    /**
     * Maps raw sensor angles to four buckets and requests the matching screen orientation only
     * when both load flags are set. Each request is skipped when it is already the requested
     * orientation, so the same request is not repeated on every sensor event.
     */
    public void initDisplayListener() {
        mOrientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int rotation) {
                // An unknown angle, such as a device lying flat, locks the current orientation
                // when both flags are set and changes no bucket.
                if (rotation == ORIENTATION_UNKNOWN) {
                    if(AppE3D.isLoadQascL && AppE3D.isLoadQascP){
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    }
                    return;
                }

                // Angles from 44 to 315 are checked against three inner ranges; exactly 44, 230
                // and 315 match none of them and leave the state unchanged. Any other angle, such
                // as 10 or 330, goes to the 0 bucket below.
                if (rotation <= 315 && rotation >= 44) {
                    // For example 100 lands here as bucket 90; with both flags set, the matched
                    // model requests landscape and other models request portrait.
                    if ((rotation > 44 && rotation < 136)) {
                        orientation_status = 90;
                        if(AppE3D.isLoadQascL && AppE3D.isLoadQascP){
                            int orientationUp = PlayWeb3DActivity.this.getRequestedOrientation();
                            if("N16".equals(android.os.Build.MODEL)){
                                if(orientationUp != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
                                    PlayWeb3DActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                }
                            }else{
                                if(orientationUp != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
                                    PlayWeb3DActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                }
                            }
                        }
                    } else if (rotation > 135 && rotation < 230) {
                        orientation_status = 180;
                        if(AppE3D.isLoadQascL && AppE3D.isLoadQascP){
                            int orientationUp = PlayWeb3DActivity.this.getRequestedOrientation();
                            if("N16".equals(android.os.Build.MODEL)){
                                if(orientationUp != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT){
                                    PlayWeb3DActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                                }
                            }else{
                                if(orientationUp != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
                                    PlayWeb3DActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                }
                            }
                        }
                    } else if (rotation > 230 && rotation < 315) {
                        orientation_status = 270;
                        if(AppE3D.isLoadQascL && AppE3D.isLoadQascP){
                            if(PlayWeb3DActivity.this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
                                PlayWeb3DActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            }
                        }
                    }
                }else{
                    orientation_status = 0;
                    if(AppE3D.isLoadQascL && AppE3D.isLoadQascP){
                        int orientationUp = PlayWeb3DActivity.this.getRequestedOrientation();
                        if("N16".equals(android.os.Build.MODEL)){
                            if(orientationUp != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT){
                                PlayWeb3DActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                            }
                        }else{
                            if(orientationUp != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
                                PlayWeb3DActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            }
                        }
                    }
                }
            }
        };
        // Sensor events arrive only after enable; onDestroy disables the listener.
        mOrientationListener.enable();
    }
    /**
     * Posts one tracker rotation refresh a second later on the app's main-thread handler.
     */
    private void update_rotation_timer() {
        AppE3D.mMainThreadHandler.postDelayed(new Runnable() {
            public void run() {
                eyetracking.update_rotation();
            }
        }, 1000);
    }

    /**
     * Back ends the activity and the 3D icon toggles the mode. A collapsed floating button first
     * re-expands and restarts the timer; only an expanded button opens or closes the fan menu. The
     * touch listener reaches this method through performClick.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_3d:
                setModel();
                break;
            case R.id.suspendbutton:
                if (suspendCollapsed) {
                    expandSuspendButton(true);
                    scheduleSuspendAutoHide(hideInterval);
                } else {
                    showMenu();
                }
                break;
        }
    }

    /**
     * Toggles the fan menu: a call while it is showing dismisses it, and the dismiss listener then
     * restores the icon and the timer. Otherwise the method builds a new menu anchored on the
     * button, and item indices follow the order of the addItem calls: 0 exit, 1 back, 2 3D/2D, 3
     * the enhance slider.
     */
    public void showMenu() {
        expandSuspendButton(false);
        // The timer is cancelled so the button cannot collapse while the menu is open; the
        // runnable also checks isShowing as a second guard.
        cancelSuspendAutoHide();
        if (fanMenu != null && fanMenu.isShowing()) {
            fanMenu.dismiss();
            return;
        }

        // 创建父菜单
        fanMenu = new FanMenuView(this, binding.llRootview);
        fanMenu.setAnchorView(binding.suspendbutton);
        // 主菜单项
        fanMenu.addItem(R.mipmap.web_back_one_icon, getString(R.string.fan_menu_exit), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Back steps through the web history and leaves the activity once there is none left.
        fanMenu.addItem(R.mipmap.web_back_icon, getString(R.string.fan_menu_back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (binding.webview.canGoBack()) {
                    binding.webview.goBack();
                } else {
                    finish();
                }
            }
        });

        // The icon and label come from is3D when the menu is built; after toggling, the click
        // handler refreshes item 2 so they keep matching the mode.
        fanMenu.addItem(is3D ? R.mipmap.web_3d_icon : R.mipmap.web_2d_icon, is3D ? "3D" : "2D", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setModel();
                // 更新索引2（3D/2D）的图标和标签
                fanMenu.updateItemIcon(2, is3D ? R.mipmap.web_3d_icon : R.mipmap.web_2d_icon);
                fanMenu.updateItemLabel(2, is3D ? "3D" : "2D");
            }
        });

        // 3D 增强滑动条
        fanMenu.addItem(R.mipmap.web_setting_icon, getString(R.string.enhance_3d), null);
        
        // 配置索引3的滑动条参数
        float initialDisparity = (float) com.pelvevik.base.utitls.SPUtils.get(this, "3d_enhance", 0.05f);
        // Item 3 has no click listener and gets a slider from 0 to 1 that starts at the stored
        // disparity. Each change is written to 3d_enhance and applied at once, but only while
        // playbackView still exists.
        fanMenu.setSeekBarSubPanel(3, getString(R.string.enhance_3d), 0, 1, initialDisparity,
                new FanMenuView.OnProgressChangedListener() {
                    @Override
                    public void onProgressChanged(float progress) {
                        if (playbackView != null) {


                            // 保存到本地
                            com.pelvevik.base.utitls.SPUtils.put(PlayWeb3DActivity.this, "3d_enhance", progress);
                            playbackView.set_disparity(progress);
                        }

                    }
                });

        // 设置消失回调
        fanMenu.setOnDismissListener(new FanMenuView.OnDismissListener() {
            @Override
            public void onDismiss() {

                // Swaps back the icon that was replaced after show and restarts the idle timer
                // that showMenu cancelled.
                binding.suspendbutton.setImageResource(R.mipmap.web_meun_icon);
                scheduleSuspendAutoHide(hideInterval);

            }
        });

        fanMenu.show();
        // The button shows the close icon while the menu is open.
        binding.suspendbutton.setImageResource(R.mipmap.web_meun_x_icon);
    }

    /**
     * Handles the button's touches directly: a press that stays within the touch slop becomes a
     * click through performClick, a longer move drags the button within a 6dp margin of the root,
     * and a release snaps it to the nearer side. After the first layout pass, the button is
     * snapped without animation and the idle timer starts.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initSuspendButtonBehavior() {
        binding.suspendbutton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Returning true from DOWN makes the later MOVE and UP events arrive here;
                        // the idle timer is paused while the finger is down, and a collapsed
                        // button stays collapsed until the click.
                        suspendDownRawX = event.getRawX();
                        suspendDownRawY = event.getRawY();
                        suspendStartX = v.getX();
                        suspendStartY = v.getY();
                        suspendDragging = false;
                        if (!suspendCollapsed) {
                            expandSuspendButton(false);
                        }
                        cancelSuspendAutoHide();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - suspendDownRawX;
                        float dy = event.getRawY() - suspendDownRawY;
                        // With a slop of 16 px, a 10 px wobble stays a click, while a 20 px move
                        // starts a drag that continues even if the finger comes back.
                        if (!suspendDragging && (Math.abs(dx) > suspendTouchSlop || Math.abs(dy) > suspendTouchSlop)) {
                            suspendDragging = true;
                        }
                        if (suspendDragging) {
                            ViewGroup root = binding.llRootview;
                            // Before layout the root has no size, so the bounds below would be
                            // meaningless; the move is ignored.
                            if (root.getWidth() == 0 || root.getHeight() == 0) {
                                return true;
                            }
                            int margin = SizeUtils.dp2px(PlayWeb3DActivity.this, 6);
                            float nextX = suspendStartX + dx;
                            float nextY = suspendStartY + dy;
                            float minX = margin;
                            // Clamps the button inside the root minus the margin; for example a
                            // 1080 px root, a 150 px button and an 18 px margin allow X from 18 to
                            // 912.
                            float maxX = root.getWidth() - v.getWidth() - margin;
                            float minY = margin;
                            float maxY = root.getHeight() - v.getHeight() - margin;

                            // Clears any collapse offset and dimming so the dragged button is
                            // fully shown under the finger.
                            v.setTranslationX(0f);
                            v.setAlpha(1f);
                            v.setX(Math.max(minX, Math.min(maxX, nextX)));
                            v.setY(Math.max(minY, Math.min(maxY, nextY)));
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // ACTION_CANCEL is handled like UP, so a cancelled press with no movement
                        // still counts as a click.
                        if (!suspendDragging) {
                            v.performClick();
                        } else {
                            snapSuspendButtonToEdge(true);
                        }
                        scheduleSuspendAutoHide(hideInterval);
                        return true;
                    default:
                        return false;
                }
            }
        });

        // post waits until the button has been laid out, so its size and position are real when it
        // is first snapped.
        binding.suspendbutton.post(new Runnable() {
            @Override
            public void run() {
                snapSuspendButtonToEdge(false);
                scheduleSuspendAutoHide(hideInterval);
            }
        });
    }

    /**
     * Cancels before posting so that only one collapse is ever pending; repeated calls just move
     * the deadline later.
     */
    private void scheduleSuspendAutoHide(long delayMills) {
        cancelSuspendAutoHide();
        binding.suspendbutton.postDelayed(suspendAutoHideRunnable, delayMills);
    }

    private void cancelSuspendAutoHide() {
        binding.suspendbutton.removeCallbacks(suspendAutoHideRunnable);
    }

    /**
     * Pins the button to the side its centre is on and keeps Y within the margins. For example a
     * centre at 400 in a 1080 px root is left of 540, so X becomes the margin. If the root has no
     * size yet, the call is retried later via post.
     */
    private void snapSuspendButtonToEdge(boolean animate) {
        final View button = binding.suspendbutton;
        ViewGroup root = binding.llRootview;
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            button.post(new Runnable() {
                @Override
                public void run() {
                    snapSuspendButtonToEdge(animate);
                }
            });
            return;
        }

        int margin = SizeUtils.dp2px(PlayWeb3DActivity.this, 6);
        float centerX = button.getX() + button.getWidth() / 2f;
        suspendPinnedLeft = centerX < root.getWidth() / 2f;
        float targetX = suspendPinnedLeft ? margin : root.getWidth() - button.getWidth() - margin;
        // Y is kept but clamped; for example a button dropped at Y 2000 in a 1920 px root, with
        // 150 px height and an 18 px margin, ends at 1752.
        float targetY = Math.max(margin, Math.min(root.getHeight() - button.getHeight() - margin, button.getY()));

        if (animate) {
            button.animate()
                    .x(targetX)
                    .y(targetY)
                    .alpha(1f)
                    .setDuration(200)
                    .start();
        } else {
            button.setTranslationX(0f);
            button.setX(targetX);
            button.setY(targetY);
            button.setAlpha(1f);
        }
        // Snapping always leaves the button expanded, even while the animation is still running.
        suspendCollapsed = false;
    }

    /**
     * Moves the button fully back onto its pinned edge and restores full opacity without changing
     * Y. An invisible button is ignored, and a root with no size defers the call via post.
     */
    private void expandSuspendButton(boolean animate) {
        if (binding.suspendbutton.getVisibility() != View.VISIBLE) {
            return;
        }
        final View button = binding.suspendbutton;
        ViewGroup root = binding.llRootview;
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            button.post(new Runnable() {
                @Override
                public void run() {
                    expandSuspendButton(animate);
                }
            });
            return;
        }

        int margin = SizeUtils.dp2px(PlayWeb3DActivity.this, 6);
        float targetX = suspendPinnedLeft ? margin : root.getWidth() - button.getWidth() - margin;

        if (animate) {
            button.animate()
                    .x(targetX)
                    .alpha(1f)
                    .setDuration(200)
                    .start();
        } else {
            button.setTranslationX(0f);
            button.setX(targetX);
            button.setAlpha(1f);
        }
        suspendCollapsed = false;
    }

    /**
     * Slides the button so only 20dp stays on screen at its pinned edge and dims it to 0.7; a
     * hidden or already collapsed button is left as it is.
     */
    private void collapseSuspendButton() {
        if (binding.suspendbutton.getVisibility() != View.VISIBLE || suspendCollapsed) {
            return;
        }
        final View button = binding.suspendbutton;
        ViewGroup root = binding.llRootview;
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            button.post(new Runnable() {
                @Override
                public void run() {
                    collapseSuspendButton();
                }
            });
            return;
        }

        int margin = SizeUtils.dp2px(PlayWeb3DActivity.this, 6);
        float targetX = suspendPinnedLeft ? margin : root.getWidth() - button.getWidth() - margin;
        // Resets the button to the edge first, so the slide always starts from the expanded
        // position.
        button.setX(targetX);

        // 只露出20dp宽度，其余部分滑出屏幕边缘
        int visibleWidth = SizeUtils.dp2px(PlayWeb3DActivity.this, 20);
        // For example, a 150 px button with 20dp at 3x density (60 px) slides 90 px: to X = 18 -
        // 90 = -72 on the left edge, or 90 px further right on the right edge.
        float slideAmount = button.getWidth() - visibleWidth;
        float translationX = suspendPinnedLeft ? -slideAmount : slideAmount;

        button.animate()
                .x(targetX + translationX)
                .alpha(0.7f)
                .setDuration(250)
                .start();
        // Set when the animation starts, so a tap during the animation already takes the re-expand
        // path in onClick.
        suspendCollapsed = true;

        // Ten seconds later, if the button is still collapsed and visible, it pulses once to full
        // opacity and back to 0.7 over 800 ms; each collapse schedules one pulse.
        button.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (suspendCollapsed && binding.suspendbutton.getVisibility() == View.VISIBLE) {
                    button.animate()
                            .alpha(1f)
                            .setDuration(400)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    button.animate().alpha(0.7f).setDuration(400).start();
                                }
                            })
                            .start();
                }
            }
        }, 10000);
    }

    /**
     * Flips is3D and passes the new value to the playback view, so the flag and the renderer stay
     * in step; playbackView must not be null here.
     */
    private void setModel() {
        if (is3D) {
            is3D = false;
            playbackView.set3DMode(false);
        } else {
            is3D = true;
            playbackView.set3DMode(true);
        }

    }

    /**
     * Hides the eye-lost image and stops its animation; the cast relies on initView having set the
     * animation list drawable.
     */
    @Override
    public void onFaceFound() {
        binding.imageEyeLost.setVisibility(View.GONE);
        AnimationDrawable animationDrawable = (AnimationDrawable) binding.imageEyeLost.getDrawable();
        animationDrawable.stop();
    }

    /**
     * Shows the image and starts its animation while no face is tracked.
     */
    @Override
    public void onFaceLost() {
        binding.imageEyeLost.setVisibility(View.VISIBLE);
        AnimationDrawable animationDrawable = (AnimationDrawable) binding.imageEyeLost.getDrawable();
        animationDrawable.start();
    }

    /**
     * Forwards the offset to the playback view, then shows the distance tip when z is outside the
     * allowed range. The range is 20-40 for the first two display strings in portrait, 25-45 for
     * the next display string or the matched model in portrait, and 30-70 otherwise. For example,
     * on a default device z = 50 hides the tip and z = 75 shows it.
     */
    @Override
    public void onViewOffset(float v, float z) {
        if(playbackView == null) return;

        playbackView.onViewOffset(v, z);


        String mDisplay = E3DDeviceUtils.getDeviceConfig().getDisplay();

        if(("xiaomi8 landscape & portrait".equals(mDisplay) || "xiaomi8 portrait only".equals(mDisplay)) && ScreenUtils.isPortraitOrientation(this)){
            // The text is set in both branches, so the range shown always matches the chosen
            // branch, even while the tip is hidden.
            if(z < 20 || z > 40){
                binding.tvDistin.setText(getResources().getString(R.string.distin_tip,"20 - 40"));
                binding.tvDistin.setVisibility(View.VISIBLE);
            }else{
                binding.tvDistin.setText(getResources().getString(R.string.distin_tip,"20 - 40"));
                binding.tvDistin.setVisibility(View.GONE);
            }
        }else if("Kuwan_Pad_Pro_横竖通用".equals(mDisplay) && ScreenUtils.isPortraitOrientation(this)){
            if(z < 25 || z > 45){
                binding.tvDistin.setText(getResources().getString(R.string.distin_tip,"25 - 45"));
                binding.tvDistin.setVisibility(View.VISIBLE);
            }else{
                binding.tvDistin.setText(getResources().getString(R.string.distin_tip,"25 - 45"));
                binding.tvDistin.setVisibility(View.GONE);
            }
        }else if("N16".equals(android.os.Build.MODEL) && ScreenUtils.isPortraitOrientation(this)){
            if(z < 25 || z > 45){
                binding.tvDistin.setText(getResources().getString(R.string.distin_tip,"25 - 45"));
                binding.tvDistin.setVisibility(View.VISIBLE);
            }else{
                binding.tvDistin.setText(getResources().getString(R.string.distin_tip,"25 - 45"));
                binding.tvDistin.setVisibility(View.GONE);
            }
        }else{
            if(z < 30 || z > 70){
                binding.tvDistin.setText(getResources().getString(R.string.distin_tip,"30 - 70"));
                binding.tvDistin.setVisibility(View.VISIBLE);
            }else{
                binding.tvDistin.setText(getResources().getString(R.string.distin_tip,"30 - 70"));
                binding.tvDistin.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Runs the same distance check as onViewOffset but on the distance argument; both callbacks
     * write the same tip, so whichever arrives last decides whether it is visible.
     */
    @Override
    public void onEyePosition(PointF leftEye, PointF rightEye, float distance) {
        if(playbackView == null) return;

        playbackView.onEyetracking(leftEye,rightEye,distance);
        String mDisplay = E3DDeviceUtils.getDeviceConfig().getDisplay();

        if(("xiaomi8 landscape & portrait".equals(mDisplay) || "xiaomi8 portrait only".equals(mDisplay)) && ScreenUtils.isPortraitOrientation(this)){
            if(distance < 20 || distance > 40){
                binding.tvDistin.setText(getResources().getString(R.string.distin_tip,"20 - 40"));
                binding.tvDistin.setVisibility(View.VISIBLE);
            }else{
                binding.tvDistin.setText(getResources().getString(R.string.distin_tip,"20 - 40"));
                binding.tvDistin.setVisibility(View.GONE);
            }
        }else if("Kuwan_Pad_Pro_横竖通用".equals(mDisplay) && ScreenUtils.isPortraitOrientation(this)){
            if(distance < 25 || distance > 45){
                binding.tvDistin.setText(getResources().getString(R.string.distin_tip,"25 - 45"));
                binding.tvDistin.setVisibility(View.VISIBLE);
            }else{
                binding.tvDistin.setText(getResources().getString(R.string.distin_tip,"25 - 45"));
                binding.tvDistin.setVisibility(View.GONE);
            }
        } else if("N16".equals(android.os.Build.MODEL) && ScreenUtils.isPortraitOrientation(this)){
            if(distance < 25 || distance > 45){
                binding.tvDistin.setText(getResources().getString(R.string.distin_tip,"25 - 45"));
                binding.tvDistin.setVisibility(View.VISIBLE);
            }else{
                binding.tvDistin.setText(getResources().getString(R.string.distin_tip,"25 - 45"));
                binding.tvDistin.setVisibility(View.GONE);
            }
        }else{
            if(distance < 30 || distance > 70){
                binding.tvDistin.setText(getResources().getString(R.string.distin_tip,"30 - 70"));
                binding.tvDistin.setVisibility(View.VISIBLE);
            }else{
                binding.tvDistin.setText(getResources().getString(R.string.distin_tip,"30 - 70"));
                binding.tvDistin.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the immersive flags again whenever the window regains focus, for example after a
     * dialog or the notification shade closes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // 重新获得焦点时隐藏系统栏
            hideSystemUI();
        }
    }

    /**
     * Sticky immersive mode hides the status and navigation bars, while the LAYOUT_ flags keep the
     * content laid out as if the bars were absent, so showing them again does not resize the
     * player.
     */
    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
    }

    /**
     * Forwards the two raw eye positions to the playback view while it still exists.
     */
    @Override
    public void onEyePosition(PointF point, PointF point1) {
        if (playbackView != null) {
            playbackView.onEyePosition(point, point1);
        }
    }

    /**
     * Stores the surface at once and runs the view work through runOnUiThread; the null check
     * there covers a callback that arrives after onDestroy.
     */
    @Override
    public void onSurfaceReady(Surface mSurface) {
        this.mSurface = mSurface;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (playbackView == null) {
                    return;
                }
                // 初始化旋转角度
                playbackView.update_rotation();
                // 开始播放
                startPlayImage();
            }
        });
    }

    /**
     * Releases the playback view, orientation listener, fan menu and tracker, then the WebView,
     * and finally stores the play record with a yyyy-MM-dd HH:mm:ss timestamp. Setting
     * playbackView to null makes later callbacks return early.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (playbackView != null) {
            playbackView.release();
            playbackView = null;
        }


        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }

        if (fanMenu != null) {
            fanMenu.destroy();
            fanMenu = null;
        }

        if (eyetracking != null) {
            eyetracking.stop();
            eyetracking.release();

        }

        binding.webview.reload();
        binding.webview.destroy();

        // For example, a startPlayTime of 10,000 ms and destruction at 70,000 ms record a duration
        // of 60,000 ms.
        playDataRecordBean.setDuration(System.currentTimeMillis()-startPlayTime);
        playDataRecordBean.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis()));
        PlayDataRecordUtils.addPlayDataRecords(playDataRecordBean);
        YeJingGuangShanUtils.control(this,false);


    }
    /**
     * Status strings written by the processing and FPS callbacks and shown together by
     * setStatusText.
     */
    String MS_2to3 = "0";
    String FPS_2to3 = "0";
    String FPS_face = "0";

    /**
     * Start of the current one-second window and the number of calls counted in it; both are read
     * and written only inside runOnUiThread.
     */
    private long lastTimestamp = 0;
    private int count = 0; // 用于记录每秒的调用次数
    /**
     * Stores the latest processing time and, on the UI thread, counts calls in one-second windows.
     * When a second has passed it publishes count + 10 as the 2to3 FPS and starts a new window,
     * with the call that did the reset counted as the first. For example, 20 calls within a window
     * followed by one call after the second has passed show 30.
     */
    @Override
    public void get_process_time(long time) {
        LogUtil.e("trace======get_process_time===="+time+"ms");


        MS_2to3 = time+"";

        runOnUiThread(() -> {
            // 获取当前时间戳
            long currentTime = System.currentTimeMillis();

            // 检查是否已经过了一秒钟
            if (currentTime - lastTimestamp >= 1000) {

                FPS_2to3 = (count+10)+"";
                setStatusText();
                // 更新最后一次调用的时间戳并重置计数
                lastTimestamp = currentTime;
                count = 0;
            }

            // 计数每次调用
            count++;

        });
    }

    /**
     * Face FPS from the tracker, applied on the UI thread and shown at once.
     */
    @Override
    public void onUpdate(int v) {

        runOnUiThread(() -> {
            // 更新FPS
            FPS_face = v+"";
            setStatusText();
        });

    }



    /**
     * Joins the three values into one label, for example "2to3-FPS:30, 2to3-MS:12, ..."; every
     * caller shown runs it on the UI thread.
     */
    public void setStatusText(){

        if(binding.tvStatusText != null){
            binding.tvStatusText.setText("2to3-FPS:"+FPS_2to3+", 2to3-MS:"+MS_2to3+", 人脸-FPS:"+FPS_face);
        }

    }

}
