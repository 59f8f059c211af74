/*
 * Shows an incoming-call screen over the lock screen. Callers build the Intent through intentFor,
 * or launch it with start, and onCreate reads the session id, caller uid, display name and
 * audio-only flag back from those extras. It turns them into an ImCallConfig and hosts an
 * ImCallFragment in the layout's container. The lock-screen and wake-up settings are applied on
 * every creation, while the fragment is added only on a first creation that has valid extras.
 */
package com.bellemex.im.ui.call;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.bellemex.im.R;

/**
 * 来电响应 Activity。
 * <p>
 * 展示来电界面（由 {@link ImCallFragment} 承载），可盖住锁屏并亮屏。
 * 通过 {@link #start(Context, String, String, String, boolean)} 拉起。
 */
public class ImIncomingCallActivity extends AppCompatActivity {

    /**
     * Extra keys shared by intentFor and onCreate; renaming one side alone would make onCreate
     * read null and finish the page.
     */
    private static final String EX_SID = "im_sid";
    private static final String EX_FROM = "im_from";
    private static final String EX_NAME = "im_name";
    private static final String EX_AUDIO = "im_audio_only";

    /** 构造拉起来电页的 Intent（NEW_TASK | SINGLE_TOP）。 */
    public static Intent intentFor(Context context, String sessionId, String peerUid,
                                   String peerName, boolean audioOnly) {
        // NEW_TASK lets a non-Activity context such as a service start this page; SINGLE_TOP
        // reuses an instance already at the top instead of stacking another.
        return new Intent(context, ImIncomingCallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EX_SID, sessionId)
                .putExtra(EX_FROM, peerUid)
                .putExtra(EX_NAME, peerName)
                .putExtra(EX_AUDIO, audioOnly);
    }

    /** 便捷启动。 */
    public static void start(Context context, String sessionId, String peerUid,
                             String peerName, boolean audioOnly) {
        context.startActivity(intentFor(context, sessionId, peerUid, peerName, audioOnly));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the saved-state check, so a recreated instance also shows over the lock
        // screen and turns the screen on.
        showOverLockScreen();
        setContentView(R.layout.im_activity_incoming_call);

        if (savedInstanceState != null) {
            // 配置变化重建时 Fragment 已由系统恢复
            return;
        }
        Intent intent = getIntent();
        String sid = intent.getStringExtra(EX_SID);
        String from = intent.getStringExtra(EX_FROM);
        // The session id and caller uid are required; if either extra is missing the activity
        // finishes without adding the call fragment. The name may be null, and audioOnly defaults
        // to false.
        if (sid == null || from == null) {
            finish();
            return;
        }
        String name = intent.getStringExtra(EX_NAME);
        boolean audioOnly = intent.getBooleanExtra(EX_AUDIO, false);

        ImCallConfig config = ImCallConfig.incoming(sid, from)
                .peerName(name)
                .audioOnly(audioOnly)
                .build();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.im_incoming_call_host, ImCallFragment.newInstance(config))
                .commit();
    }

    /** 让本页盖住锁屏并亮屏。 */
    private void showOverLockScreen() {
        // API 27 and later use the Activity methods and ask the keyguard to dismiss; earlier
        // releases fall back to the equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager km = getSystemService(KeyguardManager.class);
            if (km != null) {
                km.requestDismissKeyguard(this, null);
            }
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }
}
