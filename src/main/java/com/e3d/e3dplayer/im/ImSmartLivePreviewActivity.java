/*
 * Shows one smart-live profile, picked by the id in the launch intent, as a preview with a looping
 * video or an image and a summary of its name, avatar, voice and script. onCreate reads the id and
 * sends the user to the profile list when it is absent or not positive. Otherwise it wires the
 * views and fetches the whole profile page, and on success bindProfile fills the labels and
 * enables the buttons. showAvatar then builds an ExoPlayer or loads an image. The resumed flag,
 * kept by onResume and onPause, decides whether a newly built player starts at once. openingHost
 * blocks repeat taps on Start until the activity resumes again.
 */
package com.e3d.e3dplayer.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;
import com.e3d.e3dplayer.R;
import com.bellemex.im.ImSdk;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.smartlive.SmartLiveProfile;
import com.bellemex.im.smartlive.SmartLiveProfilePage;

import java.util.Collections;
import java.util.List;

import me.jessyan.autosize.AutoSizeConfig;
import me.jessyan.autosize.internal.CustomAdapt;

public final class ImSmartLivePreviewActivity extends AppCompatActivity implements CustomAdapt {
    /**
     * Key shared by intent(), which writes the id, and onCreate, which reads it back with a
     * default of 0.
     */
    private static final String EXTRA_PROFILE_ID = "smart_live_profile_id";

    private ExoPlayer player;
    private PlayerView playerView;
    private ImageView avatarImage;
    private ProgressBar loading;
    private TextView emptyState;
    private TextView profileName;
    private TextView avatarName;
    private TextView voiceName;
    private TextView scriptSummary;
    private Button editButton;
    private Button startButton;

    private long requestedProfileId;
    private boolean resumed;
    private boolean openingHost;
    private SmartLiveProfile profile;

    /**
     * Any id of 0 or below makes onCreate redirect to the profile list instead of showing a
     * preview.
     */
    public static Intent intent(Context context, long profileId) {
        return new Intent(context, ImSmartLivePreviewActivity.class)
                .putExtra(EXTRA_PROFILE_ID, profileId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in effect when the layout is inflated.
        setTheme(R.style.Theme_E3DIm);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im_smart_live_preview);
        requestedProfileId = getIntent().getLongExtra(EXTRA_PROFILE_ID, 0L);
        // A missing extra reads as 0L and lands here, so bindViews and loadProfile never run and
        // every view field stays null; onResume null-checks startButton for this case.
        if (requestedProfileId <= 0L) {
            startActivity(new Intent(this, ImSmartLiveProfilesActivity.class));
            finish();
            return;
        }
        bindViews();
        loadProfile();
    }

    private void bindViews() {
        findViewById(R.id.smartPreviewBack).setOnClickListener(v -> finish());
        playerView = findViewById(R.id.smartPreviewPlayer);
        avatarImage = findViewById(R.id.smartPreviewImage);
        loading = findViewById(R.id.smartPreviewLoading);
        emptyState = findViewById(R.id.smartPreviewEmpty);
        profileName = findViewById(R.id.smartPreviewName);
        avatarName = findViewById(R.id.smartPreviewAvatarName);
        voiceName = findViewById(R.id.smartPreviewVoiceName);
        scriptSummary = findViewById(R.id.smartPreviewScript);
        editButton = findViewById(R.id.smartPreviewEdit);
        startButton = findViewById(R.id.smartPreviewStart);
        // Both buttons stay disabled until bindProfile sets profile, and each click path also
        // returns early while profile is null.
        editButton.setEnabled(false);
        startButton.setEnabled(false);
        editButton.setOnClickListener(v -> editCurrentProfile());
        startButton.setOnClickListener(v -> {
            // openingHost is cleared only in onResume, so a second tap before the host screen
            // covers this one is ignored; the preview is paused so it does not keep playing
            // underneath.
            if (profile == null || openingHost) return;
            openingHost = true;
            startButton.setEnabled(false);
            if (player != null) player.pause();
            startActivity(ImSmartLiveHostActivity.intent(this, profile.id));
        });
    }

    private void loadProfile() {
        setLoading(true);
        // No single-profile lookup is used; the whole page is fetched and searched locally by id.
        ImSdk.client().smartLive().profiles(new ImCallback<SmartLiveProfilePage>() {
            @Override
            public void onSuccess(SmartLiveProfilePage result) {
                // The reply can arrive after the user has left; touching views of a finishing or
                // destroyed activity is skipped.
                if (isFinishing() || isDestroyed()) return;
                // A null page or null list becomes empty, so findProfile returns null and the user
                // is redirected to the list.
                List<SmartLiveProfile> profiles = result == null || result.list == null
                        ? Collections.emptyList() : result.list;
                SmartLiveProfile found = findProfile(profiles, requestedProfileId);
                if (found == null) {
                    startActivity(new Intent(ImSmartLivePreviewActivity.this, ImSmartLiveProfilesActivity.class));
                    finish();
                    return;
                }
                bindProfile(found);
            }

            @Override
            public void onError(ImException error) {
                if (isFinishing() || isDestroyed()) return;
                // setLoading also hides emptyState, so the empty message must be made visible
                // after this call, not before.
                setLoading(false);
                emptyState.setVisibility(View.VISIBLE);
                emptyState.setText("直播方案加载失败，请返回后重试");
                Toast.makeText(ImSmartLivePreviewActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Linear scan returning the first item whose id matches; a non-positive id never matches.
     */
    private SmartLiveProfile findProfile(List<SmartLiveProfile> profiles, long id) {
        if (id <= 0L) return null;
        for (SmartLiveProfile item : profiles) if (item.id == id) return item;
        return null;
    }

    private void bindProfile(SmartLiveProfile value) {
        profile = value;
        setLoading(false);
        profileName.setText(value.name);
        avatarName.setText(TextUtils.isEmpty(value.avatarName) ? "本地照片数字人" : value.avatarName);
        // For a non-cloned voice only the presence of voiceType is checked; its value is not
        // shown, just a fixed label.
        voiceName.setText(value.usesClonedVoice()
                ? (TextUtils.isEmpty(value.voiceCloneName) ? "我的复刻声音" : value.voiceCloneName)
                : (TextUtils.isEmpty(value.voiceType) ? "未选择声音" : "平台播报音色"));
        String script = value.scriptContent == null ? "" : value.scriptContent.trim();
        // Scripts over 100 characters are cut to their first 100 UTF-16 units plus an ellipsis, so
        // a 250-character script shows 100 characters and "…".
        scriptSummary.setText(script.isEmpty() ? "尚未配置直播话术"
                : (script.length() > 100 ? script.substring(0, 100) + "…" : script));
        editButton.setEnabled(true);
        startButton.setEnabled(true);
        showAvatar(value);
    }

    private void showAvatar(SmartLiveProfile value) {
        // Any player from an earlier bind is released first, so at most one ExoPlayer exists at a
        // time.
        releasePlayer();
        if (!TextUtils.isEmpty(value.avatarPreviewVideoUrl)) {
            avatarImage.setVisibility(View.GONE);
            playerView.setVisibility(View.VISIBLE);
            player = new ExoPlayer.Builder(this).build();
            playerView.setPlayer(player);
            player.addListener(new Player.Listener() {
                @Override
                public void onVideoSizeChanged(VideoSize videoSize) {
                    // Match the stage height to the video's aspect ratio.
                    resizeStageFor(videoSize);
                }
            });
            player.setRepeatMode(Player.REPEAT_MODE_ONE);
            player.setMediaItem(MediaItem.fromUri(value.avatarPreviewVideoUrl));
            player.prepare();
            // Plays only if the activity is already resumed; otherwise the play() in onResume
            // starts it later.
            player.setPlayWhenReady(resumed);
            return;
        }
        playerView.setVisibility(View.GONE);
        avatarImage.setVisibility(View.VISIBLE);
        // Without a preview video the image view is used, falling back to the bundled avatar
        // drawable when no image URL exists.
        String image = value.bestAvatarImageUrl();
        if (!TextUtils.isEmpty(image)) {
            Glide.with(this).load(image).centerCrop().into(avatarImage);
        } else {
            avatarImage.setImageResource(R.drawable.ic_live_avatar);
        }
    }

    private void resizeStageFor(VideoSize videoSize) {
        // Sizes with a zero or negative side are ignored, which also avoids dividing by zero
        // below.
        if (videoSize.width <= 0 || videoSize.height <= 0) return;
        View stage = findViewById(R.id.smartPreviewStage);
        int maxWidth = getResources().getDisplayMetrics().widthPixels - dp(36);
        // Height follows the video's aspect ratio at the available width and is clamped to 260–520
        // dp; at density 2 and 1080 px width, maxWidth is 1008, a 1080×1920 video gives 1792 and
        // is clamped to 1040.
        int idealHeight = Math.round(maxWidth * ((float) videoSize.height / videoSize.width));
        int minHeight = dp(260);
        int maxHeight = dp(520);
        ViewGroup.LayoutParams params = stage.getLayoutParams();
        params.height = Math.max(minHeight, Math.min(maxHeight, idealHeight));
        stage.setLayoutParams(params);
    }

    private int dp(int value) {
        // Converts dp to pixels with the display density, rounding to the nearest pixel.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void editCurrentProfile() {
        if (profile == null) return;
        // The preview finishes after opening setup, so it is not left on the back stack behind the
        // editor.
        startActivity(ImSmartLiveSetupActivity.intent(this, profile.id));
        finish();
    }

    private void setLoading(boolean value) {
        loading.setVisibility(value ? View.VISIBLE : View.GONE);
        // Hides the empty message in both directions; callers that need it show it afterwards.
        emptyState.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Re-arms the Start button after returning from the host screen, enabled only once a
        // profile is bound.
        openingHost = false;
        if (startButton != null) startButton.setEnabled(profile != null);
        if (player != null) player.play();
    }

    @Override
    protected void onPause() {
        // resumed is cleared before pausing so a player built while paused is prepared but does
        // not auto-play.
        resumed = false;
        if (player != null) player.pause();
        super.onPause();
    }

    private void releasePlayer() {
        if (player != null) {
            // The view is detached before release so it no longer refers to a released player.
            playerView.setPlayer(null);
            player.release();
            player = null;
        }
    }

    @Override
    protected void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is reapplied each time the window regains focus.
        if (hasFocus) ImImmersive.hideSystemBars(this);
    }

    @Override public float getSizeInDp() {
        // AutoSize design width in dp, computed as the screen width in pixels divided by the
        // initial density, so layouts scale to the device's own width.
        return AutoSizeConfig.getInstance().getScreenWidth()
                / AutoSizeConfig.getInstance().getInitDensity();
    }

    @Override public boolean isBaseOnWidth() { return true; }
}
