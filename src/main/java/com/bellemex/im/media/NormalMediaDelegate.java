/*
 * Publishes the local stream through an RtmpPusher and plays each peer's stream in its own
 * ExoPlayer. Each route has its own MediaProgress, which posts phase changes to a MediaObserver on
 * the main thread. Per-peer state lives in three maps keyed by peerUid: player, pull URL and
 * progress. Before a publish or a peer is rebuilt, its old progress is ended and its old pusher or
 * player is stopped or released. Callbacks compare instances by identity, so late events from
 * replaced instances change nothing. UiHook is told about new players, removed peers, a started
 * push and media end, so the business layer can attach and detach views.
 */
package com.bellemex.im.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * 普通 RTMP 媒体代理。
 *
 * <p>架构：
 * <ul>
 *   <li>本人流：由 {@link RtmpPusher} 把 pushUrl 推出</li>
 *   <li>对端流：每个 peer 独立 ExoPlayer 拉流</li>
 * </ul>
 * 画面挂载到哪块 Surface 由 {@link UiHook} 决定。</p>
 */
public class NormalMediaDelegate implements MediaDelegate {
    private static final String TAG = "NormalMediaDelegate";

    /** 业务层接管入口：拿到 player / pusher 实例及移除、结束回调，自己接 view。 */
    public interface UiHook {
        /** 远端流就绪：把这个 peer 的 ExoPlayer 交给业务层挂 view。 */
        void onPeerPlayerReady(String streamId, String peerUid, ExoPlayer player);
        /** peer 流结束，通知把对应 view 卸下去。 */
        void onPeerRemoved(String streamId, String peerUid);
        /** 自己的推流已开始，业务层可处理本地预览。 */
        void onLocalPushStarted(String streamId, RtmpPusher pusher);
        /** 媒体结束，业务层清所有 view。 */
        void onEnded(String streamId, String reason);
    }

    private final Context appContext;
    private final OkHttpClient okHttpClient;
    /**
     * Presence here is also what makes a player's listener count as current.
     */
    private final Map<String, ExoPlayer> peerPlayers = new HashMap<>();
    /**
     * Last pull URL per peer. Only the observer-less onPeerStreamReady uses it, to skip a repeat
     * of the same URL.
     */
    private final Map<String, String> peerUrls = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, MediaProgress> peerProgress = new HashMap<>();

    private RtmpPusher pusher;
    /**
     * Compared by identity in pusher callbacks, so reports from a replaced or released publish are
     * dropped.
     */
    private MediaProgress publishProgress;
    private UiHook uiHook;

    /** 本地预览 Surface，交给 pusher 用于预览/推流。 */
    private SurfaceView localPreview;

    public NormalMediaDelegate(Context context, OkHttpClient okHttpClient) {
        appContext = context.getApplicationContext();
        this.okHttpClient = okHttpClient;
    }

    public void setUiHook(UiHook hook) {
        uiHook = hook;
    }

    /**
     * 设置本地预览 surface；有预览且尚无 pusher 时创建 pusher。
     */
    public void setLocalPreview(SurfaceView preview) {
        // The preview is kept even when no pusher exists, so a pusher created later in
        // onPushUrlReady still receives it.
        localPreview = preview;
        // A null preview never creates a pusher, but an existing pusher is still passed null.
        if (preview != null && pusher == null) {
            pusher = createPusher();
        }
        if (pusher != null) {
            pusher.setPreview(preview);
        }
    }

    @Override
    public void onPushUrlReady(String streamId, String pushUrl) {
        onPushUrlReady(streamId, pushUrl, state -> { });
    }

    /** 在主线程执行；已在主线程时直接执行。 */
    private void dispatchMedia(Runnable r) {
        // On the main looper the runnable runs at once; from any other thread it is queued on the
        // main handler.
        if (Looper.myLooper() == main.getLooper()) {
            r.run();
        } else {
            main.post(r);
        }
    }

    /** 可被子类替换的 pusher 工厂。 */
    protected RtmpPusher createPusher() {
        return new RootEncoderRtmpPusher(appContext);
    }

    @Override
    public void onPushUrlReady(String streamId, String pushUrl, MediaObserver observer) {
        // A previous publish is ended and its pusher is stopped and detached, so a fresh pusher is
        // created below. A pusher made by setLocalPreview with no earlier publish is reused
        // instead.
        if (publishProgress != null) {
            publishProgress.update(MediaState.Phase.ENDED);
            RtmpPusher old = pusher;
            pusher = null;
            if (old != null) old.stop(); // 先停旧推流，避免同时推两路
        }
        MediaProgress progress = new MediaProgress(r -> main.post(r), observer);
        publishProgress = progress;
        progress.update(MediaState.Phase.CONNECTING);
        if (pusher == null) {
            pusher = createPusher();
            if (localPreview != null) pusher.setPreview(localPreview);
        }
        // Captured so the listener can later check that the pusher field still holds this
        // instance.
        final RtmpPusher current = pusher;
        current.start(pushUrl, new RtmpPusher.Listener() {
            /** pusher 或发布进度已被替换时，不再回写旧回调。 */
            private void report(Runnable r) {
                // Runs on the main thread and reports only while both fields still hold this
                // publish's objects. Replacement by onPushUrlReady or the nulling in
                // releaseStreams silences it.
                dispatchMedia(() -> { if (pusher == current && publishProgress == progress) r.run(); });
            }
            @Override public void onConnected() {
                report(() -> progress.update(MediaState.Phase.CONNECTED));
            }
            @Override public void onDisconnected() {
                report(() -> progress.update(MediaState.Phase.ENDED));
            }
            @Override public void onError(String err) {
                report(() -> progress.fail(err));
            }
        });
        // 通知业务侧推流已启动
        if (uiHook != null) uiHook.onLocalPushStarted(streamId, pusher);
    }

    @Override
    public void onPeerStreamReady(String streamId, String peerUid, String pullUrl) {
        // Skips only when a player exists and the URL is the same; a new URL or a peer without a
        // player goes on to a full rebuild.
        if (peerPlayers.containsKey(peerUid) && pullUrl.equals(peerUrls.get(peerUid))) return; // 同一地址已在播放则忽略
        onPeerStreamReady(streamId, peerUid, pullUrl, state -> { });
    }

    @Override
    public void onPeerStreamReady(String streamId, String peerUid, String pullUrl, MediaObserver observer) {
        /*
         * 同一 peer 可能重复就绪：
         * 先结束旧拉流进度，再释放旧播放器，再重建。
         */
        MediaProgress oldProgress = peerProgress.remove(peerUid);
        // The old entries leave the maps before release, so the old listener's current() check
        // fails for any event it raises afterwards.
        if (oldProgress != null) oldProgress.update(MediaState.Phase.ENDED);
        ExoPlayer old = peerPlayers.remove(peerUid);
        if (old != null) old.release();

        MediaProgress progress = new MediaProgress(r -> main.post(r), observer);
        peerProgress.put(peerUid, progress);
        progress.update(MediaState.Phase.CONNECTING);

        /*
         * 用 OkHttp 当 DataSource；buffer 给小一点以降低延迟。
         */
        OkHttpDataSource.Factory dsFactory = new OkHttpDataSource.Factory(okHttpClient);
        DefaultMediaSourceFactory mediaFactory = new DefaultMediaSourceFactory(dsFactory);
        // Minimum buffer 500 ms, maximum 2,000 ms. Playback starts once 200 ms are buffered and
        // resumes after a rebuffer at 400 ms; these small values favour low latency.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(500, 2_000, 200, 400)
                .build();
        ExoPlayer player = new ExoPlayer.Builder(appContext)
                .setMediaSourceFactory(mediaFactory)
                .setLoadControl(loadControl)
                .build();
        // The player is registered before the listener is attached, so current() is already true
        // when the first event arrives.
        peerPlayers.put(peerUid, player);
        peerUrls.put(peerUid, pullUrl);
        player.addListener(new Player.Listener() {
            // Per-player flags. ready keeps the first buffering from counting as RECONNECTING;
            // firstFrame keeps a later READY from stepping back to CONNECTED.
            private boolean ready;
            private boolean firstFrame;

            /** 确认这路回调仍归属当前 peer 的播放器：重建/关闭后的残留 Listener 不再改状态。 */
            private boolean current() {
                return peerPlayers.get(peerUid) == player;
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (!current()) return;
                // Example sequence: READY before any render gives CONNECTED, then a render gives
                // FIRST_FRAME, then BUFFERING gives RECONNECTING, and READY again gives
                // FIRST_FRAME.
                if (playbackState == Player.STATE_READY) {
                    ready = true;
                    progress.update(firstFrame
                            ? MediaState.Phase.FIRST_FRAME
                            : MediaState.Phase.CONNECTED);
                } else if (playbackState == Player.STATE_BUFFERING && ready) {
                    progress.update(MediaState.Phase.RECONNECTING);
                } else if (playbackState == Player.STATE_ENDED) {
                    progress.update(MediaState.Phase.ENDED);
                }
            }

            @Override public void onRenderedFirstFrame() {
                if (!current()) return;
                firstFrame = true;
                progress.update(MediaState.Phase.FIRST_FRAME);
            }

            @Override public void onPlayerError(PlaybackException error) {
                if (current()) progress.fail("Playback error " + error.errorCode);
            }
        });
        // Aims to stay 800 ms behind the live edge and may play up to 1.03× speed to catch up.
        player.setMediaItem(new MediaItem.Builder()
                .setUri(pullUrl)
                .setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                        .setTargetOffsetMs(800)
                        .setMaxPlaybackSpeed(1.03f)
                        .build())
                .build());
        player.prepare();
        player.setPlayWhenReady(true);

        // 通知业务侧，由它接上画面。
        if (uiHook != null) uiHook.onPeerPlayerReady(streamId, peerUid, player);
    }

    @Override
    public void onPeerStreamEnded(String streamId, String peerUid) {
        Log.i(TAG, "onPeerStreamEnded peer=" + peerUid);
        // Removes all three per-peer entries. For an unknown peer nothing is removed, but
        // onPeerRemoved still fires.
        peerUrls.remove(peerUid);
        MediaProgress progress = peerProgress.remove(peerUid);
        if (progress != null) progress.update(MediaState.Phase.ENDED);
        ExoPlayer p = peerPlayers.remove(peerUid);
        if (p != null) p.release();
        if (uiHook != null) uiHook.onPeerRemoved(streamId, peerUid);
    }

    @Override
    public void onMediaEnded(String streamId, String reason) {
        Log.i(TAG, "onMediaEnded reason=" + reason);
        releaseStreams();
        if (uiHook != null) uiHook.onEnded(streamId, reason);
    }

    /** 释放本 delegate 持有的推/拉流，并清掉本地预览引用。 */
    public void release() {
        releaseStreams();
        // Only release drops the preview. After onMediaEnded, the next onPushUrlReady still hands
        // the preview to a new pusher.
        localPreview = null;
    }

    private void releaseStreams() {
        // Every progress is ended before its reference is dropped, so observers see ENDED before
        // players and pusher go away.
        for (MediaProgress progress : peerProgress.values()) {
            progress.update(MediaState.Phase.ENDED);
        }
        peerProgress.clear();
        if (publishProgress != null) publishProgress.update(MediaState.Phase.ENDED);
        // Nulling this makes any pending pusher report fail its identity check.
        publishProgress = null;
        // 先复制再清空，然后逐个释放播放器
        Map<String, ExoPlayer> snapshot = new HashMap<>(peerPlayers);
        peerPlayers.clear();
        peerUrls.clear();
        for (ExoPlayer p : snapshot.values()) p.release();
        RtmpPusher p = pusher;
        // The field is cleared before stop(), so callbacks raised while stopping are dropped by
        // the report check.
        pusher = null;
        if (p != null) p.stop();
    }

    /** 只读访问当前 pusher。 */
    public RtmpPusher pusher() { return pusher; }

    /**
     * Returns null for an unknown peer. The returned instance is released when that peer is
     * rebuilt or ended.
     */
    public ExoPlayer peerPlayer(String peerUid) { return peerPlayers.get(peerUid); }
}
