/*
 * Shows call or preview video on an ASPlaybackView that can render in 2D or 3D. Three sources can
 * feed the view's input Surface: a WebRTC VideoTrack through a WebRtcSurfaceRenderer, a local file
 * through ExoPlayer, or a StreamBase realtime preview. 3D is only active while the
 * SharedPreferences calibration flag for the current orientation is set, and set3d updates the
 * view, the mode buttons, eye tracking and the ModeListener together. Eye positions come either
 * from a HostEyeTracker fed by the media delegate's camera or from a standalone Eyetracking, and
 * reach the view only while the stage is visible and in 3D. The host drives onHostPause,
 * onHostResume and release, and after release most entry points return early.
 */
package com.e3d.e3dplayer.im;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.device.YeJingGuangShanUtils;
import com.e3d.e3dplayer.utils.ScreenUtils;
import com.bellemex.im.media.WebRtcMediaDelegate;
import com.bellemex.im.ui.media.ImMainStageRenderer;
import com.pelvevik.base.utitls.SPUtils;
import com.pedro.library.base.StreamBase;
import com.ixlavio.qas.ASConstants;
import com.ixlavio.qas.ASDetectionListener;
import com.ixlavio.qas.ASPlaybackView;
import com.ixlavio.qas.FaceDetectorBase;

import java.io.File;

import org.webrtc.VideoTrack;

import telviro.Eyetracking;

/**
 * Implements the stage contract as well as the playback view's surface callback and the face
 * detector's eye, offset and detection callbacks, so all of them arrive at this one object.
 */
public final class Im3DMainStageRenderer implements ImMainStageRenderer,
        ASPlaybackView.IOnSurfaceReadyCallback,
        FaceDetectorBase.EyetrackingListener,
        FaceDetectorBase.ViewOffsetListener,
        ASDetectionListener {
    /**
     * Receives the effective mode after every set3d call. This can be false even when 3D was
     * requested, because calibration for the current orientation may be missing.
     */
    public interface ModeListener {
        void onModeChanged(boolean enabled3d);
    }

    private static final String TAG = "Im3DMainStage";

    private final Context context;
    /**
     * When true, eye tracking is fed from the media delegate's camera through HostEyeTracker. When
     * false, a standalone Eyetracking opens the camera itself, and only if CAMERA permission is
     * granted.
     */
    private final boolean cameraOwnedByMedia;
    private final FrameLayout root;
    private final ASPlaybackView playbackView;
    private final View avatarGestureLayer;
    /**
     * Attached to the playback view. It is enabled only while the stage is visible and in 3D, and
     * syncEyeCalibration passes it distortion coefficients.
     */
    private final HostEyeBridge eyeBridge = new HostEyeBridge();
    /**
     * Main-thread handler used for PixelCopy results and the delayed cover fade; release drops
     * everything queued on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LinearLayout controls;
    private final TextView mode2d;
    private final TextView mode3d;
    private ModeListener modeListener;
    private WebRtcMediaDelegate media;
    private WebRtcSurfaceRenderer surfaceRenderer;
    private VideoTrack track;
    private boolean mirror;
    /**
     * Input surface handed over by the playback view, which every video source renders into.
     * onHostPause clears it, so no source attaches until onSurfaceReady supplies a surface again.
     */
    private Surface readySurface;
    /**
     * Declared volatile so callbacks arriving on other threads read the latest value.
     */
    private volatile boolean visible;
    private volatile boolean released;
    private volatile boolean hostPaused;
    /**
     * Together with realtimePreviewStream, records which stream is previewing on which surface, so
     * repeated attach calls can skip a needless restart.
     */
    private Surface realtimePreviewSurface;
    private StreamBase realtimeStream;
    private StreamBase realtimePreviewStream;
    private ExoPlayer localPlayer;
    private Surface localPlayerSurface;
    /**
     * Desired play state, kept even when no player exists so that a newly built player starts in
     * this state.
     */
    private boolean localVideoPlaying = true;
    private Uri localVideo;
    /**
     * Defaults that attachRealtimeStream replaces with the stream's size, clamped to at least 2
     * pixels per side.
     */
    private int realtimeWidth = 720;
    private int realtimeHeight = 1280;
    /**
     * Starts at 0, the undefined Configuration orientation, so the first layout with a real
     * orientation runs applyOrientation again.
     */
    private int lastOrientation;
    private HostEyeTracker hostEyeTracker;
    private Eyetracking standaloneEye;
    /**
     * Separate Eyetracking that is never started; it is only used to read distortion coefficients
     * when the media owns the camera.
     */
    private Eyetracking calibrationReader;
    /**
     * Effective mode. prefer3d holds the user's wish, which applyOrientation re-applies once
     * calibration exists, for example after rotating to a calibrated orientation.
     */
    private volatile boolean is3d;
    private boolean prefer3d = true;
    /**
     * Last state sent to YeJingGuangShanUtils.control, so that call is made only when the state
     * changes.
     */
    private boolean gratingEnabled;
    private boolean sbsSource;
    private AvatarGestureListener avatarGestureListener;
    /**
     * X of the last processed touch, so each MOVE reports the change since the previous event
     * rather than since the down.
     */
    private float avatarTouchX;

    /**
     * Builds the view stack in z-order: the playback view, then the transparent gesture layer,
     * with a transition cover added later on top. The controls are not added to root; the host
     * places them through controlsView.
     */
    public Im3DMainStageRenderer(Context context, boolean cameraOwnedByMedia) {
        this.context = context;
        this.cameraOwnedByMedia = cameraOwnedByMedia;

        root = new FrameLayout(context);
        root.setBackgroundColor(android.graphics.Color.BLACK);

        playbackView = new ASPlaybackView(context);
        root.addView(playbackView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        avatarGestureLayer = new View(context);
        avatarGestureLayer.setBackgroundColor(Color.TRANSPARENT);
        avatarGestureLayer.setVisibility(View.GONE);
        avatarGestureLayer.setOnTouchListener(this::handleAvatarTouch);
        root.addView(avatarGestureLayer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        controls = new LinearLayout(context);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        controls.setGravity(Gravity.CENTER);
        controls.setPadding(dp(4), dp(4), dp(4), dp(4));
        controls.setBackground(pill(0xb31a2333, 18));
        controls.setElevation(dp(5));

        mode2d = modeButton("2D");
        mode3d = modeButton("裸眼 3D");
        controls.addView(mode2d, new LinearLayout.LayoutParams(dp(42), dp(30)));
        LinearLayout.LayoutParams mode3dParams =
                new LinearLayout.LayoutParams(dp(72), dp(30));
        mode3dParams.leftMargin = dp(3);
        controls.addView(mode3d, mode3dParams);
        mode2d.setOnClickListener(v -> requestDisplayMode(false, true));
        mode3d.setOnClickListener(v -> requestDisplayMode(true, true));

        // Must come before initPlayback, because initPlayback reaches eyeBridge.setCalibration
        // through applyOrientation and eyeBridge.setEnabled through set3d.
        eyeBridge.attach(playbackView);
        initPlayback();

        // Layout changes fire often, so only a real orientation change does any work. The work is
        // posted so it runs after the current layout pass.
        root.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) -> {
            int orientation = context.getResources().getConfiguration().orientation;
            if (orientation != lastOrientation) {
                lastOrientation = orientation;
                root.post(this::applyOrientation);
            }
        });
    }

    @Override
    public View view() {
        return root;
    }

    @Override
    public View controlsView() {
        return controls;
    }

    public void setModeListener(ModeListener listener) {
        modeListener = listener;
    }

    public void setAvatarGestureListener(AvatarGestureListener listener) {
        avatarGestureListener = listener;
        // With no listener the layer is GONE and takes no touches, so the playback view underneath
        // receives them.
        avatarGestureLayer.setVisibility(listener == null ? View.GONE : View.VISIBLE);
        avatarGestureLayer.setClickable(listener != null);
    }

    public interface AvatarGestureListener {
        void onYawDelta(float degrees);
    }

    /**
     * Lets the host send events from its own views through the same yaw handling; returns false
     * when no listener is set.
     */
    public boolean dispatchAvatarTouch(MotionEvent event) {
        return handleAvatarTouch(avatarGestureLayer, event);
    }

    /**
     * Converts horizontal drags into yaw deltas. For example, a 120 px move on a 1080 px wide view
     * gives 120 * 90 / 1080 = 10 degrees. The start point advances on every MOVE, so deltas under
     * 0.05 degrees are dropped rather than added up.
     */
    private boolean handleAvatarTouch(View view, MotionEvent event) {
        AvatarGestureListener listener = avatarGestureListener;
        if (listener == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                avatarTouchX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                // A drag across the full view width turns the avatar by 90 degrees.
                float x = event.getX();
                // Clamped to 1 so a view that has not been laid out yet does not divide by zero.
                float width = Math.max(1f, playbackView.getWidth());
                float degrees = (x - avatarTouchX) * 90f / width;
                avatarTouchX = x;
                if (Math.abs(degrees) >= 0.05f) {
                    listener.onYawDelta(degrees);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return false;
        }
    }

    /**
     * Records the preference without persisting it or showing a toast. The effective mode still
     * falls back to 2D when the device is uncalibrated.
     */
    public void setDisplay3d(boolean enabled) {
        prefer3d = enabled;
        set3d(enabled, false);
    }

    public boolean isDisplay3d() {
        return is3d;
    }

    /**
     * Only resumes the view. Video sources restart from onSurfaceReady, because onHostPause
     * cleared readySurface.
     */
    public void onHostResume() {
        if (released) {
            return;
        }
        hostPaused = false;
        try {
            playbackView.onResume();
            Log.i(TAG, "QAS stage resumed");
        } catch (Throwable e) {
            Log.w(TAG, "Unable to resume QAS stage", e);
        }
    }

    /**
     * The local player is paused and detached but kept, so it can be re-targeted later.
     * realtimeStream is kept while its preview stops, so attachRealtimePreviewIfReady can restart
     * it on the next surface.
     */
    public void onHostPause() {
        if (released) {
            return;
        }
        hostPaused = true;

        ExoPlayer player = localPlayer;
        if (player != null) {
            player.pause();
            player.clearVideoSurface();
            localPlayerSurface = null;
        }

        StreamBase stream = realtimePreviewStream;
        realtimePreviewStream = null;
        realtimePreviewSurface = null;
        if (stream != null && stream.isOnPreview()) {
            try {
                stream.stopPreview();
            } catch (Throwable e) {
                Log.w(TAG, "Unable to pause local realtime preview", e);
            }
        }

        readySurface = null;
        try {
            playbackView.onPause();
            Log.i(TAG, "QAS stage paused");
        } catch (Throwable e) {
            Log.w(TAG, "Unable to pause QAS stage", e);
        }
    }

    public void toggleDisplayModeAnimated() {
        requestDisplayMode(!is3d, true);
    }

    /**
     * Covers the stage with a PixelCopy snapshot, switches mode underneath it, then fades the
     * cover out after 420 ms plus a 100 ms fade. It switches immediately, without a cover, when 3D
     * is requested on an uncalibrated device, the view has no size, the bitmap cannot be
     * allocated, or the copy fails or throws.
     */
    private void requestDisplayMode(boolean targetIs3d, boolean persist) {
        if (released || modeTransitioning || targetIs3d == is3d) {
            return;
        }
        if (targetIs3d && !isCalibrated()) {
            set3d(true, persist);
            return;
        }
        if (playbackView.getWidth() <= 0 || playbackView.getHeight() <= 0) {
            set3d(targetIs3d, persist);
            return;
        }
        Bitmap frame;
        try {
            frame = Bitmap.createBitmap(playbackView.getWidth(),
                    playbackView.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (Throwable e) {
            set3d(targetIs3d, persist);
            return;
        }
        // Set before the request so a second tap while the copy is pending is ignored. Every
        // failure path below resets it.
        modeTransitioning = true;
        try {
            PixelCopy.request(playbackView, frame, result -> {
                // If release ran while the copy was pending, the cover never took ownership of
                // this bitmap, so it is recycled here.
                if (released) {
                    frame.recycle();
                    modeTransitioning = false;
                    return;
                }
                if (result != PixelCopy.SUCCESS) {
                    frame.recycle();
                    modeTransitioning = false;
                    set3d(targetIs3d, persist);
                    return;
                }
                // The cover is shown before set3d, so the mode change happens behind the still
                // frame.
                showModeTransitionFrame(frame);
                set3d(targetIs3d, persist);
                main.postDelayed(this::hideModeTransitionFrame, 420);
            }, main);
        } catch (Throwable e) {
            frame.recycle();
            modeTransitioning = false;
            set3d(targetIs3d, persist);
        }
    }

    /**
     * Takes ownership of the bitmap after removing any earlier cover. It is added last so it draws
     * above the gesture layer, and it is not clickable, so touches fall through to the views
     * beneath.
     */
    private void showModeTransitionFrame(Bitmap frame) {
        hideModeTransitionFrameNow();
        modeTransitionBitmap = frame;
        ImageView cover = new ImageView(context);
        cover.setScaleType(ImageView.ScaleType.FIT_XY);
        cover.setImageBitmap(frame);
        cover.setClickable(false);
        cover.setFocusable(false);
        modeTransitionCover = cover;
        root.addView(cover, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Clears modeTransitioning only when the fade ends, so a new mode request cannot start
     * mid-fade. With no cover present it only clears the flag.
     */
    private void hideModeTransitionFrame() {
        ImageView cover = modeTransitionCover;
        if (cover == null) {
            modeTransitioning = false;
            return;
        }
        cover.animate().cancel();
        cover.animate()
                .alpha(0f)
                .setDuration(100)
                .withEndAction(() -> {
                    hideModeTransitionFrameNow();
                    modeTransitioning = false;
                })
                .start();
    }

    /**
     * Idempotent. The ImageView lets go of the bitmap before it is recycled, so a recycled bitmap
     * is never drawn.
     */
    private void hideModeTransitionFrameNow() {
        ImageView cover = modeTransitionCover;
        modeTransitionCover = null;
        if (cover != null) {
            cover.animate().cancel();
            cover.setImageDrawable(null);
            root.removeView(cover);
        }
        Bitmap frame = modeTransitionBitmap;
        modeTransitionBitmap = null;
        if (frame != null && !frame.isRecycled()) {
            frame.recycle();
        }
    }

    @Override
    public void setSourceFormat(String formatCode) {
        // Any other code, including null, selects the _2dz format, because equalsIgnoreCase on the
        // literal returns false for null.
        sbsSource = "sbs".equalsIgnoreCase(formatCode);
        playbackView.setInputFormat(sbsSource
                ? ASConstants.InputFormat.SBS : ASConstants.InputFormat._2dz);
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
        // Grating follows visibility alone, while eye tracking also needs 3D; updateEyeTracking
        // applies both.
        ImMainStageRenderer.super.setVisible(visible);
        updateEyeTracking();
    }

    private boolean modeTransitioning;
    private ImageView modeTransitionCover;
    private Bitmap modeTransitionBitmap;

    /**
     * Configures the view, loads its parameters for both orientations and applies the current one.
     * applyOrientation already calls set3d with the default prefer3d, and the saved preference is
     * applied afterwards.
     */
    private void initPlayback() {
        playbackView.useFaceDetection(false);
        playbackView.setASPlaybackListener(this);
        playbackView.set_update_texture_ratio(false);
        playbackView.setEnhanced3DMode(true);
        playbackView.setInputFormat(ASConstants.InputFormat._2dz);
        try {
            // A missing or wrongly typed stored value throws on the cast and leaves the view's
            // default zero plane.
            playbackView.set_zero_plane((int) SPUtils.get(AppE3D.getInstance(), "zero_plane", 0));
        } catch (Exception ignored) {
        }
        playbackView.reloadParamsFromPref();
        playbackView.reloadParamsFromPref_port();
        applyOrientation();
        boolean wanted3d = true;
        try {
            wanted3d = (boolean) SPUtils.get(context, "is3DMode", true);
        } catch (Exception ignored) {
        }
        prefer3d = wanted3d;
        // prefer3d keeps the saved wish even when uncalibrated, so 3D turns on later once
        // applyOrientation finds calibration.
        set3d(wanted3d && isCalibrated(), false);
    }

    @Override
    public void onMediaReady(WebRtcMediaDelegate media) {
        if (released) {
            return;
        }
        this.media = media;
        if (cameraOwnedByMedia) {
            WebRtcMediaDelegate.useDualStreamCamera = true;
        }
        updateEyeTracking();
        createSurfaceRendererIfReady();
    }

    /**
     * Switching to a file drops any realtime stream. The same path keeps the existing player,
     * while a different path releases it so a new one is built on the UI thread.
     */
    public void playLocalVideo(String path) {
        if (released) {
            return;
        }
        detachRealtimeStream();
        Uri video = Uri.fromFile(new File(path));
        if (!video.equals(localVideo)) {
            stopLocalVideo();
        }
        localVideo = video;
        root.post(this::createLocalPlayerIfReady);
    }

    /**
     * All work runs on the UI thread. A different stream replaces the old one and stops its
     * preview, local video is stopped, and sizes are clamped, so 0x0 becomes 2x2.
     */
    public void attachRealtimeStream(StreamBase stream, int width, int height) {
        if (released) {
            return;
        }
        root.post(() -> {
            if (released) {
                return;
            }
            if (realtimeStream != stream) {
                detachRealtimeStream();
            }
            stopLocalVideo();
            localVideo = null;
            realtimeStream = stream;
            realtimeWidth = Math.max(2, width);
            realtimeHeight = Math.max(2, height);
            playbackView.set_video_width_height(realtimeWidth, realtimeHeight, true);
            Log.i(TAG, "Realtime stream attached, size=" + realtimeWidth + "x"
                    + realtimeHeight + ", surfaceReady="
                    + (readySurface != null && readySurface.isValid()));
            attachRealtimePreviewIfReady();
        });
    }

    /**
     * Fields are cleared before stopPreview, so the renderer counts as detached even if stopping
     * throws.
     */
    public void detachRealtimeStream() {
        StreamBase stream = realtimeStream;
        realtimeStream = null;
        realtimePreviewStream = null;
        realtimePreviewSurface = null;
        if (stream != null && stream.isOnPreview()) {
            try {
                stream.stopPreview();
            } catch (Throwable e) {
                Log.w(TAG, "Unable to detach realtime preview", e);
            }
        }
    }

    /**
     * The flag is stored at once and applied on the UI thread. While the host is paused the player
     * stays paused, and createLocalPlayerIfReady applies the flag later.
     */
    public void setLocalVideoPlaying(boolean playing) {
        localVideoPlaying = playing;
        root.post(() -> {
            ExoPlayer player = localPlayer;
            if (released || player == null) {
                return;
            }
            if (playing && !hostPaused) {
                player.play();
            } else {
                player.pause();
            }
        });
    }

    /**
     * localVideo is kept, so a later createLocalPlayerIfReady builds a fresh player for the same
     * file; restartLocalVideo relies on this.
     */
    public void stopLocalVideo() {
        ExoPlayer player = localPlayer;
        if (player != null) {
            player.clearVideoSurface();
            player.release();
            localPlayer = null;
        }
    }

    public void restartLocalVideo(String path) {
        stopLocalVideo();
        playLocalVideo(path);
    }

    @Override
    public void render(VideoTrack videoTrack, boolean mirrorFront) {
        if (released) {
            return;
        }
        track = videoTrack;
        mirror = mirrorFront;
        if (surfaceRenderer != null) {
            surfaceRenderer.setMirror(mirrorFront);
            surfaceRenderer.attach(videoTrack);
        }
    }

    @Override
    public void clear() {
        track = null;
        if (surfaceRenderer != null) {
            surfaceRenderer.detach();
            surfaceRenderer.clearImage();
        }
    }

    @Override
    public void onSurfaceReady(Surface surface) {
        if (released) {
            return;
        }
        readySurface = surface;
        Log.i(TAG, "QAS input surface ready, valid=" + surface.isValid());
        root.post(() -> {
            createSurfaceRendererIfReady();
            if (realtimeStream != null) {
                attachRealtimePreviewIfReady();
            } else {
                createLocalPlayerIfReady();
            }
        });
    }

    /**
     * Does nothing until a stream and a valid surface exist and the host is not paused, and skips
     * work if this stream is already previewing on this surface. A failed start clears the
     * recorded pair, so the next call retries.
     */
    private void attachRealtimePreviewIfReady() {
        StreamBase stream = realtimeStream;
        Surface surface = readySurface;
        if (released || hostPaused || stream == null || surface == null || !surface.isValid()) {
            Log.i(TAG, "Realtime preview waiting: released=" + released
                    + ", stream=" + (stream != null)
                    + ", surface=" + (surface != null && surface.isValid()));
            return;
        }
        if (realtimePreviewStream == stream && realtimePreviewSurface == surface
                && stream.isOnPreview()) {
            return;
        }
        try {
            if (stream.isOnPreview()) {
                stream.stopPreview();
            }
            // The view's input size is set before the preview starts, so the first frames are laid
            // out at the stream's dimensions.
            playbackView.set_video_width_height(realtimeWidth, realtimeHeight, true);
            stream.startPreview(surface, realtimeWidth, realtimeHeight);
            realtimePreviewStream = stream;
            realtimePreviewSurface = surface;
            Log.i(TAG, "Realtime preview started on QAS surface, input="
                    + realtimeWidth + "x" + realtimeHeight);
        } catch (Throwable e) {
            realtimePreviewStream = null;
            realtimePreviewSurface = null;
            Log.e(TAG, "Unable to attach realtime avatar", e);
        }
    }

    /**
     * An existing player is re-targeted to a changed surface, syncs its known size, is re-prepared
     * after an error or in the idle state, and gets the desired play state. Otherwise a new player
     * is built.
     */
    private void createLocalPlayerIfReady() {
        if (released || hostPaused || localVideo == null
                || readySurface == null || !readySurface.isValid()) {
            return;
        }
        ExoPlayer existing = localPlayer;
        if (existing != null) {
            if (localPlayerSurface != readySurface) {
                localPlayerSurface = readySurface;
                existing.setVideoSurface(readySurface);
                Log.i(TAG, "QAS surface changed; local player re-targeted");
            }
            VideoSize size = existing.getVideoSize();
            if (size.width > 0 && size.height > 0) {
                playbackView.set_video_width_height(size.width, size.height, true);
            }
            if (existing.getPlayerError() != null
                    || existing.getPlaybackState() == Player.STATE_IDLE) {
                existing.prepare();
            }
            if (localVideoPlaying) {
                existing.play();
            } else {
                existing.pause();
            }
            return;
        }
        // Loops forever and is muted. Size changes reported by the player are posted to the UI
        // thread before reaching the view.
        ExoPlayer player = new ExoPlayer.Builder(context).build();
        player.addListener(new Player.Listener() {
            @Override
            public void onVideoSizeChanged(VideoSize s) {
                int width = s.width;
                int height = s.height;
                if (released || width <= 0 || height <= 0) {
                    return;
                }
                root.post(() -> {
                    if (!released) {
                        playbackView.set_video_width_height(width, height, true);
                    }
                });
            }
        });
        player.setRepeatMode(Player.REPEAT_MODE_ALL);
        player.setVolume(0f);
        player.setVideoSurface(readySurface);
        localPlayerSurface = readySurface;
        player.setMediaItem(MediaItem.fromUri(localVideo));
        player.prepare();
        if (localVideoPlaying) {
            player.play();
        } else {
            player.pause();
        }
        localPlayer = player;
    }

    /**
     * Runs from both onMediaReady and every onSurfaceReady, and rebuilds the renderer each time.
     * The old one is released first, then the stored mirror and track are restored. Frame sizes
     * use the two-argument set_video_width_height.
     */
    private void createSurfaceRendererIfReady() {
        if (released) {
            return;
        }
        if (media == null || readySurface == null || !readySurface.isValid()) {
            return;
        }
        if (surfaceRenderer != null) {
            surfaceRenderer.release();
        }
        surfaceRenderer = new WebRtcSurfaceRenderer(media.eglContext(), readySurface);
        surfaceRenderer.setMirror(mirror);
        surfaceRenderer.setFrameSizeListener((width, height) -> root.post(() -> {
            if (!released) {
                playbackView.set_video_width_height(width, height);
            }
        }));
        if (track != null) {
            surfaceRenderer.attach(track);
        }
    }

    /**
     * Persists the requested value, not the effective one. For example, enabled=true with
     * persist=true on an uncalibrated device sets prefer3d to true and is3d to false, shows the
     * toast, saves true under is3DMode, and the listener receives false.
     */
    private void set3d(boolean enabled, boolean persist) {
        if (persist) {
            prefer3d = enabled;
        }
        boolean activeWant3d = enabled;
        if (enabled && !isCalibrated()) {
            activeWant3d = false;
            if (persist) {
                Toast.makeText(context, "设备尚未完成当前方向校准，暂时使用 2D", Toast.LENGTH_SHORT).show();
            }
        }
        is3d = activeWant3d;
        playbackView.set3DMode(activeWant3d);
        // The active button gets opaque white text and a colored pill; the inactive one gets white
        // text with 0xb3 alpha and a transparent background.
        mode2d.setTextColor(activeWant3d ? 0xb3ffffff : 0xffffffff);
        mode3d.setTextColor(activeWant3d ? 0xffffffff : 0xb3ffffff);
        mode2d.setBackground(activeWant3d ? transparent() : pill(0xff2f80ed, 14));
        mode3d.setBackground(activeWant3d ? pill(0xff12c6e8, 14) : transparent());
        updateEyeTracking();
        if (persist) {
            try {
                SPUtils.put(context, "is3DMode", enabled);
            } catch (Exception ignored) {
            }
        }
        if (modeListener != null) {
            modeListener.onModeChanged(activeWant3d);
        }
    }

    /**
     * Loads the orientation's view parameters and its stored enhance index. The index is clamped:
     * with size 3 a stored 5 becomes 0, and a size of 1 or less always uses 0. Calibration flags
     * are per orientation, so 3D is re-evaluated here.
     */
    private void applyOrientation() {
        if (released) {
            return;
        }
        try {
            if (ScreenUtils.isLandscapeOrientation(context)) {
                playbackView.update_params_landsacpe();
            } else {
                playbackView.update_params_port();
            }
        } catch (Exception ignored) {
        }
        try {
            int size = playbackView.get_3d_enhance_size();
            String key = ScreenUtils.isLandscapeOrientation(context)
                    ? "3d_enhance_index_landsacpe" : "3d_enhance_index_port";
            int index = size > 1 ? (int) SPUtils.get(context, key, 0) : 0;
            if (index < 0 || index >= size) {
                index = 0;
            }
            playbackView.set_3d_enhance_index(index);
            playbackView.set_disparity((float) SPUtils.get(context, "3d_enhance", 0.05f));
        } catch (Exception ignored) {
        }
        syncEyeCalibration();
        set3d(prefer3d && isCalibrated(), false);
        if (standaloneEye != null) {
            standaloneEye.update_rotation();
        }
    }

    /**
     * Only used when the media owns the camera. It refreshes rotation and copies the first two
     * distortion coefficients; a null or shorter array leaves the bridge's previous calibration
     * unchanged.
     */
    private void syncEyeCalibration() {
        if (!cameraOwnedByMedia) {
            return;
        }
        try {
            if (calibrationReader == null) {
                calibrationReader = new Eyetracking(context);
            }
            calibrationReader.update_rotation();
            float[] distCoef = calibrationReader.detect != null
                    ? calibrationReader.detect.getDistCoefDs() : null;
            if (distCoef != null && distCoef.length >= 2) {
                eyeBridge.setCalibration(distCoef[0], distCoef[1]);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Tracking is needed only while the stage is visible and in 3D. The host tracker is removed
     * from the media before it is released. Without CAMERA permission no standalone tracker is
     * created, and later calls try again.
     */
    private void updateEyeTracking() {
        if (released) {
            return;
        }
        boolean need = visible && is3d;
        eyeBridge.setEnabled(need);
        setGratingEnabled(visible);
        if (cameraOwnedByMedia) {
            if (need && hostEyeTracker == null) {
                hostEyeTracker = new HostEyeTracker(context, eyeBridge::onEyes);
            }
            if (media != null) {
                media.setBeautyListener(need ? hostEyeTracker : null);
            }
            if (!need && hostEyeTracker != null) {
                hostEyeTracker.release();
                hostEyeTracker = null;
            }
            return;
        }
        if (need && standaloneEye == null
                && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            standaloneEye = new Eyetracking(context);
            standaloneEye.setFaceDetectionListener(this);
            standaloneEye.setEyetrackingListener(this);
            standaloneEye.setOffsetListener(this);
            standaloneEye.start();
            standaloneEye.update_rotation();
        } else if (!need && standaloneEye != null) {
            try {
                standaloneEye.stop();
                standaloneEye.release();
            } catch (Throwable ignored) {
            }
            standaloneEye = null;
        }
    }

    /**
     * Starts false, so the first setVisible(true) switches it on and release switches it off.
     */
    private void setGratingEnabled(boolean enabled) {
        if (gratingEnabled == enabled) {
            return;
        }
        gratingEnabled = enabled;
        YeJingGuangShanUtils.control(context, enabled);
    }

    /**
     * Reads the calibration flag for the current orientation from app-wide prefs; a missing or
     * wrongly typed value counts as uncalibrated.
     */
    private boolean isCalibrated() {
        String key = ScreenUtils.isLandscapeOrientation(context)
                ? "JIAOZHUNSUCCESS_L" : "JIAOZHUNSUCCESS_P";
        try {
            return (boolean) SPUtils.get(AppE3D.getInstance(), key, false);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Face presence is not used; only eye positions and offsets drive the view.
     */
    @Override
    public void onFaceFound() {
    }

    @Override
    public void onFaceLost() {
    }

    @Override
    public void onEyePosition(android.graphics.PointF left, android.graphics.PointF right,
                              float meanZ) {
        if (!released && visible && is3d) {
            playbackView.onEyetracking(left, right, meanZ);
        }
    }

    @Override
    public void onViewOffset(float x, float y) {
        if (!released && visible && is3d) {
            playbackView.onViewOffset(x, y);
        }
    }

    @Override
    public void release() {
        if (released) {
            return;
        }
        try {
            playbackView.onPause();
        } catch (Throwable ignored) {
        }
        released = true;
        main.removeCallbacksAndMessages(null);
        hideModeTransitionFrameNow();
        modeTransitioning = false;
        eyeBridge.setEnabled(false);
        clear();
        detachRealtimeStream();
        if (media != null) {
            media.setBeautyListener(null);
        }
        if (surfaceRenderer != null) {
            surfaceRenderer.release();
            surfaceRenderer = null;
        }
        if (localPlayer != null) {
            localPlayer.clearVideoSurface();
            localPlayer.release();
            localPlayer = null;
        }
        localVideo = null;
        if (hostEyeTracker != null) {
            hostEyeTracker.release();
            hostEyeTracker = null;
        }
        if (standaloneEye != null) {
            try {
                standaloneEye.stop();
                standaloneEye.release();
            } catch (Throwable ignored) {
            }
            standaloneEye = null;
        }
        if (calibrationReader != null) {
            try {
                calibrationReader.release();
            } catch (Throwable ignored) {
            }
            calibrationReader = null;
        }
        eyeBridge.attach(null);
        setGratingEnabled(false);
        root.removeView(playbackView);
        readySurface = null;
        realtimePreviewSurface = null;
        realtimePreviewStream = null;
        media = null;
        Log.i(TAG, "QAS stage released without unsafe SDK texture teardown");
    }

    private TextView modeButton(String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(12);
        view.setTextColor(0xffffffff);
        view.setGravity(Gravity.CENTER);
        view.setClickable(true);
        view.setFocusable(true);
        return view;
    }

    /**
     * The radius is given in dp and converted to pixels.
     */
    private GradientDrawable pill(int color, int radius) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(dp(radius));
        return background;
    }

    private GradientDrawable transparent() {
        return pill(0x00000000, 14);
    }

    /**
     * Rounds to the nearest pixel; for example, at density 2.75, dp(30) gives 82.5, which rounds
     * to 83.
     */
    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
