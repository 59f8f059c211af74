/*
 * Wraps a media3 ExoPlayer that plays a URI onto a Surface or SurfaceHolder, or a DASH stream
 * through a DRM session manager, and forwards events to one MPlayerEventListener. The constructor
 * builds the player and starts a once-per-second progress loop on a main-looper Handler.
 * releaseAllResources tears down the loop, player and DRM manager and sets isReleased, after which
 * the control methods do nothing. startPlay and startPlay_holder rebuild the player only when it
 * is released, while startPlayDrm always releases and rebuilds. Every error report passes through
 * notifyError, which drops a repeat of the same message inside a 500 ms window.
 */
package com.ixlavio.qas;

import android.content.Context;
import android.media.MediaDrm;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;

import java.util.UUID;

public class Qas_video_decoder implements Player.Listener {

    private static final String TAG = "Qas_video_decoder";

    /**
     * Bound to the main looper, so progressRunnable and its setProgress calls run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ExoPlayer player;
    private final Context mContext;

    private MPlayerEventListener playListener;

    /**
     * Starts true and is cleared only by initPlayer. It gates every control method and the
     * progress loop, and is set again by releaseAllResources.
     */
    private boolean isReleased = true;

    private DefaultDrmSessionManager drmSessionManager;
    /**
     * prepareAndPlay compares against this to choose between loading new media and restarting the
     * current media. Release clears it, so the next start always loads.
     */
    private String currentUri;

    private Surface currentSurface;
    // 📌 預設值
    private String USER_AGENT = "ExoPlayer-Drm";
    /**
     * Read only by startPlayDrm, so set_drmSchemeUuid must be called before that to take effect.
     */
    private UUID drmSchemeUuid = C.WIDEVINE_UUID;
    // ✅ 簡單防抖用的狀態
    private long lastErrorTime = 0L;
    /**
     * Together with lastErrorTime, remembers the last error actually delivered; suppressed repeats
     * update neither field.
     */
    private String lastErrorMsg = null;

    private static final long ERROR_DEDUP_WINDOW_MS = 500L; // 可自行調整
    private static final long PROGRESS_INTERVAL_MS = 1000L;

    /**
     * setProgress is called only while the player is playing. maxDuration may be C.TIME_UNSET
     * before the duration is known.
     */
    public interface MPlayerEventListener {
        void onPrepared();

        void onCompletion();

        void onPlayerError(String error);

        void onVideoSizeChanged(int width, int height);

        void setProgress(long currentPosition, long maxDuration);
    }


    public Qas_video_decoder(Context context) {
        this.mContext = context;
        initPlayer();
        startProgressTimer();
    }


    /**
     * Returns null when the MediaDrm cannot be created or queried. The instance is released in
     * finally on both paths.
     */
    private String getWidevineSecurityLevel() {
        MediaDrm drm = null;
        try {
            drm = new MediaDrm(C.WIDEVINE_UUID);
            return drm.getPropertyString("securityLevel");
        } catch (Exception e) {
            Log.e(TAG, "查詢 Widevine securityLevel 失敗", e);
            return null;
        } finally {
            if (drm != null) {
                drm.release();
            }
        }
    }

    /**
     * Any existing player is released first, so re-initialising never leaves a second ExoPlayer
     * alive.
     */
    private void initPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        player = new ExoPlayer.Builder(mContext).build();
        player.addListener(this);

        player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);

        isReleased = false;
        Log.d(TAG, "Player initialized");
    }

    /**
     * A null or empty URI is reported through the debounced error path as "Invalid URI".
     */
    private boolean isValidUri(String uri) {
        if (uri == null || uri.isEmpty()) {
            notifyError("Invalid URI");
            return false;
        }
        return true;
    }

    private void notifyCompletion() {
        if (playListener != null) {
            playListener.onCompletion();
        }
    }

    /**
     * Example: "Invalid URI" is delivered at t=1000 ms. A repeat at 1300 is dropped because 300 <
     * 500. Another at 1600 is delivered, because the gap is measured from 1000 and 600 ≥ 500. A
     * null error is never dropped.
     */
    private void notifyError(String error) {
        long now = System.currentTimeMillis();

        // 在同一錯誤字串且時間窗內，視為重複錯誤，不再回傳到外层
        if (error != null && error.equals(lastErrorMsg) && (now - lastErrorTime) < ERROR_DEDUP_WINDOW_MS) {
            Log.d(TAG, "Duplicate error suppressed: " + error);
            return;
        }

        lastErrorMsg = error;
        lastErrorTime = now;

        if (playListener != null) {
            playListener.onPlayerError(error);
        }
    }

    /**
     * Stopping and clearing first makes sure the previous item is not left in the playlist. Any
     * exception surfaces as "Failed to play: " plus its message.
     */
    private void playMedia(String uri) {
        try {
            player.stop();
            player.clearMediaItems();

            MediaItem mediaItem = MediaItem.fromUri(uri);
            player.setMediaItem(mediaItem);
            player.prepare();
            player.setPlayWhenReady(true);

        } catch (Exception e) {
            Log.e(TAG, "Error playing media: " + uri, e);
            notifyError("Failed to play: " + e.getMessage());
        }
    }

    /**
     * The player must exist before setSurface runs, because both surface lambdas dereference
     * player. With a repeated URI, playback seeks to 0 and resumes without reloading. An invalid
     * URI returns after the player is prepared and leaves currentUri unchanged.
     */
    private void prepareAndPlay(String uri, Runnable setSurface) {
        preparePlayerIfNeeded(); // 初始化 Player
        if (!isValidUri(uri)) return;

        boolean isNewUri = !uri.equals(currentUri);
        currentUri = uri;

        setSurface.run();  // 設定 Surface

        if (isNewUri) {
            playMedia(uri);
        } else {
            player.seekTo(0);
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Rebuilding also restarts the progress loop, because releaseAllResources stopped it.
     */
    private void preparePlayerIfNeeded() {
        if (player == null || isReleased) {
            initPlayer();
            startProgressTimer();
        }
    }

    /**
     * The timer is stopped first so progressRunnable cannot poll the player during teardown. The
     * surface is detached before release, and the DRM manager is released after the player that
     * used it. Exceptions are only logged.
     */
    private void releaseAllResources() {
        try {
            stopProgressTimer();

            if (player != null) {
                // 先停止與清理
                player.setPlayWhenReady(false);
                player.stop();
                player.clearMediaItems();
                player.clearVideoSurface();
                player.release();
                player = null;
            }

            if (drmSessionManager != null) {
                drmSessionManager.release();
                drmSessionManager = null;
            }

            currentSurface = null;
            currentUri = null;
            isReleased = true;

            Log.d(TAG, "All resources released");
        } catch (Exception e) {
            Log.e(TAG, "Error releasing resources", e);
        }
    }

    /**
     * Removing before posting keeps a single chain of progressRunnable queued, so repeated calls
     * do not multiply the reporting rate.
     */
    private void startProgressTimer() {
        handler.removeCallbacks(progressRunnable);
        handler.post(progressRunnable);
    }

    private void stopProgressTimer() {
        handler.removeCallbacks(progressRunnable);
    }

    /**
     * Reschedules itself every 1000 ms while a live player exists and stops rescheduling once it
     * is released or null. A 5 s stretch of playback yields about five setProgress calls, and
     * paused time yields none.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (player != null && !isReleased) {
                if (player.isPlaying() && playListener != null) {
                    long current = player.getCurrentPosition();
                    long duration = player.getDuration();
                    playListener.setProgress(current, duration);
                }
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    /**
     * Only logs the Widevine level, vendor and version. Failures of vendor and version are caught
     * separately, so one missing property does not hide the others.
     */
    public void checkDrmStatus() {
        MediaDrm drm = null;
        try {
            drm = new MediaDrm(C.WIDEVINE_UUID);
            String level = drm.getPropertyString("securityLevel");

            Log.d(TAG, "==========================================");
            Log.d(TAG, "裝置 DRM 安全等級: " + level);

            try {
                String vendor = drm.getPropertyString("vendor");
                Log.d(TAG, "DRM Vendor: " + vendor);
            } catch (Exception e) {
                Log.w(TAG, "無法查詢 vendor");
            }

            try {
                String version = drm.getPropertyString("version");
                Log.d(TAG, "DRM Version: " + version);
            } catch (Exception e) {
                Log.w(TAG, "無法查詢 version");
            }

            // Matching is case-insensitive, and a level other than L1, L2 or L3 logs no
            // explanation line.
            if ("L1".equalsIgnoreCase(level)) {
                Log.d(TAG, "L1：硬體保護，App 無法讀取像素");
            } else if ("L2".equalsIgnoreCase(level)) {
                Log.d(TAG, "L2：硬體保護，App 層無 API 可授權讀取像素");
            } else if ("L3".equalsIgnoreCase(level)) {
                Log.d(TAG, "L3：軟體解密，若 license 允許則可讀取像素");
            }

            Log.d(TAG, "==========================================");
        } catch (Exception e) {
            Log.e(TAG, "檢查 DRM 狀態失敗", e);
        } finally {
            if (drm != null) {
                drm.release();
            }
        }
    }
    // === 控制 API ===

    public void setPlaybackSpeed(float speed) {
        if (player != null && !isReleased) {
            PlaybackParameters playbackParameters = new PlaybackParameters(speed);
            player.setPlaybackParameters(playbackParameters);
        }
    }

    public void setLooping(boolean loop) {
        if (player != null && !isReleased) {
            // REPEAT_MODE_ONE repeats only the current item.
            player.setRepeatMode(loop ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        }
    }

    public void pause() {
        if (player != null && !isReleased) {
            player.pause();
        }
    }

    public void resume() {
        if (player != null && !isReleased) {
            player.play();
        }
    }

    public void seekTo(long positionMs) {
        if (player != null && !isReleased) {
            player.seekTo(positionMs);
        }
    }

    public boolean isPlaying() {
        return player != null && !isReleased && player.isPlaying();
    }

    /**
     * Not gated by isReleased, but after release player is null and this returns 0. Before the
     * duration is known, the player's C.TIME_UNSET is passed through.
     */
    public long getDuration() {
        return player != null ? player.getDuration() : 0;
    }

    public long getCurrentPos() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    /**
     * The instance stays usable after release, because the start methods rebuild the player.
     */
    public void release() {
        Log.d(TAG, "release called");
        releaseAllResources();
    }

    public void setMyPlayerEventListener(MPlayerEventListener listener) {
        this.playListener = listener;
    }

    // === 播放控制 ===

    public void startPlay_holder(String uri, SurfaceHolder holder) {
        // Unlike startPlay, the holder is not kept in currentSurface.
        prepareAndPlay(uri, () -> player.setVideoSurfaceHolder(holder));
    }

    public void startPlay(String uri, Surface surface) {
        prepareAndPlay(uri, () -> {
            currentSurface = surface;
            player.setVideoSurface(surface);
        });
    }

    /**
     * Always discards the previous player and DRM session, even for the same URI. One HTTP factory
     * serves both the license requests and the DASH segments, so USER_AGENT applies to both. The
     * drmMessage header is added only when non-empty, and the provider hands this single
     * multi-session manager to every item.
     */
    public void startPlayDrm(
            String uri,
            String licenseServerUrl,
            String drmMessage,
            Surface surface
    ) {
        // 確保舊資源已釋放
        releaseAllResources();

        try {
            Log.d(TAG, "startPlayDrm: creating new player");
            // 初始化新播放器與定時器
            initPlayer();
            startProgressTimer();

            // Recording the URI means a later startPlay with the same URI takes the seek-to-0
            // branch on this DASH source instead of loading it again.
            currentUri = uri;
            currentSurface = surface;

            // 🔧 改用實例欄位（手動覆蓋就能生效）
            DefaultHttpDataSource.Factory factory =
                    new DefaultHttpDataSource.Factory()
                            .setUserAgent(USER_AGENT);

            HttpMediaDrmCallback callback =
                    new HttpMediaDrmCallback(licenseServerUrl, factory);

            if (drmMessage != null && !drmMessage.isEmpty()) {
                callback.setKeyRequestProperty("X-AxDRM-Message", drmMessage);
            }

            // 🔧 drmSchemeUuid 決定 Widevine/PlayReady
            drmSessionManager = new DefaultDrmSessionManager.Builder()
                    .setMultiSession(true)
                    .setUuidAndExoMediaDrmProvider(drmSchemeUuid, FrameworkMediaDrm.DEFAULT_PROVIDER)
                    .build(callback);

            MediaItem mediaItem = MediaItem.fromUri(uri);
            DashMediaSource mediaSource = new DashMediaSource.Factory(factory)
                    .setDrmSessionManagerProvider(item -> drmSessionManager)
                    .createMediaSource(mediaItem);

            player.setVideoSurface(surface);
            player.setMediaSource(mediaSource);
            player.prepare();
            player.play();

            Log.d(TAG, "DRM playback started");
        } catch (Exception e) {
            Log.e(TAG, "Error starting DRM playback", e);
            notifyError("Failed to start DRM playback: " + e.getMessage());
            // 建立失敗時確保有新播放器容器
            if (player == null || isReleased) {
                try {
                    initPlayer();
                    startProgressTimer();
                } catch (Exception ignore) {
                    Log.e(TAG, "Re-init player failed after DRM error", ignore);
                }
            }
        }
    }

    public Format getVideoFormat() {
        return player != null ? player.getVideoFormat() : null;
    }

    // === 播放器事件監聽 ===

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // STATE_READY is reached again after buffering or seeking, so onPrepared can fire more
        // than once per item.
        if (playbackState == Player.STATE_READY) {
            Log.d(TAG, "Player ready");
            if (playListener != null) playListener.onPrepared();
        } else if (playbackState == Player.STATE_ENDED) {
            Log.d(TAG, "Playback ended");
            notifyCompletion();
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Log.e(TAG, "Player error: " + (error != null ? error.getMessage() : "null"));
        // The forwarded text is the message, a space and the cause's string form, which reads
        // "null" when there is no cause. Errors with a null message are only logged.
        if (error != null && error.getMessage() != null) {
            notifyError(error.getMessage() + " " + error.getCause());
        }
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        // Forwards the decoded width and height in pixels.
        Log.d(TAG, "Video size changed: " + videoSize.width + "x" + videoSize.height);
        if (playListener != null) {
            playListener.onVideoSizeChanged(videoSize.width, videoSize.height);
        }
    }

    // === User Agent 覆蓋 ===
    public void set_user_agent(String USER_AGENT) {
        // Affects only the next startPlayDrm, because the factory is built there.
        this.USER_AGENT = USER_AGENT;
    }

    //set_drmSchemeUuid(WIDEVINE_UUID or PlayReady_UUID)
    public void set_drmSchemeUuid(UUID drmSchemeUuid) {
        // A running DRM session keeps its scheme until startPlayDrm rebuilds it.
        this.drmSchemeUuid = drmSchemeUuid;
    }

    // 單一查詢就好
    public boolean isDeviceWidevineL3() {
        // Returns false when the level is L1 or L2 and also when the query fails, because a null
        // level never equals "L3".
        return "L3".equalsIgnoreCase(getWidevineSecurityLevel());
    }
}
