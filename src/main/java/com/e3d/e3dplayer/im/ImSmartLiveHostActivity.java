/*
 * Hosts a digital-human live stream from the phone. onCreate builds the stage and top bar in code,
 * then loads the profile named by the intent's id. prepare creates the engine and host session and
 * adds the preview; when the engine reports ready, start opens the stream and records the room id.
 * That id then gates takeover, the live status text and a real stop. The status label shows each
 * step and any error. Back and the menu's end entry both confirm before stopping, and lifecycle
 * callbacks pass pause, resume and release to the engine or session.
 */
package com.e3d.e3dplayer.im;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.e3d.e3dplayer.R;
import com.bellemex.im.ImSdk;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.smartlive.SmartLiveEngine;
import com.bellemex.im.smartlive.SmartLiveHostSession;
import com.bellemex.im.smartlive.SmartLiveProfile;
import com.bellemex.im.smartlive.SmartLiveUtterance;

import me.jessyan.autosize.AutoSizeConfig;
import me.jessyan.autosize.internal.CustomAdapt;

/**
 * 智能直播主播端：数字人画面由 {@link E3DSmartLiveEngine} 渲染并推流，
 * {@link SmartLiveHostSession} 负责开播、脚本播报与弹幕问答；右上角「更多」可编辑配置或结束直播，
 * 「插话」让主播用麦克风接管数字人的声音。
 */
public class ImSmartLiveHostActivity extends AppCompatActivity implements CustomAdapt {

    private static final String EXTRA_PROFILE_ID = "smartLiveProfileId";
    private static final int REQ_MICROPHONE = 20260711;

    public static Intent intent(Context context, long profileId) {
        return new Intent(context, ImSmartLiveHostActivity.class)
                .putExtra(EXTRA_PROFILE_ID, profileId);
    }

    private FrameLayout stage;
    private TextView status;
    private TextView takeover;
    private E3DSmartLiveEngine engine;
    private SmartLiveHostSession session;
    private SmartLiveProfile profile;
    /**
     * Null until start succeeds.
     */
    private String roomId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_E3DIm);
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        stage = new FrameLayout(this);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        root.addView(stage, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(12), dp(12), dp(12), dp(12));
        status = label("正在加载智能直播…");
        // Zero width with weight 1 makes the status take whatever space the two buttons leave.
        bar.addView(status, new LinearLayout.LayoutParams(0, -2, 1f));
        takeover = label("插话");
        takeover.setOnClickListener(v -> toggleTakeover());
        bar.addView(takeover);
        TextView more = label("更多");
        more.setOnClickListener(v -> showMore());
        bar.addView(more);
        root.addView(bar, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        setContentView(root);

        long profileId = getIntent().getLongExtra(EXTRA_PROFILE_ID, 0L);
        // A missing or non-positive id, or an uninitialized SDK, closes the screen before any
        // request is made.
        if (profileId <= 0L || !ImSdk.isInitialized()) {
            finish();
            return;
        }
        ImSdk.client().smartLive().profile(profileId, new ImCallback<SmartLiveProfile>() {
            @Override
            public void onSuccess(SmartLiveProfile result) {
                // A screen destroyed meanwhile (also one being recreated) prepares nothing.
                if (isFinishing() || isDestroyed()) return;
                profile = result;
                prepare();
            }

            @Override
            public void onError(ImException error) {
                // fail only shows the message in the status label; the screen stays open.
                fail(error.getMessage());
            }
        });
    }

    private void prepare() {
        engine = new E3DSmartLiveEngine(this);
        try {
            // If the session cannot be created, the engine made above is still released in
            // onDestroy, since session stays null.
            session = ImSdk.client().newSmartLiveHostSession(profile, engine);
        } catch (RuntimeException e) {
            fail(e.getMessage());
            return;
        }
        stage.addView(session.createPreviewView(this), new FrameLayout.LayoutParams(-1, -1));
        View controls = engine.displayModeControls();
        if (controls != null) {
            stage.addView(controls, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END));
        }
        status.setText("数字人准备中…");
        session.prepare(new SmartLiveEngine.Listener() {
            @Override
            public void onReady() {
                // The stream is started only while no room id is known yet.
                if (roomId == null) start();
            }

            @Override
            public void onSpeaking(SmartLiveUtterance utterance) {
                status.setText(profile.name + " · 播报中");
            }

            @Override
            public void onIdle() {
                // Before a room exists, the preparing or starting text is left in place.
                if (roomId != null) status.setText(profile.name + " · 直播中");
            }

            @Override
            public void onError(Throwable throwable) {
                fail(throwable.getMessage());
            }
        });
    }

    private void start() {
        status.setText("正在开播…");
        session.start(profile.name, profile.avatarCoverUrl, new ImCallback<String>() {
            @Override
            public void onSuccess(String result) {
                roomId = result;
                status.setText(profile.name + " · 直播中");
            }

            @Override
            public void onError(ImException error) {
                fail(error.getMessage());
            }
        });
    }

    private void toggleTakeover() {
        // Takeover needs both an engine and a live room; before that the button does nothing.
        if (engine == null || roomId == null) return;
        if (engine.isMicrophoneTakeoverActive()) {
            engine.stopMicrophoneTakeover();
            takeover.setText("插话");
            return;
        }
        // Without the permission this tap only asks for it and returns, so takeover begins on a
        // later tap.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MICROPHONE);
            return;
        }
        engine.startMicrophoneTakeover(new E3DSmartLiveEngine.MicrophoneTakeoverCallback() {
            @Override
            public void onStarted() {
                takeover.setText("结束插话");
            }

            @Override
            public void onError(Throwable error) {
                Toast.makeText(ImSmartLiveHostActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onVoiceActivityChanged(boolean active) {
                // The status names the host while the host is heard and returns to the live text
                // when they stop.
                status.setText(profile.name + (active ? " · 主播说话中" : " · 直播中"));
            }
        });
    }

    private void showMore() {
        // The menu stays closed until the profile has loaded.
        if (profile == null) return;
        ImSmartLiveMoreDialog.show(this, profile.name,
                () -> startActivity(ImSmartLiveSetupActivity.intent(this, profile.id)),
                this::confirmEnd);
    }

    private void confirmEnd() {
        ImLiveConfirmDialog.show(this, "结束直播？", "结束后观众将无法继续观看。", "继续直播", "结束",
                this::end);
    }

    private void end() {
        // With no room yet there is no stream to stop, so the screen simply closes.
        if (session == null || roomId == null) {
            finish();
            return;
        }
        session.stop(new ImCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                finish();
            }

            @Override
            public void onError(ImException error) {
                // The screen closes even when stopping fails.
                finish();
            }
        });
    }

    private void fail(String message) {
        // Once the screen is finishing, errors no longer overwrite the status.
        if (isFinishing()) return;
        status.setText(message == null || message.isEmpty() ? "智能直播启动失败" : message);
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; it goes through the same confirmation as the
        // menu's end entry.
        confirmEnd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (engine != null) engine.onHostResume();
    }

    @Override
    protected void onPause() {
        if (engine != null) engine.onHostPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The session releases the engine with itself.
        if (session != null) session.release();
        else if (engine != null) engine.release();
        super.onDestroy();
    }

    private TextView label(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setPadding(dp(10), dp(6), dp(10), dp(6));
        return view;
    }

    private int dp(int value) {
        // For example, 12 dp at density 2.75 gives 33 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public float getSizeInDp() {
        // The design width is the screen width in dp, so the layout adapts to the whole width.
        return AutoSizeConfig.getInstance().getScreenWidth()
                / AutoSizeConfig.getInstance().getInitDensity();
    }

    @Override
    public boolean isBaseOnWidth() {
        return true;
    }
}
