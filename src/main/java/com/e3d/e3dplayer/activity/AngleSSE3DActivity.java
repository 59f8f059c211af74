/*
 * Runs a staged calibration screen on an ASAdjustmentView with three stages, V3, H3 and SHIFT. In
 * each stage, buttons and seek bars move a progress count, and the count becomes an error value
 * (progress × per-stage unit) that is applied to all regions. Finishing SHIFT saves region 0's
 * parameters via E3DParamsManage and marks calibration done for the current orientation.
 * Orientation follows the saved "currentScreen" preference; if the real orientation lags, the
 * layout is rebuilt and every view field is nulled meanwhile. An Eyetracking instance forwards eye
 * and offset data to the view; it starts after delays and stops on pause.
 */
package com.e3d.e3dplayer.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.device.YeJingGuangShanUtils;
import com.e3d.e3dplayer.params.E3DParamsManage;
import com.e3d.e3dplayer.utils.ScreenUtils;
import com.e3d.e3dplayer.utils.ToastUtil;
import com.e3d.e3dplayer.widget.HorizontalTextSeekBar;
import com.e3d.e3dplayer.widget.VerticalSeekBar;
import com.pelvevik.base.utitls.LogUtil;
import com.pelvevik.base.utitls.SPUtils;
import com.pelvevik.base.utitls.SizeUtils;
import com.rey.material.widget.RelativeLayout;
import com.ixlavio.qas.ASAdjustmentView;
import com.ixlavio.qas.ASSettings;
import com.ixlavio.qas.FaceDetectorBase;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.Locale;

import me.jessyan.autosize.internal.CustomAdapt;

import telviro.Eyetracking;

/**
 * The offset and eyetracking listeners registered in initAdjustBasic land in the callbacks near
 * the end of the class, which pass the data to adjust. CustomAdapt lets the screen-size adaptation
 * read isBaseOnWidth and getSizeInDp.
 */
public class AngleSSE3DActivity extends AppCompatActivity implements CustomAdapt, View.OnClickListener, FaceDetectorBase.EyePositionListener, FaceDetectorBase.ViewOffsetListener, FaceDetectorBase.EyetrackingListener {

    /**
     * Null between reloadContentViewForOrientation clearing it and the next loadContentView.
     * loadContentView uses it together with isContentViewLoaded to decide whether a new layout is
     * needed.
     */
    private ASAdjustmentView adjust;
    private RelativeLayout angleFullrela;
    private VerticalSeekBar vSeekBar;
    private HorizontalTextSeekBar hSeekBar;
    private TextView tv_value;
    private TextView btnext, tv_eyetracking;
    private ImageView ivEye;
    private TextView tv_screen, detailInfoTv;
    private RelativeLayout titleBg;
    private TextView tv_title;
    private LinearLayoutCompat infoThreeLl;
    private View tv_image_cut, ll_btns;
    private AppCompatButton btninc;
    private AppCompatButton btndec;
    private AppCompatButton btnincs;
    private AppCompatButton btndecs;

    // 校准步骤
    private enum STEP_STATE {
        /**
         * The declaration order is the navigation order. findState moves by ordinal, so Next goes
         * V3, H3, SHIFT and Back goes the other way; reordering these constants changes the
         * screen's flow.
         */
        V3, H3, SHIFT, SHIFT_TEMP
    }

    /**
     * Null until initAdjustWithOrientation calls updateUiComponent(V3). updateValue and
     * updateSeekbarListener switch on it, so that call has to come first.
     */
    private STEP_STATE currState;

    /**
     * Current errors of the three stages. After updateSeekbarListener runs for a stage, that
     * stage's error equals its progress times its unit; the other two keep their last value.
     */
    private float v3error;
    private float h3error;
    private float shift_error;

    /**
     * Units per progress step. These defaults hold until loadOrientationParams finds a saved value
     * for the current orientation that is larger than 1e-6 in magnitude. STEP_SHIFT_L can also be
     * changed from the step-size field and its buttons.
     */
    private float STEP_V_PITCH_L = 0.0016f;
    private float STEP_H_PITCH_L = 0.0006f;
    private float STEP_SHIFT_L = 0.0035f;
    /**
     * initAdjustWithOrientation resets this to STEP_SHIFT_L after the saved units are loaded. That
     * keeps the 1% increment in adjustStepHPitch fixed while STEP_SHIFT_L is nudged; for example,
     * 0.0035 gives increments of 0.000035.
     */
    private float STEP_SHIFT_L_INITIAL = 0.0035f; // 初始步长，用于计算 1%

    /**
     * Progress counts in units of the matching STEP_* value. They are floats with no range limit
     * and are negative for negative errors. They are rebuilt as error ÷ unit when a unit changes
     * or a stage is left, so the error itself is kept.
     */
    private float progressShift, progressHPitch, progressVPitch;

    private Eyetracking eyetracking;
    private LinearLayoutCompat ll_step_h_pitch;
    private EditText et_step_h_pitch;
    private AppCompatButton btn_step_h_pitch_inc;
    private AppCompatButton btn_step_h_pitch_dec;
    /**
     * Debounces the step-size field. Each edit cancels runnableTextChange, and afterTextChanged
     * schedules a new one 500 ms later, so only a pause in typing applies a value.
     */
    private Handler handlerTextChange = new Handler(Looper.getMainLooper());
    private Runnable runnableTextChange;

    /**
     * Orientation and window flags are set before super.onCreate and any content, because
     * requestWindowFeature must precede adding content. A saved "currentScreen" of 0 means
     * landscape; any other value means portrait.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 先读取保存的方向设置
        int currentScreen = (int) SPUtils.get(this, "currentScreen", 0);
        // 根据保存的方向设置初始屏幕方向
        if ("N16".equals(Build.MODEL)) {
            // One listed model gets reverse portrait instead of portrait. recreateActivity
            // requests plain portrait, and the recreated instance passes through this choice
            // again.
            if (currentScreen != 0) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            if (currentScreen != 0) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        // 然后设置全屏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        // Keeps the display awake during calibration and hides the status bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 适配Android 9+的刘海屏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and later the window may extend into a short-edge display cutout, so the
            // calibration picture can cover the whole panel.
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

            window.setAttributes(lp);
        }
        super.onCreate(savedInstanceState);
        // 加载布局
        loadContentView();
        // 隐藏系统UI
        hideSystemUI();
        // 添加系统UI可见性监听器
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
            // Any change that clears the fullscreen flag is undone at once.
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                hideSystemUI();
            }
        });
        // 延迟检查方向是否匹配，如果不匹配则等待方向切换完成
        checkAndWaitForOrientation(currentScreen);
        // Paired with YeJingGuangShanUtils.control(this, false) in onDestroy.
        YeJingGuangShanUtils.control(this, true);
    }

    private boolean isOrientationInitialized = false;
    private boolean isContentViewLoaded = false;
    private boolean isResumed = false;
    private boolean isEyetrackingStarted = false;

    /**
     * Posted so the check runs after the current message, giving the requested orientation a
     * chance to apply. On a match nothing more happens here, because the global-layout listener
     * set in loadContentView already runs initialisation. On a mismatch the wait-and-reload path
     * takes over.
     */
    private void checkAndWaitForOrientation(int currentScreen) {
        // 延迟检查屏幕方向是否与设置匹配
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean currentIsLandscape = ScreenUtils.isLandscapeOrientation(this);
            boolean shouldBeLandscape = (currentScreen == 0);
            // 如果当前方向与设置匹配，方向已生效，可以继续初始化
            if (currentIsLandscape == shouldBeLandscape) {
            } else {
                // 方向不匹配，等待方向切换完成后再初始化
                waitForOrientationChange(currentScreen);
            }
        });
    }

    /**
     * 等待方向切换完成后再重新加载布局
     */
    private void waitForOrientationChange(int currentScreen) {
        // 使用延迟检查，等待方向切换完成
        final int[] retryCount = {0};
        final Handler handler = new Handler(Looper.getMainLooper());
        // The first check runs at once, then up to five retries 100 ms apart. retryCount is an
        // array so the anonymous Runnable can change it. After the sixth mismatch (about 500 ms)
        // the layout is reloaded anyway, just as it is on a match.
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean currentIsLandscape = ScreenUtils.isLandscapeOrientation(AngleSSE3DActivity.this);
                boolean shouldBeLandscape = (currentScreen == 0);
                if (currentIsLandscape == shouldBeLandscape) {
                    // 方向已匹配，重新加载布局
                    reloadContentViewForOrientation();
                } else {
                    // 方向仍不匹配，最多重试5次
                    if (retryCount[0]++ < 5) {
                        handler.postDelayed(this, 100);
                    } else {
                        // 超过重试次数，强制重新加载布局
                        reloadContentViewForOrientation();
                    }
                }
            }
        });
    }

    /**
     * 根据当前屏幕方向重新加载对应的布局
     */
    private void reloadContentViewForOrientation() {
        // 清理并重新加载布局
        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
        // Clears the old hierarchy and nulls every view field below. Nothing then touches stale
        // views, and the guard in loadContentView (isContentViewLoaded && adjust != null) no
        // longer skips the new load.
        if (contentView != null) {
            contentView.removeAllViews();
        }
        
        isContentViewLoaded = false;
        adjust = null;
        tv_screen = null;
        infoThreeLl = null;
        tv_image_cut = null;
        detailInfoTv = null;
        titleBg = null;
        angleFullrela = null;
        tv_title = null;
        tv_value = null;
        btnext = null;
        tv_eyetracking = null;
        ivEye = null;
        btninc = null;
        btndec = null;
        ll_btns = null;
        btnincs = null;
        btndecs = null;
        vSeekBar = null;
        hSeekBar = null;
        ll_step_h_pitch = null;
        et_step_h_pitch = null;
        btn_step_h_pitch_inc = null;
        btn_step_h_pitch_dec = null;
        
        // 延迟加载布局，确保View已清理
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // 再次检查方向是否匹配，确保方向已切换完成
            int currentScreen = (int) SPUtils.get(this, "currentScreen", 0);
            // The preference is read again after 150 ms, since a tv_screen tap may have changed
            // it. If the orientation still disagrees, the whole clear-and-wait cycle repeats every
            // 150 ms with no retry limit.
            boolean currentIsLandscape = ScreenUtils.isLandscapeOrientation(this);
            boolean shouldBeLandscape = (currentScreen == 0);
            
            // loadContentView sets adjust synchronously with findViewById, so the else branch is
            // the usual path. The null branch retries only once, on the next main-loop pass, and
            // does nothing if adjust is still null then.
            if (currentIsLandscape == shouldBeLandscape) {
                // 方向已匹配，加载正确的布局
                loadContentView();
                
                // 确保adjust已初始化后再进行后续操作
                if (adjust == null) {
                    // 如果adjust还没初始化，使用Handler延迟执行
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (adjust != null) {
                            initAdjustWithOrientation();
                            isOrientationInitialized = true;
                            initStepHPitchControl();
                            // 如果Activity已经在Resume状态，执行Resume逻辑
                            if (isResumed) {
                                performResumeLogic();
                            }
                        }
                    });
                } else {
                    initAdjustWithOrientation();
                    isOrientationInitialized = true;
                    // 初始化步长控件
                    initStepHPitchControl();
                    if (eyetracking != null && isEyetrackingStarted) {
                        // 更新人脸追踪的旋转角度
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (eyetracking != null && isEyetrackingStarted) {
                                    eyetracking.update_rotation();
                                }
                            }
                        }, 300);
                    }
                    // 如果Activity已经在Resume状态，执行Resume逻辑
                    if (isResumed) {
                        performResumeLogic();
                    }
                }
            } else {
                // 方向仍不匹配，再次等待
                reloadContentViewForOrientation();
            }
        }, 150);
    }

    /**
     * 加载Activity布局
     */
    private void loadContentView() {
        // Returns early only while a layout is in place with adjust bound.
        // reloadContentViewForOrientation clears both conditions before it calls this method
        // again.
        if (isContentViewLoaded && adjust != null) {
            return; // 已经加载过了
        }
        
        setContentView(R.layout.activity_angle_main);
        isContentViewLoaded = true;
        
        // 设置根布局不适应系统窗口（因为我们已经全屏隐藏了系统UI）
        View rootView = findViewById(R.id.ll_rootview);
        if (rootView != null) {
            // 确保不适应系统窗口，让内容直接填充整个屏幕
            rootView.setFitsSystemWindows(false);
        }
        
        hideSystemUI();
        // 初始化视图
        adjust = (ASAdjustmentView) findViewById(R.id.angleGLSurfaceView);
        infoThreeLl = (LinearLayoutCompat) findViewById(R.id.info_three_ll);
        tv_image_cut = (View) findViewById(R.id.tv_image_cut);
        detailInfoTv = (TextView) findViewById(R.id.detail_info_tv);
        titleBg = (RelativeLayout) findViewById(R.id.title_rl);
        angleFullrela = (RelativeLayout) findViewById(R.id.angle_fullrela);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_screen = (TextView) findViewById(R.id.tv_screen);
        tv_value = (TextView) findViewById(R.id.tv_value);
        btnext = (TextView) findViewById(R.id.btnext);
        tv_eyetracking = (TextView) findViewById(R.id.tv_eyetracking);
        ivEye = (ImageView) findViewById(R.id.ivEye);
        btninc = (AppCompatButton) findViewById(R.id.btninc);
        btndec = (AppCompatButton) findViewById(R.id.btndec);
        ll_btns = (View) findViewById(R.id.ll_btns);
        btnincs = (AppCompatButton) findViewById(R.id.btnincs);
        btndecs = (AppCompatButton) findViewById(R.id.btndecs);
        vSeekBar =  findViewById(R.id.vSeekBar);
        hSeekBar = findViewById(R.id.hSeekBar);
        ll_step_h_pitch = (LinearLayoutCompat) findViewById(R.id.ll_step_h_pitch);
        et_step_h_pitch = (EditText) findViewById(R.id.et_step_h_pitch);
        btn_step_h_pitch_inc = (AppCompatButton) findViewById(R.id.btn_step_h_pitch_inc);
        btn_step_h_pitch_dec = (AppCompatButton)findViewById(R.id.btn_step_h_pitch_dec);
        // 设置点击监听器
        int[] ids = {R.id.btlast, R.id.btnext, R.id.i_now_btn, R.id.tv_reset_parameter, R.id.tv_screen, R.id.tv_image_cut, R.id.tv_eyetracking};
        for (int id : ids){
            findViewById(id).setOnClickListener(this);
        }
        // A tap applies 5 units and a long press starts the repeat. For these four buttons, the
        // touch listener below stops the repeat on ACTION_UP or ACTION_CANCEL.
        btndec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateValue(false, false, 5);
            }
        });
        btndec.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startUpdateValue(false, false);
                return true;
            }
        });
        // Returning false lets the button's own click and long-press detection keep handling the
        // event. Only ACTION_UP and ACTION_CANCEL cancel the shared repeat runnable.
        btndec.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    handlerUpdateValue.removeCallbacks(runnable);
                }
                return false;
            }
        });


        btninc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateValue(true, false, 5);
            }
        });
        btninc.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startUpdateValue(true, false);
                return true;
            }
        });
        btninc.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    handlerUpdateValue.removeCallbacks(runnable);
                }
                return false;
            }
        });


        // The two "s" buttons pass isSHIFT = true, so they change the shift error in every stage,
        // not only in SHIFT.
        btndecs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.e("dev=======btndecs==");

                updateValue(false, true, 5);
            }
        });
        btndecs.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startUpdateValue(false, true);
                return true;
            }
        });
        btndecs.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    handlerUpdateValue.removeCallbacks(runnable);
                }
                return false;
            }
        });


        btnincs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.e("dev=======btnincs==");
                updateValue(true, true, 5);
            }
        });
        btnincs.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startUpdateValue(true, true);
                return true;
            }
        });
        btnincs.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    handlerUpdateValue.removeCallbacks(runnable);
                }
                return false;
            }
        });


        // Hidden until the H3 stage shows it in updateGuiderTextStr.
        ll_btns.setVisibility(View.GONE);
        vSeekBar.setOnSlideChangeListener(new VerticalSeekBar.SlideChangeListener() {
            @Override
            public void onStart(VerticalSeekBar v, float progress) {
            }

            @Override
            public void onProgress(VerticalSeekBar v, float progress) {
                // The seek bar's centre is 50. Each progress callback applies the distance from 50
                // again, truncated to an int. Holding at 62 in V3 adds 12 × 0.0016 = 0.0192 to
                // v3error per callback, and 50.7 gives a step of 0.
                if (progress == 50){
                    return;
                }
                int abs = (int) Math.abs(progress - 50);
                updateValue(progress > 50, false, abs);
            }

            @Override
            public void onStop(VerticalSeekBar v, float progress) {
            }
        });
        hSeekBar.setOnSeekBarChangeListener(new HorizontalTextSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(HorizontalTextSeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags count. This bar passes isSHIFT = true, so it moves the shift
                // error whatever the stage.
                if (fromUser) {
                    if (progress == 50){
                        return;
                    }
                    int abs = Math.abs(progress - 50);
                    updateValue(progress > 50, true, abs);
                }
            }

            @Override
            public void onStartTrackingTouch(HorizontalTextSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(HorizontalTextSeekBar seekBar) {

            }
        });
        // 基本初始化（不依赖方向）
        initAdjustBasic();
        // 等待布局完成后再进行方向相关的初始化，确保View已经正确测量
        View contentView = findViewById(android.R.id.content);
        if (contentView != null) {
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // 移除监听器，避免重复调用
                    contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    initOrientationDependentComponents();
                }
            });
        } else {
            // 如果找不到contentView，直接初始化
            initOrientationDependentComponents();
        }
    }
    
    /**
     * 初始化与方向相关的组件（需要在布局完成后调用）
     */
    private void initOrientationDependentComponents() {
        // 确保adjust存在（在reloadContentViewForOrientation中可能已经加载）
        if (!isOrientationInitialized && adjust != null) {
            // Skipped when reloadContentViewForOrientation has already run
            // initAdjustWithOrientation. Eye tracking starts about 1.3 s later: 1000 ms here plus
            // 300 ms inside startEyetracking. performResumeLogic schedules another start, and the
            // isEyetrackingStarted check in the delayed runnable makes the later one return.
            initAdjustWithOrientation();
            isOrientationInitialized = true;
        }
        // 初始化步长控件
        initStepHPitchControl();
        // 启动人脸追踪
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                startEyetracking();
            }
        }, 1000);
        // 如果Activity已经在Resume状态，执行Resume逻辑
        if (isResumed) {
            performResumeLogic();
        }
    }

    /**
     * 执行Resume时的逻辑
     */
    private void performResumeLogic() {
        // Reached from onResume and from the deferred initialisation paths once isResumed is true,
        // so it runs more than once. The orientation init is guarded by isOrientationInitialized
        // and the tracker start by isEyetrackingStarted.
        if (adjust != null) {
            adjust.onResume();
        }
        // 启动人脸追踪
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                startEyetracking();
            }
        }, 1000);
        // 重新应用按钮文字（防止旋转后状态丢失）
        if (tv_screen != null) {
            // Landscape shows R.string.cut_shuping and portrait R.string.cut_hengping, the same
            // mapping as in onConfigurationChanged.
            boolean currentIsLandscape = ScreenUtils.isLandscapeOrientation(this);
            if (currentIsLandscape) {
                tv_screen.setText(getResources().getString(R.string.cut_shuping));
            } else {
                tv_screen.setText(getResources().getString(R.string.cut_hengping));
            }
        }
        // 确保adjust已初始化后再进行后续操作
        if (!isOrientationInitialized && adjust != null) {
            initAdjustWithOrientation();
            isOrientationInitialized = true;
        }
        // 隐藏系统UI
        hideSystemUI();
    }

    /**
     * 初始化基本组件（不依赖方向）
     */
    private void initAdjustBasic() {
        // Stops and releases any previous instance first, so each layout load leaves one
        // Eyetracking in use. Clearing isEyetrackingStarted lets startEyetracking start the new
        // one.
        if (eyetracking != null) {
            eyetracking.stop();
            eyetracking.release();
            isEyetrackingStarted = false;
        }
        // 初始化人脸追踪（不依赖方向）
        eyetracking = new Eyetracking(this);
        // Models whose name contains this string get a base rotation of 1 before any start.
        if (Build.MODEL.contains("aiot8893p1_64_bsp")) {
            eyetracking.set_base_rotation(1);
        }
        eyetracking.setOffsetListener(this);
        eyetracking.setEyetrackingListener(this);
    }

    /**
     * 启动人脸追踪
     */
    private void startEyetracking() {
        // Returns without scheduling anything while tracking is switched off, already running or
        // without a view.
        if (!isOpenEyetracking){
            return;
        }
        // 如果已经在运行，不需要重复启动
        if (isEyetrackingStarted){
            return;
        }
        if (adjust == null) {
            return;
        }
        // 使用Handler延迟启动，确保adjust完全准备好
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The same conditions, plus isResumed, are checked again after 300 ms, since the
                // activity may have paused, been toggled off or lost its layout meanwhile. A
                // failed start leaves the flag false so a later call can retry.
                if (eyetracking == null || isEyetrackingStarted || !isOpenEyetracking || adjust == null || !isResumed) {
                    return;
                }
                try {
                    eyetracking.start();
                    isEyetrackingStarted = true;
                    // 再次更新旋转角度，确保正确应用
                    AppE3D.mMainThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (eyetracking != null && isEyetrackingStarted) {
                                eyetracking.update_rotation();
                            }
                        }
                    }, 800);
                } catch (Exception e) {
                    LogUtil.e("dev===========启动人脸追踪失败=" + e.getMessage());
                    isEyetrackingStarted = false;
                }
            }
        }, 300);
    }

    /**
     * 根据当前屏幕方向初始化调整组件
     */
    private void initAdjustWithOrientation() {
        // The order of steps matters. First the view loads the orientation's settings and is
        // initialised. Next, region 0's errors are copied into the fields and pushed to all
        // regions, and the saved units are loaded. Only then are progress counts derived as error
        // ÷ unit, since they depend on the final units. Example: h3error 0.003 with STEP_H_PITCH_L
        // 0.0006 gives progressHPitch 5. Each call ends by returning the screen to V3.
        if (adjust == null) {
            return;
        }
        adjust.setOnClickListener(this);
        adjust.useFaceDetection(false);
        adjust.setEnhanced3DMode(true);
        // 根据当前方向加载相应的参数
        if (ScreenUtils.isLandscapeOrientation(this)) {
            adjust.load(ASAdjustmentView.DEFAULT_SETTINGS);
        } else {
            adjust.load_port(ASAdjustmentView.DEFAULT_SETTINGS);
        }
        adjust.init_adjust();
        // Deferred 200 ms, with adjust checked again, because a reload can null it in between.
        AppE3D.mMainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adjust != null){
                    setModeBars(adjust);
                }
            }
        }, 200);
        // 获取参数
        ASAdjustmentView.Adjust_Parameter p = adjust.get_region_info(0);
        v3error = p.v3error;
        h3error = p.h3error;
        shift_error = p.shift_error;
        // Region 0's values are written to every region, so all regions start from the same
        // errors.
        adjust.set_all_v3_error(v3error);
        adjust.set_all_h3_error(h3error);
        adjust.set_all_shift_error(shift_error);
        // 读取保存的DHVO列表
        ASSettings mSets = new ASSettings(this);
        // 如果有保存的参数，则应用它们
        String dhvoL = mSets.getDHVOList();
        String dhvoP = mSets.getDHVOList_port();
        LogUtil.e("dev===========dhvoL==" + dhvoL);
        LogUtil.e("dev===========dhvoP==" + dhvoP);
        loadOrientationParams(dhvoL, dhvoP);
        LogUtil.e("dev===========开始=v3error=" + v3error);
        LogUtil.e("dev===========开始=shift_error=" + shift_error);
        LogUtil.e("dev===========开始=h3error=" + h3error);

        LogUtil.e("dev ===========v3error=L=" + mSets.getV3Error());
        LogUtil.e("dev ===========shift_error=L=" + mSets.getShiftError());
        LogUtil.e("dev ===========h3error=L=" + mSets.getH3Error());

        LogUtil.e("dev ===========v3error=P=" + mSets.getV3Error_port());
        LogUtil.e("dev ===========shift_error=P=" + mSets.getShiftError_port());
        LogUtil.e("dev ===========h3error=P=" + mSets.getH3Error_port());

        // Dividing by a zero unit would give infinity or NaN, so progress is set to 0 instead.
        if (STEP_V_PITCH_L == 0){
            progressVPitch = 0;
        }else {
            progressVPitch = v3error / STEP_V_PITCH_L;
        }
        if (STEP_SHIFT_L == 0){
            progressShift = 0;
        }else {
            progressShift = shift_error / STEP_SHIFT_L;
        }
        if (STEP_H_PITCH_L == 0){
            progressHPitch = 0;
        }else {
            progressHPitch = h3error / STEP_H_PITCH_L;
        }
        // 初始化步长：保存初始步长值
        if (STEP_SHIFT_L != 0) {
            STEP_SHIFT_L_INITIAL = STEP_SHIFT_L;
        } else {
            STEP_SHIFT_L_INITIAL = 0.0035f; // 默认值
        }

        updateUiComponent(STEP_STATE.V3);
    }

    /**
     * 从保存的参数字符串中加载横竖屏参数
     */
    private void loadOrientationParams(String dhvoL, String dhvoP) {
        // 加载横屏参数
        if (!TextUtils.isEmpty(dhvoL) && ScreenUtils.isLandscapeOrientation(this)) {
            // The saved list is comma-separated and needs at least five fields. Fields 2, 3 and 4
            // become the H, V and shift units after dividing by 450, 300 and 50. Example: 0.27,
            // 0.48 and 0.175 give 0.0006, 0.0016 and 0.0035. A zero field, or a result no larger
            // than 1e-6 in magnitude, leaves the current unit. Only the block for the current
            // orientation runs.
            String[] split = dhvoL.split(",");
            if (split != null && split.length >= 5) {
                if (Float.parseFloat(split[2]) != 0){
                    float h3error = Float.parseFloat(split[2]) / 450;
                    if (h3error != 0 && Math.abs(h3error) > 1.0e-6f) {
                        STEP_H_PITCH_L = h3error;
                    }
                }
                if (Float.parseFloat(split[3]) != 0){
                    float v3error = Float.parseFloat(split[3]) / 300;
                    if (v3error != 0 && Math.abs(v3error) > 1.0e-6f) {
                        STEP_V_PITCH_L = v3error;
                    }
                }

                if (Float.parseFloat(split[4]) != 0) {
                    float shiftError;
                    // On the first listed models the shift field is used unscaled. On one other
                    // model the unit is fixed at 0.018 whatever the field holds, and elsewhere the
                    // field is divided by 50. The portrait block below divides by 50 on every
                    // model.
                    if ("25097RP43C".equals(Build.MODEL) || "25091RP04C".equals(Build.MODEL) || "25091RP04C".equals(Build.MODEL))
                        shiftError= Float.parseFloat(split[4]) ;
                    else if ("1332".equals(Build.MODEL))
                        shiftError= 0.018f ;
                    else
                        shiftError= Float.parseFloat(split[4]) / 50;
                    if (shiftError != 0 && Math.abs(shiftError) > 1.0e-6f) {
                        STEP_SHIFT_L = shiftError;
                    }
                }
                LogUtil.e("dev===========dhvoL=Float.parseFloat(split[4])=" + split[4]);
                LogUtil.e("dev===========dhvoL=STEP_H_PITCH_L=" + STEP_H_PITCH_L);
                LogUtil.e("dev===========dhvoL=STEP_V_PITCH_L=" + STEP_V_PITCH_L);
                LogUtil.e("dev===========dhvoL=STEP_SHIFT_L=" + STEP_SHIFT_L);
            }
        }
        // 加载竖屏参数
        if (!TextUtils.isEmpty(dhvoP) && ScreenUtils.isPortraitOrientation(this)) {
            String[] split = dhvoP.split(",");
            if (split != null && split.length >= 5) {
                if (Float.parseFloat(split[2]) != 0){
                    float h3error = Float.parseFloat(split[2]) / 450;
                    if (h3error != 0 && Math.abs(h3error) > 1.0e-6f) {
                        STEP_H_PITCH_L = h3error;
                    }
                }
                if (Float.parseFloat(split[3]) != 0){
                    float v3error = Float.parseFloat(split[3]) / 300;
                    if (v3error != 0 && Math.abs(v3error) > 1.0e-6f) {
                        STEP_V_PITCH_L = v3error;
                    }
                }

                if (Float.parseFloat(split[4]) != 0){
                    float shiftError = Float.parseFloat(split[4]) / 50;
                    if (shiftError != 0 && Math.abs(shiftError) > 1.0e-6f) {
                        STEP_SHIFT_L = shiftError;
                    }
                }
                LogUtil.e("dev===========dhvoP=STEP_H_PITCH_L=" + STEP_H_PITCH_L);
                LogUtil.e("dev===========dhvoP=STEP_V_PITCH_L=" + STEP_V_PITCH_L);
                LogUtil.e("dev===========dhvoP=STEP_SHIFT_L=" + STEP_SHIFT_L);
            }
        }
    }



    /**
     * Repeat state for the four adjust buttons. runnable reads isAdd and isSHIFT on each tick, and
     * updateValue also writes isSHIFT.
     */
    private Handler handlerUpdateValue = new Handler(Looper.getMainLooper());
    private boolean isAdd = false;
    private boolean isSHIFT = false;
    /**
     * Index of the picture shown by setH3Image; tv_image_cut cycles it from 0 to 5.
     */
    public int currentIndex = 0;

    /**
     * Cancels any running repeat, restarts the speed-up clock and delays the first tick by 100 ms.
     */
    public void startUpdateValue(boolean increase, boolean isSHIFT) {
        handlerUpdateValue.removeCallbacks(runnable);
        startTime = System.currentTimeMillis();
        isAdd = increase;
        this.isSHIFT = isSHIFT;
        handlerUpdateValue.postDelayed(runnable, 100);
    }

    private long startTime = System.currentTimeMillis();
    /**
     * Long-press repeat runs roughly every 10 ms. Each tick applies 5 units, then 10 after 3 s, 20
     * after 6 s, 50 after 9 s, 80 after 12 s, 100 after 15 s and 150 after 18 s. It runs until
     * removeCallbacks is called on ACTION_UP or ACTION_CANCEL, in recreateActivity or in onDestroy.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Thresholds are checked from the longest down, so the first match wins. After 7.5 s
            // held, each tick applies 20 units.
            if (System.currentTimeMillis() - startTime > 18000){
                updateValue(isAdd, isSHIFT, 150);
            }else if (System.currentTimeMillis() - startTime > 15000){
                updateValue(isAdd, isSHIFT, 100);
            }else if (System.currentTimeMillis() - startTime > 12000){
                updateValue(isAdd, isSHIFT, 80);
            }else if (System.currentTimeMillis() - startTime > 9000){
                updateValue(isAdd, isSHIFT, 50);
            }else if (System.currentTimeMillis() - startTime > 6000){
                updateValue(isAdd, isSHIFT, 20);
            }else if (System.currentTimeMillis() - startTime > 3000){
                updateValue(isAdd, isSHIFT, 10);
            }else {
                updateValue(isAdd, isSHIFT, 5);
            }
            handlerUpdateValue.postDelayed(this, 10);
        }
    };
    /**
     * Moves the progress of the chosen step by step. updateSeekbarListener then sets error =
     * progress × unit. For example, with STEP_V_PITCH_L = 0.0016 and progressVPitch = 5 (v3error
     * 0.008), a tap with step 5 gives progress 10 and v3error 0.016. One tap therefore moves the
     * error by unit × step.
     */
    public void updateValue(boolean increase, boolean isSHIFT, int step) {
        // With isSHIFT, the shift progress and error change at once, whatever the stage. Otherwise
        // the current stage's counter moves and updateSeekbarListener converts it. So in V3 or H3
        // a shift button changes shift_error, and updateSeekbarListener then re-applies that
        // stage's own unchanged error.
        this.isSHIFT = isSHIFT;
        if (isSHIFT) {
            if (increase) {
                progressShift = progressShift + step;
            } else {
                progressShift = progressShift - step;
            }
            shift_error = progressShift * STEP_SHIFT_L;
            // Requires adjust to be bound. The callers are views that exist only while a layout is
            // loaded.
            adjust.set_all_shift_error(shift_error);
        }else {
            switch (currState) {
                case SHIFT_TEMP:
                case SHIFT:
                    if (increase) {
                        progressShift = progressShift + step;
                    } else {
                        progressShift = progressShift - step;
                    }
                    break;
                case H3:
                    if (increase) {
                        progressHPitch = progressHPitch + step;
                    } else {
                        progressHPitch = progressHPitch - step;
                    }
                    break;
                case V3:
                    if (increase) {
                        progressVPitch = progressVPitch + step;
                    } else {
                        progressVPitch = progressVPitch - step;
                    }
                default:
                    break;
            }
        }
        updateSeekbarListener();
    }


    void updateSeekbarListener() {
        // Only the current stage's error is recomputed and pushed; the label below then shows all
        // three values.
        switch (currState) {
            case SHIFT_TEMP:
            case SHIFT:
                shift_error = progressShift * STEP_SHIFT_L;
                LogUtil.e("dev =======修改3D效果校准无法保存第三部数据========progressShift==" + progressShift);
                LogUtil.e("dev =======修改3D效果校准无法保存第三部数据========STEP_SHIFT_L==" + STEP_SHIFT_L);
                LogUtil.e("dev =======修改3D效果校准无法保存第三部数据========shift_error==" + shift_error);
                adjust.set_all_shift_error(shift_error);
                break;
            case H3:
                h3error = progressHPitch * STEP_H_PITCH_L;
                adjust.set_all_h3_error(h3error);
                break;
            case V3:
                v3error = progressVPitch * STEP_V_PITCH_L;
                adjust.set_all_v3_error(v3error);
                break;
            default:
                break;
        }
        tv_value.setText("V:" + v3error + "," + "H:" + h3error + "," + "S:" + shift_error);
    }

    private void updateGuiderTextStr(STEP_STATE state) {
        // The picture-switch button starts hidden and is shown only in the two SHIFT stages.
        tv_image_cut.setVisibility(View.GONE);
        switch (state) {
            case SHIFT_TEMP:
            case SHIFT:
                tv_image_cut.setVisibility(View.VISIBLE);
                tv_title.setVisibility(View.INVISIBLE);
                // The info panel opens on its own only the first time a SHIFT stage is entered.
                // Once i_now_btn hides it the flag stays true, so later visits do not reopen it.
                if (!isShowInfoThreeLl) {
                    isShowInfoThreeLl = true;
                    infoThreeLl.setVisibility(View.VISIBLE);
                }
                ll_btns.setVisibility(View.GONE);

                if (ll_step_h_pitch != null) {
                    ll_step_h_pitch.setVisibility(View.VISIBLE);
                    updateStepHPitchDisplay();
                }

                btnext.setText(getResources().getText(R.string.complete));

                String angleShiftText = getResources().getString(R.string.angle_shift_text);
                detailInfoTv.setText(Html.fromHtml(angleShiftText));
                titleBg.setBackgroundColor(Color.TRANSPARENT);
                findViewById(R.id.btlast).setBackgroundResource(R.drawable.back_angle_bg);
                findViewById(R.id.btlast).setVisibility(View.VISIBLE);
                findViewById(R.id.btnext).setBackgroundResource(R.drawable.back_angle_bg);
                // The cast requires tv_value's parent to be a platform RelativeLayout. In SHIFT
                // the label sits 55 dp from the top in portrait and 22 dp in landscape; the other
                // stages use 55 dp.
                android.widget.RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams) tv_value.getLayoutParams();
                if (ScreenUtils.isPortraitOrientation(this)) {
                    layoutParams.topMargin = (SizeUtils.dp2px(this, 55));
                } else {
                    layoutParams.topMargin = (SizeUtils.dp2px(this, 22));
                }
                tv_value.setLayoutParams(layoutParams);
                break;
            case H3:
                //Horz
                tv_title.setVisibility(View.VISIBLE);
                tv_title.setText(Html.fromHtml(getResources().getString(R.string.angle_h3_text)));
                btnext.setText(getResources().getText(R.string.next_str));
                infoThreeLl.setVisibility(View.GONE);
                titleBg.setBackgroundColor(Color.WHITE);
                findViewById(R.id.btlast).setBackgroundResource(R.color.transparent);
                findViewById(R.id.btlast).setVisibility(View.VISIBLE);
                findViewById(R.id.btnext).setBackgroundResource(R.color.transparent);
                ll_btns.setVisibility(View.VISIBLE);

                // 显示步长控件
                if (ll_step_h_pitch != null) {
                    ll_step_h_pitch.setVisibility(View.VISIBLE);
                    updateStepHPitchDisplay();
                }

                android.widget.RelativeLayout.LayoutParams layoutParams2 = (android.widget.RelativeLayout.LayoutParams) tv_value.getLayoutParams();
                layoutParams2.topMargin = (SizeUtils.dp2px(this, 55));
                tv_value.setLayoutParams(layoutParams2);
                break;
            case V3:
                //Vert
                tv_title.setVisibility(View.VISIBLE);
                infoThreeLl.setVisibility(View.GONE);
                tv_title.setText(Html.fromHtml(getResources().getString(R.string.angle_v3_text)));
                btnext.setText(getResources().getText(R.string.next_str));
                findViewById(R.id.btlast).setBackgroundResource(R.color.transparent);
                findViewById(R.id.btlast).setVisibility(View.VISIBLE);
                titleBg.setBackgroundColor(Color.WHITE);
                findViewById(R.id.btnext).setBackgroundResource(R.color.transparent);
                ll_btns.setVisibility(View.GONE);

                if (ll_step_h_pitch != null) {
                    ll_step_h_pitch.setVisibility(View.GONE);
                }
                android.widget.RelativeLayout.LayoutParams layoutParams1 = (android.widget.RelativeLayout.LayoutParams) tv_value.getLayoutParams();
                layoutParams1.topMargin = (SizeUtils.dp2px(this, 55));
                tv_value.setLayoutParams(layoutParams1);
                break;
        }
    }

    private boolean isShowInfoThreeLl = false;
    /**
     * Moves by ordinal and keeps the same state when the index falls outside the range.
     * findState(V3, -1) computes -1 and returns V3; findState(SHIFT_TEMP, 1) computes 4 and
     * returns SHIFT_TEMP.
     */
    private STEP_STATE findState(STEP_STATE state, int backForward) {
        STEP_STATE[] states = STEP_STATE.values();
        int i = state.ordinal() + backForward;
        if (0 <= i && i < states.length) {
            return states[i];
        }
        return state;
    }

    private void updateUiComponent(STEP_STATE state) {
        // The state is set first, so updateSeekbarListener recomputes the error of the stage being
        // entered.
        this.currState = state;
        updateSeekbarListener();
        updateGuiderTextStr(state);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Nothing happens until a layout exists. If the new orientation disagrees with the saved
        // preference, the layout is rebuilt. Otherwise the tv_screen text is refreshed and
        // initAdjustWithOrientation runs again, rebuilding errors, units and progress counts and
        // returning to V3.
        super.onConfigurationChanged(newConfig);
        // 如果内容视图未加载，忽略配置变化
        if (!isContentViewLoaded) {
            return;
        }
        // 检查保存的方向是否与当前旋转方向匹配
        int savedDirection = (Integer) SPUtils.get(this, "currentScreen", 0);
        boolean shouldBeLandscape = (savedDirection == 0);
        boolean isLandscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        if (shouldBeLandscape != isLandscape) {
            // 方向不匹配，重新加载布局
            reloadContentViewForOrientation();
            return;
        }
        // 方向匹配，更新UI
        if (tv_screen != null) {
            if (isLandscape) {
                tv_screen.setText(getResources().getString(R.string.cut_shuping));
            } else {
                tv_screen.setText(getResources().getString(R.string.cut_hengping));
            }
        }
        // 重置初始化标志，强制重新初始化
        isOrientationInitialized = false;
        if (adjust != null) {
            // 重新加载DHVO列表
            initAdjustWithOrientation();
            isOrientationInitialized = true;
        }
        // Tracking keeps running across the change; only its rotation is refreshed, 300 ms later,
        // if it is still started.
        if (eyetracking != null && isEyetrackingStarted) {
            // 延迟更新人脸追踪的旋转角度，确保角度正确
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (eyetracking != null && isEyetrackingStarted) {
                        eyetracking.update_rotation();
                    }
                }
            }, 300);
        }
    }

    @Override
    public void onResume() {
        // isResumed is set before the early returns, so the deferred layout paths can run
        // performResumeLogic once they finish.
        super.onResume();
        // 标记Activity已进入Resume状态
        isResumed = true;
        // 重新隐藏系统UI，确保全屏状态
        hideSystemUI();
        // 如果布局未加载，不执行后续操作
        if (!isContentViewLoaded) {
            return;
        }
        // 确保UI组件已初始化
        if (tv_screen == null || adjust == null) {
            return;
        }
        performResumeLogic();
    }

    @Override
    protected void onPause() {
        // Tracking is stopped but not released; release happens in initAdjustBasic and onDestroy.
        // startEyetracking restarts this instance after resume.
        super.onPause();
        isResumed = false;
        if (adjust != null) {
            adjust.onPause();
        }
        if (eyetracking != null){
            eyetracking.stop();
            isEyetrackingStarted = false;
        }
    }

    /**
     * onWindowFocusChanged 方法：当窗口焦点发生变化时被调用。这在系统UI闪烁时尤其有用
     * @param hasFocus 如果当前窗口获得焦点，为 true，否则为 false
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus returning to the window is another point where the fullscreen state is reapplied.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    /**
     * On by default. The tv_eyetracking toggle flips it, and startEyetracking does nothing while
     * it is false.
     */
    private boolean isOpenEyetracking = true;
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // 上一步
            case R.id.btlast:
                onClickLast();
                break;
            // 下一步
            case R.id.btnext:
                onClickNext();
                break;
            case R.id.i_now_btn:
                infoThreeLl.setVisibility(View.GONE);
                break;
            case R.id.tv_eyetracking:
                if (isOpenEyetracking){
                    // The label shows what the next tap will do: after switching off, it offers
                    // R.string.open_eyetracking.
                    tv_eyetracking.setText(getResources().getText(R.string.open_eyetracking));
                    isOpenEyetracking = false;
                }else {
                    tv_eyetracking.setText(getResources().getText(R.string.close_eyetracking));
                    isOpenEyetracking = true;
                }
                if (eyetracking != null) {
                    if (isOpenEyetracking){
                        // 启动新的人脸追踪
                        startEyetracking();
                    }else {
                        eyetracking.stop();
                        isEyetrackingStarted = false;
                    }
                }
                break;
            case R.id.tv_image_cut:
                // Cycles from 0 to 5; from 5 the index becomes 6 and wraps to 0.
                currentIndex = currentIndex + 1;
                if (currentIndex > 5) {
                    currentIndex = 0;
                }
                setH3Image();
                break;
            case R.id.tv_reset_parameter:
                // Resetting zeroes all three errors before saving, so the calibration file gets
                // zero errors. The orientation's success flag is then cleared, AppE3D.init3DSDk
                // runs and the screen closes without going through the stages.
                adjust.set_all_v3_error(0);
                adjust.set_all_h3_error(0);
                adjust.set_all_shift_error(0);
                if (ScreenUtils.isLandscapeOrientation(this)) {
                    adjust.set_best_adjust(0);
                } else {
                    adjust.set_best_adjust_port(0);
                }
                E3DParamsManage.saveCalibrationFile(adjust.get_region_info(0), true, ScreenUtils.isLandscapeOrientation(this));
                SPUtils.put(this, ScreenUtils.isLandscapeOrientation(this) ? "JIAOZHUNSUCCESS_L" : "JIAOZHUNSUCCESS_P", false);
                ToastUtil.showShortTimeMsg(getString(R.string.reset_3d_parameter_suc));
                AppE3D.init3DSDk();
                finish();
                break;
            case R.id.tv_screen:
                //屏幕旋转
                if (ScreenUtils.isLandscapeOrientation(this)) {
                    // A status of 0 for the target orientation blocks the switch with a toast.
                    // Otherwise the new orientation (1 portrait, 0 landscape) is saved before
                    // recreateActivity, because the new instance reads it in onCreate.
                    if (AppE3D.qascStatusP == 0){
                        ToastUtil.showShortTimeMsg(getResources().getString(R.string.no_nosupport_portrait_orientation));
                        return;
                    }
                    SPUtils.put(this, "currentScreen", 1);
                    recreateActivity();
                } else {
                    if (AppE3D.qascStatusL == 0){
                        ToastUtil.showShortTimeMsg(getResources().getString(R.string.no_nosupport_landscape_orientation));
                        return;
                    }
                    SPUtils.put(this, "currentScreen", 0);
                    recreateActivity();
                }
                break;
        }
    }

    @Override
    public void onEyePosition(PointF left, PointF right) {
        // Eye data can arrive while a reload has nulled adjust, hence the null checks in these
        // three callbacks.
        if (adjust != null) {
            adjust.onEyePosition(left, right);
        }
    }

    @Override
    public void onViewOffset(float xf, float yf) {
        if (adjust != null) {
            adjust.onViewOffset(xf, yf);
        }
    }

    @Override
    public void onEyePosition(PointF left, PointF right, float distance) {
        if (adjust != null) {
            adjust.onEyetracking(left, right, distance);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels every pending repeat and debounce runnable, so none of them touches the released
        // tracker or the views after destruction.
        super.onDestroy();
        if (eyetracking != null){
            eyetracking.stop();
            eyetracking.release();
        }
        handlerUpdateValue.removeCallbacks(runnable);
        handlerStepHPitch.removeCallbacks(runnableStepHPitch);
        if (handlerTextChange != null && runnableTextChange != null) {
            handlerTextChange.removeCallbacks(runnableTextChange);
        }
        YeJingGuangShanUtils.control(this, false);
    }

    private void setModeBars(ASAdjustmentView adjust) {
        // Bar mode shows R.mipmap.black_white over a full-screen background image; setModePicture
        // clears that background and shows the given picture. Both require angleFullrela to be
        // bound.
        adjust.setMode(ASAdjustmentView.AdjustMode.Picture_bar);
        angleFullrela.setBackgroundResource(R.mipmap.botany_back_image_new);
        adjust.setBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.black_white));
    }

    private void setModePicture(ASAdjustmentView adjust, int resid) {
        adjust.setMode(ASAdjustmentView.AdjustMode.Picture);
        angleFullrela.setBackgroundResource(R.color.transparent);
        adjust.setBitmap(BitmapFactory.decodeResource(getResources(), resid));
    }

    /**
     * 选择上一步
     */
    void onClickLast() {
        // Each case installs the picture of the stage being entered: bars for V3, the red-green
        // picture for H3, uc3_sbs for SHIFT. It also rebuilds the leaving stage's progress from
        // its error. Back from V3 closes the screen without saving.
        switch (currState) {
            case V3:
                finish();
                return;
            case H3:
                //横向
                setModeBars(adjust);
                progressHPitch = h3error / STEP_H_PITCH_L;
                break;
            case SHIFT:
                setModePicture(adjust, R.mipmap.uc3_sbs_green_red);
                progressShift = shift_error / STEP_SHIFT_L;
                break;
            case SHIFT_TEMP:
                setModePicture(adjust, R.drawable.uc3_sbs);
                break;
            default:
                return;
        }
        updateUiComponent(findState(currState, -1));
    }

    /**
     * 选择下一步
     */
    public void onClickNext() {
        // As in onClickLast, each case shows the picture of the next stage. Leaving a SHIFT stage
        // saves and finishes, and updateUiComponent still runs afterwards, moving SHIFT to
        // SHIFT_TEMP while the activity finishes.
        switch (currState) {
            case V3:
                setModePicture(adjust, R.mipmap.uc3_sbs_green_red);
                progressVPitch = v3error / STEP_V_PITCH_L;
                break;
            case H3:
                //横向
                setModePicture(adjust, R.drawable.uc3_sbs);
                progressHPitch = h3error / STEP_H_PITCH_L;
                break;
            case SHIFT:
            case SHIFT_TEMP:
                saveParam();
                break;
            default:
                return;
        }
        updateUiComponent(findState(currState, 1));
    }

    /**
     * 保存设置参数
     */
    private void saveParam() {
        // The success flag key depends on orientation, so landscape and portrait are tracked
        // separately. Final errors are pushed to all regions, and set_best_adjust(0) or its
        // portrait variant runs, before region 0 is written to the calibration file.
        SPUtils.put(AngleSSE3DActivity.this, ScreenUtils.isLandscapeOrientation(this) ? "JIAOZHUNSUCCESS_L" : "JIAOZHUNSUCCESS_P", true);
        adjust.set_all_v3_error(v3error);
        adjust.set_all_h3_error(h3error);
        adjust.set_all_shift_error(shift_error);
        if (ScreenUtils.isLandscapeOrientation(this)) {
            adjust.set_best_adjust(0);
        } else {
            adjust.set_best_adjust_port(0);
        }
        LogUtil.e("dev===========保存=isLandscapeOrientation=" + ScreenUtils.isLandscapeOrientation(this));
        LogUtil.e("dev===========保存=v3error=" + v3error);
        LogUtil.e("dev===========保存=shift_error=" + shift_error);
        LogUtil.e("dev===========保存=h3error=" + h3error);
        E3DParamsManage.saveCalibrationFile(adjust.get_region_info(0), true, ScreenUtils.isLandscapeOrientation(this));
        File paraFile = new File(E3DParamsManage.PARA_FILE_SAVE_PATH, E3DParamsManage.fileName);
        try {
            // The file is read back twice, only for logging. ByteBuffer.wrap reads big-endian, so
            // three floats and a long use the first 20 bytes. A shorter or missing file throws,
            // the exception is ignored, and finish still runs.
            FileInputStream open = new FileInputStream(paraFile);
            byte[] buffer = new byte[(int) paraFile.length()];
            open.read(buffer);
            open.close();
            ByteBuffer  byteBuffer = ByteBuffer.wrap(buffer);
            String param = byteBuffer.getFloat() + "," + byteBuffer.getFloat() + "," + byteBuffer.getFloat() + "," + byteBuffer.getLong();
            LogUtil.e("dev===========保存=param1=" + param);
        } catch (Exception e) {
        }
        try {
            FileInputStream open = new FileInputStream(paraFile);
            byte[] buffer = new byte[(int) paraFile.length()];
            open.read(buffer);
            open.close();
            ByteBuffer  byteBuffer = ByteBuffer.wrap(buffer);
            String param = byteBuffer.getFloat() + "," + byteBuffer.getFloat() + "," + byteBuffer.getFloat() + "," + byteBuffer.getLong();
            LogUtil.e("dev===========保存=param2=" + param);
        } catch (Exception e) {
        }
        finish();
    }

    /**
     * 按宽度适配
     */
    @Override
    public boolean isBaseOnWidth() {
        return true;
    }

    /**
     * 适配尺寸（dp）
     */
    @Override
    public float getSizeInDp() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float dpi = displayMetrics.density;
        // Returns the screen width in dp, so the design width equals the real width; for example,
        // 1080 px at density 3.0 gives 360.
        return SizeUtils.getScreenWidth(this) / dpi;
    }

    public void setH3Image(){
        // Maps currentIndex 0 to 5 onto six pictures; any other value leaves the current picture.
        if (currentIndex == 0){
            setModePicture(adjust, R.drawable.uc3_sbs);
        }else if (currentIndex == 1){
            setModePicture(adjust, R.mipmap.uc3_sbs_4);
        }else if (currentIndex == 2){
            setModePicture(adjust, R.mipmap.uc3_sbs_3);
        }else if (currentIndex == 3){
            setModePicture(adjust, R.mipmap.uc3_sbs_5);
        }else if (currentIndex == 4){
            setModePicture(adjust, R.mipmap.uc3_sbs_green_red);
        }else if (currentIndex == 5) {
            setModePicture(adjust, R.mipmap.uc3_sbs_6);
        }
    }



    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 在 MotionEvent.ACTION_DOWN 事件中
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Only the step-size field is handled here. A tap outside its window bounds clears
            // focus and hides the keyboard, and the event is still dispatched, so the tapped view
            // reacts too. Event coordinates at this level and getLocationInWindow are both
            // window-relative.
            View v = getCurrentFocus();
            if (v != null && v == et_step_h_pitch) {
                int[] location = new int[2];
                v.getLocationInWindow(location);
                int left = location[0], top = location[1];
                int right = left + v.getWidth();
                int bottom = top + v.getHeight();

                // 如果触摸点不在 EditText 区域内，则清除焦点并隐藏软键盘
                if (ev.getX() < left || ev.getX() > right || ev.getY() < top || ev.getY() > bottom) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }


    @Override
    public void onBackPressed() {
        // 如果软键盘弹出，点击返回按钮时隐藏软键盘
        if (et_step_h_pitch != null && et_step_h_pitch.hasFocus()) {
            // While the step-size field has focus, Back only drops focus and the keyboard; a
            // second press leaves the screen.
            et_step_h_pitch.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(et_step_h_pitch.getWindowToken(), 0);
            }
        } else {
            // 否则退出Activity
            super.onBackPressed();
        }
    }

    private void restartActivity() {
        // Finishes and starts the same intent after 100 ms, which gives a fresh instance instead
        // of using recreate().
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Intent intent = getIntent();
            finish(); // 结束当前Activity
            startActivity(intent); // 启动新的Activity
        }, 100); // 延迟100毫秒
    }

    /**
     * 重新创建 Activity 以应用新的屏幕方向
     * 使用延迟确保方向切换完成后再重建
     */
    private void recreateActivity() {
        // 先暂停和停止人脸追踪，避免资源冲突
        if (eyetracking != null) {
            // Tracking, view rendering and every repeat or debounce runnable are stopped before
            // the old instance goes away.
            eyetracking.stop();
            isEyetrackingStarted = false;
        }
        // 暂停adjust
        if (adjust != null) {
            adjust.onPause();
        }
        // 清理Handler
        handlerUpdateValue.removeCallbacks(runnable);
        handlerStepHPitch.removeCallbacks(runnableStepHPitch);
        if (handlerTextChange != null && runnableTextChange != null) {
            handlerTextChange.removeCallbacks(runnableTextChange);
        }
        
        // 获取保存的方向值
        int savedDirection = (Integer) SPUtils.get(this, "currentScreen", 0);
        LogUtil.e("dev===========recreateActivity: 保存的方向值=" + savedDirection + 
                (savedDirection == 0 ? " (横屏)" : " (竖屏)"));
        
        // 明确设置目标方向（直接使用保存的方向值）
        if (savedDirection == 0) {
            // Requests the saved orientation now, so the rotation is under way when recreate runs
            // 300 ms later. The new onCreate requests it again, with its per-model rule.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        // 延迟重建，确保方向变化已经开始
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            LogUtil.e("dev===========recreateActivity: 开始重新创建 Activity");
            recreate();
        }, 300); // 延迟，确保方向已应用
    }

    private Handler handlerStepHPitch = new Handler(Looper.getMainLooper());
    private boolean isStepHPitchAdd = false;
    private long startTimeStepHPitch = System.currentTimeMillis();
    /**
     * Uses the same time ramp as runnable, but each 10 ms tick calls adjustStepHPitch that many
     * times. Example: at 4 s held, each tick makes 10 calls, each moving STEP_SHIFT_L by 1% of its
     * initial value, so 10% per tick.
     */
    private Runnable runnableStepHPitch = new Runnable() {
        @Override
        public void run() {
            // 根据时间执行不同次数的调整（类似 updateValue 逻辑）
            int times = 0;
            long elapsedTime = System.currentTimeMillis() - startTimeStepHPitch;
            if (elapsedTime > 18000) {
                times = 150;
            } else if (elapsedTime > 15000) {
                times = 100;
            } else if (elapsedTime > 12000) {
                times = 80;
            } else if (elapsedTime > 9000) {
                times = 50;
            } else if (elapsedTime > 6000) {
                times = 20;
            } else if (elapsedTime > 3000) {
                times = 10;
            } else {
                times = 5;
            }
            // 执行多次调整
            for (int i = 0; i < times; i++) {
                adjustStepHPitch(isStepHPitchAdd);
            }
            handlerStepHPitch.postDelayed(this, 10);
        }
    };

    private void initStepHPitchControl() {
        // Needs all four step-size views; a layout lacking any of them leaves the controls
        // unwired.
        if (ll_step_h_pitch == null || et_step_h_pitch == null || btn_step_h_pitch_inc == null || btn_step_h_pitch_dec == null) {
            return;
        }
        // 初始化显示
        updateStepHPitchDisplay();

        // 1. 设置增加按钮
        btn_step_h_pitch_inc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustStepHPitch(true);
            }
        });
        btn_step_h_pitch_inc.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startStepHPitchUpdate(true);
                return true;
            }
        });
        btn_step_h_pitch_inc.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    handlerStepHPitch.removeCallbacks(runnableStepHPitch);
                }
                return false;
            }
        });

        // 2. 设置减少按钮
        btn_step_h_pitch_dec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustStepHPitch(false);
            }
        });
        btn_step_h_pitch_dec.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startStepHPitchUpdate(false);
                return true;
            }
        });
        btn_step_h_pitch_dec.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    handlerStepHPitch.removeCallbacks(runnableStepHPitch);
                }
                return false;
            }
        });

        // 3. 监听输入变化（EditText）
        et_step_h_pitch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 当用户输入时，取消之前的延迟任务
                handlerTextChange.removeCallbacks(runnableTextChange);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 文本改变后，使用延迟处理（避免输入过程中频繁触发）
                String input = s.toString().trim();
                // Empty text and a lone "-", "." or "-." are skipped, because Float.parseFloat
                // would reject them. updateStepHPitchDisplay's setText also reaches this watcher,
                // so the six-decimal formatted value is applied again after 500 ms.
                if (TextUtils.isEmpty(input) || input.equals("-") || input.equals(".") || input.equals("-.")) {
                    // 空文本或不完整的数字，不处理
                    return;
                }
                // 取消之前的延迟任务
                handlerTextChange.removeCallbacks(runnableTextChange);
                // 延迟 500ms 后应用输入（避免输入过程中频繁触发）
                runnableTextChange = new Runnable() {
                    @Override
                    public void run() {
                        applyStepHPitchFromInput();
                    }
                };
                handlerTextChange.postDelayed(runnableTextChange, 500);
            }
        });

        // 4. 设置输入框回车键监听
        et_step_h_pitch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only key events with ENTER are handled. An editor action without a KeyEvent
                // arrives with a null event and returns false.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // 取消延迟任务，立即应用
                    handlerTextChange.removeCallbacks(runnableTextChange);
                    applyStepHPitchFromInput();
                    // 隐藏软键盘
                    et_step_h_pitch.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * 开始长按更新
     */
    private void startStepHPitchUpdate(boolean isAdd) {
        // Same start pattern as startUpdateValue: cancel, reset the clock, first tick after 100
        // ms.
        handlerStepHPitch.removeCallbacks(runnableStepHPitch);
        startTimeStepHPitch = System.currentTimeMillis();
        isStepHPitchAdd = isAdd;
        handlerStepHPitch.postDelayed(runnableStepHPitch, 100);
    }

    /**
     * 调整 STEP_SHIFT_L（步长为原来的 1/100）
     */
    private void adjustStepHPitch(boolean isAdd) {
        // 计算 1% 的步长（使用初始步长值计算）
        float stepSize = STEP_SHIFT_L_INITIAL * 0.01f;
        // Fallbacks for a zero initial unit: 1% of the current unit, or 0.0001 when that is zero
        // too.
        if (stepSize == 0) {
            // 如果步长为0，使用当前步长的1%
            stepSize = STEP_SHIFT_L != 0 ? STEP_SHIFT_L * 0.01f : 0.0001f;
        }
        if (isAdd) {
            STEP_SHIFT_L = STEP_SHIFT_L + stepSize;
        } else {
            STEP_SHIFT_L = STEP_SHIFT_L - stepSize;
        }
        updateStepHPitchDisplay();
        // Progress is rebuilt from the unchanged shift_error, so changing the unit does not move
        // the error; only later taps do. Example: shift_error 0.035 at unit 0.0035 is progress 10.
        // One increment gives unit 0.003535 and progress ≈ 9.901, and a 5-unit tap then yields
        // 14.901 × 0.003535 ≈ 0.05268. Outside the SHIFT stages, updateSeekbarListener recomputes
        // that stage's error instead.
        if (STEP_SHIFT_L != 0) {
            progressShift = shift_error / STEP_SHIFT_L;
        }
        updateSeekbarListener();
        LogUtil.e("dev===========调整STEP_SHIFT_L=" + STEP_SHIFT_L + ", 步长=" + stepSize);
    }

    /**
     * 从输入框应用 STEP_SHIFT_L
     */
    private void applyStepHPitchFromInput() {
        if (et_step_h_pitch == null) {
            return;
        }
        try {
            String inputText = et_step_h_pitch.getText().toString().trim();
            // 如果输入为空，不处理
            if (TextUtils.isEmpty(inputText) || inputText.equals("-") || inputText.equals(".") || inputText.equals("-.")) {
                return;
            }

            // Any parseable value is taken, including zero and negatives. "0.004" with shift_error
            // 0.035 gives progress 8.75. Zero sets progress to 0, so in a SHIFT stage shift_error
            // becomes 0 at once.
            float newStep = Float.parseFloat(inputText);
            STEP_SHIFT_L = newStep;
            if (STEP_SHIFT_L != 0) {
                progressShift = shift_error / STEP_SHIFT_L;
            } else {
                progressShift = 0;
            }
            updateSeekbarListener();
            LogUtil.e("dev===========输入STEP_SHIFT_L=" + STEP_SHIFT_L);
        } catch (NumberFormatException e) {
            // 输入格式错误，恢复显示当前值
            updateStepHPitchDisplay();
            LogUtil.e("dev===========输入格式错误=" + e.getMessage());
        }
    }

    /**
     * 更新显示
     */
    private void updateStepHPitchDisplay() {
        if (et_step_h_pitch != null) {
            // Locale.US forces a dot as the decimal separator, so Float.parseFloat can read the
            // text back.
            et_step_h_pitch.setText(String.format(Locale.US, "%.6f", STEP_SHIFT_L));
        }
    }

    private void hideSystemUI() {
        // Called from creation, each layout load, resume, focus gain and the visibility listener,
        // since the system can clear these flags after the window is shown.
        getWindow().getDecorView().setSystemUiVisibility(5894);
    }


}
