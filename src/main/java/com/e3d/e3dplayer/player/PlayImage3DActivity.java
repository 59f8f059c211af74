/*
 * Shows images from a list passed in the intent on an ASPlaybackView, either as side-by-side 3D or
 * through a 2D-to-3D input mode, while an Eyetracking instance feeds face, eye and viewing-offset
 * callbacks back into the view. initData reads the list and start index, then initPlayBackView
 * configures the view and starts tracking. The image is only decoded once onSurfaceReady calls
 * startPlayImage, and swiping past the left or right bound steps through the list with
 * wrap-around. Zero plane, enhancement index, disparity, the 3D toggle and per-file full width are
 * kept in SPUtils, while frame reverse and screen type are written to the VideoFile database row.
 * Orientation changes reapply landscape or portrait parameters and re-check whether 3D is allowed,
 * and onDestroy releases everything and stores a viewing-time record.
 */
package com.e3d.e3dplayer.player;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.bean.PlayDataRecordBean;
import com.e3d.e3dplayer.databinding.ActivityPlayImage3Binding;
import com.e3d.e3dplayer.device.E3DDeviceUtils;
import com.e3d.e3dplayer.device.YeJingGuangShanUtils;
import com.e3d.e3dplayer.dialog.SingleHintDialog;
import com.e3d.e3dplayer.event.HomeDatasRefrshEvent;
import com.e3d.e3dplayer.gesture.BrightnessHelper;
import com.e3d.e3dplayer.greendao.bean.VideoFile;
import com.e3d.e3dplayer.greendao.utitls.DaoUtilsStore;
import com.e3d.e3dplayer.seekbar.BubbleSeekBar;
import com.e3d.e3dplayer.utils.ScreenUtils;
import com.e3d.e3dplayer.utils.ToastUtil;
import com.pelvevik.base.base.BaseActivity;
import com.pelvevik.base.bus.EventModel;
import com.pelvevik.base.utitls.FastDoubleUtils;
import com.pelvevik.base.utitls.LogUtil;
import com.pelvevik.base.utitls.RxTimerUtil;
import com.pelvevik.base.utitls.SPUtils;
import com.ixlavio.qas.ASConstants;
import com.ixlavio.qas.ASDetectionListener;
import com.ixlavio.qas.ASPlaybackView;
import com.ixlavio.qas.FaceDetectorBase;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import telviro.Eyetracking;

/**
 * Acts as the playback listener for ASPlaybackView and as the face, offset, eye-position and
 * eyetracking listener for Eyetracking. Most callbacks forward their data into playbackView and
 * then update overlay views.
 */
public class PlayImage3DActivity extends BaseActivity<ActivityPlayImage3Binding> implements View.OnClickListener, ASDetectionListener,
        FaceDetectorBase.ViewOffsetListener,
        FaceDetectorBase.EyePositionListener,
        ASPlaybackView.IOnSurfaceReadyCallback,
        FaceDetectorBase.EyetrackingListener {

    /**
     * Read from the "is2To3" intent extra; when true, initPlayBackView selects the _2dz input
     * format with fill count 10 and shows the disparity slider instead of the zero-plane slider.
     */
    private boolean is2To3;
    private ActionBar actionBar;
    private WindowManager.LayoutParams mLayoutParams;
    private BrightnessHelper mBrightnessHelper;
    private float brightness;
    /**
     * True while the back bar and controller row are showing. It starts true because
     * setHideHeadButtomView shows them on entry, the auto-hide timer sets it false, and
     * toggleControllers shows the bars whenever it flips this to true.
     */
    private boolean isControlsHided = true;
    private ASPlaybackView playbackView;
    /**
     * Replaced by the intent's "list" extra in initData and may be null after that; next_play and
     * up_play index into it.
     */
    private List<VideoFile> playFileLists = new ArrayList<>();
    /**
     * Index of the shown file in playFileLists, -1 until initData reads the intent. It wraps at
     * both ends when stepping.
     */
    private int position = -1;
    /**
     * Auto-hide delay for the control bars in milliseconds, so 5 * 1000 gives 5 seconds.
     */
    private int hideInterval = 5 * 1000;
    /**
     * Pixel size of the last decoded bitmap, compared in handlerScreen. It keeps its old value
     * when decoding fails or the file type is not 1, and it stays 0 before the first decode, which
     * sends handlerScreen to its equal-sides branch.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Full-width flag passed to setBitmap and set_full_width; it mirrors the sbIsFull switch and
     * is stored per file path.
     */
    private boolean isFull;
    /**
     * Current left/right frame order, loaded from videoFile in playerPrepareData and flipped by
     * the sort button.
     */
    private boolean isReverse = false;
    /**
     * Always the inverse of videoFile.isFull() after playerPrepareData; true means
     * set_update_texture_ratio(true) was last requested by the screen-type button.
     */
    private boolean screenType = false;
    /**
     * Filled in initData from AudioUtil and then overridden by the stored "mediaVolume" value when
     * one exists.
     */
    private int mediaVolume;
    private Eyetracking eyetracking;
    private VideoFile videoFile;
    /**
     * Forced to false whenever the JIAOZHUNSUCCESS flag for the current orientation is false;
     * otherwise it comes from the stored "is3DMode" value.
     */
    private boolean is3DMode  = true;//是否3D播放
    /**
     * Collects format, type and calibration parameters in initPlayBackView, then duration and
     * timestamp in onDestroy, where it is handed to PlayDataRecordUtils.
     */
    private PlayDataRecordBean playDataRecordBean = new PlayDataRecordBean();
    /**
     * Set when the instance is constructed, so the recorded duration also includes setup time
     * before the first image appears.
     */
    private long startPlayTime = System.currentTimeMillis();
    private OrientationEventListener mOrientationListener;
    private int orientation_status = 0;
    private int orientation_status_old = 360;
    int downX = 0;

    /**
     * The orientation lock is requested before super.onCreate runs. Only when exactly one of
     * isLoadQascL and isLoadQascP is true is the activity pinned here. When both are true, the
     * sensor listener from initDisplayListener chooses the orientation, and when neither is true
     * nothing is requested.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (AppE3D.isLoadQascL && !AppE3D.isLoadQascP ) {
            // 横屏锁定
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else if(!AppE3D.isLoadQascL && AppE3D.isLoadQascP){
            // 竖屏锁定
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean useSystemBarsPadding() {
        return false;
    }


    /**
     * Sets up the window and static controls before any file is known: keep-screen-on and
     * fullscreen flags, click listeners, the zero-plane slider, the full-width switch, the
     * eye-lost animation, the orientation icon, brightness and the system-UI listener. It also
     * calls YeJingGuangShanUtils.control with true, which onDestroy matches with false.
     */
    @Override
    protected void initView() {
        // 保持全局唤醒
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //去除顶部状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Cached from the binding and set to null in onDestroy, which is why the callbacks and
        // delayed runnables below check it before use.
        playbackView = binding.playerSurface;
        binding.llBack.setOnClickListener(this);
        binding.iv3d.setOnClickListener(this);
        binding.ivSort.setOnClickListener(this);
        binding.ivScreenType.setOnClickListener(this);
        binding.ivScreen.setOnClickListener(this);
        binding.ivSetting.setOnClickListener(this);

        // The slider value is truncated to int, so 12.7 becomes 12. It is both applied and stored
        // under "zero_plane", the same key initPlayBackView reads back on the next launch.
        binding.seekbar3dStrength.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, float progress, float progressFloat, boolean fromUser) {
                if (playbackView != null) {
                    playbackView.set_zero_plane((int) progress);
                    SPUtils.put(AppE3D.getInstance(), "zero_plane", (int) progress);
                }
            }

            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, float progress, float progressFloat) {

            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, float progress, float progressFloat, boolean fromUser) {

            }
        });

        // Stored per file as the string "true" or "false" under the file path followed by
        // "isFull", and startPlayImage prefers this value over its size rule. setIsFull calls
        // setChecked, which fires this listener when the state changes, so a value picked
        // automatically can also end up stored.
        binding.sbIsFull.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (playbackView != null) {
                    isFull = isChecked;
                    playbackView.set_full_width(isFull);
                    if (videoFile != null) {
                        SPUtils.put(AppE3D.getInstance(), videoFile.getPath() + "isFull", isChecked + "");
                    }
                }
            }
        });
        // onFaceFound and onFaceLost cast this drawable to AnimationDrawable, so the resource must
        // stay an animation list.
        binding.imageEyeLost.setImageResource(R.drawable.lottery_animlist2);
        // The icon matches the lock chosen in onCreate; with both flags true it is left to
        // onResume, which picks the icon from the current orientation.
        if (AppE3D.isLoadQascL && !AppE3D.isLoadQascP ) {
            // 横屏锁定
            binding.ivScreen.setImageResource(R.mipmap.screen_ltop_icon);
        }else if(!AppE3D.isLoadQascL && AppE3D.isLoadQascP){
            binding.ivScreen.setImageResource(R.mipmap.screen_ptol_icon);
        }
        // Applied before initData. setPlaybackViewGestureListener later reads this window value as
        // its default, so 100 stays in effect only when no "brightness" has been stored.
        setScreenBrightness(this, 100);
        YeJingGuangShanUtils.control(this, true);
        setupSystemUIListener();
    }

    /**
     * Whenever the navigation bar reappears (its hide flag is cleared, for example after a system
     * swipe), the immersive flags are applied again.
     */
    private void setupSystemUIListener() {
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
            if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                hideSystemUI();
            }
        });
    }

    /**
     * Writes straight into the activity's window attributes; the value is not clamped here.
     */
    public static void setScreenBrightness(Activity activity, float brightness) {
        WindowManager.LayoutParams mLayoutParams = activity.getWindow().getAttributes();
        mLayoutParams.screenBrightness = brightness;
        activity.getWindow().setAttributes(mLayoutParams);
    }

    /**
     * Reads the "list", "position" and "is2To3" extras and picks the file to show. A position past
     * the end falls back to 0, so position 5 in a 3-item list shows item 0. With no list or an
     * empty list, videoFile stays null, an exit dialog is shown, and the early return skips
     * orientation, playback, tracking and brightness setup.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        playFileLists = (List<VideoFile>) getIntent().getSerializableExtra("list");
        position = getIntent().getIntExtra("position", -1);
        is2To3 = getIntent().getBooleanExtra("is2To3", false);
        if (playFileLists != null && playFileLists.size() > 0) {
            if (position > playFileLists.size() - 1) {
                position = 0;
            }
            videoFile = playFileLists.get(position);
        }

        if (videoFile == null) {
            SingleHintDialog singleHintDialog = new SingleHintDialog(this, new SingleHintDialog.ClickListener() {
                @Override
                public void onYes(SingleHintDialog dialog) {
                    dialog.dismiss();
                    finish();
                }
            });
            singleHintDialog.show();
            singleHintDialog.setBtnTextAndContent(getResources().getString(R.string.exit), getString(R.string.not_play_content));
            return;
        }
        // The sensor listener is enabled before the view is configured; the image itself is
        // decoded later, in onSurfaceReady.
        initDisplayListener();
        initPlayBackView();
        setHideHeadButtomView(hideInterval);
        // The live media volume is only a default; a stored "mediaVolume" takes priority.
        mediaVolume = AudioUtil.getInstance(this).getMediaVolume();
        mediaVolume = (int) SPUtils.get(getBaseContext(), "mediaVolume", mediaVolume);
        setPlaybackViewGestureListener();
    }

    /**
     * Configures the playback view and starts eye tracking. It decides 3D against 2D from the
     * calibration flag for the current orientation, selects the input format, restores the
     * enhancement, disparity and zero-plane settings, and installs the drag/scale handler that
     * also handles swiping between files. It ends by building the parameter string for the play
     * record.
     */
    private void initPlayBackView() {
        playbackView.setASPlaybackListener(this);
        // Face detection inside the view is turned off; the Eyetracking instance registered below
        // supplies face and eye data instead.
        playbackView.useFaceDetection(false);
        playbackView.setEnhanced3DMode(true);
        eyetracking = new Eyetracking(this);
        // Only this one Build.MODEL gets a base rotation of 1; every other device keeps the
        // tracker's default.
        if (Build.MODEL.contains("aiot8893p1_64_bsp")) {
            eyetracking.set_base_rotation(1);
        }

        // All three listeners are attached before start(), so every callback type is connected by
        // the time tracking begins.
        eyetracking.setFaceDetectionListener(this);
        eyetracking.setOffsetListener(this);
        eyetracking.setEyetrackingListener(this);
        eyetracking.start();
        // 3D is only allowed when the JIAOZHUNSUCCESS flag for the current orientation is true. In
        // that case the stored "is3DMode" (default true) decides; otherwise the view is forced to
        // 2D and the icon changes to match.
        if (ScreenUtils.isLandscapeOrientation(this)) {
            //校准成功了，使用校准的校准数据
            if(((boolean) SPUtils.get(AppE3D.getInstance(), "JIAOZHUNSUCCESS_L", false))){
                is3DMode = (boolean) SPUtils.get(getBaseContext(), "is3DMode", true);
                playbackView.set3DMode(is3DMode);
            }else{
                //没有校准成功，就没有校准数据，2d播放
                playbackView.set3DMode(false);
                is3DMode = false;
                binding.iv3d.setImageResource(R.mipmap.icon_play_2d);
            }
        } else {
            if(((boolean) SPUtils.get(AppE3D.getInstance(), "JIAOZHUNSUCCESS_P", false))){
                is3DMode = (boolean) SPUtils.get(getBaseContext(), "is3DMode", true);
                playbackView.set3DMode(is3DMode);
            }else{
                //没有校准成功，就没有校准数据，2d播放
                playbackView.set3DMode(false);
                is3DMode = false;
                binding.iv3d.setImageResource(R.mipmap.icon_play_2d);
            }


        }

        // 2to3 uses the _2dz format with fill count 10 and exposes the disparity slider, while SBS
        // exposes the zero-plane slider; the format string is also written into the play record.
        if (is2To3) {
            playDataRecordBean.setFormat("2to3");
            playbackView.setInputFormat(ASConstants.InputFormat._2dz);
            playbackView.set_fill_count(10);
            binding.ll3dStrength.setVisibility(View.GONE);
            binding.ll3dEnhanceTrue.setVisibility(View.VISIBLE);
        } else {
            playDataRecordBean.setFormat("SBS");
            playbackView.setInputFormat(ASConstants.InputFormat.SBS);
            binding.ll3dStrength.setVisibility(View.VISIBLE);
            binding.ll3dEnhanceTrue.setVisibility(View.GONE);
        }
        // set3d_enhance_param acts one second later, while set3d_enhance applies the stored
        // disparity right away.
        set3d_enhance_param();
        set3d_enhance();
        // Defaults to 0 when nothing is stored; the same value is pushed to both the slider and
        // the view so they start in step.
        int zero_plane = (int) SPUtils.get(AppE3D.getInstance(), "zero_plane", 0);
        binding.seekbar3dStrength.setProgress((float) zero_plane);
        playbackView.set_zero_plane((float) zero_plane);

        // Drag and scale handling. A touch-down or click toggles the control bars, and reaching
        // the left or right bound while dragging moves to the previous or next file.
        playbackView.set_enable_drag_scale(true, new ASPlaybackView.Move_Scale_event() {
            @Override
            public void onTouchDown(View view, MotionEvent event) {
                toggleControllers();
            }

            @Override
            public void onTouchMove(View view, MotionEvent event) {

            }

            @Override
            public void onTouchUp(View view, MotionEvent event) {
            }

            // A second finger hides the back bar, controller row and settings panel.
            @Override
            public void onTouchPointerDown(View view, MotionEvent event) {
                binding.llBack.setVisibility(View.GONE);
                binding.rlController.setVisibility(View.GONE);
                binding.llSetting.setVisibility(View.GONE);
            }

            @Override
            public void onTouchPointerUp(View view, MotionEvent event) {
            }

            @Override
            public void not_scale() {
            }

            @Override
            public void scale_change() {
            }

            @Override
            public void is_in_left_bound() {
                up_play();
            }

            @Override
            public void is_in_right_bound() {
                next_play();
            }

            @Override
            public void onClick(View view, MotionEvent event) {
                toggleControllers();
            }
        });

        // Both landscape and portrait parameter sets are loaded before update_rotation, so the
        // error getters below return loaded values.
        playbackView.reloadParamsFromPref();
        playbackView.reloadParamsFromPref_port();
        eyetracking.update_rotation();

        // Format is "h3,v3,shift" from the unsuffixed getters, then "=", then the same three
        // values from the _port getters.
        String h3_error = playbackView.get_h3_error() + "," + playbackView.get_v3_error() + "," + playbackView.get_shift_error();
        String h3_error_port = playbackView.get_h3_error_port() + "," + playbackView.get_v3_error_port() + "," + playbackView.get_shift_error_port();
        playDataRecordBean.setType("图片");
        playDataRecordBean.setParam(h3_error + "=" + h3_error_port);
    }


    /**
     * Posts set3DMode(true) to AppE3D's main-thread handler 2000 ms later, without consulting the
     * stored mode or the calibration flags.
     */
    public void setyanshiTime() {
        AppE3D.mMainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playbackView.set3DMode(true);
            }
        }, 2000);
    }

    /**
     * Runs 1000 ms later on the main-thread handler and exits if the view has been released by
     * then. When the view reports at most one enhancement level, it forces index 0 and hides the
     * row. Otherwise it reads the index stored under the key for the current orientation and
     * resets out-of-range values to 0; with size 3 and a stored 5, index 0 is applied. It then
     * builds one tag per level.
     */
    private void set3d_enhance_param() {
        AppE3D.mMainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (playbackView == null) {
                    return;
                }
                int  dEnhanceSize  = playbackView.get_3d_enhance_size();
                LogUtil.e("huang=="+"set_3d_enhance_index=="+"progress="+"dEnhanceSize="+dEnhanceSize);
                if(dEnhanceSize<=1){
                    playbackView.set_3d_enhance_index(0);
                    binding.ll3dEnhance.setVisibility(View.GONE);
                    return;
                }
                binding.ll3dEnhance.setVisibility(View.VISIBLE);
                // 使用动态key：横屏用 3d_enhance_index_landsacpe，竖屏用 3d_enhance_index_port
                String psKey = ScreenUtils.isLandscapeOrientation(PlayImage3DActivity.this)
                        ? "3d_enhance_index_landsacpe"
                        : "3d_enhance_index_port" ;
                int enhanceIndex = (int) SPUtils.get(PlayImage3DActivity.this, psKey, 0);
                // 保证索引不越界
                if (enhanceIndex < 0 || enhanceIndex >= dEnhanceSize) {
                    enhanceIndex = 0;
                }
                playbackView.set_3d_enhance_index(enhanceIndex);
                // 构建标签选项
                build3dEnhanceTags(dEnhanceSize, enhanceIndex, psKey);
            }
        }, 1000);
    }

    /**
     * 构建 3D增强 标签选项卡片
     */
    private void build3dEnhanceTags(int count, int selectedIndex, String psKey) {
        // set3d_enhance_param runs again on every configuration change; clearing first keeps the
        // tag row from accumulating duplicates.
        binding.ll3dEnhanceTags.removeAllViews();
        for (int i = 0; i < count; i++) {
            TextView tabView = new TextView(this);
            // Labels are 1-based, so index 0 is shown as "增强1".
            tabView.setText("增强" + (i + 1));
            tabView.setTextSize(14);
            tabView.setPadding(dp2px(14), dp2px(6), dp2px(14), dp2px(6));
            tabView.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // The left margin is only added between tags, so the first tag sits flush with the
            // row's start.
            if (i > 0) lp.leftMargin = dp2px(8);
            tabView.setLayoutParams(lp);

            applyTagStyle(tabView, i == selectedIndex);

            final int tagIndex = i;
            // Each click stores the index under the orientation key captured when the row was
            // built, applies it to the view and restyles all tags.
            tabView.setOnClickListener(v -> {
                SPUtils.put(PlayImage3DActivity.this, psKey, tagIndex);
                playbackView.set_3d_enhance_index(tagIndex);
                refresh3dEnhanceTagsSelection(tagIndex);
            });
            binding.ll3dEnhanceTags.addView(tabView);
        }
    }

    /**
     * Restyles the existing children in place instead of rebuilding them; child i is treated as
     * enhancement index i.
     */
    private void refresh3dEnhanceTagsSelection(int selectedIndex) {
        int count = binding.ll3dEnhanceTags.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = binding.ll3dEnhanceTags.getChildAt(i);
            if (child instanceof TextView) {
                applyTagStyle((TextView) child, i == selectedIndex);
            }
        }
    }

    /**
     * Builds a fresh rounded background on each call. The selected tag uses themeColor for both
     * fill and border; the others get a translucent white fill with a more opaque white border.
     * Text is white in both cases.
     */
    private void applyTagStyle(TextView tv, boolean selected) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp2px(16));
        if (selected) {
            bg.setColor(getResources().getColor(R.color.themeColor));
            bg.setStroke(dp2px(1), getResources().getColor(R.color.themeColor));
            tv.setTextColor(0xFFFFFFFF);
        } else {
            bg.setColor(0x33FFFFFF);
            bg.setStroke(dp2px(1), 0x66FFFFFF);
            tv.setTextColor(0xFFFFFFFF);
        }
        tv.setBackground(bg);
    }

    /**
     * Rounds to the nearest pixel: 14 dp at density 2.625 gives 36.75 + 0.5 = 37.25, which
     * truncates to 37.
     */
    private int dp2px(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Disparity defaults to 0.05f. Unlike the zero-plane slider, this one stores and applies the
     * float value (progressFloat) unchanged, on every progress change.
     */
    private void set3d_enhance() {
        float disparity = (Float) SPUtils.get(PlayImage3DActivity.this, "3d_enhance", 0.05f);
        playbackView.set_disparity(disparity);
        binding.seekbar3dEnhanceTrue.setProgress(disparity);
        binding.seekbar3dEnhanceTrue.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, float progress, float progressFloat, boolean fromUser) {
                SPUtils.put(PlayImage3DActivity.this, "3d_enhance", progressFloat);
                playbackView.set_disparity(progressFloat);
            }

            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, float progress, float progressFloat) {

            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, float progress, float progressFloat, boolean fromUser) {

            }
        });
    }

    /**
     * Ignored when FastDoubleUtils reports a fast repeat, so one long swipe does not skip several
     * files. Past the last index it wraps, so with 4 files, position 3 moves to 0.
     */
    private void next_play() {
        if (FastDoubleUtils.isFastDoubleClick()) {
            return;
        }
        position = position + 1;
        if (position > playFileLists.size() - 1) {
            position = 0;
        }
        videoFile = playFileLists.get(position);
        startPlayImage();
    }

    /**
     * Same debounce as next_play; before index 0 it wraps to the last file, so with 4 files,
     * position 0 moves to 3.
     */
    private void up_play() {
        if (FastDoubleUtils.isFastDoubleClick()) {
            return;
        }
        position = position - 1;
        if (position < 0) {
            position = playFileLists.size() - 1;
        }
        videoFile = playFileLists.get(position);
        startPlayImage();
    }

    /**
     * Only files with fileType 1 are decoded; for any other type, the view keeps its current
     * bitmap and the stored size is reused. inScaled is false so the decoded size equals the
     * file's pixel size. Full width comes first from the per-path stored value, then from three
     * hard-coded pixel sizes, and otherwise is false. A failed decode shows the error badge. The
     * labels and texture ratio are refreshed in every case.
     */
    private void startPlayImage() {
        if (playbackView == null) {
            return;
        }
        if (videoFile.getFileType() == 1) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeFile(videoFile.getPath(), options);
            if (bitmap != null) {
                playbackView.set_video_rotation(getImageRotationAngle(videoFile.getPath()));
                imageWidth = bitmap.getWidth();
                imageHeight = bitmap.getHeight();
                // An empty string means the switch was never changed or stored for this path.
                String full = (String) SPUtils.get(AppE3D.getInstance(), videoFile.getPath() + "isFull", "");
                if (!TextUtils.isEmpty(full)) {
                    isFull = "true".equals(full);
                    playbackView.setBitmap(bitmap, isFull);
                    setIsFull();
                } else {
                    // Only these exact width/height pairs default to full width; for example
                    // 3840×1080 does, while 1920×1080 does not.
                    if ((imageWidth == 3840 && imageHeight == 1080) || (imageWidth == 2160 && imageHeight == 1920) || (imageWidth == 2560 && imageHeight == 512)) {
                        isFull = true;
                        playbackView.setBitmap(bitmap, isFull);
                        setIsFull();
                    } else {
                        isFull = false;
                        setIsFull();
                        playbackView.setBitmap(bitmap, isFull);
                    }
                }
            } else {
                // The badge goes through the one-argument setBitmap, so no full-width flag is
                // passed for it.
                Bitmap badge = BitmapFactory.decodeResource(getResources(), R.mipmap.play_error_image);
                playbackView.setBitmap(badge);
            }
        }
        playerPrepareData();
        handlerScreen();
    }

    /**
     * Because setChecked fires the switch listener on a change, this call also pushes isFull to
     * the view and stores it for the current path.
     */
    public void setIsFull() {
        binding.sbIsFull.setChecked(isFull);
    }

    /**
     * Maps the EXIF orientation tag to degrees for set_video_rotation. Only ROTATE_90, ROTATE_180
     * and ROTATE_270 give a non-zero result; undefined, normal and flipped orientations give 0,
     * and so does any exception from reading the file.
     */
    public int getImageRotationAngle(String path) {
        int rotationAngleDegrees = 0;

        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationAngleDegrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationAngleDegrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationAngleDegrees = 270;
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return rotationAngleDegrees;
    }


    /**
     * Refreshes the title, index label and toolbar icons from videoFile. The index label is
     * 1-based, so position 0 of 5 files reads "1/5". The sort, screen-type and 3D icons are set to
     * match the file's stored reverse and full values and the current 3D mode.
     */
    private void playerPrepareData() {
        binding.tvName.setText(videoFile.getName());
        binding.tvPlayIndex.setText((position + 1) + "/" + playFileLists.size());
        playbackView.set_frame_reverse(videoFile.isReverse());
        isReverse = videoFile.isReverse();
        screenType = !videoFile.isFull();
        if (videoFile.isFull()) {
            binding.ivScreenType.setImageResource(R.mipmap.play_full_screen_icon);
        } else {
            binding.ivScreenType.setImageResource(R.mipmap.play_auth_screen_icon);
        }
        if (!videoFile.isReverse()) {
            binding.ivSort.setImageResource(R.mipmap.sort_rigth_icon);
        } else {
            binding.ivSort.setImageResource(R.mipmap.sort_left_icon);
        }
        if(is3DMode){
            binding.iv3d.setImageResource(R.mipmap.icon_play_3d);
        }else{
            binding.iv3d.setImageResource(R.mipmap.icon_play_2d);
        }
    }


    //处理宽高
    public void handlerScreen() {
        LogUtil.e("huang===" + "handlerScreen---isLandscapeOrientation-" + ScreenUtils.isLandscapeOrientation(this));

        if (imageWidth < imageHeight) {
            if (ScreenUtils.isLandscapeOrientation(this)) {
                playbackView.set_update_texture_ratio(true);
                binding.ivScreenType.setImageResource(R.mipmap.play_auth_screen_icon);
            } else {
                binding.ivScreenType.setVisibility(View.VISIBLE);
                playbackView.set_update_texture_ratio(!videoFile.isFull());
                if (videoFile.isFull()) {
                    binding.ivScreenType.setImageResource(R.mipmap.play_full_screen_icon);
                } else {
                    binding.ivScreenType.setImageResource(R.mipmap.play_auth_screen_icon);
                }
            }
        } else  if(imageWidth > imageHeight){
            if (!ScreenUtils.isLandscapeOrientation(this)) {
                playbackView.set_update_texture_ratio(true);
                binding.ivScreenType.setImageResource(R.mipmap.play_auth_screen_icon);
            } else {
                binding.ivScreenType.setVisibility(View.VISIBLE);
                playbackView.set_update_texture_ratio(!videoFile.isFull());
                if (videoFile.isFull()) {
                    binding.ivScreenType.setImageResource(R.mipmap.play_full_screen_icon);
                } else {
                    binding.ivScreenType.setImageResource(R.mipmap.play_auth_screen_icon);
                }
            }
        }else{
            binding.ivScreenType.setVisibility(View.VISIBLE);
            playbackView.set_update_texture_ratio(!videoFile.isFull());
            if (videoFile.isFull()) {
                binding.ivScreenType.setImageResource(R.mipmap.play_full_screen_icon);
            } else {
                binding.ivScreenType.setImageResource(R.mipmap.play_auth_screen_icon);
            }
        }
    }


    @Override
    protected void onEventBus(EventModel event) {

    }


    /**
     * Shows the back bar and controller row, hides the settings panel, and restarts the auto-hide
     * countdown. RxTimerUtil.cancel() is called first so a new call replaces the pending timer
     * instead of adding a second one. When the timer fires, the bars are hidden and
     * isControlsHided becomes false.
     */
    private void setHideHeadButtomView(long interval) {
        binding.llBack.setVisibility(View.VISIBLE);
        binding.rlController.setVisibility(View.VISIBLE);
        binding.llSetting.setVisibility(View.GONE);

        // 首次进入播放页默认显示工具栏，并按设置的自动隐藏时间倒计时隐藏
        RxTimerUtil.cancel();
        RxTimerUtil.timer(interval, new RxTimerUtil.IRxNext() {
            @Override
            public void doNext(long number) {
                isControlsHided = false;
                binding.llBack.setVisibility(View.GONE);
                binding.rlController.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Tracking is stopped while paused and restarted in onResume; both calls check for null in
     * case initData returned early.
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
    }

    /**
     * Besides resuming the view and the tracker, it reapplies the landscape or portrait parameter
     * set and icon, since the orientation may have changed while paused.
     */
    @Override
    public void onResume() {
        if (playbackView != null) {
            playbackView.onResume();
            if (ScreenUtils.isLandscapeOrientation(PlayImage3DActivity.this)) {
                playbackView.update_params_landsacpe();
            } else {
                playbackView.update_params_port();
            }
        }
        if (eyetracking != null) {
            eyetracking.start();
        }

        if (ScreenUtils.isLandscapeOrientation(PlayImage3DActivity.this)) {
            binding.ivScreen.setImageResource(R.mipmap.screen_ltop_icon);
        }else{
            binding.ivScreen.setImageResource(R.mipmap.screen_ptol_icon);
        }
        super.onResume();
    }

    /**
     * Runs when the activity handles the change itself instead of being recreated. The parameter
     * set and icon switch first. Then, only when a file is loaded, it schedules the tracker
     * rotation update, re-runs the enhancement setup because its stored key depends on
     * orientation, re-checks whether 3D is allowed and recomputes the texture ratio.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            playbackView.update_params_landsacpe();
            binding.ivScreen.setImageResource(R.mipmap.screen_ltop_icon);
        } else {
            binding.ivScreen.setImageResource(R.mipmap.screen_ptol_icon);
            playbackView.update_params_port();
        }
        if (videoFile == null) {
            return;
        }
        update_rotation_timer();
        set3d_enhance_param();
        checkParamView();
        handlerScreen();
    }

    /**
     * Same 3D rule as initPlayBackView, applied after rotation: the calibration flag for the new
     * orientation gates 3D, and the shared "is3DMode" value decides only when that flag is true.
     * Unlike the initial setup, it also updates the 3D icon in both outcomes.
     */
    private void checkParamView() {
        if (ScreenUtils.isLandscapeOrientation(this)) {
            if(!((boolean) SPUtils.get(AppE3D.getInstance(), "JIAOZHUNSUCCESS_L", false))){
                //没有校准，2d播放
                playbackView.set3DMode(false);
                is3DMode = false;
                binding.iv3d.setImageResource(R.mipmap.icon_play_2d);
            }else{
                //校准成功，3d播放
                is3DMode = (boolean) SPUtils.get(getBaseContext(), "is3DMode", true);
                playbackView.set3DMode(is3DMode);
                if(is3DMode){
                    binding.iv3d.setImageResource(R.mipmap.icon_play_3d);
                }else{
                    binding.iv3d.setImageResource(R.mipmap.icon_play_2d);
                }
            }
        }else {
            if(!((boolean) SPUtils.get(AppE3D.getInstance(), "JIAOZHUNSUCCESS_P", false))){
                //没有校准，2d播放
                playbackView.set3DMode(false);
                is3DMode = false;
                binding.iv3d.setImageResource(R.mipmap.icon_play_2d);
            }else{
                //校准成功，3d播放
                is3DMode = (boolean) SPUtils.get(getBaseContext(), "is3DMode", true);
                playbackView.set3DMode(is3DMode);
                if(is3DMode){
                    binding.iv3d.setImageResource(R.mipmap.icon_play_3d);
                }else{
                    binding.iv3d.setImageResource(R.mipmap.icon_play_2d);
                }
            }
        }

    }

    /**
     * Maps sensor angles to requested orientations, but only requests anything when both
     * isLoadQascL and isLoadQascP are true. Angles 45–135 map to 90, 136–229 to 180, 231–314 to
     * 270, and 0–43 or 316–359 to 0; exactly 44, 230 and 315 match no inner branch and change
     * nothing. On the one special-cased model, 90 and 270 request landscape and 0 and 180 request
     * reverse portrait. Elsewhere, 0 and 90 request portrait and 180 and 270 request landscape;
     * for example, 100 requests portrait. Each request is skipped when it equals the current one.
     */
    public void initDisplayListener() {
        mOrientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int rotation) {
                // ORIENTATION_UNKNOWN arrives when the device lies flat. The activity then locks
                // to its current orientation, so it does not flip while lying down.
                if (rotation == OrientationEventListener.ORIENTATION_UNKNOWN) {//手机平放时，检测不到有效的角度
                    if(AppE3D.isLoadQascL && AppE3D.isLoadQascP ){
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    }
                    return;
                }

                if (rotation <= (315) && rotation>= 44) {
                    if(rotation >44 && rotation <136) {
                        orientation_status = 90;

                        if (AppE3D.isLoadQascL && AppE3D.isLoadQascP) {
                            int currentOrientation = getRequestedOrientation();

                            if ("N16".equals(Build.MODEL)) {
                                if (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // 0
                                }
                            } else {
                                if (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 1
                                }
                            }
                        }
                    }else if (rotation > 135 && rotation < 230) {
                        // 反向 180°
                        orientation_status = 180;

                        if (AppE3D.isLoadQascL && AppE3D.isLoadQascP) {
                            int currentOrientation = getRequestedOrientation();

                            if ("N16".equals(Build.MODEL)) {
                                if (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); // 9
                                }
                            } else {
                                // 锁定正向横屏
                                if (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // 0
                                }
                            }
                        }

                    }else if(rotation >230 && rotation <315){
                        orientation_status = 270;

                        if(AppE3D.isLoadQascL && AppE3D.isLoadQascP ){
                            int currentOrientation = getRequestedOrientation();
                            if(currentOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
                                //正向横屏
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//0
                            }
                        }
                    }
                } else {
                    orientation_status = 0;

                    if(AppE3D.isLoadQascL && AppE3D.isLoadQascP ){
                        int currentOrientation = getRequestedOrientation();

                        if ("N16".equals(Build.MODEL)) {
                            if(currentOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT){
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);//9
                            }
                        }else{
                            if(currentOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//1
                            }
                        }
                    }
                }
            }
        };
        mOrientationListener.enable();
    }

    /**
     * Calls eyetracking.update_rotation 1000 ms later on AppE3D's main-thread handler. There is no
     * null check, so it may only be posted after initPlayBackView has created the tracker.
     */
    private void update_rotation_timer() {
        AppE3D.mMainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                eyetracking.update_rotation();
            }
        }, 1000);
    }


    /**
     * Handles the toolbar buttons. Settings shows the panel and hides the bars, back finishes, and
     * sort and screen-type flip their flag and view state. Those two also save the change to the
     * database and post HomeDatasRefrshEvent, but only for files that already have an id. The 3D
     * button refuses when the current orientation's calibration flag is false. The screen button
     * switches to the other orientation if its flag allows it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_setting:
                binding.llSetting.setVisibility(View.VISIBLE);
                binding.llBack.setVisibility(View.GONE);
                binding.rlController.setVisibility(View.GONE);
                break;
            case R.id.ll_back:
                finish();
                break;
            case R.id.iv_sort:
                if (isReverse) {
                    binding.ivSort.setImageResource(R.mipmap.sort_rigth_icon);
                    isReverse = false;
                    playbackView.set_frame_reverse(false);
                } else {
                    binding.ivSort.setImageResource(R.mipmap.sort_left_icon);
                    isReverse = true;
                    playbackView.set_frame_reverse(true);
                }

                if (videoFile != null && videoFile.getId() != null) {
                    videoFile.setReverse(isReverse);
                    LogUtil.e("huang===" + "update----" + DaoUtilsStore.getInstance().getPlayFileDaoUtils().update(videoFile));
                    EventBus.getDefault().post(new HomeDatasRefrshEvent(videoFile));
                }
                break;
            case R.id.iv_screen_type:
                // screenType true means the ratio mode is on. Turning it off shows the full-screen
                // icon, and the database stores the inverse, so screenType false is saved as
                // isFull true.
                if (screenType) {
                    screenType = false;
                    playbackView.set_update_texture_ratio(false);
                    binding.ivScreenType.setImageResource(R.mipmap.play_full_screen_icon);
                } else {
                    screenType = true;
                    playbackView.set_update_texture_ratio(true);
                    binding.ivScreenType.setImageResource(R.mipmap.play_auth_screen_icon);
                }
                if (videoFile != null && videoFile.getId() != null) {
                    videoFile.setFull(!screenType);
                    LogUtil.e("huang===" + "update----" + DaoUtilsStore.getInstance().getPlayFileDaoUtils().update(videoFile));
                    EventBus.getDefault().post(new HomeDatasRefrshEvent(videoFile));
                }
                break;
            case R.id.iv_3d:
                // The refusal leaves the stored "is3DMode" unchanged and does not call set3DMode;
                // the flag and icon are simply kept at 2D.
                if (ScreenUtils.isLandscapeOrientation(this)) {
                    //横屏，检查横屏校准是否成功
                    if(!(boolean) SPUtils.get(AppE3D.getInstance(), "JIAOZHUNSUCCESS_L", false)){
                        is3DMode = false;
                        binding.iv3d.setImageResource(R.mipmap.icon_play_2d);
                        showToast(getString(R.string.not_jiaozhun_unplay3d));
                        return;
                    }
                }else {
                    if(!(boolean) SPUtils.get(AppE3D.getInstance(), "JIAOZHUNSUCCESS_P", false)){
                        is3DMode = false;
                        binding.iv3d.setImageResource(R.mipmap.icon_play_2d);
                        showToast(getString(R.string.not_jiaozhun_unplay3d));
                        return;
                    }


                }

                if (is3DMode) {//切换成2d,就关闭3D 效果
                    binding.iv3d.setImageResource(R.mipmap.icon_play_2d);
                    is3DMode = false;
                    playbackView.set3DMode(false);
                } else {
                    binding.iv3d.setImageResource(R.mipmap.icon_play_3d);
                    is3DMode = true;
                    playbackView.set3DMode(true);
                }
                // One "is3DMode" value is shared by both orientations; initPlayBackView and
                // checkParamView only honor it when the current orientation is calibrated.
                SPUtils.put(getBaseContext(), "is3DMode", is3DMode);
                break;
            case R.id.iv_screen:
                // Each switch is refused with a toast when the target orientation's isLoadQasc
                // flag is false; on success the requested orientation is stored under
                // "currentScreen".
                if (ScreenUtils.isLandscapeOrientation(this)) {
                    if(!AppE3D.isLoadQascP){
                        ToastUtil.showShortTimeMsg(getResources().getString(R.string.nusupport_shuping));
                        return;
                    }
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    SPUtils.put(this, "currentScreen", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                } else {
                    if(!AppE3D.isLoadQascL){
                        ToastUtil.showShortTimeMsg(getResources().getString(R.string.nusupport_hengping));
                        return;
                    }
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                    SPUtils.put(this, "currentScreen", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                }

                break;
        }
    }


    public void togglePlayPause() {
        if (FastDoubleUtils.isFastDoubleClick()) {
            return;
        }

    }

    //切换蒙版
    public void toggleControllers() {
        isControlsHided = !isControlsHided;

        if (isControlsHided) {
            binding.llBack.setVisibility(View.VISIBLE);
            binding.rlController.setVisibility(View.VISIBLE);
            binding.llSetting.setVisibility(View.VISIBLE);
            setHideHeadButtomView(hideInterval);
        } else {
            binding.llBack.setVisibility(View.GONE);
            binding.rlController.setVisibility(View.GONE);
            binding.llSetting.setVisibility(View.GONE);
        }

    }


    /**
     * Hides the eye-lost overlay and stops its animation; this relies on the animation-list
     * drawable set in initView.
     */
    @Override
    public void onFaceFound() {
        binding.imageEyeLost.setVisibility(View.GONE);
        ((AnimationDrawable) binding.imageEyeLost.getDrawable()).stop();
    }

    /**
     * Shows the eye-lost overlay and starts its frame animation, so the user sees that tracking
     * has lost the face.
     */
    @Override
    public void onFaceLost() {
        binding.imageEyeLost.setVisibility(View.VISIBLE);
        ((AnimationDrawable) binding.imageEyeLost.getDrawable()).start();
    }

    /**
     * 初始化亮度辅助类并读取保存的屏幕亮度
     */
    private void setPlaybackViewGestureListener() {
        mBrightnessHelper = new BrightnessHelper(this);
        mLayoutParams = getWindow().getAttributes();
        brightness = mLayoutParams.screenBrightness;
        brightness = (float) SPUtils.get(getBaseContext(), "brightness", brightness);

        LogUtil.e("huang ===亮度:" + brightness);
        this.mLayoutParams.screenBrightness = brightness;
        getWindow().setAttributes(mLayoutParams);
    }

    /**
     * 提供（相对）精确的除法运算。当发生除不尽的情况时，由scale参数指
     * 定精度，以后的数字四舍五入。
     *
     * @param v1    被除数
     * @param v2    除数
     * @param scale 表示表示需要精确到小数点以后几位。
     * @return 两个参数的商
     */
    public static float div(float v1, float v2, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException("The scale must be a positive integer or zero");
        }
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /**
     * Forwards the offset to the view, then treats v2 as the viewing distance for the distance
     * hint. In portrait, the first two display configurations use 20–40, the next configuration
     * and the one special-cased model use 25–45, and everything else, including landscape on the
     * first configurations, uses 30–70. Outside the range the hint is shown; for example, with
     * 30–70, v2 = 75 shows it and v2 = 50 hides it.
     */
    @Override
    public void onViewOffset(float v1, float v2) {
        if (playbackView == null) {
            return;
        }
        playbackView.onViewOffset(v1, v2);
        LogUtil.e("huang============v1====" + v2);
        // 距离评价
        String device = E3DDeviceUtils.getDeviceConfig().getDisplay();
        if ((("xiaomi8 landscape & portrait".equals(device) || "xiaomi8 portrait only".equals(device)))) {
            if (ScreenUtils.isPortraitOrientation(this)){
                if (v2 < 20 || v2 > 40) {
                    binding.tvDistin.setText(getResources().getString(R.string.distin_tip, "20 - 40"));
                    binding.tvDistin.setVisibility(View.VISIBLE);
                } else {
                    binding.tvDistin.setText(getResources().getString(R.string.distin_tip, "20 - 40"));
                    binding.tvDistin.setVisibility(View.GONE);
                }
                return;
            }
        } else if (("Kuwan_Pad_Pro_横竖通用".equals(device)) && ScreenUtils.isPortraitOrientation(this)) {
            if (v2 < 25 || v2 > 45) {
                binding.tvDistin.setText(getResources().getString(R.string.distin_tip, "25 - 45"));
                binding.tvDistin.setVisibility(View.VISIBLE);
            } else {
                binding.tvDistin.setText(getResources().getString(R.string.distin_tip, "25 - 45"));
                binding.tvDistin.setVisibility(View.GONE);
            }
            return;
        } else if ("N16".equals(Build.MODEL) && ScreenUtils.isPortraitOrientation(this)) {
            if (v2 < 25 || v2 > 45) {
                binding.tvDistin.setText(getResources().getString(R.string.distin_tip, "25 - 45"));
                binding.tvDistin.setVisibility(View.VISIBLE);
            } else {
                binding.tvDistin.setText(getResources().getString(R.string.distin_tip, "25 - 45"));
                binding.tvDistin.setVisibility(View.GONE);
            }
            return;
        }
        if (v2 < 30 || v2 > 70) {
            binding.tvDistin.setText(getResources().getString(R.string.distin_tip, "30 - 70"));
            binding.tvDistin.setVisibility(View.VISIBLE);
        } else {
            binding.tvDistin.setText(getResources().getString(R.string.distin_tip, "30 - 70"));
            binding.tvDistin.setVisibility(View.GONE);
        }
    }

    /**
     * Forwards both eye points and the distance to the view, then applies the same distance ranges
     * as onViewOffset; for example, under 30–70 a distance of 25 shows the hint.
     */
    @Override
    public void onEyePosition(PointF pointLeft, PointF pointRight, float distance) {
        if (playbackView == null) {
            return;
        }
        playbackView.onEyetracking(pointLeft, pointRight, distance);
        LogUtil.e("huang============v1====" + distance);
        // 距离评价
        String device = E3DDeviceUtils.getDeviceConfig().getDisplay();
        if ((("xiaomi8 landscape & portrait".equals(device) || "xiaomi8 portrait only".equals(device)))) {
            if (ScreenUtils.isPortraitOrientation(this)) {
                if (distance < 20 || distance > 40) {
                    binding.tvDistin.setText(getResources().getString(R.string.distin_tip, "20 - 40"));
                    binding.tvDistin.setVisibility(View.VISIBLE);
                } else {
                    binding.tvDistin.setText(getResources().getString(R.string.distin_tip, "20 - 40"));
                    binding.tvDistin.setVisibility(View.GONE);
                }
                return;
            }
        } else if (("Kuwan_Pad_Pro_横竖通用".equals(device)) && ScreenUtils.isPortraitOrientation(this)) {
            if (distance < 25 || distance > 45) {
                binding.tvDistin.setText(getResources().getString(R.string.distin_tip, "25 - 45"));
                binding.tvDistin.setVisibility(View.VISIBLE);
            } else {
                binding.tvDistin.setText(getResources().getString(R.string.distin_tip, "25 - 45"));
                binding.tvDistin.setVisibility(View.GONE);
            }
            return;
        } else if ("N16".equals(Build.MODEL) && ScreenUtils.isPortraitOrientation(this)) {
            if (distance < 25 || distance > 45) {
                binding.tvDistin.setText(getResources().getString(R.string.distin_tip, "25 - 45"));
                binding.tvDistin.setVisibility(View.VISIBLE);
            } else {
                binding.tvDistin.setText(getResources().getString(R.string.distin_tip, "25 - 45"));
                binding.tvDistin.setVisibility(View.GONE);
            }
            return;
        }
        if (distance < 30 || distance > 70) {
            binding.tvDistin.setText(getResources().getString(R.string.distin_tip, "30 - 70"));
            binding.tvDistin.setVisibility(View.VISIBLE);
        } else {
            binding.tvDistin.setText(getResources().getString(R.string.distin_tip, "30 - 70"));
            binding.tvDistin.setVisibility(View.GONE);
        }
    }


    /**
     * Releases the view and sets it to null so pending runnables return early, stops and releases
     * the tracker and disables the sensor listener. It then records duration and timestamp; a
     * start at 10:00:00 and an end at 10:05:00 store 300000 ms. Finally,
     * YeJingGuangShanUtils.control is called with false, matching the true from initView.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (playbackView != null) {
            playbackView.release();
            playbackView = null;
        }
        if (eyetracking != null) {
            eyetracking.stop();
            eyetracking.release();
        }
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }

        playDataRecordBean.setDuration(System.currentTimeMillis() - startPlayTime);
        playDataRecordBean.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis()));
        PlayDataRecordUtils.addPlayDataRecords(playDataRecordBean);
        YeJingGuangShanUtils.control(this, false);
    }

    /**
     * Regaining focus, for example after a dialog closes, re-applies the immersive flags that the
     * system may have cleared.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUI();
        }
    }

    private void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        // IMMERSIVE_STICKY lets a swipe show the bars only for a short time; the LAYOUT_* flags
        // keep the layout from resizing when they appear.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        ;

        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * The two-point variant only forwards the eye positions; unlike the three-argument overload,
     * it does no distance check.
     */
    @Override
    public void onEyePosition(PointF leftEyePosition, PointF rightEyePosition) {
        if (playbackView != null) {
            playbackView.onEyePosition(
                    leftEyePosition,
                    rightEyePosition
            );
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    /**
     * The first image is decoded here rather than in initData, so the image is only drawn once the
     * view's surface exists. The work is moved to the UI thread and skipped when the view has
     * already been released. Then, in order, it applies the orientation parameters, schedules the
     * tracker rotation update and starts the image.
     */
    @Override
    public void onSurfaceReady(Surface surface) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(playbackView==null){
                    return;
                }
                if (ScreenUtils.isLandscapeOrientation(PlayImage3DActivity.this)) {
                    playbackView.update_params_landsacpe();
                } else {
                    playbackView.update_params_port();
                }
                update_rotation_timer();
                startPlayImage();
            }
        });
    }
}
