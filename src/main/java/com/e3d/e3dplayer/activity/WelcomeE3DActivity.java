/*
 * Shows the launch screen and then sends the user on to the privacy page, the login page or the
 * main screen. On a fresh start onCreate plays an optional raw "launch_anim" video. Routing then
 * waits until playback completes, fails, hits a six second timeout, or the activity is restarted
 * after being stopped mid-video. All of these paths go through finishLaunchAnim, whose flag makes
 * sure startHandler runs once. When there is no video, or the activity is being recreated,
 * onCreate routes straight away. getSizeInDp scales the AutoSize layout width for wide screens in
 * either orientation.
 */
package com.e3d.e3dplayer.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import androidx.core.splashscreen.SplashScreen;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.user.UserUtils;
import com.gyf.immersionbar.ImmersionBar;
import com.pelvevik.base.utitls.SPUtils;

import java.util.Iterator;
import java.util.List;

import me.jessyan.autosize.AutoSizeConfig;
import me.jessyan.autosize.internal.CustomAdapt;

public class WelcomeE3DActivity extends Activity implements CustomAdapt {
    private static final long LAUNCH_ANIM_TIMEOUT_MS = 6000L;
    /**
     * Main-looper handler, so the timeout and the routing it triggers run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Fallback so a video that neither completes nor errors cannot keep the user on this screen.
     */
    private final Runnable launchAnimTimeout = this::finishLaunchAnim;
    private VideoView launchAnimView;
    /**
     * Set once routing has begun; it turns later completion, error, timeout or restart callbacks
     * into no-ops.
     */
    private boolean launchAnimDone;
    /**
     * True when onStop cut the video short; onRestart then routes without replaying it.
     */
    private boolean launchAnimInterrupted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The condition returns false, so the system splash is dismissed at once and the layout,
        // with any launch video, takes over.
        SplashScreen.installSplashScreen(this).setKeepOnScreenCondition(() -> false);
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ImmersionBar immersionBar = ImmersionBar.with(this);
        immersionBar.statusBarDarkFont(false).init();
        setContentView(R.layout.activity_welcome);
        isReceiverIN = getIntent().getBooleanExtra("isReceiverIN", false);
        // A non-null bundle means the activity is being recreated, so the video is skipped and
        // routing happens directly.
        if (savedInstanceState == null && playLaunchAnim()) {
            return;
        }
        startHandler();       //启动初始化的handler
    }

    private boolean playLaunchAnim() {
        // getIdentifier returns 0 when the raw resource does not exist, which lets a build without
        // the video fall back to routing immediately.
        int launchAnimId = getResources().getIdentifier(
                "launch_anim", "raw", getResources().getResourcePackageName(R.string.app_name));
        if (launchAnimId == 0) {
            return false;
        }
        View launchAnimContainer = findViewById(R.id.fl_launch_anim);
        launchAnimContainer.setVisibility(View.VISIBLE);
        launchAnimView = findViewById(R.id.vv_launch_anim);
        // The white background covers the surface until the first frame is drawn, and the info
        // listener below removes it at that point.
        launchAnimView.setBackgroundColor(Color.WHITE);
        // No audio focus is requested, so the launch video does not interrupt audio from other
        // apps.
        launchAnimView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
        launchAnimView.setOnPreparedListener(player -> player.setOnInfoListener((mediaPlayer, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                launchAnimView.setBackground(null);
            }
            return false;
        }));
        launchAnimView.setOnCompletionListener(player -> finishLaunchAnim());
        launchAnimView.setOnErrorListener((player, what, extra) -> {
            finishLaunchAnim();
            // Returning true marks the error as handled, so VideoView does no further error
            // handling of its own, and routing proceeds at once.
            return true;
        });
        Uri videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + launchAnimId);
        launchAnimView.setVideoURI(videoUri);
        launchAnimView.start();
        handler.postDelayed(launchAnimTimeout, LAUNCH_ANIM_TIMEOUT_MS);
        return true;
    }

    private void finishLaunchAnim() {
        if (launchAnimDone) {
            return;
        }
        launchAnimDone = true;
        handler.removeCallbacks(launchAnimTimeout);
        startHandler();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only a video that is still running is interrupted; once launchAnimDone is set this does
        // nothing.
        if (launchAnimView != null && !launchAnimDone) {
            handler.removeCallbacks(launchAnimTimeout);
            launchAnimView.stopPlayback();
            launchAnimInterrupted = true;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After returning from the background, the rest of the video is skipped and the user is
        // routed right away.
        if (launchAnimInterrupted) {
            finishLaunchAnim();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending timeout so finishLaunchAnim cannot start another activity after this
        // one is destroyed.
        handler.removeCallbacks(launchAnimTimeout);
        if (launchAnimView != null) {
            launchAnimView.stopPlayback();
        }
        super.onDestroy();
    }

    /**
     * Privacy consent is checked first, then login state, then the stored "login_skip" choice.
     * Every branch starts the next screen and then finishes this one, so it is never left on the
     * back stack.
     */
    private void startHandler() {
        if ((Boolean) SPUtils.get(this, "isAgreedPrivicy", false)) {
            if (UserUtils.isLogin()) {
                startActivity(new Intent(this, MainE3DActivity.class));
                finish();
            } else {
                if ((Boolean) SPUtils.get(this, "login_skip", false)) {
                    startActivity(new Intent(this, MainE3DActivity.class));
                    finish();
                } else {
                    startActivity(new Intent(this, LoginE3DActivity.class));
                    finish();
                }
            }
        } else {
            startActivity(new Intent(this, PrivacyPolicyWebActivity.class));
            finish();
        }
    }

    private boolean isReceiverIN;
    private boolean isStartEnter;

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Walks the running processes and returns true only if one has this app's package name,
     * compared without regard to case, and importance 100, which is
     * RunningAppProcessInfo.IMPORTANCE_FOREGROUND. Returns false when the process list is null or
     * no entry matches.
     */
    private boolean isRunningForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        } else {
            String packageName = context.getApplicationInfo().packageName;
            Iterator iterator = processes.iterator();

            ActivityManager.RunningAppProcessInfo processInfo;
            do {
                if (!iterator.hasNext()) {
                    return false;
                }

                processInfo = (ActivityManager.RunningAppProcessInfo) iterator.next();
            } while (!packageName.equalsIgnoreCase(processInfo.processName) || processInfo.importance != 100);

            return true;
        }
    }

    @Override
    public float getSizeInDp() {
        // The screen width is turned into dp using the initial density. At or below 700 dp in
        // landscape, or 500 dp in portrait, the width itself is returned. Above that, a multiplier
        // of the design width grows linearly. For example, at 1164 dp in landscape it is 1.5 + 464
        // × 0.4 / 464 = 1.9, and at 800 dp in portrait it is 1.3 + 300 × 0.3 / 300 = 1.6.
        boolean isLandscape = AutoSizeConfig.getInstance().getScreenWidth() > AutoSizeConfig.getInstance().getScreenHeight();
        int shortWidthPx = AutoSizeConfig.getInstance().getScreenWidth();
        float shortDp = shortWidthPx / AutoSizeConfig.getInstance().getInitDensity();
        float autoSizeDp = AutoSizeConfig.getInstance().getDesignWidthInDp();
        if (isLandscape) {
            if (shortDp > 700) {
                return (1.5f + ((shortDp - 700) * 0.39999998f) / 464) * autoSizeDp;
            } else {
                return shortDp;
            }
        } else {
            if (shortDp > 500) {
                return (1.3f + ((shortDp - 500) * 0.30000007f) / 300) * autoSizeDp;
            } else {
                return shortDp;
            }
        }
    }

    @Override
    public boolean isBaseOnWidth() {
        return true;
    }
}
