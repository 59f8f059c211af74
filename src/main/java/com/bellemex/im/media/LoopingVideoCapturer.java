/*
 * Serves a looping video file as a WebRTC video capturer. Player and surface work is posted to the
 * main looper: startCapture builds an ExoPlayer whose pictures go to a Surface over the helper's
 * SurfaceTexture and whose audio goes to the given sink, and each texture frame the helper reports
 * is passed straight to the observer. The texture size follows the video size, capped by the
 * requested size unless the video is side-by-side stereo. stopCapture releases the player on the
 * main looper and waits for it when called from another thread.
 */
package com.bellemex.im.media;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;

import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;

/**
 * Plays a video file in a loop as the camera of a WebRTC call: ExoPlayer decodes the pictures
 * into the SurfaceTextureHelper's texture, whose frames go to the capturer observer, and hands the
 * decoded audio to {@link LoopingVideoAudioSink}, which mixes it into the microphone buffers.
 * The player runs on the main looper. The monitor switch only changes the local playback volume.
 */
final class LoopingVideoCapturer implements VideoCapturer {

    private final Context context;
    private final Uri uri;
    private final Runnable onError;
    private final LoopingVideoAudioSink audioSink;
    /** Side-by-side 3D video keeps its full resolution; 2D video is fitted into the asked size. */
    private final boolean stereoSbs;
    /**
     * The player state below is touched only in tasks on this handler; helper and observer are set
     * earlier by initialize.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private SurfaceTextureHelper helper;
    private CapturerObserver observer;
    private ExoPlayer player;
    private Surface surface;
    private boolean monitorEnabled;
    private int maxWidth;
    private int maxHeight;

    LoopingVideoCapturer(Context context, Uri uri, Runnable onError,
                         LoopingVideoAudioSink audioSink, boolean stereoSbs) {
        this.context = context.getApplicationContext();
        this.uri = uri;
        this.onError = onError;
        this.audioSink = audioSink;
        this.stereoSbs = stereoSbs;
    }

    void setMonitorEnabled(boolean enabled) {
        // Posted so the volume change runs on the player's looper; monitorEnabled also carries the
        // choice to a player created later.
        main.post(() -> {
            monitorEnabled = enabled;
            if (player != null) player.setVolume(enabled ? 1f : 0f);
        });
    }

    @Override
    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
        this.helper = helper;
        this.observer = observer;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        main.post(() -> {
            // A start while a player already exists does nothing.
            if (player != null) return;
            maxWidth = width;
            maxHeight = height;
            // The requested size is used until the video reports its own size through
            // onVideoSizeChanged.
            helper.setTextureSize(width, height);
            helper.startListening(frame -> observer.onFrameCaptured(frame));
            surface = new Surface(helper.getSurfaceTexture());
            // Overriding buildAudioSink routes the decoded audio into audioSink instead of the
            // default output.
            DefaultRenderersFactory renderers = new DefaultRenderersFactory(context) {
                @Override
                protected AudioSink buildAudioSink(Context c, boolean floatOutput, boolean playbackParams) {
                    return audioSink;
                }
            };
            // The player runs on the main looper, the same one all its calls are posted to.
            player = new ExoPlayer.Builder(context, renderers).setLooper(Looper.getMainLooper()).build();
            player.addListener(new Player.Listener() {
                @Override
                public void onVideoSizeChanged(VideoSize size) {
                    if (size.width > 0 && size.height > 0) applyTextureSize(size.width, size.height);
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    // Playback errors are passed to onError on the main looper.
                    onError.run();
                }
            });
            player.setVideoSurface(surface);
            player.setVolume(monitorEnabled ? 1f : 0f);
            // REPEAT_MODE_ALL restarts the single item when it ends, which makes the loop.
            player.setRepeatMode(Player.REPEAT_MODE_ALL);
            player.setMediaItem(MediaItem.fromUri(uri));
            player.prepare();
            player.play();
            // Start is reported once playback is requested, before any frame is decoded.
            observer.onCapturerStarted(true);
        });
    }

    private void applyTextureSize(int videoWidth, int videoHeight) {
        int w = videoWidth;
        int h = videoHeight;
        if (!stereoSbs && maxWidth > 0 && maxHeight > 0) {
            // The scale is at most 1, so smaller videos keep their size; 1000x600 limited to
            // 640x480 gives scale 0.64 and 640x384, and clearing the low bit turns an odd 641 into
            // 640.
            double scale = Math.min(1.0, Math.min((double) maxWidth / w, (double) maxHeight / h));
            // Even sizes keep the YUV conversion exact.
            w = Math.max(2, (int) (w * scale) & ~1);
            h = Math.max(2, (int) (h * scale) & ~1);
        }
        helper.setTextureSize(w, h);
    }

    @Override
    public void stopCapture() throws InterruptedException {
        // A local lock and flag let a caller on another thread block until the posted stop has
        // run.
        Object done = new Object();
        boolean[] finished = new boolean[1];
        Runnable stop = () -> {
            // Only a started player is torn down, so a repeated stop or a stop before start just
            // signals completion.
            if (player != null) {
                player.release();
                player = null;
                helper.stopListening();
                surface.release();
                surface = null;
                observer.onCapturerStopped();
            }
            synchronized (done) {
                finished[0] = true;
                done.notifyAll();
            }
        };
        // On the main thread the stop runs inline, since waiting for a task posted to the same
        // looper would never return.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            stop.run();
            return;
        }
        main.post(stop);
        synchronized (done) {
            while (!finished[0]) done.wait();
        }
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        main.post(() -> {
            maxWidth = width;
            maxHeight = height;
            // Without a known video size the new limit is only stored and applied at the next
            // onVideoSizeChanged.
            VideoSize size = player != null ? player.getVideoSize() : VideoSize.UNKNOWN;
            if (size.width > 0 && size.height > 0) applyTextureSize(size.width, size.height);
        });
    }

    @Override
    public void dispose() {
        try {
            stopCapture();
        } catch (InterruptedException e) {
            // The interrupt flag is set again because dispose cannot throw InterruptedException.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
