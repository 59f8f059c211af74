/*
 * Runs a full-screen stereoscopic video player. It takes a playlist, or a single stream URL, from
 * the launching intent, then configures the ASPlaybackView renderer and the Eyetracking tracker.
 * MExoPlayer is started only after the renderer hands over its Surface. Tracker callbacks feed eye
 * positions and viewing distance to the renderer and drive an on-screen distance hint, while
 * player callbacks drive the seek bar, the time labels and playlist advance. Per-file choices are
 * stored in SharedPreferences keyed by the file path, or in the greenDAO VideoFile record, and
 * global choices such as 3D mode, zero plane, disparity, brightness and volume are stored in
 * SharedPreferences. A rotation re-applies the landscape or portrait renderer parameters and
 * re-checks whether 3D may stay on.
 */
package com.e3d.e3dplayer.player;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.bean.PlayDataRecordBean;
import com.e3d.e3dplayer.databinding.ActivityPlayerBinding;
import com.e3d.e3dplayer.device.E3DDeviceUtils;
import com.e3d.e3dplayer.device.YeJingGuangShanUtils;
import com.e3d.e3dplayer.dialog.SingleHintDialog;
import com.e3d.e3dplayer.event.HomeDatasRefrshEvent;
import com.e3d.e3dplayer.gesture.BrightnessHelper;
import com.e3d.e3dplayer.gesture.VideoGestureRelativeLayout;
import com.e3d.e3dplayer.greendao.bean.VideoFile;
import com.e3d.e3dplayer.greendao.utitls.DaoUtilsStore;
import com.e3d.e3dplayer.seekbar.BubbleSeekBar;
import com.e3d.e3dplayer.utils.ScreenUtils;
import com.e3d.e3dplayer.utils.ToastUtil;
import com.e3d.e3dplayer.utils.VideoInfoUtils;
import com.pelvevik.base.base.BaseActivity;
import com.pelvevik.base.bus.EventModel;
import com.pelvevik.base.utitls.FastDoubleUtils;
import com.pelvevik.base.utitls.LogUtil;
import com.pelvevik.base.utitls.RxTimerUtil;
import com.pelvevik.base.utitls.SPUtils;
import com.pelvevik.base.utitls.SizeUtils;
import com.pelvevik.base.utitls.ThreadTask;
import com.ixlavio.qas.ASConstants;
import com.ixlavio.qas.ASDetectionListener;
import com.ixlavio.qas.ASPlaybackView;
import com.ixlavio.qas.FaceDetectorBase;
import com.ixlavio.qas.interface_pack.Process_Listener;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import telviro.Eyetracking;

/**
 * The activity is itself the listener for the renderer, the player and the eye tracker, so their
 * callbacks all arrive in the methods below. Several of them post their UI work through
 * runOnUiThread instead of touching views directly.
 */
public class PlayVideo3DActivity extends BaseActivity<ActivityPlayerBinding> implements View.OnClickListener, ASPlaybackView.IOnSurfaceReadyCallback, ASDetectionListener, MExoPlayer.MPlayerEventListener, FaceDetectorBase.ViewOffsetListener, FaceDetectorBase.EyePositionListener, Process_Listener, FaceDetectorBase.FPSListener, ASPlaybackView.FPS_Listener, FaceDetectorBase.EyetrackingListener {

    private AnimationDrawable loadingAnimationDrawable;//加载动画
    private ASPlaybackView playbackView;
    private MExoPlayer tinyPlayer;
    private PlayVideoModel playVideoModel;
    private VideoFile videoFile;
    private Surface mSurface;
    /**
     * Despite the name, true means the top bar and controller are showing: toggleControllers makes
     * them visible when this becomes true, and the auto-hide timer sets it false when it hides
     * them.
     */
    private boolean isControlsHided = true;
    /**
     * Playback position in milliseconds. setProgress refreshes it, startPlay passes it as the
     * start position, and horizontal swipes seek from it.
     */
    private int currentProgress = 0;
    private int maxCurrentProgress = 0;
    /**
     * Snapshot of currentProgress taken in onDown, so a swipe seeks relative to the position at
     * the start of the gesture rather than compounding every move event.
     */
    private int oldCurrentProgress = 0;
    private List<VideoFile> playFileLists = new ArrayList<>();
    /**
     * Index of videoFile inside playFileLists. playUp, playNext and the swipe handler wrap it
     * around both ends of the list.
     */
    private int position = -1;
    private ActionBar actionBar;
    private int interval = 3000;
    /**
     * Milliseconds of inactivity before the top bar and controller hide, restarted on button
     * clicks, swipe seeks and when the controls are shown.
     */
    private int hideInterval = 5000;
    /**
     * True while muted: toggleVolume sets it when dropping the system volume to 0, and
     * changeVolumeIcon sets it whenever mediaVolume is 0 or less.
     */
    private boolean isOpenMediaVolume = false;
    /**
     * Passed to startPrepare as its last argument. onPause clears it, and playUp and playNext set
     * it back to true before switching files.
     */
    private boolean isResumed = true;
    /**
     * Two-digit hours, minutes and seconds, used for both the duration and the current-position
     * labels.
     */
    private static final String seekingTimingFormat = "%02d:%02d:%02d";
    private OrientationEventListener mOrientationListener;
    private Eyetracking eyetracking;
    /**
     * Mirrors the renderer's 3D flag and the "is3DMode" preference, except when the orientation's
     * JIAOZHUNSUCCESS flag is false; then it is forced false without touching the preference.
     */
    private boolean is3DMode = true;
    private boolean isReverse = false;
    /**
     * Holds the inverse of videoFile.isFull(), set in playerPrepareData and flipped by
     * onClickScreenType.
     */
    private boolean screenType = false;
    /**
     * 0 means the single file loops, 1 means completion moves to the next file in the list.
     * Persisted under "playMode".
     */
    private int playMode = 0;
    private SingleHintDialog playErrorDialog;
    private SingleHintDialog playListErrorDialog;
    /**
     * When true, the renderer is fed the _2dz input format and the disparity slider replaces the
     * zero-plane slider; otherwise SBS input is used.
     */
    private boolean is2To3;

    /**
     * Zero-plane value restored from the "zero_plane" preference in initPlayBackView and pushed to
     * both the slider and the renderer.
     */
    private int zero_plane = 0;
    /**
     * True while drag-and-scale mode is enabled through onClickFangda.
     */
    private boolean isSuoFan;

    /**
     * Filled with format, type and parameter strings during setup, then stamped with duration and
     * time and stored in onDestroy.
     */
    private PlayDataRecordBean playDataRecordBean = new PlayDataRecordBean();

    private long startPlayTime;
    /**
     * Current full-width state, kept in step with the sbIsFull switch and with the "<path>isFull"
     * preference.
     */
    private boolean isFull = false;

    /**
     * Set by onVideoSizeChanged. Both are 0 before the first size report, so handlerScreen takes
     * its equal-size branch until then.
     */
    private int videoWidth;
    private int videoHeight;

    /**
     * When the intent carries m3u8=true, this URL and m3u8_name become a one-item playlist in
     * initData.
     */
    String m3u8_url = "";

    boolean is_m3u8 = false;
    String m3u8_name = "";

    /**
     * Last coarse sensor bucket (0, 90, 180 or 270) written by the orientation listener.
     */
    private int orientation_status = 0;
    private int orientation_status_old = 360;

    /**
     * If exactly one of isLoadQascL / isLoadQascP is set, the screen is locked to that orientation
     * before super.onCreate runs. If both or neither are set, nothing is requested here.
     */
    @Override
    public void onCreate(Bundle saveInstanceState) {

        if (AppE3D.isLoadQascL && !AppE3D.isLoadQascP) {
            //只加载横屏版本
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (!AppE3D.isLoadQascL && AppE3D.isLoadQascP) {
            //只加载竖屏的，那进来的时候就竖屏吧
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(saveInstanceState);
    }

    /**
     * Window setup and listener wiring. The binding exposes both the view model and this activity,
     * so layout-bound click methods such as onClick3D and onClickSort land here.
     */
    @Override
    protected void initView() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        playVideoModel = new PlayVideoModel(AppE3D.getApp());
        binding.setViewModel(playVideoModel);
        binding.setViewA(this);

        // islandscape is set here only when one orientation is loaded; otherwise onResume and
        // onConfigurationChanged set it from the real orientation.
        if (AppE3D.isLoadQascL && !AppE3D.isLoadQascP) {//横屏
            playVideoModel.islandscape.set(true);
        } else if (!AppE3D.isLoadQascL && AppE3D.isLoadQascP) {//竖屏
            playVideoModel.islandscape.set(false);
        }

        // A missing preference yields 0, so the label starts in single-file mode.
        playMode = (int) SPUtils.get(this, "playMode", 0);
        playVideoModel.mode.set(playMode == 0 ? getResources().getString(R.string.single_mode_play) : getResources().getString(R.string.list_mode_play));
        playbackView = binding.playerSurface;


        binding.ivPlay.setOnClickListener(this);
        binding.ivNext.setOnClickListener(this);
        binding.ivUp.setOnClickListener(this);
        binding.ivVolume.setOnClickListener(this);
        binding.llBack.setOnClickListener(this);
        binding.ivBack.setOnClickListener(this);
        binding.tvName.setOnClickListener(this);
        binding.tvUpdateRotation.setOnClickListener(this);
        // The eye-lost view is given an animation-list drawable so onFaceFound and onFaceLost can
        // cast it to AnimationDrawable.
        binding.imageEyeLost.setImageResource(R.drawable.lottery_animlist2);
        //设置3D强度
        binding.seekbar3dStrength.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, float progress, float progressFloat, boolean fromUser) {
                if (playbackView != null) {
                    int plane = (int) progress;
                    playbackView.set_zero_plane(plane);
                    SPUtils.put(AppE3D.getInstance(), "zero_plane", plane);
                }
            }

            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, float progress, float progressFloat) {

            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, float progress, float progressFloat, boolean fromUser) {

            }
        });
        // The seek bar's max is the duration in ms, so its progress is a position in ms. Seeking
        // waits until the finger lifts, so a drag does not fire a seek per step.
        binding.sbPress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (tinyPlayer != null)
                    tinyPlayer.seekTo(seekBar.getProgress());
            }
        });

        // The preference key is the file path followed by "isFull", so each file remembers its own
        // state, saved as the string "true" or "false". setIsFull drives this switch as well, so a
        // programmatic change of state also reaches the renderer and the preference through this
        // listener.
        binding.sbIsFull.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (playbackView != null) {
                    isFull = isChecked;
                    LogUtil.e("huang==isCheckedisCheckedisCheckedisChecked==" + isChecked);
                    playbackView.set_full_width(isFull);
                    if (videoFile != null) {
                        SPUtils.put(AppE3D.getInstance(), videoFile.getPath() + "isFull", isChecked + "");
                    }
                }
            }
        });

        // The loading view's drawable has to be an AnimationDrawable for this cast; it is stopped
        // in onDestroy.
        loadingAnimationDrawable = (AnimationDrawable) binding.ivLoadingView.getDrawable();
        loadingAnimationDrawable.start();

        setupSystemUIListener();
    }

    /**
     * Whenever the navigation-bar-hidden flag is cleared (for example the user swipes the bar in),
     * immersive mode is applied again.
     */
    private void setupSystemUIListener() {
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
            if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                // 导航栏显示时自动隐藏
                hideSystemUI();
            }
        });
    }

    /**
     * Reads the playlist, start index, 2D-to-3D flag and optional stream URL from the intent. The
     * renderer and player are set up only if a file is resolved.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {

        playFileLists = (List<VideoFile>) getIntent().getSerializableExtra("list");
        is2To3 = getIntent().getBooleanExtra("is2To3", false);
        position = getIntent().getIntExtra("position", -1);

        is_m3u8 = getIntent().getBooleanExtra("m3u8", false);
        m3u8_url = getIntent().getStringExtra("url");

        m3u8_name = getIntent().getStringExtra("name");

        // A stream URL becomes a synthetic VideoFile with file type 2 and a null id. The null id
        // keeps onClickScreenType and onClickSort from writing it to the database.
        if (is_m3u8) {
            if (TextUtils.isEmpty(m3u8_url)) {
                ToastUtil.showShortTimeMsg("播放地址為空");
                this.finish();
                return;
            }
            VideoFile videoFile = new VideoFile();
            videoFile.setPath(m3u8_url);
            videoFile.setName(m3u8_name);
            videoFile.setFileType(2);
            videoFile.setReverse(false);
            videoFile.setId(null);
            playFileLists = new ArrayList<VideoFile>();
            playFileLists.add(videoFile);
            position = 0;
        }

        // A start index past the end of the list falls back to the first file.
        if (playFileLists != null && playFileLists.size() > 0) {
            if (position > playFileLists.size() - 1) {
                position = 0;
            }
            videoFile = playFileLists.get(position);
        }
        // Without a file, a dialog whose button finishes the activity is shown, and setup stops
        // here. The isShow check keeps a second dialog from stacking.
        if (videoFile == null) {
            if (playListErrorDialog != null && playListErrorDialog.isShow()) {
                return;
            }
            playListErrorDialog = new SingleHintDialog(this, new SingleHintDialog.ClickListener() {
                @Override
                public void onYes(SingleHintDialog dialog) {
                    playListErrorDialog.dismiss();
                    finish();
                }
            });
            playListErrorDialog.show();
            playListErrorDialog.setBtnTextAndContent(getResources().getString(R.string.exit), getString(R.string.not_play_content));
            return;
        }

        // The loading overlay stays until onPrepared hides it (or onPlayerError).
        showLoadView(getResources().getString(R.string.init_play_3d_engine));

        initDisplayListener();//屏幕方向监听

        // Renderer and player set-up come before the first hide timer and before the gesture
        // listener, which reads playbackView and the window attributes.
        initPlayBackView();
        setHideHeadButtomView(hideInterval);


        //先获取系统的音量 然后使用持久化的音量，防止音量突然大声
        mediaVolume = AudioUtil.getInstance(this).getMediaVolume();
        // The persisted value replaces the system volume read just above, but it is not applied to
        // the system here. It is used when unmuting in toggleVolume and for the mute icon.
        mediaVolume = (int) SPUtils.get(getBaseContext(), "mediaVolume", mediaVolume);
        setPlaybackViewGestureListener();

        //测试 不需要可以注释的
        LogUtil.e("play-param====shift_error=" + playbackView.get_shift_error());
        LogUtil.e("play-param====h3_error=" + playbackView.get_h3_error());
        LogUtil.e("play-param====v3_error=" + playbackView.get_v3_error());
        LogUtil.e("play-param====shift_error_port=" + playbackView.get_shift_error_port());
        LogUtil.e("play-param====h3_error_port=" + playbackView.get_h3_error_port());
        LogUtil.e("play-param====v3_error_port=" + playbackView.get_v3_error_port());
        // Paired with control(this, false) at the end of onDestroy.
        YeJingGuangShanUtils.control(this, true);
    }

    /**
     * Order matters: the renderer listener is set first so onSurfaceReady can reach this activity.
     * The tracker is created and started before set3DDodel and the input format. The player is
     * created here but not prepared, because preparation needs the Surface delivered later to
     * onSurfaceReady.
     */
    private void initPlayBackView() {
        //设置监听
        playbackView.setASPlaybackListener(this);
        //设置自适应
        playbackView.set_update_texture_ratio(true);
        //设置增强
        playbackView.setEnhanced3DMode(true);
        //不需要人脸检测
        playbackView.useFaceDetection(false);

        //打开眼追
        eyetracking = new Eyetracking(this);
        // On one specific device model string the tracker gets a base rotation of 1 before it
        // starts.
        if (android.os.Build.MODEL.contains("aiot8893p1_64_bsp")) {
            eyetracking.set_base_rotation(1);
        }
        eyetracking.setFaceDetectionListener(this);
        eyetracking.setEyetrackingListener(this);
        eyetracking.setOffsetListener(this);
        eyetracking.start();

        set3DDodel();

        //设置2To3
        if (is2To3) {//如果没有参数的话 就默认SBS
            playbackView.setInputFormat(ASConstants.InputFormat._2dz);
            playDataRecordBean.setFormat("2to3");
            binding.ll3dStrength.setVisibility(View.GONE);
            binding.ll3dEnhanceTrue.setVisibility(View.VISIBLE);
        } else {
            playbackView.setInputFormat(ASConstants.InputFormat.SBS);
            playDataRecordBean.setFormat("SBS");
            binding.ll3dStrength.setVisibility(View.VISIBLE);
            binding.ll3dEnhanceTrue.setVisibility(View.GONE);
        }


        // If the stored value cannot be read as an int, zero_plane keeps its default of 0.
        try {
            zero_plane = (int) SPUtils.get(AppE3D.getInstance(), "zero_plane", 0);
        } catch (Exception exception) {
        }

        binding.seekbar3dStrength.setProgress(zero_plane);
        playbackView.set_zero_plane(zero_plane);

        // The player reports prepare, size, progress, completion and error events back to this
        // activity.
        tinyPlayer = new MExoPlayer(this);

        tinyPlayer.setMyPlayerEventListener(this);

        // Landscape and portrait parameter sets are both loaded up front, so a later rotation only
        // needs update_params_landsacpe or update_params_port to switch.
        playbackView.reloadParamsFromPref();//加载横屏的图像参数+眼追参数
        playbackView.reloadParamsFromPref_port();//加载竖屏的图像参数+眼追参数

        //更新旋转角度
        eyetracking.update_rotation();

        //设置视频旋转
        setVideoRotation();

        //播放增强请求渲染引擎
        set3d_enhance_param();

        set3d_enhance_true();



        //图像参数+眼追参数
        String pramL = "" + playbackView.get_h3_error() + "," + playbackView.get_v3_error() + "," + playbackView.get_shift_error();
        String pramP = "" + playbackView.get_h3_error_port() + "," + playbackView.get_v3_error_port() + "," + playbackView.get_shift_error_port();
        LogUtil.e("huang===播放时的参数---paramL-" + pramL);
        LogUtil.e("huang===播放时的参数---paramP-" + pramP);

        playDataRecordBean.setType("视频");
        playDataRecordBean.setParam(pramL + "=" + pramP);
        // Start of the session timer whose elapsed time is recorded in onDestroy.
        startPlayTime = System.currentTimeMillis();
    }

    //判断竖写哪个
    public void handlerScreen() {
        LogUtil.e("huang===handlerScreen---isLandscapeOrientation-" + ScreenUtils.isLandscapeOrientation(this));
        // Portrait-shaped video: only on a portrait screen are the screen-type buttons shown and
        // the file's full-width choice applied.
        if (videoWidth < videoHeight) {
            if (ScreenUtils.isLandscapeOrientation(this)) {
                playbackView.set_update_texture_ratio(true);
                binding.ivScreenType1.setImageResource(R.mipmap.play_auth_screen_icon);
                binding.ivScreenType2.setImageResource(R.mipmap.play_auth_screen_icon);
            } else {
                binding.ivScreenType1.setVisibility(View.VISIBLE);
                binding.ivScreenType2.setVisibility(View.VISIBLE);
                binding.vScreenType2.setVisibility(View.VISIBLE);
                playbackView.set_update_texture_ratio(!videoFile.isFull());
                if (videoFile.isFull()) {
                    binding.ivScreenType1.setImageResource(R.mipmap.play_full_screen_icon);
                    binding.ivScreenType2.setImageResource(R.mipmap.play_full_screen_icon);
                } else {
                    binding.ivScreenType1.setImageResource(R.mipmap.play_auth_screen_icon);
                    binding.ivScreenType2.setImageResource(R.mipmap.play_auth_screen_icon);
                }
            }
        } else if (videoWidth > videoHeight) {
            // Landscape-shaped video: the file's choice applies on a landscape screen; on a
            // portrait screen the texture is forced to fit.
            if (ScreenUtils.isLandscapeOrientation(this)) {
                binding.ivScreenType1.setVisibility(View.VISIBLE);
                binding.ivScreenType2.setVisibility(View.VISIBLE);
                binding.vScreenType2.setVisibility(View.VISIBLE);
                playbackView.set_update_texture_ratio(!videoFile.isFull());

                if (videoFile.isFull()) {
                    binding.ivScreenType1.setImageResource(R.mipmap.play_full_screen_icon);
                    binding.ivScreenType2.setImageResource(R.mipmap.play_full_screen_icon);
                } else {
                    binding.ivScreenType1.setImageResource(R.mipmap.play_auth_screen_icon);
                    binding.ivScreenType2.setImageResource(R.mipmap.play_auth_screen_icon);
                }
            } else {
                playbackView.set_update_texture_ratio(true);
                binding.ivScreenType1.setImageResource(R.mipmap.play_auth_screen_icon);
                binding.ivScreenType2.setImageResource(R.mipmap.play_auth_screen_icon);
            }
        } else {
            //宽高相等时按个人设置走+可切换
            binding.ivScreenType1.setVisibility(View.VISIBLE);
            binding.ivScreenType2.setVisibility(View.VISIBLE);
            binding.vScreenType2.setVisibility(View.VISIBLE);
            playbackView.set_update_texture_ratio(!videoFile.isFull());

            if (videoFile.isFull()) {
                binding.ivScreenType1.setImageResource(R.mipmap.play_full_screen_icon);
                binding.ivScreenType2.setImageResource(R.mipmap.play_full_screen_icon);
            } else {
                binding.ivScreenType1.setImageResource(R.mipmap.play_auth_screen_icon);
                binding.ivScreenType2.setImageResource(R.mipmap.play_auth_screen_icon);
            }
        }
    }

    /**
     * If the current orientation's JIAOZHUNSUCCESS flag is true, the last 3D/2D choice is restored
     * (3D when none is saved). Otherwise 2D is forced and both 2D icons are shown. The 3D icon for
     * the restored case is set later in playerPrepareData from is3DMode.
     */
    private void set3DDodel() {
        //看看SP里面是否有数据 有数据的话才设置为旧的 SP里面的 否则 强制3D切换成2D
        LogUtil.e("huang ======ScreenUtils.isLandscapeOrientation(this)==" + ScreenUtils.isLandscapeOrientation(this));
        if (ScreenUtils.isLandscapeOrientation(this)) {
            boolean isJIAOZHUNSUCCESS_L = (boolean) SPUtils.get(AppE3D.getInstance(), "JIAOZHUNSUCCESS_L", false);// 横屏是否校准了
            if (isJIAOZHUNSUCCESS_L) {
                //只负责记住3D 或者2D的模式
                is3DMode = (boolean) SPUtils.get(getBaseContext(), "is3DMode", true);
                playbackView.set3DMode(is3DMode);
            } else {
                //强制2D 并且切换2D按钮
                playbackView.set3DMode(false);
                is3DMode = false;
                binding.iv3D1.setImageResource(R.mipmap.icon_play_2d);
                binding.iv3D2.setImageResource(R.mipmap.icon_play_2d);
            }
        } else {
            boolean isJIAOZHUNSUCCESS_P = (boolean) SPUtils.get(AppE3D.getInstance(), "JIAOZHUNSUCCESS_P", false);// 竖屏是否校准了
            if (isJIAOZHUNSUCCESS_P) {
                //只负责记住3D 或者2D的模式
                is3DMode = (boolean) SPUtils.get(getBaseContext(), "is3DMode", true);
                playbackView.set3DMode(is3DMode);
            } else {
                //强制2D 并且切换2D按钮
                playbackView.set3DMode(false);
                is3DMode = false;
                binding.iv3D1.setImageResource(R.mipmap.icon_play_2d);
                binding.iv3D2.setImageResource(R.mipmap.icon_play_2d);
            }
        }
    }

    /**
     * Turns 3D on in the renderer 2000 ms later on the main thread, without changing is3DMode, the
     * icons or the preference.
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
     * Runs 1000 ms later on the main thread. With at most one enhancement option, index 0 is
     * applied and the row is hidden. Otherwise the saved index for the current orientation is
     * used; an out-of-range value falls back to 0, so with 3 options a saved 5 becomes 0.
     */
    private void set3d_enhance_param() {
        //设置播放增强 选择
        AppE3D.mMainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int index_size = playbackView.get_3d_enhance_size();
                if (index_size <= 1) {
                    playbackView.set_3d_enhance_index(0);
                    binding.ll3dEnhance.setVisibility(View.GONE);
                    return;
                }
                binding.ll3dEnhance.setVisibility(View.VISIBLE);
                String psKey = ScreenUtils.isLandscapeOrientation(PlayVideo3DActivity.this)
                        ? "3d_enhance_index_landsacpe"
                        : "3d_enhance_index_port";
                int savedIndex = (int) SPUtils.get(PlayVideo3DActivity.this, psKey, 0);
                if (savedIndex < 0 || savedIndex >= index_size) {
                    savedIndex = 0;
                }
                playbackView.set_3d_enhance_index(savedIndex);
                build3dEnhanceTags(index_size, savedIndex, psKey);
            }
        }, 1000);
    }

    /**
     * Clearing first keeps repeated calls, such as one after every rotation, from duplicating
     * tags. Tags are labelled 1-based, only tags after the first get a left margin, and a tap
     * persists its index under the key that was current when the row was built.
     */
    private void build3dEnhanceTags(int count, int selectedIndex, String psKey) {
        binding.ll3dEnhanceTags.removeAllViews();
        for (int i = 0; i < count; i++) {
            TextView tag = new TextView(this);
            tag.setText(getString(R.string.zengqiang) + (i + 1));
            tag.setTextSize(14f);
            int hPad = dp2px(14f);
            int vPad = dp2px(6f);
            tag.setPadding(hPad, vPad, hPad, vPad);
            tag.setGravity(android.view.Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i > 0) {
                lp.leftMargin = dp2px(8f);
            }
            tag.setLayoutParams(lp);
            apply3dEnhanceTagStyle(tag, i == selectedIndex);
            // Effectively-final copy of the loop index for the click listener.
            int finalI = i;
            tag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SPUtils.put(PlayVideo3DActivity.this, psKey, finalI);
                    playbackView.set_3d_enhance_index(finalI);
                    refresh3dEnhanceTagsSelection(finalI);
                }
            });
            binding.ll3dEnhanceTags.addView(tag);
        }
    }

    /**
     * Child index equals option index, because build3dEnhanceTags adds tags in ascending order and
     * nothing else is added to this container.
     */
    private void refresh3dEnhanceTagsSelection(int selectedIndex) {
        int count = binding.ll3dEnhanceTags.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = binding.ll3dEnhanceTags.getChildAt(i);
            if (child instanceof TextView) {
                apply3dEnhanceTagStyle((TextView) child, i == selectedIndex);
            }
        }
    }

    /**
     * A fresh rounded background per call, so restyling never mutates a drawable shared with
     * another tag.
     */
    private void apply3dEnhanceTagStyle(TextView tag, boolean selected) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp2px(16f));
        if (selected) {
            bg.setColor(getResources().getColor(R.color.themeColor));
            bg.setStroke(dp2px(1f), getResources().getColor(R.color.themeColor));
            tag.setTextColor(0xFFFFFFFF);
        } else {
            // 未选中：白色半透明
            bg.setColor(0x33FFFFFF);
            bg.setStroke(dp2px(1f), 0x66FFFFFF);
            tag.setTextColor(0xFFFFFFFF);
        }
        tag.setBackground(bg);
    }

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel; at density 2.75, 14 dp gives 38.5
     * + 0.5 = 39 px.
     */
    private int dp2px(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Disparity defaults to 0.05 when nothing is stored or the stored value cannot be read as a
     * float. Slider changes apply and persist the raw float.
     */
    private void set3d_enhance_true() {
        //设置视差
        float disp = 0.05f;
        try {
            disp = (float) SPUtils.get(this, "3d_enhance", 0.05f);
        } catch (Exception exception) {
        }
        playbackView.set_disparity(disp);
        binding.seekbar3dEnhanceTrue.setProgress(disp);
        binding.seekbar3dEnhanceTrue.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, float progress, float progressFloat, boolean fromUser) {
                SPUtils.put(PlayVideo3DActivity.this, "3d_enhance", progressFloat);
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
     * Reads the rotation from the file's metadata on a worker thread, then applies it on the UI
     * thread. Paths starting with "http" are skipped, so streams keep the renderer's current
     * rotation.
     */
    private void setVideoRotation() {
        ThreadTask.getInstance().executorOtherThread(new Runnable() {
            @Override
            public void run() {
                if (!videoFile.getPath().startsWith("http")) {
                    int rotatin = VideoInfoUtils.get_rotatin(PlayVideo3DActivity.this, Uri.parse(videoFile.getPath()));
                    LogUtil.e("play==============rotatin:" + rotatin);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            playbackView.set_video_rotation(rotatin);
                        }
                    });
                }
            }
        }, 100);
    }

    /**
     * Stops the previous file before preparing the new one at currentProgress (0 after playUp or
     * playNext). Looping follows the play mode. Needs mSurface, so it is first reached from
     * onSurfaceReady.
     */
    private void startPlay() {
        if (tinyPlayer != null) {
            tinyPlayer.stop();
            tinyPlayer.startPrepare(videoFile.getPath(), mSurface, currentProgress, isResumed);
            tinyPlayer.setLooping(playMode == 0);
        }
        showLoadView(getResources().getString(R.string.init_play_3d_engine));
        playerPrepareData();
    }
    public void showLoadView(String text) {
        binding.tvLoadingText.setText(text);
        binding.llLoadview.setVisibility(View.VISIBLE);
    }

    public void higeLoadView() {
        binding.llLoadview.setVisibility(View.GONE);
    }

    /**
     * Brings the renderer and controls in line with the current videoFile: title, screen-type
     * handling, frame order, screenType, 3D icons and, if saved, the per-path full-width state.
     * Called on every start and when swiping between type-1 files.
     */
    private void playerPrepareData() {
        //设置播放名字
        binding.tvName.setText(videoFile.getName());

        handlerScreen();

        //改变方向设置
        LogUtil.e("huang===update--get-isReverse-" + videoFile.isReverse());

        playbackView.set_frame_reverse(videoFile.isReverse());
        isReverse = videoFile.isReverse();
        screenType = !videoFile.isFull();

        if (!videoFile.isReverse()) {
            binding.ivSort1.setImageResource(R.mipmap.sort_rigth_icon);
            binding.ivSort2.setImageResource(R.mipmap.sort_rigth_icon);
        } else {
            binding.ivSort1.setImageResource(R.mipmap.sort_left_icon);
            binding.ivSort2.setImageResource(R.mipmap.sort_left_icon);
        }

        if (is3DMode) {
            binding.iv3D1.setImageResource(R.mipmap.icon_play_3d);
            binding.iv3D2.setImageResource(R.mipmap.icon_play_3d);
        } else {
            binding.iv3D1.setImageResource(R.mipmap.icon_play_2d);
            binding.iv3D2.setImageResource(R.mipmap.icon_play_2d);
        }

        if (videoFile != null) {
            // An empty string means nothing was saved for this path, so the renderer's full-width
            // state is left as it is.
            String isFull_string = (String) SPUtils.get(AppE3D.getInstance(), videoFile.getPath() + "isFull", "");
            if (!TextUtils.isEmpty(isFull_string)) {
                isFull = "true".equals(isFull_string);
                playbackView.set_full_width(isFull);
                setIsFull();
            }
        }
    }

    /**
     * Any pending hide is cancelled first, so only the latest schedule fires. When it does, it
     * hides the top bar, the controller and the action bar and marks the controls hidden.
     */
    private void setHideHeadButtomView(long interval) {
        RxTimerUtil.cancel();
        RxTimerUtil.timer(interval, new RxTimerUtil.IRxNext() {
            @Override
            public void doNext(long number) {
                isControlsHided = false;
                binding.llTopView.setVisibility(View.GONE);
                binding.rlPlayerController.setVisibility(View.GONE);
                actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.hide();
                }
            }
        });
    }

    /**
     * The surface is kept for startPlay, and the rest runs on the UI thread: it applies the
     * current orientation's parameters, schedules a tracker rotation refresh and starts playback.
     */
    @Override
    public void onSurfaceReady(Surface mSurface) {
        this.mSurface = mSurface;
        LogUtil.e("play=======onSurfaceReady");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (ScreenUtils.isLandscapeOrientation(PlayVideo3DActivity.this)) {
                    playbackView.update_params_landsacpe();
                } else {
                    playbackView.update_params_port();
                }

                //更新旋转角度
                update_rotation_timer();

                startPlay();
            }
        });
    }

    /**
     * Clearing isResumed makes the next startPrepare receive false. The renderer and tracker are
     * paused here and restarted in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (tinyPlayer != null) {
            isResumed = false;
            tinyPlayer.pause();
            binding.ivPlay.setImageResource(R.mipmap.play_icon);
        }
        if (playbackView != null) {
            playbackView.onPause();
        }
        if (eyetracking != null) {
            eyetracking.stop();
        }


    }

    /**
     * The renderer and tracker resume before super.onResume, and the landscape flag is refreshed
     * from the real orientation in case it changed while paused.
     */
    @Override
    public void onResume() {
        if (playbackView != null) {
            playbackView.onResume();
        }
        if (eyetracking != null) {
            eyetracking.start();
        }

        if (ScreenUtils.isLandscapeOrientation(this)) {
            playVideoModel.islandscape.set(true);
        } else {
            playVideoModel.islandscape.set(false);
        }
        super.onResume();


    }

    /**
     * On a rotation delivered to the running activity, the renderer switches parameter sets, the
     * tracker rotation is refreshed after a delay, the enhancement row is rebuilt for the new
     * orientation's key, 3D permission is re-checked and the fit/full choice is redone.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        //当屏幕发生旋转时，更新参数
        if (playbackView == null) {
            return;
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 横屏
            playbackView.update_params_landsacpe();
            playVideoModel.islandscape.set(true);
        } else {
            // 竖屏
            playbackView.update_params_port();
            playVideoModel.islandscape.set(false);
        }
        LogUtil.e("huang======onConfigurationChanged===旋转屏幕====是否横屏:" + (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE));
        //更新旋转角度
        update_rotation_timer();

        //切换播放增强
        set3d_enhance_param();

        //必须更新一下视图
        checkParamView();

        //旋转屏幕的时候
        handlerScreen();
    }

    /**
     * Same decision as set3DDodel, but it also refreshes the 3D icons when the saved mode is
     * restored, because the icons may still show the other orientation's state.
     */
    private void checkParamView() {
        //看看SP里面是否有数据 有数据的话才设置为旧的 SP里面的 否则 强制3D切换成2D
        LogUtil.e("huang ==checkParamView====ScreenUtils.isLandscapeOrientation(this)==" + ScreenUtils.isLandscapeOrientation(this));
        if (ScreenUtils.isLandscapeOrientation(this)) {
            boolean isJIAOZHUNSUCCESS_L = (boolean) SPUtils.get(AppE3D.getInstance(), "JIAOZHUNSUCCESS_L", false);// 横屏是否校准了
            if (!isJIAOZHUNSUCCESS_L) {
                //强制2D 并且切换2D按钮
                playbackView.set3DMode(false);
                is3DMode = false;
                binding.iv3D1.setImageResource(R.mipmap.icon_play_2d);
                binding.iv3D2.setImageResource(R.mipmap.icon_play_2d);
            } else {
                //只负责记住3D 或者2D的模式
                is3DMode = (boolean) SPUtils.get(getBaseContext(), "is3DMode", true);
                playbackView.set3DMode(is3DMode);
                if (is3DMode) {
                    binding.iv3D1.setImageResource(R.mipmap.icon_play_3d);
                    binding.iv3D2.setImageResource(R.mipmap.icon_play_3d);
                } else {
                    binding.iv3D1.setImageResource(R.mipmap.icon_play_2d);
                    binding.iv3D2.setImageResource(R.mipmap.icon_play_2d);
                }
            }
        } else {
            //是竖屏模式
            boolean isJIAOZHUNSUCCESS_P = (boolean) SPUtils.get(AppE3D.getInstance(), "JIAOZHUNSUCCESS_P", false);// 竖屏是否校准了
            if (!isJIAOZHUNSUCCESS_P) {
                //强制2D 并且切换2D按钮
                playbackView.set3DMode(false);
                is3DMode = false;
                binding.iv3D1.setImageResource(R.mipmap.icon_play_2d);
                binding.iv3D2.setImageResource(R.mipmap.icon_play_2d);
            } else {
                //只负责记住3D 或者2D的模式
                is3DMode = (boolean) SPUtils.get(getBaseContext(), "is3DMode", true);
                playbackView.set3DMode(is3DMode);
                if (is3DMode) {
                    binding.iv3D1.setImageResource(R.mipmap.icon_play_3d);
                    binding.iv3D2.setImageResource(R.mipmap.icon_play_3d);
                } else {
                    binding.iv3D1.setImageResource(R.mipmap.icon_play_2d);
                    binding.iv3D2.setImageResource(R.mipmap.icon_play_2d);
                }
            }
        }
    }

    /**
     * Maps sensor angles to four buckets and requests an orientation only when both orientations
     * are loaded. The bounds leave gaps: readings of exactly 44, 230 or 315 degrees match no
     * branch and change nothing. Lying flat locks the current orientation.
     */
    public void initDisplayListener() {
        mOrientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int rotation) {
                if (rotation == OrientationEventListener.ORIENTATION_UNKNOWN) {//平放，无法判断方向
                    if (AppE3D.isLoadQascL && AppE3D.isLoadQascP) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    }
                    return;
                }
                // On the "N16" model, 0 degrees requests reverse portrait; on other models it
                // requests portrait.
                if (((rotation >= 0) && (rotation < 44)) || (rotation > 315)) {//旋转0度
                    orientation_status = 0;
                    if (AppE3D.isLoadQascL && AppE3D.isLoadQascP) {
                        int orientation = getRequestedOrientation();
                        if ("N16".equals(android.os.Build.MODEL)) {
                            if (orientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                            }
                        } else {
                            if (orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            }
                        }
                    }
                } else if ((rotation > 44) && (rotation < 136)) {//旋转90度
                    orientation_status = 90;
                    if (AppE3D.isLoadQascL && AppE3D.isLoadQascP) {
                        int orientation = getRequestedOrientation();
                        if ("N16".equals(android.os.Build.MODEL)) {
                            if (orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            }
                        } else {
                            if (orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            }
                        }
                    }
                } else if ((rotation > 135) && (rotation < 230)) {//旋转180度
                    orientation_status = 180;
                    if (AppE3D.isLoadQascL && AppE3D.isLoadQascP) {
                        int orientation = getRequestedOrientation();
                        if ("N16".equals(android.os.Build.MODEL)) {
                            if (orientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                            }
                        } else {
                            if (orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            }
                        }
                    }
                } else if ((rotation > 230) && (rotation < 315)) {//旋转270度
                    orientation_status = 270;
                    if (AppE3D.isLoadQascL && AppE3D.isLoadQascP) {
                        int orientation = getRequestedOrientation();
                        if (orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        }
                    }
                }
            }
        };
        mOrientationListener.enable();
    }

    /**
     * Refreshes the tracker's rotation 1000 ms later on the main thread.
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
     * Any handled button first restarts the auto-hide countdown, so interacting keeps the controls
     * up.
     */
    @Override
    public void onClick(View view) {
        setHideHeadButtomView(hideInterval);
        switch (view.getId()) {
            case R.id.iv_back:
            case R.id.tv_name:
            case R.id.ll_back:
                finish();
                break;
            case R.id.iv_play:
                togglePlayPause();
                break;
            case R.id.iv_up:
                playUp();
                break;
            case R.id.iv_next:
                playNext();
                break;
            case R.id.iv_volume:
                toggleVolume();
                break;
            // Manual trigger for the same tracker rotation refresh that rotations schedule
            // automatically.
            case R.id.tv_update_rotation:
                eyetracking.update_rotation();
                ToastUtil.showLongTimeMsg("刷新成功");
                break;

        }
    }

    /**
     * Layout-bound. It swaps the player controls for the settings panel; a single or double tap on
     * the video hides the panel again.
     */
    public void onClickSetting(View view) {
        binding.llSetting.setVisibility(View.VISIBLE);
        binding.rlPlayerController.setVisibility(View.GONE);
        binding.llTopView.setVisibility(View.GONE);
    }

    /**
     * Flips between the two play modes, persists the choice and changes looping on the current
     * player at once, so single mode starts looping the file that is already playing.
     */
    public void onClickMode(View view) {
        if (playMode == 0) {
            playMode = 1;
            SPUtils.put(this, "playMode", playMode);
            playVideoModel.mode.set(getResources().getString(R.string.list_mode_play));
            tinyPlayer.setLooping(false);
        } else if (playMode == 1) {
            playMode = 0;
            SPUtils.put(this, "playMode", playMode);
            playVideoModel.mode.set(getResources().getString(R.string.single_mode_play));
            if (tinyPlayer != null) {
                tinyPlayer.setLooping(true);
            }
        }
    }

    /**
     * Layout-bound for both 3D buttons. If the current orientation's JIAOZHUNSUCCESS flag is
     * false, it forces 2D, shows a hint and leaves the preference untouched. Otherwise it toggles
     * the mode, mirrors the tapped icon onto the other button and persists the result.
     */
    public void onClick3D(View v) {
        // 点击2D+ 将2D+ 变成2D
        ImageView imageView = (ImageView) v;
        if (ScreenUtils.isLandscapeOrientation(this)) {
            boolean isJIAOZHUNSUCCESS_L = (boolean) SPUtils.get(AppE3D.getInstance(), "JIAOZHUNSUCCESS_L", false);// 横屏是否校准了
            if (!isJIAOZHUNSUCCESS_L) {
                playbackView.set3DMode(false);
                is3DMode = false;
                binding.iv3D1.setImageResource(R.mipmap.icon_play_2d);
                binding.iv3D2.setImageResource(R.mipmap.icon_play_2d);
                showToast(getString(R.string.not_jiaozhun_unplay3d));
                return;
            }
        } else {
            //是竖屏模式
            boolean isJIAOZHUNSUCCESS_P = (boolean) SPUtils.get(AppE3D.getInstance(), "JIAOZHUNSUCCESS_P", false);// 竖屏是否校准了
            if (!isJIAOZHUNSUCCESS_P) {
                playbackView.set3DMode(false);
                is3DMode = false;
                binding.iv3D1.setImageResource(R.mipmap.icon_play_2d);
                binding.iv3D2.setImageResource(R.mipmap.icon_play_2d);
                showToast(getString(R.string.not_jiaozhun_unplay3d));
                return;
            }
        }


        if (is3DMode) {
            imageView.setImageResource(R.mipmap.icon_play_2d);
            is3DMode = false;
            playbackView.set3DMode(false);

            //如果是布局1触发 那么锁定布局2
            if (binding.iv3D1.getId() == v.getId()) {
                binding.iv3D2.setImageResource(R.mipmap.icon_play_2d);
            } else {
                //如果是布局2触发 那么锁定布局1
                binding.iv3D1.setImageResource(R.mipmap.icon_play_2d);
            }
        } else {
            imageView.setImageResource(R.mipmap.icon_play_3d);
            if (binding.iv3D1.getId() == v.getId()) {
                binding.iv3D2.setImageResource(R.mipmap.icon_play_3d);
            } else {
                //如果是布局2触发 那么锁定布局1
                binding.iv3D1.setImageResource(R.mipmap.icon_play_3d);
            }
            is3DMode = true;
            playbackView.set3DMode(true);
        }
        SPUtils.put(getBaseContext(), "is3DMode", is3DMode);
    }

    //缩放形式
    public void onClickFangda(View v) {
        if (!isSuoFan) {//缩放视频
            binding.llTopView.setVisibility(View.GONE);
            binding.rlPlayerController.setVisibility(View.GONE);
            binding.ivfangda1.setImageResource(R.mipmap.fangda_no_icon);
            binding.ivfangda2.setImageResource(R.mipmap.fangda_no_icon);
            isSuoFan = true;
            playbackView.set_enable_drag_scale(true, new ASPlaybackView.Move_Scale_event() {
                @Override
                public void scale_change() {
                }

                @Override
                public void is_in_left_bound() {
                }

                @Override
                public void is_in_right_bound() {
                }

                @Override
                public void not_scale() {
                }

                @Override
                public void onTouchDown(View v, MotionEvent event) {
                    //隐藏底部进度条 在需要的时候会弹出来
                    binding.llTopView.setVisibility(View.GONE);
                    binding.rlPlayerController.setVisibility(View.GONE);
                    binding.llSetting.setVisibility(View.GONE);
                }

                @Override
                public void onTouchUp(View v, MotionEvent event) {
                }

                @Override
                public void onClick(View v, MotionEvent event) {
                    toggleControllers();
                    LogUtil.e("huang========onClick====move count==");
                }

                @Override
                public void onTouchMove(View v, MotionEvent event) {
                }

                @Override
                public void onTouchPointerUp(View v, MotionEvent event) {
                }

                @Override
                public void onTouchPointerDown(View v, MotionEvent event) {
                }
            });
        } else {
            isSuoFan = false;
            playbackView.set_enable_drag_scale(false);
            binding.ivfangda1.setImageResource(R.mipmap.fangda_icon);
            binding.ivfangda2.setImageResource(R.mipmap.fangda_icon);
        }
    }

    //宽度形式
    public void onClickScreenType(View v) {
        ImageView imageView = (ImageView) v;
        // screenType is taken from the file in playerPrepareData, so a tap switches away from the
        // file's mode. The file stores the opposite value as isFull.
        if (screenType) {
            screenType = false;
            //适应 则不需要景深
            playbackView.set_update_texture_ratio(false);
            imageView.setImageResource(R.mipmap.play_full_screen_icon);
        } else {
            screenType = true;
            //全屏，景深需要重新计算适应屏幕
            playbackView.set_update_texture_ratio(true);
            imageView.setImageResource(R.mipmap.play_auth_screen_icon);
        }
        //保存到数据库
        if (videoFile != null && videoFile.getId() != null) {
            //更换播放视图
            videoFile.setFull(!screenType);
            LogUtil.e("huang===update--保存--" + DaoUtilsStore.getInstance().getPlayFileDaoUtils().update(videoFile) + "  screenType:" + !screenType + "   videoFile.isFull==" + DaoUtilsStore.getInstance().getPlayFileDaoUtils().queryById(videoFile.getId()).isFull());

            EventBus.getDefault().post(new HomeDatasRefrshEvent(videoFile));
        }
    }

    /**
     * Switches the requested orientation when the target orientation is loaded, and saves
     * "currentScreen" as 1 for portrait or 0 for landscape; otherwise it only shows a hint.
     */
    public void onClickScreen(View v) {
        ImageView imageView = (ImageView) v;
        if (ScreenUtils.isLandscapeOrientation(this)) {
            if (AppE3D.isLoadQascP) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                SPUtils.put(this, "currentScreen", 1);
                imageView.setImageResource(R.mipmap.screen_ltop_icon);
            } else {
                ToastUtil.showShortTimeMsg(getResources().getString(R.string.nusupport_shuping));
            }
        } else {
            if (AppE3D.isLoadQascL) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                imageView.setImageResource(R.mipmap.screen_ptol_icon);
                SPUtils.put(this, "currentScreen", 0);
            } else {
                ToastUtil.showShortTimeMsg(getResources().getString(R.string.nusupport_hengping));
            }

        }
    }

    /**
     * Flips the left/right frame order in the renderer and saves it into a database-backed
     * VideoFile record, then notifies other screens. As in onClickScreenType, the update runs
     * inside the log call.
     */
    public void onClickSort(View v) {
        ImageView imageView = (ImageView) v;
        // isReverse is taken from the file in playerPrepareData, so a tap flips the file's order.
        if (isReverse) {
            imageView.setImageResource(R.mipmap.sort_rigth_icon);
            isReverse = false;
            playbackView.set_frame_reverse(false);
        } else {
            imageView.setImageResource(R.mipmap.sort_left_icon);
            isReverse = true;
            playbackView.set_frame_reverse(true);
        }
        //保存到数据库
        if (videoFile != null && videoFile.getId() != null) {
            //更换视图方向
            videoFile.setReverse(isReverse);
            LogUtil.e("huang===update--保存--" + DaoUtilsStore.getInstance().getPlayFileDaoUtils().update(videoFile) + "  isReverse:" + isReverse + "   videoFile.isReverse==" + DaoUtilsStore.getInstance().getPlayFileDaoUtils().queryById(videoFile.getId()).isReverse());

            EventBus.getDefault().post(new HomeDatasRefrshEvent(videoFile));
        }
    }

    /**
     * Wraps backwards: with 3 files, going up from index 0 lands on index 2. Restarts the new file
     * from the beginning.
     */
    private void playUp() {
        if (--position < 0) {
            position = playFileLists.size() - 1;
        }
        videoFile = playFileLists.get(position);
        currentProgress = 0;
        isResumed = true;
        startPlay();
    }

    /**
     * Wraps forwards: with 3 files, going next from index 2 lands on index 0. Restarts the new
     * file from the beginning.
     */
    private void playNext() {
        if (++position > playFileLists.size() - 1) {
            position = 0;
        }
        videoFile = playFileLists.get(position);
        currentProgress = 0;
        isResumed = true;
        startPlay();
    }

    /**
     * Muting sets the system media volume to 0 but keeps mediaVolume, so unmuting restores the
     * last gesture or persisted level.
     */
    private void toggleVolume() {
        if (isOpenMediaVolume) {
            isOpenMediaVolume = false;
            AudioUtil.getInstance(this).setMediaVolume(mediaVolume);
            binding.ivVolume.setImageResource(R.mipmap.player_volume);
        } else {
            isOpenMediaVolume = true;
            binding.ivVolume.setImageResource(R.mipmap.player_mute);
            AudioUtil.getInstance(this).setMediaVolume(0);
        }
    }

    /**
     * Ignores rapid repeated taps, and acts only once both the renderer and player exist; the icon
     * shows the action the next tap will take.
     */
    public void togglePlayPause() {
        if (FastDoubleUtils.isFastDoubleClick()) {
            return;
        }
        if (playbackView != null && tinyPlayer != null) {
            LogUtil.e("huang ======tinyPlayer.isPlaying()==" + tinyPlayer.isPlaying());
            if (tinyPlayer.isPlaying()) {
                tinyPlayer.pause();
                binding.ivPlay.setImageResource(R.mipmap.play_icon);
            } else {
                tinyPlayer.resume();
                binding.ivPlay.setImageResource(R.mipmap.player_pause);
            }
        }
    }

    /**
     * When the controls appear, the volume icon is refreshed and the auto-hide countdown starts
     * again.
     */
    public void toggleControllers() {
        isControlsHided = !isControlsHided;
        if (isControlsHided) {
            binding.llTopView.setVisibility(View.VISIBLE);
            binding.rlPlayerController.setVisibility(View.VISIBLE);
            changeVolumeIcon();
            setHideHeadButtomView(hideInterval);
        } else {
            binding.llTopView.setVisibility(View.GONE);
            binding.rlPlayerController.setVisibility(View.GONE);
            actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    /**
     * The duration in ms becomes the seek bar's range. The label shows whole seconds: 3725000 ms
     * gives 3725 s, which is 1 h, 2 min and 5 s, or 01:02:05.
     */
    @Override
    public void onPrepared() {
        maxCurrentProgress = (int) tinyPlayer.getDuration();
        binding.sbPress.setMax(maxCurrentProgress);
        binding.sbPress.setProgress(tinyPlayer.getCurrentPos());
        //设置播放时间格式
        long leaveTime = (tinyPlayer.getDuration()) / 1000;
        binding.tvDuration.setText(String.format(Locale.ENGLISH, seekingTimingFormat, (leaveTime / 3600), ((leaveTime % 3600) / 60), (leaveTime % 60)));
        higeLoadView();
        if (tinyPlayer.isPlaying()) {
            binding.ivPlay.setImageResource(R.mipmap.player_pause);
        } else {
            binding.ivPlay.setImageResource(R.mipmap.play_icon);
        }

    }

    /**
     * Decides full-width once the real size is known. 2D-to-3D input is never full width.
     * Otherwise the per-path preference wins; with none saved, the three exact size pairs checked
     * below default to full width and all other sizes do not. setIsFull also updates the switch,
     * whose listener persists a changed value.
     */
    @Override
    public void onVideoSizeChanged(int width, int height) {
        // 获取视频的宽度和高度后，初始化 3d
        LogUtil.e("huang =width===" + width);
        LogUtil.e("huang =height===" + height);
        videoWidth = width;
        videoHeight = height;
        if (playbackView != null) {
            if (!is2To3) {
                String isFull_string = (String) SPUtils.get(AppE3D.getInstance(), videoFile.getPath() + "isFull", "");
                if (!TextUtils.isEmpty(isFull_string)) {
                    isFull = "true".equals(isFull_string);
                    playbackView.set_video_width_height(width, height, "true".equals(isFull_string));
                    setIsFull();
                } else {
                    // && binds tighter than ||, so this matches exactly 3840x1080, 2160x1920 or
                    // 2560x512.
                    if (width == 3840 && height == 1080 || width == 2160 && height == 1920 || width == 2560 && height == 512) {
                        playbackView.set_video_width_height(width, height, true);
                        isFull = true;
                        setIsFull();
                    } else {
                        isFull = false;
                        setIsFull();
                        playbackView.set_video_width_height(width, height, false);
                    }
                }
            } else {
                isFull = false;
                setIsFull();
                playbackView.set_video_width_height(width, height, false);
            }
        }
        handlerScreen();
    }

    /**
     * Syncs the switch from isFull; a change of state runs the switch listener, which reapplies
     * and persists it.
     */
    public void setIsFull() {
        binding.sbIsFull.setChecked(isFull);
    }

    /**
     * One error dialog at a time; confirming skips to the next file, which replays the same file
     * when the list has one entry.
     */
    @Override
    public void onPlayerError() {
        higeLoadView();
        if (playErrorDialog != null && playErrorDialog.isShow()) {
            return;
        }
        playErrorDialog = new SingleHintDialog(this, new SingleHintDialog.ClickListener() {
            @Override
            public void onYes(SingleHintDialog dialog) {
                playErrorDialog.dismiss();
                playNext();
            }
        });
        playErrorDialog.show();
        playErrorDialog.setBtnTextAndContent(getResources().getString(R.string.cut), getString(R.string.play_error_hint));
    }

    /**
     * 更改大小居中显示
     */
    public void changeVideoSize(int vicdeoWidth, int videoHeight) {
        int deviceWidth = SizeUtils.getScreenWidth(this);
        int deviceHeight = SizeUtils.getScreenHeight(this);
        LogUtil.e("huang =deviceWidth===" + deviceWidth);
        LogUtil.e("huang =deviceHeight===" + deviceHeight);
        int xGap = Math.abs(deviceWidth - vicdeoWidth);
        int yGap = Math.abs(deviceHeight - videoHeight);
        int scaledHeight = (int) (deviceWidth / ((float) vicdeoWidth / videoHeight));
        LogUtil.e("huang =videoWidth===" + vicdeoWidth);
        LogUtil.e("huang =videoHeight===" + scaledHeight);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) playbackView.getLayoutParams();
        lp.width = deviceWidth;
        lp.height = scaledHeight;
        if (playbackView != null) {
            playbackView.setLayoutParams(lp);
        }
    }


    /**
     * Positions arrive in ms. Keeping currentProgress current lets startPlay resume from here and
     * gives swipes their starting point.
     */
    @Override
    public void setProgress(long pos, long duration) {
        //设置进度
        maxCurrentProgress = (int) duration;
        currentProgress = (int) pos;
        binding.sbPress.setProgress(currentProgress);
        int currentTime = (currentProgress) / 1000;
        binding.tvCurrentPosition.setText(String.format(Locale.ENGLISH, seekingTimingFormat, (currentTime / 3600), ((currentTime % 3600) / 60), (currentTime % 60)));
    }

    /**
     * In list mode completion advances; single mode relies on the looping set in startPlay.
     */
    @Override
    public void onCompletion() {
        binding.sbPress.setProgress(0);
        if (playMode == 1) {
            playNext();
        }
    }

    @Override
    public void onInfo(int what, int extra) {

    }

    /**
     * Hides the eye-lost indicator and stops its animation on the UI thread.
     */
    @Override
    public void onFaceFound() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                binding.imageEyeLost.setVisibility(View.GONE);
                AnimationDrawable animation = (AnimationDrawable) binding.imageEyeLost.getDrawable();
                animation.stop();
            }
        });
    }

    /**
     * Shows the eye-lost indicator and starts its animation on the UI thread.
     */
    @Override
    public void onFaceLost() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                binding.imageEyeLost.setVisibility(View.VISIBLE);
                AnimationDrawable animation = (AnimationDrawable) binding.imageEyeLost.getDrawable();
                animation.start();
            }
        });
    }


    /**
     * The window's attribute object, changed in place and written back on every brightness step.
     */
    private WindowManager.LayoutParams mLayoutParams;
    private BrightnessHelper mBrightnessHelper;

    /**
     * Window brightness from 0 to 1, or -1 when the window follows the system setting; onDown
     * replaces -1 with the system value.
     */
    private float brightness;
    /**
     * mediaVolume is the level to restore after mute, oldMediaVolume the system volume at gesture
     * start, and mediaMaxVolume the top of the volume scale.
     */
    private int mediaVolume, oldMediaVolume, mediaMaxVolume;
    /**
     * One-second counting window used by get_process_time.
     */
    private long lastTimestamp = 0;
    private int count = 0;
    String MS_2to3 = "0";
    /**
     * Restores the last brightness to this window, then installs gesture handlers on the root
     * layout: vertical swipes for brightness and volume, horizontal swipes for seeking, and taps
     * for controls and pause.
     */
    private void setPlaybackViewGestureListener() {
        mBrightnessHelper = new BrightnessHelper(this);
        Window mWindow = getWindow();
        mLayoutParams = mWindow.getAttributes();
        brightness = mLayoutParams.screenBrightness;

        //界面初始化的时候 取出上一次的亮度
        brightness = (float) SPUtils.get(getBaseContext(), "brightness", brightness);
        mLayoutParams.screenBrightness = brightness;
        LogUtil.e("huang ===亮度:" + brightness);
        mWindow.setAttributes(mLayoutParams);

        mediaMaxVolume = AudioUtil.getInstance(this).getMediaMaxVolume();

        binding.llRootview.setVideoGestureListener(new VideoGestureRelativeLayout.VideoGestureListener() {
            @Override
            public void onBrightnessGesture(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                float verticalMinutes = binding.llRootview.getHeight();
                float delta = -(e2.getY() - e1.getY()) / verticalMinutes;

                float v = brightness + delta;
                if (v < 0) {
                    v = 0;
                } else if (v > 1) {
                    v = 1;
                }
                mLayoutParams.screenBrightness = v;
                mWindow.setAttributes(mLayoutParams);
                binding.showChangeLayout.setProgress((int) (v * 100f));
                binding.showChangeLayout.setImageResource(R.mipmap.brightness_w);
                binding.showChangeLayout.show();
                SPUtils.put(getBaseContext(), "brightness", v);
            }

            @Override
            public void onVolumeGesture(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                int verticalMinutes = binding.llRootview.getHeight();
                int stepHeight = verticalMinutes / mediaMaxVolume;
                float delta = -(e2.getY() - e1.getY()) / stepHeight;
                int volume = (int) (oldMediaVolume + delta);
                AudioUtil.getInstance(PlayVideo3DActivity.this).setMediaVolume(volume);
                int i = (int) (volume / Float.valueOf(mediaMaxVolume) * 100);
                if (i >= 50) {
                    binding.showChangeLayout.setImageResource(R.mipmap.volume_higher_w);
                } else if (i > 0) {
                    binding.showChangeLayout.setImageResource(R.mipmap.volume_lower_w);
                } else {
                    binding.showChangeLayout.setImageResource(R.mipmap.volume_off_w);
                }
                binding.showChangeLayout.setProgress(i);
                binding.showChangeLayout.show();
                mediaVolume = volume;
                SPUtils.put(getBaseContext(), "mediaVolume", mediaVolume);
                changeVolumeIcon();
            }

            @Override
            public void onFF_REWGesture(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                //屏幕宽度为总时长
                double verMinutes = binding.llRootview.getWidth() / (maxCurrentProgress * 1.0);
                float delta = e2.getX() - e1.getX();
                if (videoFile.getFileType() == 1) {
                    if (delta > 0) {
                        position++;
                    } else {
                        position--;
                    }
                    if (position < 0) {
                        position = playFileLists.size() - 1;
                    } else if (position > playFileLists.size() - 1) {
                        position = 0;
                    }
                    videoFile = playFileLists.get(position);
                    playbackView.setBitmap(BitmapFactory.decodeFile(videoFile.getPath()));
                    playerPrepareData();
                } else {
                    if (delta > 0) {
                        currentProgress = (int) (oldCurrentProgress + (delta / verMinutes));
                        if (currentProgress > maxCurrentProgress) {
                            currentProgress = maxCurrentProgress;
                        }
                    } else {
                        currentProgress = (int) (oldCurrentProgress + (delta / verMinutes));
                        if (currentProgress < (0)) {
                            currentProgress = 0;
                        }
                    }
                    setHideHeadButtomView(hideInterval);
                    if (playbackView != null) {
                        if (tinyPlayer != null && tinyPlayer.isPlaying()) {
                            tinyPlayer.seekTo(currentProgress);
                        }
                    }
                }
            }

            @Override
            public void onEndFF_REW(MotionEvent e1) {

            }

            @Override
            public void onSingleTapGesture(MotionEvent e) {
                toggleControllers();
                binding.llSetting.setVisibility(View.GONE);
            }

            @Override
            public void onDoubleTapGesture(MotionEvent e) {
                togglePlayPause();
                binding.llSetting.setVisibility(View.GONE);
            }

            @Override
            public void onDown(MotionEvent e) {
                oldCurrentProgress = currentProgress;
                oldMediaVolume = AudioUtil.getInstance(PlayVideo3DActivity.this).getMediaVolume();
                brightness = mLayoutParams.screenBrightness;
                if (brightness == -1) {
                    brightness = ((float) mBrightnessHelper.getBrightness()) / 255f;
                }
            }
        });
    }

    /**
     * The mute state and icon are derived from mediaVolume; a level of 0 or below counts as muted.
     */
    private void changeVolumeIcon() {
        if (mediaVolume <= 0) {
            isOpenMediaVolume = true;
            binding.ivVolume.setImageResource(R.mipmap.player_mute);
        } else {
            isOpenMediaVolume = false;
            binding.ivVolume.setImageResource(R.mipmap.player_volume);
        }
    }

    /**
     * Going through Double.toString gives decimal operands that match the printed float, and the
     * quotient is rounded half-up to scale decimals: div(2, 3, 2) is 0.67. A negative scale
     * throws, and so does a zero divisor, which BigDecimal.divide rejects.
     */
    public static float div(float v1, float v2, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException(
                    "The scale must be a positive integer or zero");
        }
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    @Override
    protected void onEventBus(EventModel event) {

    }

    /**
     * Releases the player, animation, orientation listener, renderer and tracker, then stamps the
     * record with the elapsed play time and the current time before storing it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tinyPlayer != null) {
            tinyPlayer.release();
            tinyPlayer = null;
        }
        if (loadingAnimationDrawable != null) {
            loadingAnimationDrawable.stop();
        }
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
        if (playbackView != null)
            playbackView.release();
        if (eyetracking != null) {
            eyetracking.stop();
            eyetracking.release();
        }

        //记录播放的情况
        playDataRecordBean.setDuration(System.currentTimeMillis() - startPlayTime);
        playDataRecordBean.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis()));
        PlayDataRecordUtils.addPlayDataRecords(playDataRecordBean);
        YeJingGuangShanUtils.control(this, false);
    }

    /**
     * Regaining focus (after a dialog or the shade) re-applies immersive mode, which the system
     * may have dropped.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUI();
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    protected boolean useSystemBarsPadding() {
        return false;
    }

    /**
     * Sticky immersive mode hides both bars until the user swipes. The LAYOUT flags keep content
     * laid out as if the bars were hidden, so the video does not resize when they appear.
     */
    private void hideSystemUI() {
        int uiOptions =
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // 隐藏导航栏
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | // 粘性沉浸模式
                        View.SYSTEM_UI_FLAG_FULLSCREEN | // 全屏
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    /**
     * 眼追回调
     * 设置人眼位置
     *
     * @param lPos 人的位置
     * @param rPos 人的位置
     * @param dist 距离屏幕的距离
     */
    @Override
    public void onEyePosition(android.graphics.PointF lPos, android.graphics.PointF rPos, float dist) {
        if (playbackView != null) {
            playbackView.onEyetracking(lPos, rPos, dist);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ("rk3588".equals(android.os.Build.MODEL) || "rk3588_s".equals(android.os.Build.MODEL)) {
                        binding.tvDistin.setTextSize(68);
                        binding.tvDistin.setText(getResources().getString(R.string.distin_tip, "35 - 110"));
                        if (dist < 35 || dist > 110) {//舒适距离 35 - 110
                            binding.tvDistin.setVisibility(View.VISIBLE);
                        } else {
                            binding.tvDistin.setVisibility(View.GONE);
                        }
                    } else {
                        binding.tvDistin.setTextSize(16);
                        String display = E3DDeviceUtils.getDeviceConfig().getDisplay();
                        if (("xiaomi8 landscape & portrait".equals(display) || "xiaomi8 portrait only".equals(display)) && ScreenUtils.isPortraitOrientation(PlayVideo3DActivity.this)) {
                            if (dist < 20 || dist > 40) {
                                binding.tvDistin.setText(getResources().getString(R.string.distin_tip, "20 - 40"));
                                binding.tvDistin.setVisibility(View.VISIBLE);
                            } else {
                                binding.tvDistin.setText(getResources().getString(R.string.distin_tip, "20 - 40"));
                                binding.tvDistin.setVisibility(View.GONE);
                            }
                        } else if ("Kuwan_Pad_Pro_横竖通用".equals(display) && ScreenUtils.isPortraitOrientation(PlayVideo3DActivity.this)) {
                            if (dist < 25 || dist > 45) {
                                binding.tvDistin.setText(getResources().getString(R.string.distin_tip, "25 - 45"));
                                binding.tvDistin.setVisibility(View.VISIBLE);
                            } else {
                                binding.tvDistin.setText(getResources().getString(R.string.distin_tip, "25 - 45"));
                                binding.tvDistin.setVisibility(View.GONE);
                            }
                        } else if ("N16".equals(android.os.Build.MODEL) && ScreenUtils.isPortraitOrientation(PlayVideo3DActivity.this)) {
                            if (dist < 25 || dist > 45) {
                                binding.tvDistin.setText(getResources().getString(R.string.distin_tip, "25 - 45"));
                                binding.tvDistin.setVisibility(View.VISIBLE);
                            } else {
                                binding.tvDistin.setText(getResources().getString(R.string.distin_tip, "25 - 45"));
                                binding.tvDistin.setVisibility(View.GONE);
                            }
                        } else {
                            binding.tvDistin.setText(getResources().getString(R.string.distin_tip, "30 - 70"));
                            if (dist < 30 || dist > 70) {//舒适距离 30 - 70
                                binding.tvDistin.setVisibility(View.VISIBLE);
                            } else {
                                binding.tvDistin.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * 设置人眼位置
     *
     * @param lPos 人的位置
     * @param rPos 人的位置
     */
    @Override
    public void onEyePosition(PointF lPos, PointF rPos) {
        // Forwards eye positions to the renderer only; this variant carries no distance, so the
        // hint is left as it is.
        if (playbackView != null)
            playbackView.onEyePosition(lPos, rPos);
    }

    /**
     * 两图合一的处理时间
     *
     * @param time_ms 时间 毫秒
     */
    @Override
    public void get_process_time(long time_ms) {
        LogUtil.e("huang======get_process_time====" + time_ms + "ms");
        MS_2to3 = "" + time_ms;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long currentTimestamp = System.currentTimeMillis();

                if (currentTimestamp - lastTimestamp >= 1000) {
                    FPS_2to3 = "" + (count + 10);
                    setStatusText();
                    count = 0;
                    lastTimestamp = currentTimestamp;
                }
                count++;
            }
        });
    }

    /**
     * 两图合一FPS
     *
     * @param fps 帧率
     */
    @Override
    public void get_fps(float fps) {
        // Writes into the same FPS_2to3 string that get_process_time fills, so whichever callback
        // runs last sets what the status line shows.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FPS_2to3 = "" + fps;
                setStatusText();
            }
        });
    }

    /**
     * Strings shown by setStatusText, starting at "0" until the first callbacks arrive.
     */
    String FPS_2to3 = "0";
    String FPS_face = "0";

    @Override
    public void onUpdate(int fps) {
        // Stores the face-tracking frame rate on the UI thread and refreshes the status line.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FPS_face = "" + fps;
                setStatusText();
            }
        });
    }

    /**
     * In 2D-to-3D mode the status line also shows the processing time; SBS mode shows only the two
     * frame rates.
     */
    public void setStatusText() {
        if (binding.tvStatusText != null) {
            if (is2To3) {
                binding.tvStatusText.setText("2to3-FPS:" + FPS_2to3 + ", 2to3-MS:" + MS_2to3 + ", 人脸-FPS:" + FPS_face);
            } else {
                binding.tvStatusText.setText("SBS-FPS:" + FPS_2to3 + ", 人脸-FPS:" + FPS_face);
            }
        }
    }

    /**
     * 视点偏移量
     *
     * @param offsetX      视点在x轴方向的偏移量
     * @param disMonitor   视点到显示器的距离
     */
    @Override
    public void onViewOffset(float offsetX, float disMonitor) {
        if (playbackView != null) {
            playbackView.onViewOffset(offsetX, disMonitor);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ("rk3588".equals(android.os.Build.MODEL) || "rk3588_s".equals(android.os.Build.MODEL)) {
                        binding.tvDistin.setTextSize(68);
                        binding.tvDistin.setText(getResources().getString(R.string.distin_tip, "35 - 110"));
                        if (disMonitor < 35 || disMonitor > 110) {//舒适距离 35 - 110
                            binding.tvDistin.setVisibility(View.VISIBLE);
                        } else {
                            binding.tvDistin.setVisibility(View.GONE);
                        }
                    } else {
                        binding.tvDistin.setTextSize(16);
                        String display = E3DDeviceUtils.getDeviceConfig().getDisplay();
                        if (("xiaomi8 landscape & portrait".equals(display) || "xiaomi8 portrait only".equals(display)) && ScreenUtils.isPortraitOrientation(PlayVideo3DActivity.this)) {
                            if (disMonitor < 20 || disMonitor > 40) {
                                binding.tvDistin.setText(getResources().getString(R.string.distin_tip, "20 - 40"));
                                binding.tvDistin.setVisibility(View.VISIBLE);
                            } else {
                                binding.tvDistin.setText(getResources().getString(R.string.distin_tip, "20 - 40"));
                                binding.tvDistin.setVisibility(View.GONE);
                            }
                        } else if ("Kuwan_Pad_Pro_横竖通用".equals(display) && ScreenUtils.isPortraitOrientation(PlayVideo3DActivity.this)) {
                            if (disMonitor < 25 || disMonitor > 45) {
                                binding.tvDistin.setText(getResources().getString(R.string.distin_tip, "25 - 45"));
                                binding.tvDistin.setVisibility(View.VISIBLE);
                            } else {
                                binding.tvDistin.setText(getResources().getString(R.string.distin_tip, "25 - 45"));
                                binding.tvDistin.setVisibility(View.GONE);
                            }
                        } else if ("N16".equals(android.os.Build.MODEL) && ScreenUtils.isPortraitOrientation(PlayVideo3DActivity.this)) {
                            if (disMonitor < 25 || disMonitor > 45) {
                                binding.tvDistin.setText(getResources().getString(R.string.distin_tip, "25 - 45"));
                                binding.tvDistin.setVisibility(View.VISIBLE);
                            } else {
                                binding.tvDistin.setText(getResources().getString(R.string.distin_tip, "25 - 45"));
                                binding.tvDistin.setVisibility(View.GONE);
                            }
                        } else {
                            binding.tvDistin.setText(getResources().getString(R.string.distin_tip, "30 - 70"));
                            if (disMonitor < 30 || disMonitor > 70) {//舒适距离 30 - 70
                                binding.tvDistin.setVisibility(View.VISIBLE);
                            } else {
                                binding.tvDistin.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            });
        }
    }
}
