/*
 * Hosts one IM screen per launch, picked by the feature string in the launch Intent: chat,
 * one-to-one call, group call, meeting, live, or friend requests. onCreate applies the theme and
 * layout and hides the toolbar for the four media features. Only on a fresh start does it call
 * showFeature, which reads the extras, builds the matching config and fragment, attaches listeners
 * and swaps the fragment into the container. onNewIntent repeats only the fragment swap, so the
 * chrome set at creation stays. The call, group call, meeting and live listeners finish the
 * activity when their session ends, and chat's call button relaunches this activity in call mode.
 */
package com.e3d.e3dplayer.im;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;

import com.e3d.e3dplayer.R;
import com.bellemex.im.ui.call.ImCallConfig;
import com.bellemex.im.ui.call.ImCallFragment;
import com.bellemex.im.ui.call.ImCallListener;
import com.bellemex.im.ui.chat.ImChatConfig;
import com.bellemex.im.ui.chat.ImChatFragment;
import com.bellemex.im.ui.chat.ImChatListener;
import com.bellemex.im.ui.contacts.ImFriendRequestsFragment;
import com.bellemex.im.ui.groupcall.ImGroupCallConfig;
import com.bellemex.im.ui.groupcall.ImGroupCallFragment;
import com.bellemex.im.ui.groupcall.ImGroupCallListener;
import com.bellemex.im.ui.live.ImLiveConfig;
import com.bellemex.im.ui.live.ImLiveFragment;
import com.bellemex.im.ui.live.ImLiveListener;
import com.bellemex.im.ui.meeting.ImMeetingConfig;
import com.bellemex.im.ui.meeting.ImMeetingFragment;
import com.bellemex.im.ui.meeting.ImMeetingListener;
import com.google.android.material.appbar.MaterialToolbar;

import me.jessyan.autosize.AutoSizeConfig;
import me.jessyan.autosize.internal.CustomAdapt;

/**
 * IM 各界面的宿主。通过 {@link #intent(Context, String)} 选择要展示的界面
 * （聊天 / 通话 / 群通话 / 视频会议 / 直播 / 新朋友），页面关闭时 finish()。
 */
public class ImHostActivity extends AppCompatActivity implements CustomAdapt {

    /**
     * Intent extra key for the feature string; showFeature treats a missing value or any unknown
     * value as chat.
     */
    public static final String EXTRA_FEATURE = "imFeature";

    /**
     * Values accepted in EXTRA_FEATURE; call, groupcall, live and meeting also make
     * configureChrome switch to the immersive layout.
     */
    public static final String F_CALL = "call";

    public static final String F_CHAT = "chat";

    public static final String F_GROUPCALL = "groupcall";

    public static final String F_LIVE = "live";

    public static final String F_MEETING = "meeting";

    public static final String F_REQUESTS = "requests";

    /**
     * Package-private factory that sets only the feature; callers add that feature's extras, such
     * as peerUid, meetingId or gcConfig, to the returned Intent before starting it.
     */
    static Intent intent(Context context, String feature) {
        return new Intent(context, ImHostActivity.class).putExtra(EXTRA_FEATURE, feature);
    }

    /**
     * Kept as a field because showFeature and the per-feature builders set its title after
     * onCreate; it is usable only after setContentView has run.
     */
    private MaterialToolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the inflated views
        // pick up its attributes.
        setTheme(R.style.Theme_E3DIm);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im_host);

        toolbar = findViewById(R.id.imHostToolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        // Chrome is decided only from the launching Intent, and this call must come after toolbar
        // is assigned because enterImmersive hides it.
        configureChrome(getIntent().getStringExtra(EXTRA_FEATURE));

        // On recreation the fragment manager restores the existing fragment, so a new one is built
        // only on first creation.
        if (savedInstanceState == null) {
            showFeature(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the newest launch, so later reads see the new
        // extras; the fragment is replaced, but the toolbar and window chrome are not recomputed.
        setIntent(intent);
        showFeature(intent);
    }

    /**
     * 直播 / 视频会议 / 通话 / 群通话为沉浸式，隐藏标题栏。
     */
    private void configureChrome(String feature) {
        // For example, "live" hides the toolbar, while "chat", "requests" or null keep it visible.
        if (F_LIVE.equals(feature) || F_MEETING.equals(feature)
                || F_CALL.equals(feature) || F_GROUPCALL.equals(feature)) {
            enterImmersive();
        }
    }

    private void enterImmersive() {
        // Hides the toolbar and its divider, turns off fitsSystemWindows padding on the root and
        // requests insets again, so the layout extends under the transparent status and navigation
        // bars.
        toolbar.setVisibility(View.GONE);
        findViewById(R.id.imHostDivider).setVisibility(View.GONE);
        View root = findViewById(R.id.imHostRoot);
        root.setFitsSystemWindows(false);
        root.requestApplyInsets();
        Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        WindowInsetsControllerCompat insetsController =
                WindowCompat.getInsetsController(window, window.getDecorView());
        if (insetsController != null) {
            // Passing false asks for light icons on both transparent bars; the null check covers a
            // missing controller.
            insetsController.setAppearanceLightStatusBars(false);
            insetsController.setAppearanceLightNavigationBars(false);
        }
    }

    private void showFeature(Intent intent) {
        String feature = intent.getStringExtra(EXTRA_FEATURE);
        // An Intent built without intent() has no feature extra, so it falls back to chat.
        if (feature == null) {
            feature = F_CHAT;
        }
        Fragment fragment;
        // Switching on a null String throws NullPointerException, which is why feature is
        // defaulted first; unknown strings reach default and open chat.
        switch (feature) {
            case F_MEETING:
                fragment = meeting(intent);
                break;
            case F_LIVE:
                fragment = live(intent);
                break;
            case F_CALL:
                fragment = call(intent);
                break;
            case F_GROUPCALL:
                fragment = groupCall(intent);
                break;
            case F_REQUESTS:
                // Only this branch sets its title here; each of the other branches sets its own
                // title inside its builder.
                toolbar.setTitle("新朋友");
                fragment = ImFriendRequestsFragment.newInstance();
                break;
            case F_CHAT:
            default:
                fragment = chat(intent);
                break;
        }
        // replace removes whatever fragment the container held, so a new Intent swaps the screen
        // rather than stacking it; commit is applied asynchronously.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.imHostContainer, fragment)
                .commit();
    }

    private Fragment chat(Intent intent) {
        String peerUid = intent.getStringExtra("peerUid");
        String peerName = intent.getStringExtra("peerName");
        String groupId = intent.getStringExtra("groupId");
        String groupName = intent.getStringExtra("groupName");
        // Group mode wins whenever groupId is present, even if peerUid is also set; the title then
        // comes from groupName and may be null.
        toolbar.setTitle(groupId != null ? groupName : peerName);
        ImChatConfig config = groupId != null
                ? ImChatConfig.group(groupId).title(groupName).build()
                : ImChatConfig.peer(peerUid).title(peerName).build();
        ImChatFragment fragment = ImChatFragment.newInstance(config);
        // 从聊天页的「语音 / 视频」按钮发起通话，复用同一宿主拉起通话界面
        fragment.setChatListener(new ImChatListener.Adapter() {
            @Override
            public void onStartCall(String targetUid, boolean video) {
                // audioOnly is sent as the inverse of video, and no peerName is sent, so the call
                // screen opened from chat gets a null name.
                startActivity(ImHostActivity.intent(ImHostActivity.this, F_CALL)
                        .putExtra("peerUid", targetUid)
                        .putExtra("audioOnly", !video));
            }
        });
        return fragment;
    }

    private Fragment call(Intent intent) {
        boolean incoming = intent.getBooleanExtra("incoming", false);
        String callId = intent.getStringExtra("incomingSid");
        String peerUid = intent.getStringExtra("peerUid");
        String peerName = intent.getStringExtra("peerName");
        boolean audioOnly = intent.getBooleanExtra("audioOnly", false);
        toolbar.setTitle("通话");
        // An incoming config is used only when incoming is true and incomingSid is present; an
        // incoming flag without an sid falls back to an outgoing call to peerUid.
        ImCallConfig config = (incoming && callId != null)
                ? ImCallConfig.incoming(callId, peerUid).peerName(peerName).audioOnly(audioOnly).build()
                : ImCallConfig.outgoing(peerUid).peerName(peerName).audioOnly(audioOnly).build();
        ImCallFragment fragment = ImCallFragment.newInstance(config);
        // 同一宿主里的 3D 视图：视频通话把远端画面作为主舞台做 3D 渲染。
        if (!config.audioOnly) {
            Im3DMainStageRenderer renderer = new Im3DMainStageRenderer(this, true);
            renderer.setSourceFormat(null);
            fragment.setMainStageRenderer(renderer);
        }
        fragment.setCallListener(new ImCallListener.Adapter() {
            @Override
            public void onCallEnded(String sid) {
                // Ending the call closes the whole host and returns to whatever launched it.
                finish();
            }
        });
        return fragment;
    }

    private Fragment meeting(Intent intent) {
        String action = intent.getStringExtra("meetingAction");
        toolbar.setTitle("视频会议");
        String meetingId = intent.getStringExtra("meetingId");
        // Order of choice: meetingAction "create" makes a new meeting titled from meetingTitle;
        // otherwise a meetingId (the form the hub's notification route sends) joins by id;
        // otherwise meetingCode is used, and it may be null.
        ImMeetingConfig config = "create".equals(action)
                ? ImMeetingConfig.create().title(intent.getStringExtra("meetingTitle")).build()
                : meetingId != null ? ImMeetingConfig.joinById(meetingId).build()
                : ImMeetingConfig.join(intent.getStringExtra("meetingCode")).build();
        ImMeetingFragment fragment = ImMeetingFragment.newInstance(config);
        // 同一宿主里的 3D 视图：把会议画面作为主舞台上屏。
        fragment.setMainStageRenderer(new Im3DMainStageRenderer(this, true));
        fragment.setMeetingListener(new ImMeetingListener.Adapter() {
            @Override
            public void onClosed(String roomId) {
                finish();
            }

            @Override
            public void onShareInvite(String meetingCode) {
                // 分享邀请：走系统分享面板
                Intent share = new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, "邀请你加入视频会议，会议号：" + meetingCode);
                // createChooser always shows the picker, even when a default share target exists.
                startActivity(Intent.createChooser(share, "分享邀请"));
            }
        });
        return fragment;
    }

    private Fragment live(Intent intent) {
        String roomId = intent.getStringExtra("liveRoomId");
        // Only the exact value "host" selects broadcaster mode; any other value, or a missing
        // extra, builds a viewer of liveRoomId.
        boolean host = "host".equals(intent.getStringExtra("liveMode"));
        // 选中的视频及其源格式。
        String videoUri = intent.getStringExtra("liveVideoUri");
        String videoFormat = intent.getStringExtra("liveSourceFormat");
        ImLiveConfig config;
        if (host) {
            ImLiveConfig.Builder b = ImLiveConfig.host().title(intent.getStringExtra("liveTitle"));
            // An empty or null video URI leaves the builder without a looping video, source format
            // or microphone setting.
            if (!TextUtils.isEmpty(videoUri)) {
                // 视频直播：循环播放所选视频并关闭麦克风，同时携带源格式。
                b.loopingVideo(videoUri).sourceFormat(videoFormat).microphoneEnabled(false);
            }
            config = b.build();
        } else {
            config = ImLiveConfig.viewer(roomId).title(intent.getStringExtra("liveTitle")).build();
        }
        ImLiveFragment fragment = ImLiveFragment.newInstance(config);
        // 同一宿主里的 3D 视图：直播画面作为主舞台上屏，并按视频源格式渲染。
        Im3DMainStageRenderer renderer =
                new Im3DMainStageRenderer(this, host && !config.isVideoLoop());
        // The format is read back from the built config, not from the raw extra, so viewers and
        // hosts without a video get whatever the builder left there.
        renderer.setSourceFormat(config.sourceFormat);
        fragment.setMainStageRenderer(renderer);
        fragment.setLiveListener(new ImLiveListener.Adapter() {
            @Override
            public void onLiveStopped(String roomId) {
                finish();
            }
        });
        return fragment;
    }

    private Fragment groupCall(Intent intent) {
        toolbar.setTitle("群通话");
        // The whole group-call config arrives as a Parcelable prepared by the sender, such as the
        // incoming group-call handler; no other extras are read.
        ImGroupCallConfig config = intent.getParcelableExtra("gcConfig");
        ImGroupCallFragment fragment = ImGroupCallFragment.newInstance(config);
        fragment.setGroupCallListener(new ImGroupCallListener.Adapter() {
            @Override
            public void onClosed(String roomId) {
                finish();
            }
        });
        return fragment;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Each time the window regains focus, for example after the share chooser closes or
            // the user returns from another app, the system bars are hidden again, and this
            // applies to every feature, chat included.
            ImImmersive.hideSystemBars(this);
        }
    }

    @Override
    public float getSizeInDp() {
        return AutoSizeConfig.getInstance().getScreenWidth()
            / AutoSizeConfig.getInstance().getInitDensity();
    }

    @Override
    public boolean isBaseOnWidth() {
        // Width-based adaptation, matching the width value returned above.
        return true;
    }
}
