/*
 * Wraps one ExoPlayer built with an AVI-aware extractor factory, an MJPEG renderer factory and
 * custom buffer sizes, and turns its Player.Listener callbacks into calls on a single
 * MPlayerEventListener. Callers construct it, register a listener, then call startPrepare to bind
 * a surface and media item; resume, pause, seekTo and stop drive playback afterward. A Timer
 * started in the constructor posts to the main thread once a second and reports position and
 * duration while playback is requested. release frees the player and cancels that timer; after
 * that the player field is null and the null-checked methods do nothing or return defaults.
 */
package com.e3d.e3dplayer.player;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.utils.ToastUtil;
import com.lorsalor.exo.MjpegRenderersFactory;
import com.lorsalor.exo.extractor.AviExtractorsFactory;
import com.pelvevik.base.utitls.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

public class MExoPlayer implements Player.Listener {

    private ExoPlayer player;
    private Context mContext;
    /**
     * Set to AUTO_TRANSITION; onPositionDiscontinuity compares against it so that an automatic
     * move to the next item, including a repeat of the same item, counts as a completion.
     */
    int DISCONTINUITY_REASON_PERIOD_TRANSITION = Player.DISCONTINUITY_REASON_AUTO_TRANSITION;
    /**
     * Only the Surface overload of startPrepare stores the URL here.
     */
    private String mUri ;
    private Timer mTimer;
    private MPlayerEventListener playListener;

    public MExoPlayer(Context context) {
        mContext = context;
        initPlayer();
        //每隔1s更新视频进度
        mTimer = new Timer();
        // Delay 0 and period 1000 ms, so the first tick fires at once. TimerTask runs on the
        // Timer's own thread, so the player is read inside a post to AppE3D's main-thread handler
        // rather than on the timer thread.
        mTimer.schedule( new TimerTask()
        {
            @Override
            public void run()
            {
                AppE3D.mMainThreadHandler.post(() ->{
                    // Reports only while playWhenReady is set and a listener exists, so a paused
                    // player sends no progress.
                    if(isPlaying() && playListener != null){
                        long ProgressPosition = player.getCurrentPosition();
                        // An unknown duration comes back as 0, so listeners see 0 until the length
                        // is known.
                        long Duration = getDuration();
                        playListener.setProgress(ProgressPosition,Duration);
                    }
                });
            }
        }, 0 , 1000 ); // 1s刷新1次

    }

    /**
     * onPrepared fires on every STATE_READY, not just the first, so it repeats after buffering or
     * a seek.
     */
    public interface MPlayerEventListener {
        void onPrepared();
        void onCompletion();
        void onInfo(int what, int extra);
        void onPlayerError();
        void onVideoSizeChanged(int width, int height);
        void setProgress(long progress,long duration);
    }

    /**
     * Replaces any earlier listener; passing null silences all callbacks, since each call site
     * checks for null.
     */
    public void setMyPlayerEventListener(MPlayerEventListener listener) {
        this.playListener = listener;
    }

    private void initPlayer() {

        // Playback starts, or resumes after a rebuffer, once 5 000 ms is buffered; the player
        // keeps between 50 000 and 150 000 ms in its buffer.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        MIN_BUFFER_DURATION,
                        MAX_BUFFER_DURATION,
                        BUFFER_FOR_PLAYBACK_MS,
                        BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS
                )
                .build();

        //设置扩展
        RenderersFactory mjpegRenderFactory = new MjpegRenderersFactory(mContext)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                .setEnableDecoderFallback(true);

        //构建播放器对象
        player = new ExoPlayer.Builder(mContext)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(mContext, new AviExtractorsFactory()))
                .setRenderersFactory(mjpegRenderFactory)
                .setLoadControl(loadControl)
                .build();
        //添加播放监听
        player.addListener(this);


    }

    /**
     * DefaultLoadControl requires bufferForPlayback ≤ min ≤ max; here 5000 ≤ 5000*10 = 50 000 ≤
     * 3000*50 = 150 000, so the builder accepts them.
     */
    private static final int MIN_BUFFER_DURATION = 5000 * 10;
    private static final int MAX_BUFFER_DURATION = 3000 * 50;
    private static final int BUFFER_FOR_PLAYBACK_MS = 5000;
    private static final int BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5000;

    /**
     * Binds a SurfaceHolder so the player follows that surface's lifecycle, then always starts
     * from 0 with playback requested as soon as it is ready. setMediaItem replaces whatever
     * playlist was there.
     */
    public void startPrepare(String url, SurfaceHolder surfaceHolder) {
        //播放控制
        player.setVideoSurfaceHolder(surfaceHolder);

        MediaItem mediaItem = MediaItem.fromUri(url);

        player.setMediaItem(mediaItem);
        player.setPlayWhenReady(true);
        // Seeking before prepare sets the position the player loads from.
        player.seekTo(0);
        player.prepare();

    }

    /**
     * seekMs picks the start point and isPlay chooses whether playback begins once loaded or stays
     * paused. Must be called before release, since it uses player without a null check.
     */
    public void startPrepare(String url, Surface surface, long seekMs, boolean isPlay) {
        mUri = url;
        //播放控制
        player.setVideoSurface(surface);
        player.clearMediaItems();

        MediaItem mediaItem = MediaItem.fromUri(mUri);

        player.setMediaItem(mediaItem);
        player.setPlayWhenReady(isPlay);
        player.seekTo(seekMs);
        player.prepare();

    }

    /**
     * 播放
     */
    public void resume() {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    /**
     * 暂停
     */
    public void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    /**
     * 停止
     */
    public void stop() {
        if (player != null) {
            player.stop();
        }
    }

    /**
     * Does nothing after release.
     */
    public void setLooping(boolean isLoop) {
        if (player != null) {
            if (isLoop) {
                //REPEAT_MODE_ONE 单曲循环
                player.setRepeatMode(Player.REPEAT_MODE_ONE);
            } else {
                //关闭循环
                player.setRepeatMode(Player.REPEAT_MODE_OFF);
            }
        }
    }

    /**
     * @return 是否暂停
     */
    public boolean isPause() {
        // True whenever playWhenReady is false; after release it returns false, like isPlaying.
        if (player != null) {
            return !isPlaying();
        }
        return false;
    }

    /**
     * 释放播放器，回收资源
     */
    public void release() {
        // A tick already posted to the main thread may still run, but isPlaying then returns false
        // because player is null, so it skips the read.
        releasePlayer();

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

    }
    /**
     * @return 是否正在播放
     */
    public boolean isPlaying() {
        if (player != null) {
            // Reflects the requested state, not actual rendering: it is true while buffering or
            // before the first frame if playWhenReady is set.
            return player.getPlayWhenReady();
        }
        return false;
    }

    public void seekTo(int timeMs) {
        if (player != null) {
            // The int milliseconds widen to the long ExoPlayer takes.
            player.seekTo(timeMs);
        }
    }

    public long getDuration() {
        if (player == null) return 0;
        long duration = player.getDuration();
        // C.TIME_UNSET marks an unknown length, for example before the source is prepared; 0 is
        // returned instead.
        return duration == C.TIME_UNSET ? 0 : duration;
    }

    public int getCurrentPos() {
        if (player == null) return 0;
        // Narrowed to int, so positions above Integer.MAX_VALUE ms, about 24.8 days, would wrap.
        return (int)player.getCurrentPosition();
    }

    private void releasePlayer() {
        if (player == null) {
            return;
        }
        player.release();
        // Nulling the field makes every null-checked method a no-op and keeps a second release
        // call harmless.
        player = null;
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // STATE_IDLE and STATE_BUFFERING produce no callback.
        if (state == Player.STATE_READY) {
            if (playListener != null) {
                playListener.onPrepared();
            }
        } else if (state == Player.STATE_ENDED) {
            if (playListener != null) {
                playListener.onCompletion();
            }
        } else if (state == Player.STATE_ENDED) {
            if (playListener != null) {
                playListener.onCompletion();
            }
        }
    }

    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        if (error != null) {
            LogUtil.e("MExoPlayer =====onPlayerError="+error.getMessage());
            LogUtil.e("MExoPlayer =====onPlayerError="+error.getErrorCodeName());
            LogUtil.e("MExoPlayer =====onPlayerError="+error.getLocalizedMessage());
        }
        // Each error reaches the listener and shows a short toast after it is logged.
        if (playListener != null) {
            playListener.onPlayerError();
        }
        ToastUtil.showShortTimeMsg("播放失败！");
    }

    @Override
    public void onPlayerErrorChanged(@Nullable PlaybackException error) {
        // Fires both for a new error and when the error clears to null. It is only logged here;
        // a new error also triggers onPlayerError above, which tells the listener.
        if (error != null) {
            LogUtil.e("MExoPlayer ====onPlayerErrorChanged=="+error.getMessage());
            LogUtil.e("MExoPlayer ====onPlayerErrorChanged=="+error.getErrorCodeName());
            LogUtil.e("MExoPlayer ====onPlayerErrorChanged=="+error.getLocalizedMessage());
        }
    }

    @Override
    public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
        LogUtil.e("MExoPlayer ====videoSize.width=="+videoSize.width);
        LogUtil.e("MExoPlayer ====videoSize.height=="+videoSize.height);

        if (playListener != null) {
            // Sizes are passed on as reported; an unknown size arrives as 0 x 0.
            playListener.onVideoSizeChanged(videoSize.width, videoSize.height);
        }
    }

    @Override
    public void onPositionDiscontinuity(
            @NonNull Player.PositionInfo oldPosition,
            @NonNull Player.PositionInfo newPosition,
            @Player.DiscontinuityReason int reason) {
        // Seeks and other reasons are ignored. With REPEAT_MODE_ONE each loop is an automatic
        // transition, so the listener hears onCompletion on every loop; with looping off it hears
        // it from STATE_ENDED instead.
        if (reason == DISCONTINUITY_REASON_PERIOD_TRANSITION) {
            if (playListener != null) {
                playListener.onCompletion();
            }
        }
    }

    /**
     * This and the overrides below are empty, so those events have no effect.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlaybackParametersChanged(@NonNull PlaybackParameters playbackParameters) {

    }
}
