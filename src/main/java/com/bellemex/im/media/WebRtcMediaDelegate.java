/*
 * Runs the client's WebRTC media: local capture from a camera, a looping video file or the screen;
 * WHIP publishing and WHEP playback, each through one HTTP SDP exchange; and peer-to-peer calls
 * whose signaling travels through callbacks. Most state is changed on the main-thread Handler.
 * WebRTC, stats and OkHttp callbacks post back to it and check that the PeerConnection, progress
 * object or attempt they captured is still current, so results from a replaced connection are
 * dropped. Publish and playback report through MediaProgress objects and recover from lost
 * connections with a short grace window, then a rebuild, or at once after a network switch.
 * Repeating polls read stats for active speaker, peer video liveness, network quality and uplink
 * telemetry. release() tears everything down and frees the factory, audio module and EGL context
 * last.
 */
package com.bellemex.im.media;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.projection.MediaProjection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bellemex.beauty.BeautyEngine;
import com.bellemex.beauty.BeautyListener;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.core.ImRequest;
import com.bellemex.im.core.ImSubscription;
import com.bellemex.im.media.camera.CameraSelection;
import com.bellemex.im.media.camera.CameraSource;
import com.bellemex.im.media.camera.CameraSourceProvider;
import com.bellemex.im.media.camera.CameraSources;
import com.bellemex.im.media.camera.DualStreamCapturer;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpCapabilities;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

/** Owns publish/playback offers, ICE policy, scenario tuning, and native resources. */
public class WebRtcMediaDelegate implements MediaDelegate {

    private static final String TAG = "WebRtcMedia";
    /**
     * A separate log tag for the periodic uplink stats line written by sampleUplink, so that
     * telemetry can be filtered apart from the general media log under TAG.
     */
    private static final String TAG_UPLINK = "ImUplink";

    /**
     * Process-wide guard so PeerConnectionFactory.initialize runs only once, however many
     * delegates are built. It is read and written only inside the class-synchronized
     * ensureFactory.
     */
    private static boolean factoryInited = false;

    /** false 时前置系统相机使用常规采集链路。 */
    public static volatile boolean useDualStreamCamera = false;

    /**
     * Content type of the WHIP/WHEP offers sent by postSdp. The same value is also set as an
     * explicit Content-Type header on each request.
     */
    private static final MediaType SDP =
            MediaType.parse("application/sdp");
    /**
     * UI callbacks. Every call in this class is made on the main thread: either it is posted
     * through main, or it comes from selectCamera or cameraDevicesChanged, which run there.
     * Implementations can touch views directly but should not block.
     */
    public interface Listener {
        void onLocalVideoTrack(VideoTrack track);
        void onPeerVideoTrack(String peerUid, VideoTrack track);
        void onPeerRemoved(String peerUid);
        default void onActiveSpeaker(String peerUid) {}
        default void onLocalAudioLevel(float level0to1) {}
        /**
         * Whether the peer's decoded video frame count advanced since the
         * previous stats sample; reported only when the value changes.
         */
        default void onPeerVideoState(String peerUid, boolean hasVideo) {}
        /**
         * quality is one of "weak", "fair" or "good" as labelled by evaluateInboundQuality. The
         * two numbers are the bitrate and loss percentage computed there for the last polling
         * interval, and the callback is posted only when the label changes.
         */
        default void onPeerNetworkQuality(String peerUid, String quality,
                                          int bitsPerSecond, int lossPercent) {}
        default void onCameraSourcesChanged(List<CameraSource> sources) {}
        default void onCameraSourceChanged(CameraSource source) {}
        default void onCameraFacingChanged(boolean frontFacing) {}
    }

    /**
     * Application context, so the delegate never holds an Activity. It is used for camera
     * catalogs, looping video, the audio module, display metrics for screen capture and the
     * ConnectivityManager.
     */
    private final Context     appContext;
    /**
     * Main-thread handler that orders most state changes. Callbacks from WebRTC and OkHttp threads
     * post here before touching fields, which is why most fields are plain rather than volatile.
     */
    private final Handler     main                   = new Handler(Looper.getMainLooper());
    /**
     * Preview capture state. The executor lambda runs a notification inline when the caller is
     * already on the main looper and posts it there otherwise, so preview observers hear from the
     * main thread.
     */
    private final CaptureProgress captureProgress =
            new CaptureProgress(r -> { if (Looper.myLooper() == main.getLooper()) r.run(); else main.post(r); });
    /**
     * A single shared runnable that awaitCaptureFrame arms 15 s ahead. It reads
     * captureTimeoutAttempt when it runs, so re-arming for a newer attempt retargets it. It fails
     * the capture only if that attempt is still current, has produced no first frame and is not
     * already FAILED.
     */
    private final Runnable    captureTimeout = () -> {
        int attempt = this.captureTimeoutAttempt;
        if (!this.released && captureProgress.current(attempt)
                && !captureProgress.state().hasFirstFrame()
                && captureProgress.state().phase != MediaState.Phase.FAILED) {
            captureFailed(attempt, "\u7b49\u5f85\u89c6\u9891\u753b\u9762\u8d85\u65f6\uff0c\u8bf7\u68c0\u67e5\u76f8\u673a\u6216\u91cd\u65b0\u9009\u62e9\u89c6\u9891");
        }
    };
    /**
     * OkHttp client for SDP POSTs. deleteWhipSession builds a copy of it with a 2 s call timeout,
     * so the shared client's own timeouts stay untouched.
     */
    private final OkHttpClient http;
    /** P2P 无下发 ICE 服务器时用作 STUN 回退的主机。 */
    private String stunHost;

    /**
     * One EGL context per delegate, shared by the hardware encoder and decoder factories, the
     * capture and screen surface helpers and the beauty processor. eglContext() exposes it to
     * renderers. release() nulls the field and frees the context later on main.
     */
    private EglBase                       eglBase;
    private PeerConnectionFactory         factory;
    private Listener                      listener;
    private JavaAudioDeviceModule         audioDeviceModule;
    private BeautyVideoProcessor          beauty;            // 本端美颜处理器
    private BeautyListener                beautyListener;    // 美颜结果监听器
    /**
     * Set once by release() and never cleared. It is volatile because stats, capture, WebRTC and
     * OkHttp callback threads test it to drop work that arrives after teardown.
     */
    private volatile boolean             released;

    // ── 本端 ── Local ──
    private VideoSource     videoSource;
    private VideoTrack      localVideo;
    private AudioSource     localAudioSource;
    private AudioTrack      localAudio;
    /**
     * Current local capturer: a camera adapter, the dual-stream capturer or the looping video
     * capturer. stopCameraDevice clears only this and the helper, so the video source and track
     * can survive a camera switch.
     */
    private VideoCapturer   capturer;
    private SurfaceTextureHelper surfaceHelper;
    /**
     * Facing of the selected camera, set in selectCamera and passed to the beauty processor.
     * isFrontCamera reports false while a looping video is the source, whatever this holds.
     */
    private volatile boolean usingFront = true;
    /**
     * Created lazily by the first cameraSources call, then closed and nulled by release. Each
     * provider gets a change listener that posts cameraDevicesChanged to main.
     */
    private List<CameraSourceProvider> cameraProviders;
    /**
     * Maps a camera id to the provider that listed it first. It is rebuilt on every cameraSources
     * call, and selectCamera uses it to pick the provider that creates the capturer.
     */
    private final Map<String, CameraSourceProvider> cameraOwners = new HashMap<>();
    /**
     * Produces the tickets that selectCamera returns; results are posted to main. It is closed by
     * stopLocalCapture(true) and by release.
     */
    private final CameraSelection cameraSelection =
            new CameraSelection(r -> main.post(r));
    /**
     * Ticket of the most recent selectCamera. captureFailed fails it, so the caller who picked a
     * camera also hears about a failure that happens after the pick.
     */
    private CameraSelection.Ticket cameraTicket;
    private volatile CameraSource cameraSource;
    /**
     * Rotation the user chose per camera id through setExternalCameraRotation. selectCamera
     * restores it when that camera is picked again and otherwise falls back to the source's
     * rotationDegrees.
     */
    private final Map<String, Integer> externalCameraRotations =
            new HashMap<>();
    /**
     * Attempt number that the shared captureTimeout runnable checks. cameraDevicesChanged also
     * uses it to fail the running capture when its device disappears.
     */
    private int              captureTimeoutAttempt;
    /**
     * Rotation stamped onto every frame from an external camera in captureObserver. It is volatile
     * because frames arrive on the capture thread while the setter runs on the caller's thread.
     */
    private volatile int     externalCameraRotation;
    /**
     * When non-null, local capture plays this video file in a loop: startCapture takes the looping
     * path, selectCamera and switchCamera refuse to act, and ensureLocalAudioTrack turns audio
     * processing off.
     */
    private Uri             loopingVideoUri;
    private boolean         loopingStereoVideo;
    /**
     * Read by the audio-buffer callback on the audio capture thread. It is volatile so that thread
     * sees the sink created in startLoopingVideoCapture and the null set in release.
     */
    private volatile LoopingVideoAudioSink loopingVideoAudio;
    private boolean         loopingVideoMonitorEnabled = true;
    /**
     * Passed to the looping audio sink when it is created. setMicEnabled updates it together with
     * micEnabled.
     */
    private boolean         captureMicrophone = true;
    /**
     * Judges from onAvailable and onLost whether a network change counts as a switch. Only a true
     * result triggers onNetworkSwitched.
     */
    private final NetworkSwitchTracker networkTracker =
            new NetworkSwitchTracker();
    /**
     * Non-null while a default-network callback is registered. The callback compares itself with
     * this field, so events from an old registration that arrive after stopNetworkMonitor are
     * ignored.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    // ── 推流 ── Publishing ──
    private PeerConnection publishPc;
    /**
     * URL of the active camera publish, kept so reconnectPublish can rebuild against it.
     * stopPublish and release clear it, which also makes a pending rebuild return early.
     */
    private String          publishUrl;
    /**
     * The SessionMedia that started the current publish, or null when the delegate itself did.
     * SessionMedia.close stops publishing only while it is still the owner.
     */
    private Object          publishScope;
    /** WHIP 推流会话的 Location(重推前用 DELETE 释放服务端旧会话)。 */
    private volatile String publishLocation;
    /**
     * Progress of the current publish. Delayed tasks compare a captured copy with this field by
     * identity to learn that a newer publish or stopPublish has replaced it.
     */
    private MediaProgress   publishProgress;

    /** 已建立过推流连接 */
    private boolean         publishEverConnected;
    /**
     * Rebuilds since the last CONNECTED. It selects the backoff step through
     * PublishReconnectPolicy.delayMs and is reset on connect, on a new publish and on a network
     * switch.
     */
    private int             publishReconnectAttempts;
    /**
     * Generation bumped by each new publish, each reconnectPublish, stopPublish and release. The
     * DELETE-then-recreate chain and the 15 s rebuild watchdog abort when the value they captured
     * is no longer current.
     */
    private int             publishAttemptGen = 0;
    /** 推流 DISCONNECTED 后的观察窗口：ICE 可能短暂断开后自行恢复，窗口内恢复则不重推。 */
    private static final long PUBLISH_RECONNECT_DELAY_MS = 2_000L;
    /**
     * Pending delayed recovery runnable, or null. Only one is kept: schedulePublishRecovery
     * cancels the previous one first, and a runnable that fires after being replaced sees it is no
     * longer this field and does nothing.
     */
    private Runnable        publishRecoveryTask;
    /**
     * True when the pending task is the disconnect observation window rather than a rebuild. A
     * terminal loss may replace a grace task, but no loss replaces an already scheduled rebuild.
     */
    private boolean         publishRecoveryIsGrace;

    // ── 屏幕共享 ── Screen sharing ──
    private VideoSource         screenVideoSource;
    private VideoTrack          screenVideo;
    private SurfaceTextureHelper screenSurfaceHelper;
    private VideoCapturer       screenCapturer;
    /**
     * Separate publisher for screen sharing, independent from publishPc. Its negotiation steps
     * check it under the tag "screenPublish".
     */
    private PeerConnection      screenPublishPc;

    // ── 播放 per uid ── Playback ──
    private final Map<String, PeerConnection> peerPcs = new ConcurrentHashMap<>();
    /** Disposes viewer PCs off the main thread. */
    private static final MediaDisposalQueue VIEWER_DISPOSER =
            new MediaDisposalQueue();
    /**
     * Latest remote video track per peer uid. setPeerVideoEnabled toggles it, and the posted
     * onPeerVideoTrack is skipped when the map already holds a newer track for the uid.
     */
    private final Map<String, VideoTrack>    peerVideoTracks = new ConcurrentHashMap<>();
    /**
     * Playback intent per peer uid. It outlives single PeerConnections: restartWhep removes only
     * the peerPcs entry, and startWhep later builds a new PC for the same subscription.
     */
    private final Map<String, WhepSubscription> whepSubscriptions = new ConcurrentHashMap<>();

    /**
     * Per-peer playback state kept across PeerConnection rebuilds. Plain fields are touched on
     * main; the volatile ones are also written or read from WebRTC threads in onAddTrack and in
     * the first-frame sink.
     */
    private static final class WhepSubscription {
        final String sessionId;
        final String whepUrl;
        final MediaProgress progress;
        final Object scope;
        final boolean live;
        final boolean gateUntilFirstVideoFrame;
        /**
         * Session rebuilds made so far. It is zeroed when a first frame arrives and on a network
         * switch, and checked against WhepRetryPolicy.shouldRestartSession before each rebuild.
         */
        int restartsMade;
        /**
         * Set on the first frame. Only after that do SDP failures of a live subscription go to
         * requestWhepReconnect instead of failing the progress outright.
         */
        boolean everPlayed;
        /**
         * True from restartWhep until its delayed start runs. It blocks a second rebuild request
         * for the same failure while one is queued.
         */
        boolean restartScheduled;
        /**
         * Delayed startWhep task queued by restartWhep. onNetworkSwitched runs it at once and
         * cancelWhepPending removes it.
         */
        Runnable pendingStart;
        /**
         * Observation task queued for a non-terminal loss. A terminal loss for the same PC removes
         * it and rebuilds immediately.
         */
        Runnable graceCheck;
        /**
         * The PC for which the first-frame watchdog is already armed, so repeated CONNECTED events
         * on one PC schedule it only once.
         */
        volatile PeerConnection watchdogPc;
        volatile VideoTrack detectorTrack;
        volatile VideoSink firstFrameDetector;
        volatile boolean firstVideoFrameSeen;
        volatile AudioTrack remoteAudio;

        WhepSubscription(String sessionId, String peerUid, String whepUrl,
                         MediaProgress progress, Object scope) {
            this.sessionId = sessionId;
            this.whepUrl = whepUrl;
            this.progress = progress;
            this.scope = scope;
            // Uids containing "_demo_live_" keep remote audio disabled until the first video frame
            // arrives, so sound does not start before there is a picture.
            gateUntilFirstVideoFrame = peerUid.contains("_demo_live_");
            this.live = WhepRetryPolicy.isLivePlayback(whepUrl, peerUid);
        }
    }

    /** P2P：每个 peerUid 一条 PeerConnection */
    private static final class P2PCall {
        final PeerConnection pc;
        final PcObserver obs;
        final MediaDelegate.P2PCallbacks cb;
        /**
         * Remote ICE candidates that arrive before the remote description is set. They are held
         * here and added by flushPendingCandidates. The list itself is the lock for both it and
         * remoteSet.
         */
        final List<IceCandidate> pending = new ArrayList<>();
        boolean remoteSet = false;

        P2PCall(PeerConnection pc, PcObserver obs, MediaDelegate.P2PCallbacks cb) {
            this.pc = pc;
            this.obs = obs;
            this.cb = cb;
        }
    }

    /**
     * One call per peer uid. setP2PAnswer, addP2PIceCandidate and endP2PCall look calls up by that
     * uid.
     */
    private final Map<String, P2PCall> p2pCalls = new ConcurrentHashMap<>();

    /**
     * No server URL, so P2P calls get no STUN fallback when the server sends no ICE servers.
     */
    public WebRtcMediaDelegate(Context context, OkHttpClient client) {
        this(context, client, null);
    }

    /**
     * Same as the full constructor with mediaAudio false, so the audio module keeps its default
     * audio attributes.
     */
    public WebRtcMediaDelegate(Context context, OkHttpClient client, String serverUrl) {
        this(context, client, serverUrl, false);
    }

    /** serverUrl 的主机名用作 P2P 的 STUN 回退；mediaAudio 为 true 时按媒体用途播放音频。 */
    public WebRtcMediaDelegate(Context context, OkHttpClient http, String serverUrl,
                               boolean mediaAudio) {
        // The application context is kept instead of the given one, so a passed Activity is not
        // held for the delegate's lifetime.
        appContext = context.getApplicationContext();
        this.http = http;
        // A malformed serverUrl is ignored and only leaves stunHost null, which turns off the P2P
        // STUN fallback.
        if (serverUrl != null) {
            try {
                stunHost = new URL(serverUrl).getHost();
            } catch (Exception ignore) { }
        }
        // Global WebRTC initialization must happen before any factory is created, so it comes
        // before the audio module and factory below.
        ensureFactory(appContext);
        eglBase = EglBase.create();
        // 循环视频模式下，把视频音轨混入麦克风采集缓冲。
        JavaAudioDeviceModule.Builder builder = JavaAudioDeviceModule.builder(appContext)
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .setAudioBufferCallback((buffer, audioFormat, channelCount, sampleRate,
                                         bytesRead, captureTimeNs) -> {
                    // Runs on the audio capture thread for every recorded buffer. Reading the
                    // volatile field once keeps a concurrent release from nulling it mid-call.
                    // Without a sink the capture timestamp is returned unchanged and the buffer is
                    // left as recorded.
                    LoopingVideoAudioSink sink = loopingVideoAudio;
                    return sink != null
                            ? sink.mix(buffer, audioFormat, channelCount, sampleRate,
                                    bytesRead, captureTimeNs)
                            : captureTimeNs;
                });
        // With mediaAudio, playback uses media usage and movie content type instead of the
        // module's default attributes.
        if (mediaAudio) {
            builder.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build());
        }
        audioDeviceModule = builder.createAudioDeviceModule();
        // The hardware encoder factory's boolean arguments turn on the Intel VP8 encoder and H264
        // high profile. All codecs share the delegate's EGL context.
        factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(
                        eglBase.getEglBaseContext(), true, true))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(
                        eglBase.getEglBaseContext()))
                .setAudioDeviceModule(audioDeviceModule)
                .createPeerConnectionFactory();
    }

    /**
     * Synchronized on the class so two delegates built at the same time cannot both initialize.
     */
    private static synchronized void ensureFactory(Context context) {
        if (factoryInited) return;
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                .builder(context).createInitializationOptions());
        factoryInited = true;
    }

    /**
     * Desired microphone state, applied when ensureLocalAudioTrack creates the track later. In
     * looping mode the track stays enabled and this only gates the microphone.
     */
    private boolean micEnabled = true;
    /**
     * Desired camera state, applied to a newly created local video track in selectCamera.
     * setCamEnabled updates both this and any existing track.
     */
    private boolean camEnabled = true;
    /** 拉流音频静音：仍然收包，只把远端音轨音量设为 0。 */
    private volatile boolean playoutMuted;
    /**
     * Applies to the remote audio of current subscriptions now and, through the volatile flag, to
     * tracks that arrive later in onAddTrack. A track whose native object is gone can throw
     * IllegalStateException, which is ignored so the loop reaches the rest.
     */
    public void setPlayoutMuted(boolean muted) {
        playoutMuted = muted;
        for (WhepSubscription sub : whepSubscriptions.values()) {
            AudioTrack track = sub.remoteAudio;
            if (track != null) {
                try { track.setVolume(muted ? 0.0 : 1.0); }
                catch (IllegalStateException ignored) { }
            }
        }
    }

    // ── 说话人选择(纯客户端)── Active speaker selection ──
    private static final double ACTIVE_THRESHOLD = 0.02;
    /**
     * One-second stats poll that drives active speaker, peer video state, inbound quality and the
     * local audio level. ACTIVE_THRESHOLD (0.02) is the level a peer must strictly exceed to
     * become active speaker.
     */
    private static final long   ACTIVE_POLL_MS   = 1000L;
    /**
     * Latest audio level per peer uid. It is written on WebRTC stats threads and read by
     * evaluateActiveSpeaker on main, hence a concurrent map.
     */
    private final Map<String, Double> peerAudioLevels = new ConcurrentHashMap<>();
    /**
     * Period shared by the uplink telemetry poll and the playback quality poll.
     */
    private static final long UPLINK_POLL_MS = 2_000L;
    /**
     * Last decoded-frame count per peer, compared with the next sample to decide whether video is
     * advancing.
     */
    private final Map<String, Long> peerVideoFrames = new ConcurrentHashMap<>();
    /**
     * Last liveness reported per peer, so onPeerVideoState fires only when it changes.
     */
    private final Map<String, Boolean> peerVideoLive = new ConcurrentHashMap<>();
    /**
     * Set while playbackQualityPoll is scheduled; the poll clears it itself when nothing is left
     * to sample.
     */
    private boolean playbackQualityPolling;

    /**
     * Cumulative inbound video counters at one moment. One is kept per peer so the next poll can
     * compute bitrate and loss for the interval between them.
     */
    private static final class InboundSample {
        final long atMs;
        final long bytes;
        final long packets;
        final long lost;

        InboundSample(long atMs, long bytes, long packets, long lost) {
            this.atMs = atMs;
            this.bytes = bytes;
            this.packets = packets;
            this.lost = lost;
        }
    }

    /**
     * Last inbound sample per peer uid. startWhep and endPeerStream remove it, so a rebuilt
     * session starts from a fresh baseline.
     */
    private final Map<String, InboundSample> peerInboundSamples =
            new ConcurrentHashMap<>();
    /**
     * Last quality label per peer, used to report only changes.
     */
    private final Map<String, String> peerNetworkQuality =
            new ConcurrentHashMap<>();

    private boolean activePolling;
    /**
     * Last reported speaker uid; null means no peer has been above the threshold.
     */
    private String activeSpeaker;

    /**
     * Reschedules itself while activePolling is true. Exceptions from sampling are swallowed so
     * one bad stats call does not end the loop.
     */
    private final Runnable activePoll = new Runnable() {
        @Override public void run() {
            try {
                sampleAudioLevels();
            } catch (Throwable ignore) { }
            if (activePolling) main.postDelayed(this, ACTIVE_POLL_MS);
        }
    };

    /**
     * Tuning scenario read when a publish starts. Changing it does not retune a running publisher;
     * only the next publish or rebuild picks it up.
     */
    private volatile MediaTuningPolicy.Scenario scenario = MediaTuningPolicy.DEFAULT_SCENARIO;
    /**
     * Server-sent degradation. When non-null it overrides the scenario default in tuneSendVideo,
     * and like the scenario it is only read at publish time.
     */
    private volatile MediaTuningPolicy.Degradation degradationOverride;
    public void setScenario(MediaTuningPolicy.Scenario s) {
        this.scenario = s;
    }

    /** 适配 MediaDelegate.onTuningHint(服务端 tune 信号)。 */
    @Override
    public void onTuningHint(String degradation) {
        setDegradationOverride(degradation);
    }

    /**
     * A non-blank value that does not parse stores null, which drops any earlier override, and
     * logs a warning. A null or blank value is stored without a warning.
     */
    public void setDegradationOverride(String degradation) {
        MediaTuningPolicy.Degradation parsed =
                MediaTuningPolicy.parseDegradation(degradation);
        degradationOverride = parsed;
        if (degradation != null && !degradation.trim().isEmpty()
                && parsed == null) {
            Log.w(TAG, "\u670d\u52a1\u7aef\u4e0b\u53d1\u7684 degradation \u65e0\u6cd5\u8bc6\u522b,\u5df2\u5ffd\u7565: " + degradation);
        }
    }

    /**
     * Starts the one-second stats poll when a listener is set and stops it when cleared, so no
     * stats work runs without someone to tell.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
        if (listener != null) startActivePolling(); else stopActivePolling();
    }

    private void startActivePolling() {
        // Guard so a second listener assignment does not post a second copy of activePoll.
        if (activePolling) return;
        activePolling = true;
        main.postDelayed(activePoll, ACTIVE_POLL_MS);
    }

    private void stopActivePolling() {
        activePolling = false;
        main.removeCallbacks(activePoll);
    }

    /**
     * Requests stats from every playback PC and from the publisher. The replies arrive later on
     * WebRTC threads, so evaluateActiveSpeaker is posted 250 ms after the requests and reads
     * whatever levels have arrived by then.
     */
    private void sampleAudioLevels() {
        // Iterates over a snapshot so rebuilds that change peerPcs meanwhile do not disturb the
        // loop.
        for (Map.Entry<String, PeerConnection> e : new HashMap<>(peerPcs).entrySet()) {
            final String uid = e.getKey();
            final PeerConnection pc = e.getValue();
            if (uid == null || pc == null) continue;
            try {
                pc.getStats(report -> {
                    peerAudioLevels.put(uid, readAudioLevel(report));
                    evaluatePeerVideo(uid, readVideoFramesDecoded(report));
                    evaluateInboundQuality(uid, report);
                });
            } catch (Throwable ignore) {
            }
        }
        PeerConnection publisher = publishPc;
        if (publisher != null) {
            try {
                publisher.getStats(report -> {
                    final double lvl = readLocalAudioLevel(report);
                    if (listener == null) return;
                    main.post(() -> {
                        Listener current = listener;
                        if (current != null) {
                            // Scaled by 4 and capped at 1: a raw level of 0.1 reports 0.4, and
                            // anything at 0.25 or above reports 1.0.
                            current.onLocalAudioLevel((float) Math.min(1.0, lvl * 4.0));
                        }
                    });
                });
            } catch (Throwable ignore) {
            }
        }
        main.postDelayed(this::evaluateActiveSpeaker, 250);
    }

    /**
     * Sums cumulative video inbound-rtp counters, diffs them against the previous sample for this
     * peer and labels the interval; the first sample only stores a baseline. Example: 150,000
     * bytes, 95 packets and 5 lost over 2,000 ms give bitrate 150000*8/2000 = 600 and loss
     * 5*100/(5+95) = 5. That is not weak (needs loss of 8 or more, bitrate from 1 to 179, or no
     * packets) and not good (needs loss under 3 and bitrate of 450 or more), so "fair".
     */
    private void evaluateInboundQuality(String peerUid, RTCStatsReport report) {
        if (report == null) return;
        long bytes = 0L;
        long packets = 0L;
        long lost = 0L;
        boolean video = false;
        try {
            for (RTCStats st : report.getStatsMap().values()) {
                if (st == null
                        || !"inbound-rtp".equals(st.getType())
                        || !isVideo(st.getMembers())) {
                    continue;
                }
                video = true;
                bytes += asLong(st.getMembers().get("bytesReceived"));
                packets += asLong(st.getMembers().get("packetsReceived"));
                lost += Math.max(0L, asLong(st.getMembers().get("packetsLost")));
            }
        } catch (Throwable ignore) { }
        // No video inbound stats (audio only, or before media flows) leaves the stored baseline
        // untouched.
        if (!video) return;

        InboundSample current = new InboundSample(
                SystemClock.elapsedRealtime(), bytes, packets, lost);
        InboundSample previous = peerInboundSamples.put(peerUid, current);
        // A timestamp that is not later than the previous one would give a zero or negative
        // interval, so only the new baseline is kept.
        if (previous == null || current.atMs <= previous.atMs) return;

        // Negative deltas clamp to zero so a counter reset cannot produce negative rates.
        long bytesDelta = Math.max(0L, current.bytes - previous.bytes);
        long packetDelta = Math.max(0L, current.packets - previous.packets);
        long lostDelta = Math.max(0L, current.lost - previous.lost);
        // Bytes times 8 over milliseconds, which is kilobits per second; the divisor is at least
        // 1.
        int bitrate = (int) Math.round((bytesDelta * 8.0)
                / Math.max(1.0, current.atMs - previous.atMs));
        int loss = (int) Math.round((lostDelta * 100.0)
                / Math.max(1.0, lostDelta + packetDelta));

        String quality;
        // No packets at all in the interval counts as weak whatever the loss and bitrate.
        if (packetDelta == 0L || loss >= 8 || (bitrate > 0 && bitrate < 180)) {
            quality = "weak";
        } else if (loss < 3 && bitrate >= 450) {
            quality = "good";
        } else {
            quality = "fair";
        }
        // The previous label decides whether this is a change worth telling the listener.
        String previousQuality = peerNetworkQuality.put(peerUid, quality);
        if (!quality.equals(previousQuality) && listener != null) {
            main.post(() -> {
                if (listener != null) {
                    listener.onPeerNetworkQuality(
                            peerUid, quality, bitrate, loss);
                }
            });
        }
    }

    public void setPeerVideoEnabled(String peerUid, boolean enabled) {
        VideoTrack track = peerVideoTracks.get(peerUid);
        if (track != null) track.setEnabled(enabled);
    }

    /**
     * Returns the highest framesDecoded across video inbound-rtp entries, falling back to
     * framesReceived where the decoder count is absent, or -1 when none exists. Entries without a
     * kind are treated as video.
     */
    private long readVideoFramesDecoded(RTCStatsReport report) {
        if (report == null) return -1L;
        long frames = -1L;
        try {
            for (RTCStats st : report.getStatsMap().values()) {
                if (st == null || !"inbound-rtp".equals(st.getType())) {
                    continue;
                }
                Object kind = st.getMembers().get("kind");
                if (kind != null && !"video".equals(String.valueOf(kind))) {
                    continue;
                }
                Object decoded = st.getMembers().get("framesDecoded");
                if (!(decoded instanceof Number)) {
                    decoded = st.getMembers().get("framesReceived");
                }
                if (decoded instanceof Number) {
                    frames = Math.max(frames, ((Number) decoded).longValue());
                }
            }
        } catch (Throwable ignore) { }
        return frames;
    }

    /**
     * Video counts as live only when the count grew since the last sample, so the first sample for
     * a peer reports false and a stalled decoder flips it back to false on the next poll. A value
     * of -1 (no video stats) is ignored entirely.
     */
    private void evaluatePeerVideo(String peerUid, long decodedFrames) {
        if (decodedFrames < 0L) return;
        Long previous = peerVideoFrames.put(peerUid, decodedFrames);
        boolean live = previous != null && decodedFrames > previous;
        Boolean lastLive = peerVideoLive.get(peerUid);
        if (lastLive != null && lastLive == live) return;
        peerVideoLive.put(peerUid, live);
        if (listener != null) {
            main.post(() -> {
                if (listener != null) listener.onPeerVideoState(peerUid, live);
            });
        }
    }

    // ── Telemetry & capture setup ──
    public String lastUplinkStatsLine() {
        // Most recent UplinkStats line, or null before the first publisher sample that had video.
        // It is written from the stats thread.
        return lastUplinkLine;
    }

    /**
     * Previous uplink sample for UplinkStats.derive. It is reset when polling starts or stops so
     * derived rates never span two publishes.
     */
    private volatile UplinkStats.Sample prevUplink;
    private volatile String lastUplinkLine;
    private boolean uplinkPolling;

    /**
     * Reschedules itself while uplinkPolling is true; exceptions from one sample are swallowed.
     */
    private final Runnable uplinkPoll = new Runnable() {
        @Override public void run() {
            try {
                sampleUplink();
            } catch (Throwable ignore) {
            }
            if (uplinkPolling) main.postDelayed(this, UPLINK_POLL_MS);
        }
    };

    /**
     * Stops itself and clears the flag once released or when no subscription remains, so
     * startPlaybackQualityPolling can start it again later.
     */
    private final Runnable playbackQualityPoll = new Runnable() {
        @Override public void run() {
            if (!playbackQualityPolling) return;
            if (released || whepSubscriptions.isEmpty()) {
                playbackQualityPolling = false;
                return;
            }
            try {
                samplePlaybackQuality();
            } catch (Throwable ignore) { }
            main.postDelayed(this, UPLINK_POLL_MS);
        }
    };

    /**
     * Clearing prevUplink here means the first sample of a new publish has nothing to diff
     * against.
     */
    private void startUplinkPolling() {
        if (uplinkPolling) return;
        uplinkPolling = true;
        prevUplink = null;
        main.postDelayed(uplinkPoll, UPLINK_POLL_MS);
    }

    private void stopUplinkPolling() {
        uplinkPolling = false;
        main.removeCallbacks(uplinkPoll);
        prevUplink = null;
    }

    /**
     * One stats request feeds two consumers: the publish MediaProgress gets a quality sample,
     * dropped if the publish or PC changed before stats came back, and the UplinkStats line is
     * logged and stored.
     */
    private void sampleUplink() {
        PeerConnection pc = publishPc;
        MediaProgress progress = publishProgress;
        if (pc == null) return;
        // Captured for the identity check inside the stats callback, which runs after publishPc
        // may have changed.
        final PeerConnection samplePc = pc;
        pc.getStats(report -> {
            StreamQualityPolicy.Sample qualitySample =
                    readStreamSample(report, true);
            if (qualitySample != null && progress != null) {
                progress.sampleIf(() -> !released
                        && publishProgress == progress
                        && publishPc == samplePc,
                        qualitySample);
            }
            // Null means no video outbound-rtp yet, so nothing is logged and prevUplink stays as
            // it was.
            UplinkStats.Sample cur = readUplinkSample(report);
            if (cur == null) return;
            UplinkStats.Derived d = UplinkStats.derive(prevUplink, cur);
            prevUplink = cur;
            String line = UplinkStats.describe(cur, d);
            lastUplinkLine = line;
            Log.i(TAG_UPLINK, line);
        });
    }

    /**
     * Accumulates video outbound-rtp across encodings (bytes, packets, retransmits, frames,
     * largest frame size), remote loss and RTT from remote-inbound-rtp, and the bandwidth estimate
     * from the nominated candidate pair. The nominated pair's RTT always wins over remote-inbound,
     * whatever the order of entries; both are turned from seconds into milliseconds, and -1 marks
     * a missing RTT or estimate.
     */
    private UplinkStats.Sample readUplinkSample(RTCStatsReport report) {
        if (report == null) return null;
        long bytes = 0;
        long pkts = 0;
        long retx = 0;
        long frames = 0;
        int w = 0;
        int h = 0;
        long rlost = 0;
        double rtt = -1;
        double bwe = -1;
        String qlr = null;
        String enc = null;
        boolean found = false;
        try {
            for (RTCStats s : report.getStatsMap().values()) {
                if (s == null) continue;
                Map<String, Object> m = s.getMembers();
                String type = s.getType();
                if ("outbound-rtp".equals(type) && isVideo(m)) {
                    found = true;
                    bytes += asLong(m.get("bytesSent"));
                    pkts += asLong(m.get("packetsSent"));
                    retx += asLong(m.get("retransmittedPacketsSent"));
                    frames += asLong(m.get("framesEncoded"));
                    w = Math.max(w, (int) asLong(m.get("frameWidth")));
                    h = Math.max(h, (int) asLong(m.get("frameHeight")));
                    Object q = m.get("qualityLimitationReason");
                    if (q != null) qlr = String.valueOf(q);
                    Object e = m.get("encoderImplementation");
                    if (e != null) enc = String.valueOf(e);
                } else if ("remote-inbound-rtp".equals(type) && isVideo(m)) {
                    rlost += Math.max(0, asLong(m.get("packetsLost")));
                    double r = asDouble(m.get("roundTripTime"));
                    if (r >= 0 && rtt == -1) rtt = r * 1000.0;
                } else if ("candidate-pair".equals(type)
                        && Boolean.TRUE.equals(m.get("nominated"))) {
                    double b = asDouble(m.get("availableOutgoingBitrate"));
                    if (b >= 0) bwe = b;
                    double pr = asDouble(m.get("currentRoundTripTime"));
                    if (pr >= 0) rtt = pr * 1000.0;
                }
            }
        } catch (Throwable ignore) {
        }
        if (!found) return null; // 尚无视频 outbound-rtp(首个 stats 周期之前)
        return new UplinkStats.Sample(
                SystemClock.elapsedRealtime(), bytes, pkts, rlost, retx,
                frames, w, h, bwe, rtt, qlr, enc);
    }

    /**
     * Builds a quality sample for either direction: publish reads video outbound-rtp and
     * remote-inbound-rtp, playback reads video inbound-rtp. Counters that no entry reported become
     * -1 rather than 0, so the policy can tell missing from zero. RTT prefers the nominated
     * candidate pair over remote-inbound. It returns null when there is no video RTP entry.
     */
    private static StreamQualityPolicy.Sample readStreamSample(
            RTCStatsReport report, boolean publish) {
        if (report == null) return null;
        long bytes = 0; long packets = 0; long lost = 0;
        long frames = 0; long freezes = 0; double outRtt = -1;
        double inRtt = -1; double jitter = -1; double bitrate = -1;
        String qualityLimitation = null;
        boolean foundPacket = false; boolean foundFrames = false;
        boolean foundLoss = false; boolean foundRemoteLoss = false;
        boolean foundFreeze = false;
        try {
            for (RTCStats stats : report.getStatsMap().values()) {
                if (stats == null) continue;
                Map<String, Object> members = stats.getMembers();
                String type = stats.getType();
                if (publish && "outbound-rtp".equals(type)
                        && isVideo(members)) {
                    foundPacket = true;
                    bytes += asLong(members.get("bytesSent"));
                    packets += asLong(members.get("packetsSent"));
                    if (members.get("framesEncoded") instanceof Number) {
                        foundFrames = true;
                        frames += asLong(members.get("framesEncoded"));
                    }
                    Object reason = members.get("qualityLimitationReason");
                    if (reason != null) qualityLimitation = String.valueOf(reason);
                } else if (publish && "remote-inbound-rtp".equals(type)
                        && isVideo(members)) {
                    if (members.get("packetsLost") instanceof Number) {
                        foundRemoteLoss = true;
                        lost += Math.max(0, asLong(members.get("packetsLost")));
                    }
                    double measuredRtt = asDouble(members.get("roundTripTime"));
                    if (measuredRtt >= 0 && outRtt < 0) {
                        outRtt = measuredRtt * 1000.0;
                    }
                } else if (!publish && "inbound-rtp".equals(type)
                        && isVideo(members)) {
                    foundPacket = true;
                    bytes += asLong(members.get("bytesReceived"));
                    packets += asLong(members.get("packetsReceived"));
                    if (members.get("packetsLost") instanceof Number) {
                        foundLoss = true;
                        lost += Math.max(0, asLong(members.get("packetsLost")));
                    }
                    if (members.get("framesDecoded") instanceof Number) {
                        foundFrames = true;
                        frames += asLong(members.get("framesDecoded"));
                    }
                    if (members.get("freezeCount") instanceof Number) {
                        foundFreeze = true;
                        freezes += asLong(members.get("freezeCount"));
                    }
                    double sampledJitter = asDouble(members.get("jitter"));
                    if (sampledJitter >= 0) {
                        // Jitter from seconds to milliseconds, keeping the largest value across
                        // entries.
                        jitter = Math.max(jitter, sampledJitter * 1000.0);
                    }
                } else if ("candidate-pair".equals(type)
                        && Boolean.TRUE.equals(members.get("nominated"))) {
                    double rtt = asDouble(members.get("currentRoundTripTime"));
                    if (rtt >= 0) inRtt = rtt * 1000.0;
                    if (publish) {
                        double nextBitrate = asDouble(
                                members.get("availableOutgoingBitrate"));
                        if (nextBitrate >= 0) bitrate = nextBitrate;
                    }
                }
            }
        } catch (Throwable ignore) { }
        if (!foundPacket) return null;
        return new StreamQualityPolicy.Sample(
                SystemClock.elapsedRealtime(), publish, bytes, packets,
                foundLoss || foundRemoteLoss ? lost : -1L,
                foundFrames ? frames : -1, foundFreeze ? freezes : -1,
                inRtt >= 0 ? inRtt : outRtt, jitter, bitrate, qualityLimitation);
    }

    /**
     * Entries without a kind field are counted as video.
     */
    private static boolean isVideo(Map<String, Object> m) {
        Object k = m.get("kind");
        return k == null || "video".equals(String.valueOf(k));
    }

    /**
     * Missing or non-numeric values read as 0, so they do not change sums.
     */
    private static long asLong(Object o) {
        return (o instanceof Number) ? ((Number) o).longValue() : 0;
    }

    /**
     * Returns -1 for absent values; callers test with >= 0.
     */
    private static double asDouble(Object o) {
        return (o instanceof Number) ? ((Number) o).doubleValue() : -1;
    }

    /**
     * Returns the first audio media-source audioLevel in the publisher's report, or 0 when none is
     * present.
     */
    private double readLocalAudioLevel(RTCStatsReport report) {
        if (report == null) return 0.0;
        try {
            for (RTCStats s : report.getStatsMap().values()) {
                if (!"media-source".equals(s.getType())) continue;
                Object kind = s.getMembers().get("kind");
                if (!"audio".equals(String.valueOf(kind))) continue;
                Object lvl = s.getMembers().get("audioLevel");
                if (lvl instanceof Number) return ((Number) lvl).doubleValue();
            }
        } catch (Throwable ignore) { }
        return 0.0;
    }

    /**
     * Returns the highest audioLevel among audio inbound-rtp and media-source entries; an entry
     * with no kind is accepted as audio.
     */
    private double readAudioLevel(RTCStatsReport report) {
        if (report == null) return 0.0;
        double level = 0.0;
        try {
            for (RTCStats s : report.getStatsMap().values()) {
                if (s == null) continue;
                String type = s.getType();
                if (!"inbound-rtp".equals(type) && !"media-source".equals(type)) continue;
                Object kind = s.getMembers().get("kind");
                if (kind != null && !"audio".equals(String.valueOf(kind))) continue;
                Object lvl = s.getMembers().get("audioLevel");
                if (lvl instanceof Number) {
                    level = Math.max(level, ((Number) lvl).doubleValue());
                }
            }
        } catch (Throwable ignore) { }
        return level;
    }

    /**
     * Picks the peer with the highest level strictly above 0.02, skipping uids whose playback PC
     * is gone. Example: levels 0.01 and 0.05 select the second; two peers at exactly 0.02 select
     * none. Going from a speaker to none is reported as onActiveSpeaker(null).
     */
    private void evaluateActiveSpeaker() {
        String best = null;
        double bestVal = ACTIVE_THRESHOLD;
        for (Map.Entry<String, Double> e : peerAudioLevels.entrySet()) {
            String uid = e.getKey();
            if (uid == null || !peerPcs.containsKey(uid)) continue;
            Double v = e.getValue();
            if (v != null && v > bestVal) {
                bestVal = v;
                best = uid;
            }
        }
        boolean changed;
        if (best == null) {
            changed = activeSpeaker != null;
        } else {
            changed = !best.equals(activeSpeaker);
        }
        if (changed) {
            activeSpeaker = best;
            if (listener != null) {
                final String who = best;
                main.post(() -> {
                    if (listener != null) listener.onActiveSpeaker(who);
                });
            }
        }
    }

    /** 供 VideoRenderer 初始化用 */
    public EglBase.Context eglContext() {
        // Throws once released, because eglBase has been nulled and is being freed.
        if (released || eglBase == null) {
            throw new IllegalStateException("Media delegate is released");
        }
        return eglBase.getEglBaseContext();
    }

    /**
     * Latest local capture state. The delegate does not pre-check CAMERA or
     * RECORD_AUDIO permissions; it reports whether devices start succeeding or
     * failing.
     */
    public MediaState previewState() {
        // Permission problems show up here only as a failed start or a frame timeout, since
        // nothing checks permissions in advance.
        return captureProgress.state();
    }

    public ImSubscription observePreview(MediaObserver observer) {
        return captureProgress.observe(observer);
    }

    /**
     * Used for looping video, which has no camera source and no selection ticket.
     */
    private CapturerObserver captureObserver(int attempt, CapturerObserver target) {
        return captureObserver(attempt, target, null, null);
    }

    /**
     * Wraps the video source's observer. Every callback is dropped once released, once a newer
     * attempt has begun, or after this attempt failed. It also drives the preview state: start
     * success gives CONNECTED and failure fails the attempt; a stop gives RECONNECTING and re-arms
     * the frame timeout; the first frame gives FIRST_FRAME, cancels the timeout, resolves the
     * ticket and announces the local track.
     */
    private CapturerObserver captureObserver(int attempt, CapturerObserver target,
            CameraSource source,
            CameraSelection.Ticket ticket) {
        return new CapturerObserver() {
            // Per-observer flag so FIRST_FRAME is reported once per start; it is reset on stop so
            // a restarted capturer reports again.
            private final AtomicBoolean first = new AtomicBoolean();

            @Override public void onCapturerStarted(boolean success) {
                if (released || !captureProgress.current(attempt)
                        || captureProgress.state().phase == MediaState.Phase.FAILED) return;
                target.onCapturerStarted(success);
                if (success) {
                    captureProgress.update(attempt, MediaState.Phase.CONNECTED);
                } else {
                    captureFailed(attempt, "\u65e0\u6cd5\u542f\u52a8\u89c6\u9891\u91c7\u96c6\uff0c\u8bf7\u68c0\u67e5\u6743\u9650\u540e\u91cd\u8bd5");
                }
            }

            @Override public void onCapturerStopped() {
                if (released || !captureProgress.current(attempt)
                        || captureProgress.state().phase == MediaState.Phase.FAILED) return;
                first.set(false);
                target.onCapturerStopped();
                captureProgress.update(attempt, MediaState.Phase.RECONNECTING);
                awaitCaptureFrame(attempt);
            }

            @Override public void onFrameCaptured(VideoFrame frame) {
                if (released || !captureProgress.current(attempt)
                        || captureProgress.state().phase == MediaState.Phase.FAILED) return;
                // Frames from an external camera are re-wrapped with the same buffer and timestamp
                // but the rotation from externalCameraRotation.
                if (source != null && source.isExternal()) {
                    VideoFrame rotated = new VideoFrame(
                            frame.getBuffer(), externalCameraRotation,
                            frame.getTimestampNs());
                    target.onFrameCaptured(rotated);
                } else {
                    target.onFrameCaptured(frame);
                }
                // Frames arrive on the capture thread; the atomic flip makes only the first one
                // post the main-thread work.
                if (first.compareAndSet(false, true)) {
                    captureProgress.update(attempt, MediaState.Phase.FIRST_FRAME);
                    // Cancelling the timeout and calling the listener need the main thread, and
                    // the attempt is checked again there because it may have been superseded
                    // meanwhile.
                    main.post(() -> {
                        if (released || !captureProgress.current(attempt)
                                || captureProgress.state().phase == MediaState.Phase.FAILED) return;
                        main.removeCallbacks(captureTimeout);
                        if (ticket != null) ticket.firstFrame();
                        if (listener != null && localVideo != null) {
                            listener.onLocalVideoTrack(localVideo);
                        }
                    });
                }
            }
        };
    }

    /**
     * Arms the shared 15 s captureTimeout for this attempt on main, replacing any earlier arming.
     */
    private void awaitCaptureFrame(int attempt) {
        main.post(() -> {
            if (released || !captureProgress.current(attempt)
                    || captureProgress.state().phase == MediaState.Phase.FAILED) return;
            captureTimeoutAttempt = attempt;
            main.removeCallbacks(captureTimeout);
            main.postDelayed(captureTimeout, 15_000L);
        });
    }

    /**
     * Posted to main from any thread. It tears down what failed: the whole local capture for
     * looping video, or only the camera device otherwise, so tracks survive for a retry. It then
     * fails the pending selection ticket and marks the attempt failed. The FAILED check makes
     * repeated reports for one attempt act once.
     */
    private void captureFailed(int attempt, String message) {
        main.post(() -> {
            if (released || !captureProgress.current(attempt)
                    || captureProgress.state().phase == MediaState.Phase.FAILED) return;
            CameraSelection.Ticket selectTicket = cameraTicket;
            if (loopingVideoUri != null) stopLocalCapture(false);
            else stopCameraDevice();
            if (selectTicket != null) {
                selectTicket.fail(new ImException(5, message));
            }
            captureProgress.fail(attempt, message);
        });
    }

    private CameraVideoCapturer.CameraEventsHandler cameraEvents(int attempt) {
        return new CameraVideoCapturer.CameraEventsHandler() {
            @Override public void onCameraError(String description) {
                captureFailed(attempt, "\u76f8\u673a\u91c7\u96c6\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
            }
            @Override public void onCameraDisconnected() {
                captureFailed(attempt, "\u76f8\u673a\u5df2\u65ad\u5f00\uff0c\u8bf7\u91cd\u8bd5");
            }
            @Override public void onCameraFreezed(String description) {
                captureFailed(attempt, "\u76f8\u673a\u753b\u9762\u505c\u6b62\uff0c\u8bf7\u91cd\u8bd5");
            }
            @Override public void onCameraOpening(String cameraName) { }
            @Override public void onFirstFrameAvailable() { }
            @Override public void onCameraClosed() { }
        };
    }

    /**
     * 启动本地采集(不推流)，用于预览自己。可重复调用(已启动则只重发本地视频轨)；推流时复用同一份采集。
     */
    public void startCapture() {
        // Three paths. Looping video starts once per track. An existing camera capture only
        // re-announces its track. Otherwise it takes the camera chosen earlier, else the first
        // front camera, else the first listed, and passes it to selectCamera, which requires the
        // main thread. A chosen camera that vanished, or no camera at all, fails a fresh attempt
        // without opening anything.
        if (released) {
            Log.w(TAG, "startCapture: delegate \u5df2\u91ca\u653e");
            return;
        }
        if (loopingVideoUri != null) {
            // Already running; unlike the camera path, the track is not announced again.
            if (localVideo != null) return;
            int attempt = captureProgress.begin();
            // Armed before starting so a video that never yields a frame still fails after 15 s.
            awaitCaptureFrame(attempt);
            startLoopingVideoCapture(loopingVideoUri, attempt);
            return;
        }
        if (capturer != null && localVideo != null) {
            final VideoTrack arrivedTrack = localVideo;
            // Posted, and skipped if the track was replaced before it runs.
            main.post(() -> {
                if (!released && listener != null
                        && arrivedTrack == localVideo) {
                    listener.onLocalVideoTrack(arrivedTrack);
                }
            });
            return;
        }
        List<CameraSource> sources = cameraSources();
        // A camera chosen earlier that is no longer listed is not quietly swapped for another one.
        if (cameraSource != null && !sources.contains(cameraSource)) {
            int attempt = captureProgress.begin();
            captureProgress.fail(attempt,
                    "\u6240\u9009\u6444\u50cf\u5934\u5df2\u65ad\u5f00\uff0c\u8bf7\u9009\u62e9\u5176\u4ed6\u955c\u5934");
            return;
        }
        CameraSource target = cameraSource;
        if (target == null) for (CameraSource source : sources) {
            if (source.isFront()) { target = source; break; }
        }
        if (target == null && !sources.isEmpty()) target = sources.get(0);
        if (target == null) {
            int attempt = captureProgress.begin();
            captureProgress.fail(attempt,
                    "\u6ca1\u6709\u53ef\u7528\u6444\u50cf\u5934\uff0c\u8bf7\u8fde\u63a5\u8bbe\u5907\u540e\u91cd\u8bd5");
            return;
        }
        selectCamera(target.id, null);
    }

    public void setLoopingVideoSource(Uri uri, boolean microphone) {
        setLoopingVideoSource(uri, microphone, false);
    }

    /**
     * Must be called before capture starts, because the source kind is fixed once a local video
     * track exists. The microphone flag sets the desired mic state and whether the audio module
     * records at all.
     */
    public void setLoopingVideoSource(Uri uri, boolean microphone,
                                      boolean stereoVr) {
        if (released) throw new IllegalStateException("delegate \u5df2\u91ca\u653e");
        if (localVideo != null) throw new IllegalStateException("\u91c7\u96c6\u5df2\u542f\u52a8\uff0c\u4e0d\u80fd\u518d\u5207\u6362\u89c6\u9891\u6e90");
        loopingVideoUri = uri;
        loopingStereoVideo = stereoVr;
        captureMicrophone = microphone;
        micEnabled = microphone;
        audioDeviceModule.setAudioRecordEnabled(microphone);
    }

    /** 开关循环视频的本地监听。 */
    public void setLoopingVideoMonitorEnabled(boolean enabled) {
        // Stored even when no looping capturer runs yet; startLoopingVideoCapture applies it to
        // the next capturer.
        if (released) return;
        loopingVideoMonitorEnabled = enabled;
        VideoCapturer currentCapturer = capturer;
        if (currentCapturer instanceof LoopingVideoCapturer) {
            ((LoopingVideoCapturer) currentCapturer).setMonitorEnabled(enabled);
        }
    }

    public boolean isLoopingVideoMonitorEnabled() { return loopingVideoMonitorEnabled; }

    /**
     * Builds the helper, a non-screencast source, the audio sink and the looping capturer, starts
     * at 1280x720 and 30 fps, then creates video track "v0" and the audio track. The capturer's
     * error callback and any exception here fail the attempt; on exception the partial setup is
     * torn down without ending the preview state. No beauty processor is attached on this path.
     */
    private void startLoopingVideoCapture(Uri uri, int attempt) {
        try {
            surfaceHelper = SurfaceTextureHelper.create("LoopVideoCapture",
                    eglBase.getEglBaseContext());
            videoSource = factory.createVideoSource(false);
            loopingVideoAudio = new LoopingVideoAudioSink(appContext, captureMicrophone);
            LoopingVideoCapturer loopingCapturer = new LoopingVideoCapturer(appContext, uri,
                    () -> captureFailed(attempt, "\u89c6\u9891\u6e90\u65e0\u6cd5\u64ad\u653e\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9"),
                    loopingVideoAudio, loopingStereoVideo);
            capturer = loopingCapturer;
            loopingCapturer.setMonitorEnabled(loopingVideoMonitorEnabled);
            capturer.initialize(surfaceHelper, appContext,
                    captureObserver(attempt, videoSource.getCapturerObserver()));
            capturer.startCapture(1280, 720, 30);
            localVideo = factory.createVideoTrack("v0", videoSource);
            localVideo.setEnabled(true);
            ensureLocalAudioTrack();
            Log.i(TAG, "\u672c\u5730\u5faa\u73af\u89c6\u9891\u91c7\u96c6\u5c31\u7eea mic=" + captureMicrophone);
            final VideoTrack readyVideo = localVideo;
            main.post(() -> {
                if (listener != null && readyVideo == localVideo
                        && !released && captureProgress.current(attempt)) {
                    listener.onLocalVideoTrack(readyVideo);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "\u5faa\u73af\u89c6\u9891\u91c7\u96c6\u5931\u8d25: " + e.getMessage(), e);
            stopLocalCapture(false);
            captureProgress.fail(attempt, "\u65e0\u6cd5\u51c6\u5907\u89c6\u9891\u9884\u89c8\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u89c6\u9891");
        }
    }

    /**
     * Creates the audio track once. The goog* constraints turn echo cancellation, noise
     * suppression, gain control and the high-pass filter on for microphone capture and off in
     * looping mode, where the capture buffer also carries the video's mixed-in audio.
     */
    private void ensureLocalAudioTrack() {
        if (localAudio != null) return;
        MediaConstraints ac = new MediaConstraints();
        String audioProcessing = loopingVideoUri == null ? "true" : "false";
        ac.mandatory.add(new MediaConstraints.KeyValuePair(
                "googEchoCancellation", audioProcessing));
        ac.mandatory.add(new MediaConstraints.KeyValuePair(
                "googNoiseSuppression", audioProcessing));
        ac.mandatory.add(new MediaConstraints.KeyValuePair(
                "googAutoGainControl", audioProcessing));
        ac.mandatory.add(new MediaConstraints.KeyValuePair(
                "googHighpassFilter", audioProcessing));
        localAudioSource = factory.createAudioSource(ac);
        localAudio = factory.createAudioTrack("a0", localAudioSource);
        // 循环视频模式始终开启音频轨道：视频音轨经由它推出，禁麦只关麦克风采集。
        localAudio.setEnabled(loopingVideoUri != null || micEnabled);
    }

    /** 供 UI 枚举可用摄像头；同一 id 只保留第一个提供者。 */
    public List<CameraSource> cameraSources() {
        // Empty once released; the provider catalogs are closed then.
        if (released) return Collections.emptyList();
        // Providers are created on first use and keep change listeners that post
        // cameraDevicesChanged to main.
        if (cameraProviders == null) {
            cameraProviders = CameraSources.create(appContext);
            for (CameraSourceProvider provider : cameraProviders) {
                provider.setChangeListener(() ->
                        main.post(this::cameraDevicesChanged));
            }
        }
        // Rebuilt on each call. The first provider listing an id owns it and later duplicates are
        // dropped. A provider that throws is skipped so the others still list their cameras.
        cameraOwners.clear();
        List<CameraSource> sources = new ArrayList<>();
        for (CameraSourceProvider provider : cameraProviders) {
            try {
                for (CameraSource source : provider.sources()) {
                    if (!cameraOwners.containsKey(source.id)) {
                        cameraOwners.put(source.id, provider);
                        sources.add(source);
                    }
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "Camera enumeration failed", e);
            }
        }
        return Collections.unmodifiableList(sources);
    }

    public CameraSource cameraSource() { return cameraSource; }

    /**
     * Runs on main after a provider reports a change. It republishes the list and fails the
     * running capture only when its camera is gone while a capturer exists.
     */
    private void cameraDevicesChanged() {
        if (released) return;
        List<CameraSource> sources = cameraSources();
        Listener current = listener;
        if (current != null) current.onCameraSourcesChanged(sources);
        // 只有正在采集的选中设备断开时才报采集失败。
        if (cameraSource != null && !sources.contains(cameraSource)
                && capturer != null) {
            captureFailed(captureTimeoutAttempt,
                    "\u6444\u50cf\u5934\u5df2\u65ad\u5f00\uff0c\u8bf7\u9009\u62e9\u5176\u4ed6\u955c\u5934");
        }
    }

    /** Selects a device and reports whether it produced a first frame. */
    public ImRequest selectCamera(String id,
            ImCallback<CameraSource> callback) {
        // Main thread only, because it changes capture state and calls the listener directly.
        if (Looper.myLooper() != main.getLooper()) {
            throw new IllegalStateException(
                    "Select camera on the main thread");
        }
        CameraSource next = null;
        for (CameraSource source : cameraSources()) {
            if (source.id.equals(id)) { next = source; break; }
        }
        // Released, looping mode or unknown id: returns a standalone ticket already failed,
        // without touching the shared cameraSelection or the running capture.
        if (released || loopingVideoUri != null || next == null) {
            CameraSelection.Ticket unavailable =
                    new CameraSelection(r -> main.post(r))
                            .begin(next, callback);
            unavailable.fail(new ImException(5,
                    "\u6240\u9009\u6444\u50cf\u5934\u4e0d\u53ef\u7528\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9"));
            return unavailable;
        }
        // Stored so failures that come after this call, through captureFailed, reach this caller.
        CameraSelection.Ticket ticket = cameraSelection.begin(next, callback);
        cameraTicket = ticket;
        // Re-selecting the camera that is already delivering frames resolves at once without
        // reopening it.
        if (next.equals(cameraSource) && capturer != null
                && captureProgress.state().hasFirstFrame()) {
            ticket.firstFrame();
            return ticket;
        }
        // A new attempt makes every callback of the previous capture stale.
        int attempt = captureProgress.begin();
        if (released || !captureProgress.current(attempt)) return ticket;
        captureTimeoutAttempt = attempt;
        // Only the old device is stopped. The video source, track and beauty processor are kept,
        // so a publisher holding the track keeps sending after a switch.
        stopCameraDevice();
        cameraSource = next;
        Integer savedRotation =
                externalCameraRotations.get(next.id);
        externalCameraRotation = savedRotation == null
                ? next.rotationDegrees : savedRotation;
        usingFront = next.isFront();
        CameraSourceProvider provider = cameraOwners.get(next.id);
        try {
            // stopCameraDevice nulls the helper, so each device gets a fresh one.
            if (surfaceHelper == null) {
                surfaceHelper = SurfaceTextureHelper.create("CaptureThread",
                        eglBase.getEglBaseContext());
            }
            // The source, its beauty processor and the track are created once and reused across
            // camera switches; this is the only place the processor is set on the source.
            if (videoSource == null) {
                videoSource = factory.createVideoSource(false);
                if (beauty == null) {
                    beauty = new BeautyVideoProcessor(appContext, eglBase.getEglBaseContext());
                }
                beauty.setBeautyListener(beautyListener);
                videoSource.setVideoProcessor(beauty);
            }
            beauty.setCameraFacing(usingFront);
            if (localVideo == null) {
                localVideo = factory.createVideoTrack("v0", videoSource);
                localVideo.setEnabled(camEnabled);
            }
            ensureLocalAudioTrack();
            // Provider callbacks. onFailure fails this attempt. onPermissionPending cancels the
            // frame timeout while a permission prompt is showing and re-arms it once the prompt is
            // gone.
            CameraSourceProvider.Events events =
                    new CameraSourceProvider.Events() {
                        @Override public void onFailure(String message) {
                            captureFailed(attempt, message);
                        }
                        @Override
                        public void onPermissionPending(boolean pending) {
                            main.post(() -> {
                                if (!released && captureProgress.current(attempt)) {
                                    if (pending) {
                                        main.removeCallbacks(captureTimeout);
                                    } else {
                                        awaitCaptureFrame(attempt);
                                    }
                                }
                            });
                        }
                    };
            // The dual-stream capturer is used only for a front camera from the "system" provider
            // while the static flag is on; it also passes face frames to the beauty processor.
            if (useDualStreamCamera && next.isFront()
                    && "system".equals(next.provider)) {
                BeautyVideoProcessor frameSink = beauty;
                capturer = new DualStreamCapturer(appContext,
                        (data, w, h, ts) -> frameSink.submitFaceFrame(data, w, h, ts));
            } else {
                capturer = provider.create(next, events);
            }
            VideoCapturer startedCapturer = capturer;
            if (startedCapturer == null) {
                throw new IllegalStateException(
                        "Camera adapter returned no capturer");
            }
            // Start the frame timeout before initializing; a pending permission
            // prompt cancels it through onPermissionPending.
            awaitCaptureFrame(attempt);
            // Initialization goes through captureObserver, so state, timeout and ticket follow
            // this attempt's frames.
            startedCapturer.initialize(surfaceHelper, appContext, captureObserver(
                    attempt, videoSource.getCapturerObserver(), next, ticket));
            // Listener calls can re-enter this class, for example to start another selection, so
            // the attempt is checked again after each one. The capturer identity check catches a
            // re-entrant stop or switch before capture starts.
            if (listener != null) listener.onCameraFacingChanged(usingFront);
            if (released || !captureProgress.current(attempt)) return ticket;
            if (listener != null) listener.onCameraSourceChanged(next);
            if (released || !captureProgress.current(attempt)) return ticket;
            if (listener != null) listener.onLocalVideoTrack(localVideo);
            if (released || !captureProgress.current(attempt)
                    || capturer != startedCapturer) return ticket;
            // Capture starts last, after initialization and the listener calls, at 1280x720 and 30
            // fps.
            startedCapturer.startCapture(1280, 720, 30);
        } catch (Exception | LinkageError e) {
            // LinkageError is caught too, so a capturer class that fails to load gives a capture
            // failure instead of a crash.
            Log.e(TAG, "Select camera failed", e);
            captureFailed(attempt,
                    "\u65e0\u6cd5\u6253\u5f00\u6444\u50cf\u5934\uff0c\u8bf7\u68c0\u67e5\u6743\u9650\u6216\u9009\u62e9\u5176\u4ed6\u955c\u5934");
        }
        return ticket;
    }

    /** Applies an external camera's manually chosen correction rotation. */
    public void setExternalCameraRotation(int degrees) {
        // Accepts only 0, 90, 180 or 270; for example 45 or 360 throw. The value applies from the
        // next frame and is remembered for this camera id.
        if (degrees < 0 || degrees >= 360 || degrees % 90 != 0) {
            throw new IllegalArgumentException("Rotation must be 0/90/180/270");
        }
        if (cameraSource == null || !cameraSource.isExternal()) {
            throw new IllegalStateException("Select an external camera first");
        }
        externalCameraRotation = degrees;
        externalCameraRotations.put(cameraSource.id, degrees);
    }

    public int externalCameraRotation() { return externalCameraRotation; }

    /** 切换到列表中的下一个摄像头。 */
    public void switchCamera() {
        // Steps through the listed order. If the current camera is not listed, indexOf gives -1
        // and the step lands on index 0. With three cameras and the last one active, (2+1)%3
        // selects the first.
        if (loopingVideoUri != null || released) return;
        List<CameraSource> sources = cameraSources();
        if (sources.isEmpty()) return;
        int current = sources.indexOf(cameraSource);
        selectCamera(sources.get((current + 1) % sources.size()).id, null);
    }

    /** 当前是否前置(供 UI 切换按钮显示)。 */
    public boolean isFrontCamera() { return loopingVideoUri == null && usingFront; }

    /**
     * Fields are cleared before stopping, so re-entrant callbacks see no capturer.
     * InterruptedException restores the thread's interrupt flag; other runtime failures are logged
     * so dispose still runs. Source and tracks are left for reuse.
     */
    private void stopCameraDevice() {
        main.removeCallbacks(captureTimeout);
        VideoCapturer oldCapturer = capturer;
        capturer = null;
        SurfaceTextureHelper oldHelper = surfaceHelper;
        surfaceHelper = null;
        if (oldCapturer != null) {
            try { oldCapturer.stopCapture(); }
            catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            } catch (RuntimeException e) {
                Log.w(TAG, "Stop camera", e);
            }
            try { oldCapturer.dispose(); }
            catch (RuntimeException e) { Log.w(TAG, "Dispose camera", e); }
        }
        if (oldHelper != null) oldHelper.dispose();
    }

    // ── 本地开关(mute / 关摄像头，不重协商)── Local toggles ──

    /** 麦克风开关。 */
    public void setMicEnabled(boolean on) {
        // In looping mode the track must stay enabled because it also carries the video's audio,
        // so muting works through the sink and by turning audio recording off instead.
        if (released) return;
        micEnabled = on;
        captureMicrophone = on;
        if (loopingVideoUri != null) {
            LoopingVideoAudioSink sink = loopingVideoAudio;
            if (sink != null) sink.setMicrophoneEnabled(on);
            audioDeviceModule.setAudioRecordEnabled(on);
            if (localAudio != null) localAudio.setEnabled(true);
            return;
        }
        if (localAudio != null) localAudio.setEnabled(on);
    }

    /** 本端美颜开关。 Toggle local beauty. */
    public void setBeautyEnabled(boolean on) {
        // Does nothing until selectCamera has created the beauty processor; the looping path never
        // creates one.
        if (beauty != null) beauty.setEnabled(on);
    }

    public boolean isBeautyEnabled() { return beauty != null && beauty.isEnabled(); }

    /** 底层美颜引擎；美颜处理器尚未创建时为 null。 Underlying beauty engine. */
    public BeautyEngine beautyEngine() { return beauty != null ? beauty.engine() : null; }

    // ── 参数级美颜 — Parameter-level beauty ──
    /** 磨皮强度。 */
    public void setBeautySmooth(float l) { if (beauty != null) beauty.setSmoothLevel(l); }
    /** 美白强度。 */
    public void setBeautyWhite(float l)  { if (beauty != null) beauty.setWhiteLevel(l); }
    /** 瘦脸强度。 */
    public void setBeautyThin(float l)   { if (beauty != null) beauty.setThinLevel(l); }
    /** 大眼强度。 */
    public void setBeautyBigeye(float l) { if (beauty != null) beauty.setBigeyeLevel(l); }

    /** 磨皮强度。 */
    public float beautySmooth() { return beauty != null ? beauty.smoothLevel() : 0f; }
    /** 美白强度。 */
    public float beautyWhite()  { return beauty != null ? beauty.whiteLevel()  : 0f; }
    /** 瘦脸强度。 */
    public float beautyThin()   { return beauty != null ? beauty.thinLevel()   : 0f; }
    /** 大眼强度。 */
    public float beautyBigeye() { return beauty != null ? beauty.bigeyeLevel() : 0f; }

    /** 设置美颜结果监听器。 Listen for beauty enable/disable results. */
    public void setBeautyListener(BeautyListener l) {
        // Kept so a processor created later gets it in selectCamera.
        this.beautyListener = l;
        if (beauty != null) beauty.setBeautyListener(l);
    }

    /** 摄像头开关。 */
    public void setCamEnabled(boolean on) {
        // Disabling the track keeps capture running and the track attached to any publisher, so no
        // renegotiation is needed.
        camEnabled = on;
        if (localVideo != null) localVideo.setEnabled(on);
    }

    // ── MediaDelegate：推流(WHIP)── Publishing ──

    @Override
    public void onPushUrlReady(String sessionId, String pushUrl) {
        // Publishes for the delegate itself with an observer that ignores every state.
        onPushUrlReady(sessionId, pushUrl, state -> { });
    }

    /**
     * Publishes with no owning scope, so only stopPublish, release or a later publish ends it.
     */
    @Override
    public void onPushUrlReady(String sessionId, String pushUrl,
                               MediaObserver observer) {
        pushForScope(sessionId, pushUrl, observer, null);
    }

    /**
     * Replaces any current publish: it ends the old progress, cancels recovery, bumps the
     * generation and disposes the old PC. Then it starts the network monitor and capture and
     * publishes. If capture made no track right away, it tries once more after 300 ms and fails
     * with "No local media tracks" if there is still none.
     */
    private void pushForScope(String sessionId, String pushUrl,
                              MediaObserver observer, Object scope) {
        // Progress notifications are always posted to main, even when the caller is already there.
        Executor executor = main::post;
        MediaProgress progress = new MediaProgress(executor, observer);
        // A released delegate still gives the caller's observer a FAILED state instead of silence.
        if (released) {
            progress.fail("Media delegate is released");
            return;
        }
        MediaProgress oldProgress = publishProgress;
        if (oldProgress != null) oldProgress.update(MediaState.Phase.ENDED);
        publishProgress = progress;
        publishScope = scope;
        cancelPublishRecovery();
        publishUrl = pushUrl;
        publishLocation = null;
        publishEverConnected = false;
        publishReconnectAttempts = 0;
        // Bumped so a DELETE-and-recreate chain left over from the old publish stops.
        publishAttemptGen++;
        PeerConnection oldPublishPc = publishPc;
        publishPc = null;
        if (oldPublishPc != null) oldPublishPc.dispose();
        progress.update(MediaState.Phase.CONNECTING);
        if (pushUrl == null || pushUrl.isEmpty()) {
            progress.fail("Empty publish URL");
            return;
        }
        // 监听网络切换，切换后立即重推
        ensureNetworkMonitor();

        // Capture may already be running for preview; it is reused, not restarted.
        startCapture();
        if (localVideo == null && localAudio == null) {
            main.postDelayed(() -> {
                if (released || publishProgress != progress) return;
                if (localVideo == null && localAudio == null) {
                    progress.fail("No local media tracks");
                    return;
                }
                publish(pushUrl, progress);
            }, 300);
            return;
        }
        publish(pushUrl, progress);
    }

    /** Runs inline on the main thread, otherwise posts to it. */
    private void dispatchMedia(Runnable runnable) {
        // Running inline on main keeps event order when the caller is already there; callers on
        // other threads are queued behind pending main work.
        if (Looper.myLooper() == main.getLooper()) runnable.run();
        else main.post(runnable);
    }

    // ── 推流(WHIP)── Publishing ──
    private void publish(String url, MediaProgress progress) {
        // Creates the publisher: adds local tracks under stream id "imstream", forces every
        // transceiver to SEND_ONLY, applies the H264 preference, sender tuning and bitrate bounds,
        // then negotiates over WHIP and starts the uplink poll. Both tuning steps read the current
        // scenario and override, so later changes wait for the next publish.
        if (released || publishProgress != progress) return;
        PcObserver obs = new PcObserver("publish");
        PeerConnection pc = factory.createPeerConnection(rtcConfig(url), obs);
        if (pc == null) {
            progress.fail("Cannot create publisher PeerConnection");
            return;
        }
        // The observer learns its PC only after creation; callbacks fired before this see null and
        // are skipped by their null checks.
        obs.pc = pc;
        publishPc = pc;
        progress.newConnection();

        // 纯 sendonly：只 addTrack 本地轨道，不额外 addTransceiver。
        List<String> ids = Collections.singletonList("imstream");
        if (localVideo != null) pc.addTrack(localVideo, ids);
        if (localAudio != null) pc.addTrack(localAudio, ids);
        // 显式强制所有媒体事务为 sendonly。
        for (RtpTransceiver t : pc.getTransceivers()) {
            t.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY);
        }
        // 优选 H264。
        preferH264(pc);
        tuneSendVideo(pc, scenario);
        applyStartBitrate(pc, scenario, loopingStereoVideo);
        if (beauty != null) {
            // 仅直播场景开启推流画布。
            beauty.setPublishCanvasEnabled(scenario == MediaTuningPolicy.Scenario.LIVE);
        }
        negotiate(pc, url, "publish", obs);
        startUplinkPolling();
    }

    /**
     * 把 PC 的视频事务 codec 偏好设为 H264 在前其余在后。失败不阻断(协商照常，只是不强求 H264)。
     */
    private void preferH264(PeerConnection pc) {
        try {
            RtpCapabilities caps = factory
                    .getRtpSenderCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO);
            if (caps == null || caps.codecs == null || caps.codecs.isEmpty()) return;
            // Example: capabilities [VP8, H264(a), VP9, H264(b)] become [H264(a), H264(b), VP8,
            // VP9]; the order inside each group is kept.
            List<RtpCapabilities.CodecCapability> h264 = new ArrayList<>();
            List<RtpCapabilities.CodecCapability> other = new ArrayList<>();
            for (RtpCapabilities.CodecCapability c : caps.codecs) {
                if (c.name != null && c.name.equalsIgnoreCase("H264")) h264.add(c);
                else other.add(c);
            }
            if (h264.isEmpty()) return;
            h264.addAll(other);
            for (RtpTransceiver t : pc.getTransceivers()) {
                if (t.getMediaType() != MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) continue;
                t.setCodecPreferences(h264);
            }
        } catch (Throwable t) {
            Log.w(TAG, "preferH264 \u5931\u8d25(\u9000\u56de\u9ed8\u8ba4): " + t.getMessage());
        }
    }

    /**
     * 收紧发送端视频编码参数：degradationPreference 取服务端下发值，否则按
     * {@link MediaTuningPolicy#degradationFor} 取场景默认(立体视频固定保分辨率)；
     * maxBitrate 按 {@link MediaTuningPolicy#maxBitrateBpsFor} 取。先 getParameters 再
     * setParameters，被拒绝只记日志。
     */
    private void tuneSendVideo(PeerConnection pc, MediaTuningPolicy.Scenario scenario) {
        final MediaTuningPolicy.Degradation override = degradationOverride;
        MediaTuningPolicy.Degradation degradation = override != null
                ? override
                : MediaTuningPolicy.degradationFor(scenario);
        // Stereo looping video overrides even a server-sent degradation.
        if (loopingStereoVideo) {
            // 3D/SBS 视频不降分辨率。
            degradation = MediaTuningPolicy.Degradation.MAINTAIN_RESOLUTION;
        }
        final RtpParameters.DegradationPreference preference;
        switch (degradation) {
            case MAINTAIN_FRAMERATE:
                preference = RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE;
                break;
            case BALANCED:
                preference = RtpParameters.DegradationPreference.BALANCED;
                break;
            case MAINTAIN_RESOLUTION:
            default:
                preference = RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION;
                break;
        }
        final int maxBps = MediaTuningPolicy.maxBitrateBpsFor(scenario, loopingStereoVideo);
        Log.i(TAG, "tuneSendVideo scenario=" + scenario + " degradation=" + degradation
                + (loopingStereoVideo ? "(SBS \u4fdd\u7559\u5206\u8fa8\u7387)"
                        : override != null ? "(\u670d\u52a1\u7aef\u4e0b\u53d1)" : "(\u672c\u5730\u9ed8\u8ba4)")
                + " maxBitrate=" + maxBps);
        for (RtpSender s : pc.getSenders()) {
            if (!(s.track() instanceof VideoTrack)) continue;
            RtpParameters p = s.getParameters();
            if (p == null) continue;
            p.degradationPreference = preference;
            // Only the first encoding gets the cap and the stereo settings.
            if (!p.encodings.isEmpty()) {
                p.encodings.get(0).maxBitrateBps = maxBps;
                if (loopingStereoVideo) {
                    // 立体视频不缩放，固定 30fps。
                    p.encodings.get(0).scaleResolutionDownBy = 1.0;
                    p.encodings.get(0).maxFramerate = Integer.valueOf(30);
                }
            }
            // A false result leaves the previous parameters in force; it is only logged.
            if (!s.setParameters(p)) {
                Log.w(TAG, "Video sender rejected tuning; stereo=" + loopingStereoVideo);
            }
        }
    }

    /**
     * 为推流 PC 设置 min/start/max 码率，档位取自 {@link MediaTuningPolicy#minBitrateBpsFor}、
     * {@link MediaTuningPolicy#startBitrateBpsFor}、{@link MediaTuningPolicy#maxBitrateBpsFor}。
     */
    private void applyStartBitrate(PeerConnection pc, MediaTuningPolicy.Scenario scenario, boolean stereo) {
        final int maxBps = MediaTuningPolicy.maxBitrateBpsFor(scenario, stereo);
        final int startBps = MediaTuningPolicy.startBitrateBpsFor(scenario, stereo);
        final int minBps = MediaTuningPolicy.minBitrateBpsFor(scenario, stereo);
        try {
            // A false result or an exception leaves WebRTC's own bitrate defaults in place.
            boolean ok = pc.setBitrate(minBps, startBps, maxBps);
            if (!ok) Log.w(TAG, "setBitrate \u88ab\u62d2\u7edd min/start/max=" + minBps + "/" + startBps + "/" + maxBps);
        } catch (Throwable t) {
            Log.w(TAG, "setBitrate \u5931\u8d25(\u9000\u56de\u9ed8\u8ba4): " + t.getMessage());
        }
    }

    /** 推流 ICE 重连：内置受限退避与网络事件加速。 */
    private void onPublishConnected(PeerConnection pc) {
        // Marks the publish as having connected, which is what lets later transport losses trigger
        // an automatic republish; it also resets the attempt count and cancels any pending grace
        // or rebuild.
        dispatchMedia(() -> {
            if (!isNegotiationCurrent(pc, "publish")) return;
            if (publishReconnectAttempts > 0) {
                Log.i(TAG, "\u63a8\u6d41\u5df2\u6062\u590d(\u91cd\u63a8 " + publishReconnectAttempts + " \u6b21)");
            }
            publishEverConnected = true;
            publishReconnectAttempts = 0;
            cancelPublishRecovery();
        });
    }

    /**
     * Before the first connection, or once released, PublishReconnectPolicy gives no reconnect: a
     * terminal loss fails the progress and a disconnect only shows RECONNECTING. After a
     * connection, a disconnect gets a grace window of PUBLISH_RECONNECT_DELAY_MS and a terminal
     * loss a backoff rebuild.
     */
    private void onPublishTransportLost(PeerConnection pc, boolean terminal, String why) {
        dispatchMedia(() -> {
            if (!isNegotiationCurrent(pc, "publish")) return;
            final MediaProgress progress = publishProgress;
            if (progress == null) return;
            if (!PublishReconnectPolicy.shouldReconnect(publishEverConnected, released)) {
                if (terminal) {
                    progress.failIf(() -> publishProgress == progress
                            && publishPc == pc, why);
                } else {
                    progress.reconnectingIf(() -> publishProgress == progress
                            && publishPc == pc, MediaState.Cause.NETWORK);
                }
                return;
            }
            progress.reconnectingIf(() -> publishProgress == progress,
                    MediaState.Cause.NETWORK);
            // An existing task is kept unless a terminal loss meets a grace task. Example: a
            // pending grace plus ICE FAILED is replaced by a backoff rebuild; a pending rebuild
            // plus another disconnect is left alone.
            if (publishRecoveryTask != null && (!terminal || !publishRecoveryIsGrace)) {
                return;
            }
            if (terminal) {
                schedulePublishRecovery(pc, progress,
                        PublishReconnectPolicy.delayMs(publishReconnectAttempts),
                        false, why);
            } else {
                Log.w(TAG, "\u63a8\u6d41 " + why + ",\u89c2\u5bdf "
                        + PUBLISH_RECONNECT_DELAY_MS + "ms");
                schedulePublishRecovery(pc, progress, PUBLISH_RECONNECT_DELAY_MS,
                        true, why);
            }
        });
    }

    /**
     * The holder array lets the runnable compare itself with publishRecoveryTask, so a cancelled
     * or replaced task that still fires does nothing. A grace task checks the PC: if connected it
     * reports CONNECTED and stops, otherwise it chains into a backoff rebuild.
     */
    private void schedulePublishRecovery(PeerConnection source,
                                         MediaProgress progress,
                                         long delay, boolean grace,
                                         String why) {
        cancelPublishRecovery();
        final Runnable[] holder = new Runnable[1];
        holder[0] = new Runnable() {
            @Override public void run() {
                if (publishRecoveryTask != holder[0]) return;
                publishRecoveryTask = null;
                if (released || publishProgress != progress
                        || publishPc != source) return;
                if (grace) {
                    if (isPcConnected(source)) {
                        Log.i(TAG, "\u63a8\u6d41\u5df2\u81ea\u884c\u6062\u590d\uff0c\u53d6\u6d88\u91cd\u63a8");
                        progress.updateIf(() -> publishProgress == progress
                                        && publishPc == source,
                                MediaState.Phase.CONNECTED);
                        return;
                    }
                    schedulePublishRecovery(source, progress,
                            PublishReconnectPolicy.delayMs(publishReconnectAttempts),
                            false, why + " \u6301\u7eed "
                                    + PUBLISH_RECONNECT_DELAY_MS + "ms");
                    return;
                }
                reconnectPublish(source, progress, why);
            }
        };
        publishRecoveryTask = holder[0];
        publishRecoveryIsGrace = grace;
        main.postDelayed(holder[0], Math.max(0L, delay));
    }

    private void cancelPublishRecovery() {
        Runnable pending = publishRecoveryTask;
        publishRecoveryTask = null;
        if (pending != null) main.removeCallbacks(pending);
    }

    /**
     * Exceptions from a disposed PC count as not connected.
     */
    private static boolean isPcConnected(PeerConnection pc) {
        try {
            return pc.connectionState() == PeerConnection.PeerConnectionState.CONNECTED;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Rebuilds the publisher: bumps the attempt count and generation, hands the old PC to the
     * background disposal queue, deletes the old WHIP session when its Location is known, then
     * publishes again against the same URL.
     */
    private void reconnectPublish(PeerConnection source,
                                  MediaProgress progress, String why) {
        if (released || publishProgress != progress) return;
        String url = publishUrl;
        if (url == null || url.isEmpty()) return;
        if (localVideo == null && localAudio == null) {
            progress.failIf(() -> publishProgress == progress,
                    "No local media tracks for republish");
            return;
        }
        cancelPublishRecovery();
        publishReconnectAttempts++;
        int gen = ++publishAttemptGen;
        Log.w(TAG, "\u63a8\u6d41\u65ad\u7ebf\uff0c\u7b2c " + publishReconnectAttempts + " \u6b21\u91cd\u63a8: " + why);
        progress.reconnectingIf(() -> publishProgress == progress,
                MediaState.Cause.NETWORK);

        // 重推：异步释放旧 PC，有 Location 时先 DELETE 旧 WHIP 会话，再建新连接。
        if (source != null && publishPc == source) {
            // Nulling publishPc first makes any late callback of the old PC fail its
            // isNegotiationCurrent check.
            publishPc = null;
            VIEWER_DISPOSER.execute(() -> {
                try {
                    source.dispose();
                } catch (Exception e) {
                    Log.w(TAG, "\u91ca\u653e\u65e7\u63a8\u6d41 PC \u5931\u8d25: " + e.getMessage());
                }
            });
        }
        final Runnable createNew = () -> {
            if (released || publishProgress != progress
                    || publishAttemptGen != gen) return;
            // A publish PC created meanwhile is disposed so only one publisher exists when
            // publish() runs.
            PeerConnection leftover = publishPc;
            if (leftover != null) {
                publishPc = null;
                try {
                    leftover.dispose();
                } catch (Exception ignore) {
                }
            }
            publish(url, progress);
            final PeerConnection attempt = publishPc;
            if (attempt == null) return;
            // A rebuild that is not CONNECTED after 15 s counts as a terminal loss, which
            // schedules the next backoff step.
            main.postDelayed(() -> {
                if (released || publishProgress != progress
                        || publishPc != attempt
                        || publishAttemptGen != gen
                        || isPcConnected(attempt)) return;
                onPublishTransportLost(attempt, true, "\u91cd\u63a8\u8fde\u63a5\u8d85\u65f6");
            }, 15_000L);
        };
        String location = publishLocation;
        if (location != null) {
            deleteWhipSession(url, location, gen, createNew);
        } else {
            createNew.run();
        }
    }

    /**
     * Resolves Location against the WHIP URL, so a relative path lands on the same host and an
     * absolute Location is used as is. An unusable Location skips the DELETE. A 2 s call timeout
     * bounds the wait, the HTTP result does not matter, and onDone runs once on main after success
     * or failure unless a newer generation has begun.
     */
    private void deleteWhipSession(String whipUrl, String location,
                                    int gen, Runnable onDone) {
        HttpUrl base = HttpUrl.parse(whipUrl);
        HttpUrl target = base != null
                ? base.resolve(location)
                : HttpUrl.parse(location);
        if (target == null) {
            publishLocation = null;
            onDone.run();
            return;
        }
        // Only touched inside the posted main-thread task, so a plain array is enough to run
        // onDone once.
        final boolean[] settled = {false};
        Runnable oneShot = () -> main.post(() -> {
            if (settled[0]) return;
            settled[0] = true;
            if (publishAttemptGen != gen) return;
            onDone.run();
        });
        http.newBuilder()
                .callTimeout(2, TimeUnit.SECONDS).build()
                .newCall(new Request.Builder().url(target).delete().build())
                .enqueue(new Callback() {
                    @Override public void onFailure(Call c, IOException e) {
                        Log.w(TAG, "DELETE \u65e7\u63a8\u6d41\u4f1a\u8bdd\u5931\u8d25(\u7ee7\u7eed\u91cd\u63a8): "
                                + e.getClass().getSimpleName());
                        oneShot.run();
                    }
                    @Override public void onResponse(Call c, Response r) {
                        try (Response resp = r) {
                            Log.i(TAG, "DELETE \u65e7\u63a8\u6d41\u4f1a\u8bdd HTTP " + resp.code());
                        }
                        // Cleared only if no newer publish has stored a different Location.
                        main.post(() -> { if (location.equals(publishLocation)) publishLocation = null; });
                        oneShot.run();
                    }
                });
    }

    /** Reconnects publishing and live playback after the system reports a network switch. */
    private void onNetworkSwitched(String why) {
        // Republishes at once, without grace and with the attempt count reset, if the publish had
        // connected before. Then every live playback is rebuilt: one with a PC goes through
        // requestWhepReconnect as terminal and forced, and one waiting on a delayed restart has it
        // run now. Non-live subscriptions are left alone.
        if (released) return;
        // 推流：立即重推并复位重推计数（换网后旧 ICE candidate 失效）。
        final MediaProgress progress = publishProgress;
        if (progress != null && PublishReconnectPolicy.shouldReconnect(
                publishEverConnected, released)) {
            Log.w(TAG, "\u7f51\u7edc\u5207\u6362(" + why + "),\u7acb\u5373\u91cd\u63a8");
            publishReconnectAttempts = 0;
            reconnectPublish(publishPc, progress, "\u7f51\u7edc\u5207\u6362(" + why + ")");
        }
        // 拉流：直播订阅复位重建计数并立即重建；已排队的重建立即执行。
        for (Map.Entry<String, WhepSubscription> e : new HashMap<>(whepSubscriptions).entrySet()) {
            WhepSubscription sub = e.getValue();
            if (!sub.live) continue;
            sub.restartsMade = 0;
            PeerConnection pc = peerPcs.get(e.getKey());
            if (pc != null) {
                requestWhepReconnect(e.getKey(), pc, "\u7f51\u7edc\u5207\u6362(" + why + ")", true, true);
            } else if (sub.pendingStart != null) {
                Runnable ps = sub.pendingStart;
                main.removeCallbacks(ps);
                main.post(ps);
            }
        }
    }

    /**
     * 注册系统默认网络回调，由 {@link NetworkSwitchTracker} 判定是否发生网络切换。
     */
    private void ensureNetworkMonitor() {
        // Registered on first publish or live playback and delivered on main through the handler
        // argument; only release unregisters it.
        if (networkCallback != null || released) return;
        try {
            ConnectivityManager cm = (ConnectivityManager) appContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    // 只接受当前活跃 callback。stop/release 后晚到的旧回调不得 重新启动恢复链路。
                    if (networkCallback == this
                            && networkTracker.onAvailable(network)) {
                        onNetworkSwitched("\u65b0\u7f51\u7edc\u53ef\u7528");
                    }
                }
                @Override public void onLost(Network network) {
                    if (networkCallback == this
                            && networkTracker.onLost(network)) {
                        onNetworkSwitched("\u7f51\u7edc\u65ad\u5f00");
                    }
                }
            };
            cm.registerDefaultNetworkCallback(networkCallback, main);
        } catch (RuntimeException e) {
            // A failed registration leaves the field null so a later call can try again.
            networkCallback = null;
            Log.w(TAG, "\u6ce8\u518c\u7f51\u7edc\u5207\u6362\u76d1\u542c\u5931\u8d25: " + e.getMessage());
        }
    }

    /** 释放默认网络 callback，不能让后台监听泄漏 Context。 */
    private void stopNetworkMonitor() {
        ConnectivityManager.NetworkCallback callback = networkCallback;
        networkCallback = null;
        if (callback == null) return;
        try {
            ConnectivityManager cm = (ConnectivityManager) appContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) cm.unregisterNetworkCallback(callback);
        } catch (RuntimeException e) {
            Log.w(TAG, "\u6ce8\u9500\u7f51\u7edc\u5207\u6362\u76d1\u542c\u5931\u8d25: " + e.getMessage());
        }
    }

    // ── 屏幕共享(独立 MediaProjection 采集 + 独立 WHIP 推流)── Screen sharing ──

    /**
     * 启动屏幕共享采集并以独立 WHIP 流推送。data 为 createScreenCaptureIntent 的结果 Intent。与相机推流并存(不同 streamId)。
     */
    public void startScreenPublish(String screenPushUrl, int resultCode, Intent data) {
        // A second start while one is running is ignored. Any failure, including no PC, calls
        // stopScreenPublish to undo partial setup. Unlike camera publishing there is no progress
        // object, reconnect or Location handling.
        if (screenPublishPc != null || screenCapturer != null) {
            Log.w(TAG, "\u5c4f\u5e55\u5171\u4eab\u5df2\u5728\u8fdb\u884c,\u5ffd\u7565\u91cd\u590d\u542f\u52a8");
            return;
        }
        try {
            // onStop only logs; capture and PC stay until stopScreenPublish.
            ScreenCapturerAndroid cap = new ScreenCapturerAndroid(data, new MediaProjection.Callback() {
                @Override public void onStop() { Log.i(TAG, "MediaProjection \u5df2\u88ab\u7cfb\u7edf/\u7528\u6237\u505c\u6b62"); }
            });
            screenCapturer = cap;
            screenSurfaceHelper = SurfaceTextureHelper.create("ScreenCapture", eglBase.getEglBaseContext());
            // isScreencast=true
            screenVideoSource = factory.createVideoSource(true);
            cap.initialize(screenSurfaceHelper, appContext, screenVideoSource.getCapturerObserver());

            // 横竖屏自适应：长边最多 1280，短边按真实屏幕比例缩放，宽高取偶数。
            DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
            // Example: a 1080x2400 portrait display gives long edge 2400 → 1280 and short edge
            // round(1080*1280/2400) = 576, so capture is 576x1280; a 1280x720 landscape display
            // stays 1280x720. The &= ~1 steps rounds an odd size down to even.
            int rw = Math.max(1, dm.widthPixels);
            int rh = Math.max(1, dm.heightPixels);
            int rlong  = Math.max(rw, rh);
            int rshort = Math.min(rw, rh);
            int longTarget  = Math.min(1280, rlong);
            int shortScaled = (int) Math.round(rshort * ((double) longTarget / rlong));
            longTarget &= ~1;
            shortScaled &= ~1;
            int w = (rw >= rh) ? longTarget : shortScaled;
            int h = (rw >= rh) ? shortScaled : longTarget;
            cap.startCapture(w, h, 15);

            screenVideo = factory.createVideoTrack("screen0", screenVideoSource);
            screenVideo.setEnabled(true);

            PcObserver obs = new PcObserver("screenPublish");
            PeerConnection pc = factory.createPeerConnection(rtcConfig(screenPushUrl), obs);
            if (pc == null) {
                Log.e(TAG, "createPeerConnection(screenPublish) \u5931\u8d25");
                stopScreenPublish();
                return;
            }
            screenPublishPc = pc;
            pc.addTrack(screenVideo, Collections.singletonList("imscreen"));
            for (RtpTransceiver t : pc.getTransceivers()) {
                t.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY);
            }
            // 与相机推流同口径：屏幕内容也优选 H264
            preferH264(pc);
            tuneSendVideo(pc, MediaTuningPolicy.Scenario.SCREEN_SHARE);
            applyStartBitrate(pc, MediaTuningPolicy.Scenario.SCREEN_SHARE, false);
            negotiate(pc, screenPushUrl, "screenPublish", obs);
            Log.i(TAG, "\u5c4f\u5e55\u5171\u4eab WHIP \u63a8\u6d41\u542f\u52a8 " + w + "x" + h + "@15");
        } catch (Exception e) {
            Log.e(TAG, "startScreenPublish \u5931\u8d25: " + e.getMessage(), e);
            stopScreenPublish();
        }
    }

    /** 停止屏幕共享采集与独立推流；异常只记日志。 */
    public void stopScreenPublish() {
        // Pieces are freed in order PC, capturer, helper, source; "any" only decides whether the
        // stop is logged.
        boolean any = screenPublishPc != null || screenCapturer != null || screenVideoSource != null;
        try {
            if (screenPublishPc != null) { screenPublishPc.dispose(); screenPublishPc = null; }
            if (screenCapturer != null) {
                try { screenCapturer.stopCapture(); } catch (Exception ignore) { }
                screenCapturer.dispose(); screenCapturer = null;
            }
            if (screenSurfaceHelper != null) { screenSurfaceHelper.dispose(); screenSurfaceHelper = null; }
            if (screenVideoSource != null) { screenVideoSource.dispose(); screenVideoSource = null; }
            screenVideo = null;
            if (any) Log.i(TAG, "\u5c4f\u5e55\u5171\u4eab\u5df2\u505c\u6b62");
        } catch (Exception e) {
            Log.w(TAG, "stopScreenPublish: " + e.getMessage());
        }
    }

    // ── MediaDelegate：拉流(WHEP)── Playback per uid ──

    @Override
    public void onPeerStreamReady(String sessionId, String peerUid, String whepUrl) {
        // 已在拉流则不重复起第二条 PC。
        if (peerPcs.containsKey(peerUid)) return;
        // Only when not already playing; the observer-taking overload below restarts even an
        // active peer.
        onPeerStreamReady(sessionId, peerUid, whepUrl, state -> { });
    }

    /**
     * Plays with no owning scope; it replaces any subscription for the uid, including one owned by
     * a SessionMedia.
     */
    @Override
    public void onPeerStreamReady(String sessionId, String peerUid,
                                  String whepUrl, MediaObserver observer) {
        pullForScope(sessionId, peerUid, whepUrl, observer, null);
    }

    /**
     * Replaces any subscription for the uid, ending it synchronously. The new one is registered
     * before starting so startWhep's identity check passes, and the network monitor is started
     * only for live playback.
     */
    private void pullForScope(String sessionId, String peerUid, String whepUrl,
                              MediaObserver observer, Object scope) {
        Executor executor = main::post;
        MediaProgress progress = new MediaProgress(executor, observer);
        if (released) {
            progress.fail("Media delegate is released");
            return;
        }
        if (whepUrl == null || whepUrl.isEmpty()) {
            progress.fail("Empty playback URL");
            return;
        }
        if (whepSubscriptions.containsKey(peerUid)) endPeerStream(peerUid, false);
        WhepSubscription sub = new WhepSubscription(sessionId, peerUid, whepUrl,
                progress, scope);
        whepSubscriptions.put(peerUid, sub);
        progress.update(MediaState.Phase.CONNECTING);
        if (sub.live) ensureNetworkMonitor();
        startWhep(peerUid, sub);
        startPlaybackQualityPolling();
    }

    private void startPlaybackQualityPolling() {
        if (playbackQualityPolling || released) return;
        playbackQualityPolling = true;
        main.postDelayed(playbackQualityPoll, UPLINK_POLL_MS);
    }

    private void stopPlaybackQualityPolling() {
        playbackQualityPolling = false;
        main.removeCallbacks(playbackQualityPoll);
    }

    /**
     * Gives each subscription's progress a playback sample; the guard drops it if the subscription
     * or PC was replaced before stats came back.
     */
    private void samplePlaybackQuality() {
        for (Map.Entry<String, WhepSubscription> entry
                : new HashMap<>(whepSubscriptions).entrySet()) {
            final String uid = entry.getKey();
            final WhepSubscription sub = entry.getValue();
            final PeerConnection pc = peerPcs.get(uid);
            if (pc == null) continue;
            try {
                pc.getStats(report -> {
                    StreamQualityPolicy.Sample sample =
                            readStreamSample(report, false);
                    if (sample != null) {
                        sub.progress.sampleIf(() -> !released
                                        && whepSubscriptions.get(uid) == sub
                                        && peerPcs.get(uid) == pc,
                                sample);
                    }
                });
            } catch (Throwable ignore) { }
        }
    }

    /**
     * Resets per-connection state (first-frame detector, audio, watchdog, stats baselines) so a
     * rebuilt session starts fresh, then creates a PC with recvonly video and audio transceivers
     * and negotiates over WHEP. The PC goes into peerPcs before negotiating because the tag-based
     * checks look it up there.
     */
    private void startWhep(String peerUid, WhepSubscription subscription) {
        if (released || whepSubscriptions.get(peerUid) != subscription) return;
        subscription.pendingStart = null;
        detachFirstFrameDetector(subscription);
        subscription.firstVideoFrameSeen = false;
        subscription.remoteAudio = null;
        subscription.watchdogPc = null;
        peerVideoFrames.remove(peerUid);
        peerVideoLive.remove(peerUid);
        peerInboundSamples.remove(peerUid);
        peerNetworkQuality.remove(peerUid);

        PcObserver obs = new PcObserver(peerUid);
        // Makes onAddTrack ignore tracks from a PC that is no longer this peer's current one.
        obs.whep = true;
        PeerConnection pc = factory.createPeerConnection(
                rtcConfig(subscription.whepUrl), obs);
        if (pc == null) {
            subscription.progress.fail("Cannot create playback PeerConnection");
            return;
        }
        obs.pc = pc;
        peerPcs.put(peerUid, pc);
        subscription.progress.newConnection();
        pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                new RtpTransceiver.RtpTransceiverInit(
                        RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
        pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                new RtpTransceiver.RtpTransceiverInit(
                        RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
        negotiate(pc, subscription.whepUrl, peerUid, obs);
    }

    @Override
    public void onPeerStreamEnded(String sessionId, String peerUid) {
        endPeerStream(peerUid, false);
    }

    /** 关闭该 peer 的拉流(异步释放 PC)，保留本地推流。 */
    public void stopViewerStream(String sessionId, String peerUid) {
        endPeerStream(peerUid, true);
    }

    /**
     * Ends the subscription's progress and pending tasks, disables its audio, removes the PC and
     * every per-peer stat, then disposes the PC either on the background queue or right here.
     * onPeerRemoved is posted, and skipped if a new PC for the uid has appeared meanwhile.
     */
    private void endPeerStream(String peerUid, boolean async) {
        WhepSubscription ended = whepSubscriptions.remove(peerUid);
        if (ended != null) {
            ended.progress.update(MediaState.Phase.ENDED);
            if (ended.remoteAudio != null) ended.remoteAudio.setEnabled(false);
            detachFirstFrameDetector(ended);
            cancelWhepPending(ended);
        }
        PeerConnection pc = peerPcs.remove(peerUid);
        peerAudioLevels.remove(peerUid);
        peerVideoFrames.remove(peerUid);
        peerVideoLive.remove(peerUid);
        peerInboundSamples.remove(peerUid);
        peerNetworkQuality.remove(peerUid);
        peerVideoTracks.remove(peerUid);
        if (pc != null) {
            if (async) {
                VIEWER_DISPOSER.execute(() -> {
                    try { pc.dispose(); }
                    catch (Exception e) {
                        Log.w(TAG, "viewer dispose: " + e.getMessage());
                    }
                });
            } else {
                pc.dispose();
            }
        }
        // The quality poll would also stop itself at its next run; stopping here drops the pending
        // post at once.
        if (whepSubscriptions.isEmpty()) stopPlaybackQualityPolling();
        main.post(() -> {
            if (peerPcs.containsKey(peerUid)) return;
            if (listener != null) listener.onPeerRemoved(peerUid);
        });
    }

    /**
     * 挂一个一次性 sink 检测该 PC 的首个视频帧；首帧到来后即摘除。
     */
    private void attachFirstFrameDetector(String peerUid, VideoTrack track,
                                          PeerConnection pc) {
        // Attached only for the current PC and only until the first frame. Any earlier detector is
        // removed first so one sink is active per subscription.
        WhepSubscription current = whepSubscriptions.get(peerUid);
        if (current == null || peerPcs.get(peerUid) != pc
                || current.firstVideoFrameSeen) {
            return;
        }
        detachFirstFrameDetector(current);
        VideoSink sink = ignored -> onFirstWhepVideoFrame(
                peerUid, current, track, pc);
        current.detectorTrack = track;
        current.firstFrameDetector = sink;
        track.addSink(sink);
    }

    private void onFirstWhepVideoFrame(String peerUid,
                                       WhepSubscription subscription,
                                       VideoTrack detectorTrack,
                                       PeerConnection sourcePc) {
        // Runs on the video delivery thread for every frame until detached. The lock and flag let
        // only one frame win even if several arrive before the main-thread detach runs.
        synchronized (subscription) {
            if (released || whepSubscriptions.get(peerUid) != subscription
                    || peerPcs.get(peerUid) != sourcePc
                    || subscription.detectorTrack != detectorTrack
                    || subscription.firstVideoFrameSeen) return;
            subscription.firstVideoFrameSeen = true;
        }
        main.post(() -> {
            if (released || whepSubscriptions.get(peerUid) != subscription
                    || peerPcs.get(peerUid) != sourcePc) return;
            AudioTrack audioTrack = subscription.remoteAudio;
            // Gated audio is switched on once a picture has arrived.
            if (subscription.gateUntilFirstVideoFrame && audioTrack != null) {
                audioTrack.setEnabled(true);
            }
            // A first frame resets the rebuild budget.
            subscription.restartsMade = 0;
            subscription.everPlayed = true;
            subscription.progress.updateIf(() -> !released
                            && whepSubscriptions.get(peerUid) == subscription
                            && peerPcs.get(peerUid) == sourcePc,
                    MediaState.Phase.FIRST_FRAME);
            detachFirstFrameDetector(subscription);
        });
    }

    /**
     * Fields are cleared before removing, so a frame racing with this sees a mismatched detector
     * and returns.
     */
    private void detachFirstFrameDetector(WhepSubscription subscription) {
        VideoTrack track = subscription.detectorTrack;
        VideoSink sink = subscription.firstFrameDetector;
        subscription.detectorTrack = null;
        subscription.firstFrameDetector = null;
        if (track == null || sink == null) return;
        try { track.removeSink(sink); } catch (Exception ignored) { }
    }

    /**
     * 直播拉流的首帧兜底：PC 已 CONNECTED 但 4s 内仍无首帧时，主动重建 WHEP 会话
     * (经 requestWhepReconnect 合并，不重复安排)。
     */
    private void scheduleFirstFrameWatchdog(String peerUid, PeerConnection pc) {
        WhepSubscription current = whepSubscriptions.get(peerUid);
        if (current == null || !current.live
                || current.firstVideoFrameSeen
                || current.watchdogPc == pc) return;
        // Marking the PC stops repeated CONNECTED events from arming a second watchdog for it.
        current.watchdogPc = pc;
        main.postDelayed(() -> {
            if (released || whepSubscriptions.get(peerUid) != current
                    || peerPcs.get(peerUid) != pc
                    || current.firstVideoFrameSeen) return;
            requestWhepReconnect(peerUid, pc, "\u8fde\u63a5\u540e\u9996\u5e27\u8d85\u65f6", true, true,
                    MediaState.Cause.FIRST_FRAME_TIMEOUT);
        }, 4_000L);
    }

    /**
     * Connected is enough for non-live playback; live playback also needs a first video frame.
     */
    private static boolean isWhepHealthy(
            WhepSubscription subscription, PeerConnection pc) {
        return isPcConnected(pc)
                && (!subscription.live || subscription.firstVideoFrameSeen);
    }

    /**
     * Removes both delayed tasks so neither can act on a subscription that is ending.
     */
    private void cancelWhepPending(WhepSubscription subscription) {
        Runnable grace = subscription.graceCheck;
        subscription.graceCheck = null;
        if (grace != null) main.removeCallbacks(grace);
        Runnable pending = subscription.pendingStart;
        subscription.pendingStart = null;
        if (pending != null) main.removeCallbacks(pending);
    }

    /**
     * Uses NETWORK as the reconnecting cause.
     */
    private void requestWhepReconnect(String peerUid, PeerConnection failedPc, String why,
                                      boolean terminal, boolean forceRestart) {
        requestWhepReconnect(peerUid, failedPc, why, terminal, forceRestart,
                MediaState.Cause.NETWORK);
    }

    /** 同一失败 PC 只安排一次会话重建；新 PC 的失败持有新引用，不会被吞。 */
    private void requestWhepReconnect(String peerUid, PeerConnection failedPc, String why,
                                      boolean terminal, boolean forceRestart,
                                      MediaState.Cause cause) {
        // Runs on main and ignores stale PCs and duplicates while a restart is queued. Without
        // force, a healthy PC only refreshes the state. A non-terminal loss gets a 1.5 s grace
        // check; a terminal one cancels any grace check and rebuilds. When WhepRetryPolicy allows
        // no further restart, the progress fails.
        main.post(() -> {
            WhepSubscription sub = whepSubscriptions.get(peerUid);
            if (released || sub == null || peerPcs.get(peerUid) != failedPc
                    || sub.restartScheduled) return;
            if (!forceRestart && isWhepHealthy(sub, failedPc)) {
                sub.progress.updateIf(() -> !released
                                && peerPcs.get(peerUid) == failedPc,
                        sub.firstVideoFrameSeen
                                ? MediaState.Phase.FIRST_FRAME
                                : MediaState.Phase.CONNECTED);
                return;
            }
            // Example: DISCONNECTED starts a grace check; a FAILED for the same PC during those
            // 1.5 s cancels it and rebuilds at once, while a second DISCONNECTED is ignored.
            if (sub.graceCheck != null) {
                if (!terminal) return;
                main.removeCallbacks(sub.graceCheck);
                sub.graceCheck = null;
            }
            if (!WhepRetryPolicy.shouldRestartSession(sub.restartsMade, sub.live)) {
                Log.e(TAG, peerUid + " WHEP \u4f1a\u8bdd\u91cd\u5efa\u6b21\u6570\u5df2\u7528\u5c3d: " + why);
                sub.progress.fail("Playback reconnection exhausted: " + why);
                return;
            }
            sub.progress.reconnecting(cause);
            if (!terminal) {
                Log.w(TAG, peerUid + " WHEP " + why + "\uff0c\u89c2\u5bdf 1500ms");
                final WhepSubscription watched = sub;
                final Runnable graceCheck = new Runnable() {
                    @Override public void run() {
                        if (watched.graceCheck != this) return;
                        watched.graceCheck = null;
                        if (released
                                || whepSubscriptions.get(peerUid) != watched
                                || peerPcs.get(peerUid) != failedPc
                                || watched.restartScheduled) {
                            return;
                        }
                        if (isWhepHealthy(watched, failedPc)) {
                            Log.i(TAG, peerUid + " WHEP \u5df2\u81ea\u884c\u6062\u590d\uff0c\u53d6\u6d88\u91cd\u5efa");
                            watched.progress.update(watched.firstVideoFrameSeen
                                    ? MediaState.Phase.FIRST_FRAME
                                    : MediaState.Phase.CONNECTED);
                            return;
                        }
                        restartWhep(peerUid, watched, failedPc, why + " \u6301\u7eed 1500ms");
                    }
                };
                sub.graceCheck = graceCheck;
                main.postDelayed(graceCheck, 1_500L);
                return;
            }
            restartWhep(peerUid, sub, failedPc, why);
        });
    }

    /**
     * The backoff delay comes from the count before it is incremented, so the first rebuild after
     * a reset uses sessionRestartDelayMs(0, live). The failed PC is removed and disposed at once,
     * and the delayed start checks that no other PC has taken the slot.
     */
    private void restartWhep(String peerUid, WhepSubscription subscription,
                             PeerConnection failedPc, String why) {
        long delay = WhepRetryPolicy.sessionRestartDelayMs(
                subscription.restartsMade, subscription.live);
        subscription.restartsMade++;
        subscription.restartScheduled = true;
        Log.w(TAG, peerUid + " WHEP \u4f1a\u8bdd\u5f02\u5e38(" + why + ")\uff0c" + delay
                + "ms \u540e\u7b2c " + subscription.restartsMade + " \u6b21\u91cd\u5efa");
        // The two-argument remove deletes the entry only if it still holds this failed PC.
        peerPcs.remove(peerUid, failedPc);
        detachFirstFrameDetector(subscription);
        VideoTrack failedTrack = peerVideoTracks.get(peerUid);
        if (failedTrack != null) peerVideoTracks.remove(peerUid, failedTrack);
        try { failedPc.dispose(); }
        catch (Exception e) {
            Log.w(TAG, peerUid + " \u91ca\u653e\u574f WHEP \u4f1a\u8bdd\u5931\u8d25: " + e.getMessage());
        }
        final WhepSubscription scheduled = subscription;
        final Runnable start = new Runnable() {
            @Override public void run() {
                if (scheduled.pendingStart != this) return;
                scheduled.pendingStart = null;
                scheduled.restartScheduled = false;
                if (released
                        || whepSubscriptions.get(peerUid) != scheduled
                        || peerPcs.containsKey(peerUid)) return;
                Log.i(TAG, peerUid + " \u6b63\u5728\u91cd\u5efa WHEP \u4f1a\u8bdd\uff0c\u7b2c "
                        + scheduled.restartsMade + " \u6b21");
                startWhep(peerUid, scheduled);
            }
        };
        scheduled.pendingStart = start;
        main.postDelayed(start, delay);
    }

    /** 创建一个作用域媒体句柄，由调用方显式关闭。 */
    public SessionMedia newSessionMedia() {
        return new SessionMedia();
    }

    /** 媒体结束：释放全部资源。 */
    @Override
    public void onMediaEnded(String sessionId, String peerUid) {
        // Ends everything, not one session; SessionMedia.onMediaEnded closes only its own scope.
        release();
    }

    /**
     * 作用域媒体句柄：显式/业务结束时停止该作用域拥有的推流和拉流，同时没有全局 release 的副作用。
     */
    public final class SessionMedia implements MediaDelegate, AutoCloseable {

        /**
         * Once closed, new publish or play requests give their observer a FAILED state at once.
         */
        private boolean closed;

        private SessionMedia() { }

        /**
         * Forwards to the shared delegate, so the hint affects the next publish whatever scope
         * starts it.
         */
        @Override public void onTuningHint(String degradation) {
            if (!closed) WebRtcMediaDelegate.this.onTuningHint(degradation);
        }

        @Override public void onPushUrlReady(String sessionId, String pushUrl) {
            onPushUrlReady(sessionId, pushUrl, state -> { });
        }

        @Override public void onPushUrlReady(
                String sessionId, String pushUrl, MediaObserver observer) {
            if (closed) {
                observer.onStateChanged(new MediaState(MediaState.Phase.FAILED,
                        new ImException(5, "Media handle is closed")));
                return;
            }
            pushForScope(sessionId, pushUrl, observer, this);
        }

        @Override public void onPeerStreamReady(
                String sessionId, String peerUid, String whepUrl) {
            // Skips only if this same scope already plays the peer; a peer played by another scope
            // or by the delegate is taken over.
            WhepSubscription current = whepSubscriptions.get(peerUid);
            if (current != null && current.scope == this) return;
            onPeerStreamReady(sessionId, peerUid, whepUrl, state -> { });
        }

        @Override public void onPeerStreamReady(
                String sessionId, String peerUid, String whepUrl,
                MediaObserver observer) {
            if (closed) {
                observer.onStateChanged(new MediaState(MediaState.Phase.FAILED,
                        new ImException(5, "Media handle is closed")));
                return;
            }
            pullForScope(sessionId, peerUid, whepUrl, observer, this);
        }

        /**
         * Ends playback only if this scope owns it, so another scope's stream for the same uid
         * survives.
         */
        @Override public void onPeerStreamEnded(String sessionId, String peerUid) {
            WhepSubscription subscription = whepSubscriptions.get(peerUid);
            if (subscription != null && subscription.scope == this) {
                endPeerStream(peerUid, true);
            }
        }

        @Override public void onMediaEnded(String sessionId, String peerUid) {
            close();
        }

        /**
         * Ends the subscriptions it owns, disposing their PCs asynchronously, and stops publishing
         * if it owns the publish; stopPublish also stops local capture. A second call does
         * nothing.
         */
        @Override public void close() {
            if (closed) return;
            closed = true;
            for (Map.Entry<String, WhepSubscription> entry
                    : new HashMap<>(whepSubscriptions).entrySet()) {
                // The second check skips an entry replaced since the snapshot was taken.
                if (entry.getValue().scope == this
                        && whepSubscriptions.get(entry.getKey()) == entry.getValue()) {
                    endPeerStream(entry.getKey(), true);
                }
            }
            if (publishScope == this) stopPublish();
        }
    }

    /**
     * Creates the offer, sets it locally, then waits for ICE candidates before POSTing, because
     * the offer is sent once with the candidates it holds and none are sent afterward. Each step
     * hops to main and stops if the PC is no longer current for its tag.
     */
    private void negotiate(PeerConnection pc, String whipUrl, String tag,
                           PcObserver obs) {
        MediaConstraints mc = new MediaConstraints();
        pc.createOffer(new SdpObserver() {
            @Override public void onCreateSuccess(SessionDescription offer) {
                main.post(() -> {
                    if (!isNegotiationCurrent(pc, tag)) return;
                    pc.setLocalDescription(new SimpleSdpObserver() {
                        @Override public void onSetSuccess() {
                            main.post(() -> {
                                if (isNegotiationCurrent(pc, tag)) {
                                    waitIceThenPost(pc, whipUrl, tag, obs);
                                }
                            });
                        }
                        @Override public void onSetFailure(String err) {
                            reportMediaFailure(pc, tag,
                                    "Local SDP failed: " + err);
                        }
                    }, offer);
                });
            }
            @Override public void onCreateFailure(String err) {
                Log.e(TAG, tag + " createOffer \u5931\u8d25: " + err);
                reportMediaFailure(pc, tag, "Create offer failed: " + err);
            }
            @Override public void onSetSuccess() { }
            @Override public void onSetFailure(String err) { }
        }, mc);
    }

    /**
     * 等到 ICE 收集完成、或 {@link IceOfferPolicy} 按已收候选给出的发送时刻，最迟 500ms 后 POST offer。
     */
    private void waitIceThenPost(PeerConnection pc, String whipUrl, String tag,
                                 PcObserver obs) {
        // done makes sendIfReady act once, although the gathering-complete callback, the candidate
        // timers and the 500 ms fallback may all fire.
        final boolean[] done = {false};
        final long started = SystemClock.uptimeMillis();
        // Earliest send time proposed so far. A later candidate can only move it earlier, posting
        // another sendIfReady, never later.
        final long[] sendAt = {Long.MAX_VALUE};
        final Runnable sendIfReady = () -> {
            if (done[0] || !isNegotiationCurrent(pc, tag)) return;
            done[0] = true;
            obs.onIceComplete = null;
            obs.onLocalCandidate = null;
            // The local description read here includes the candidates gathered so far, which is
            // why the POST waits for them.
            SessionDescription local = pc.getLocalDescription();
            if (local == null) {
                reportMediaFailure(pc, tag, "No local SDP");
                return;
            }
            postSdp(whipUrl, local.description, tag, pc, answer -> main.post(() -> {
                if (!isNegotiationCurrent(pc, tag)) return;
                pc.setRemoteDescription(new SimpleSdpObserver() {
                    @Override public void onSetFailure(String err) {
                        reportMediaFailure(
                                pc, tag, "Remote SDP failed: " + err);
                    }
                }, new SessionDescription(SessionDescription.Type.ANSWER, answer));
            }));
        };
        if (pc.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE) {
            sendIfReady.run();
            return;
        }
        obs.onIceComplete = sendIfReady;
        IceCandidateListener candidateListener = candidate -> main.post(() -> {
            if (done[0] || candidate == null) return;
            long now = SystemClock.uptimeMillis();
            long proposed = IceOfferPolicy.sendAtMs(
                    started, now, candidate.sdp);
            if (proposed >= sendAt[0]) return;
            sendAt[0] = proposed;
            main.postDelayed(sendIfReady, Math.max(0L, proposed - now));
        });
        obs.onLocalCandidate = candidateListener;
        // Candidates gathered before this listener existed never reach it, so the saved
        // server-reflexive candidate, or else the first one, is replayed once.
        IceCandidate seed = obs.srflxCandidate != null
                ? obs.srflxCandidate : obs.firstCandidate;
        if (seed != null) candidateListener.onCandidate(seed);
        main.postDelayed(sendIfReady, 500L);
    }

    /**
     * "publish" and "screenPublish" map to their fields; any other tag is a peer uid looked up in
     * peerPcs. Always false once released.
     */
    private boolean isNegotiationCurrent(PeerConnection pc, String tag) {
        if (released) return false;
        if ("publish".equals(tag)) return publishPc == pc;
        if ("screenPublish".equals(tag)) return screenPublishPc == pc;
        return peerPcs.get(tag) == pc;
    }

    private void reportMediaFailure(PeerConnection pc, String tag,
                                    String message) {
        reportMediaFailure(pc, tag, message, false);
    }

    /**
     * terminalRemote marks a fatal HTTP answer: it skips the currency check and both recovery
     * routes and goes straight to failing the progress, still only if that progress is current.
     * Otherwise a publish that connected before goes to transport-loss recovery, and a live
     * playback that has played is rebuilt, with 404 and 406 answers tagged STREAM_NOT_FOUND.
     */
    private void reportMediaFailure(PeerConnection pc, String tag,
                                    String message, boolean terminalRemote) {
        dispatchMedia(() -> {
            if (!terminalRemote && !isNegotiationCurrent(pc, tag)) return;
            if (!terminalRemote && "publish".equals(tag)
                    && publishEverConnected && publishProgress != null) {
                onPublishTransportLost(pc, true, message);
                return;
            }
            WhepSubscription live = !terminalRemote
                    ? whepSubscriptions.get(tag) : null;
            if (live != null && live.live && live.everPlayed) {
                requestWhepReconnect(tag, pc, message, true, true,
                        message.startsWith("SDP HTTP 404")
                                || message.startsWith("SDP HTTP 406")
                                ? MediaState.Cause.STREAM_NOT_FOUND
                                : MediaState.Cause.NETWORK);
                return;
            }
            final MediaProgress progress = currentProgress(pc, tag);
            if (progress != null) {
                progress.failIf(() -> currentProgress(pc, tag) == progress,
                        message);
            }
        });
    }

    private void reportMediaState(PeerConnection pc, String tag,
                                  MediaState.Phase phase) {
        dispatchMedia(() -> {
            final MediaProgress progress = currentProgress(pc, tag);
            if (progress != null) {
                progress.updateIf(() -> currentProgress(pc, tag) == progress,
                        phase);
            }
        });
    }

    private void reportReconnecting(PeerConnection pc, String tag,
                                    MediaState.Cause cause) {
        dispatchMedia(() -> {
            final MediaProgress progress = currentProgress(pc, tag);
            if (progress != null) {
                progress.reconnectingIf(
                        () -> currentProgress(pc, tag) == progress, cause);
            }
        });
    }

    /**
     * Screen publish has no progress object, so its failures and states are dropped here.
     */
    private MediaProgress currentProgress(PeerConnection pc, String tag) {
        if (!isNegotiationCurrent(pc, tag)) return null;
        if ("publish".equals(tag)) return publishProgress;
        WhepSubscription subscription = whepSubscriptions.get(tag);
        return subscription != null ? subscription.progress : null;
    }

    private interface AnswerCb { void onAnswer(String sdp); }

    /** POST SDP offer；流未就绪或请求失败时按 {@link WhepRetryPolicy} 退避重试。 */
    private void postSdp(final String url, final String sdp, final String tag, final PeerConnection pc, final AnswerCb cb) {
        // Starts at attempt 1 and fixes the start time used for the total retry budget.
        postSdp(url, sdp, tag, pc, cb, 1, SystemClock.uptimeMillis());
    }

    /**
     * Each retry re-posts the same offer. OkHttp callbacks run on its dispatcher thread, and every
     * step checks again that the PC is still current.
     */
    private void postSdp(final String url, final String sdp, final String tag, final PeerConnection pc,
                         final AnswerCb cb, final int attempt, final long startedMs) {
        if (!isNegotiationCurrent(pc, tag)) return;
        final Request req = new Request.Builder()
                .url(url)
                .post(RequestBody.create(sdp, SDP))
                .header("Content-Type", "application/sdp")
                .build();
        http.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                if (!isNegotiationCurrent(pc, tag)) return;
                if (scheduleSdpRetry(url, sdp, tag, pc, cb, attempt, startedMs,
                        "\u8bf7\u6c42\u5931\u8d25/\u8d85\u65f6(" + e.getClass().getSimpleName() + ")",
                        MediaState.Cause.NETWORK)) {
                    return;
                }
                Log.e(TAG, tag + " SDP POST \u6700\u7ec8\u5931\u8d25: " + e.getMessage());
                reportMediaFailure(pc, tag,
                        "SDP request failed: " + e.getClass().getSimpleName());
            }
            @Override public void onResponse(Call call, Response resp)
                    throws IOException {
                try (Response r = resp) {
                    if (!isNegotiationCurrent(pc, tag)) return;
                    // The body is read even for errors so it can be logged.
                    String body = r.body() != null ? r.body().string() : "";
                    if (!r.isSuccessful()) {
                        // Stream-not-ready codes retry with STREAM_NOT_FOUND as the reconnecting
                        // cause; when retries are off or used up, the answer is handled as final.
                        if (WhepRetryPolicy.isStreamNotReady(r.code())
                                && scheduleSdpRetry(url, sdp, tag, pc, cb, attempt, startedMs,
                                        "\u6d41\u672a\u5c31\u7eea(" + r.code() + ")",
                                        MediaState.Cause.STREAM_NOT_FOUND)) {
                            return;
                        }
                        Log.e(TAG, tag + " SDP " + r.code() + ": " + body);
                        // Whether an HTTP code is fatal is decided per direction by the publish or
                        // playback policy.
                        boolean fatal = "publish".equals(tag)
                                ? PublishReconnectPolicy.isFatalHttp(r.code())
                                : WhepRetryPolicy.isFatalHttp(r.code());
                        reportMediaFailure(pc, tag,
                                "SDP HTTP " + r.code(), fatal);
                        return;
                    }
                    if ("publish".equals(tag)) {
                        // Location is recorded on main, and only if this PC is still the
                        // publisher, for the DELETE before a later republish.
                        String loc = r.header("Location");
                        main.post(() -> {
                            if (publishPc == pc) publishLocation = loc;
                        });
                    }
                    Log.i(TAG, tag + " \u534f\u5546\u6210\u529f(\u7b2c " + attempt + " \u6b21\u5c1d\u8bd5)");
                    // Called on the OkHttp thread; the answer callback given by waitIceThenPost
                    // posts to main itself.
                    cb.onAnswer(body);
                } catch (IOException e) {
                    // An IOException while reading the body is handled like a failed request,
                    // including a possible retry.
                    onFailure(call, e);
                }
            }
        });
    }

    /**
     * 调度一次 SDP 重试。
     *
     * <pre>
     * @return true=已安排重试(上层不要报失败)； false=退避用尽或非重试档位(上层按终态报失败)。
     * </pre>
     */
    private boolean scheduleSdpRetry(final String url, final String sdp, final String tag, final PeerConnection pc,
                                     final AnswerCb cb, final int attempt, final long startedMs, final String why,
                                     final MediaState.Cause cause) {
        // Whether a tag may retry at all is decided by WhepRetryPolicy.retriesEnabledFor.
        if (!WhepRetryPolicy.retriesEnabledFor(tag)) return false;
        if (!isNegotiationCurrent(pc, tag)) return false;
        // Time is measured from the first attempt, so both the attempt count and the total elapsed
        // time limit retries.
        final long elapsed = SystemClock.uptimeMillis() - startedMs;
        if (!WhepRetryPolicy.shouldRetry(attempt, elapsed)) {
            Log.w(TAG, tag + " WHEP \u653e\u5f03\u91cd\u8bd5(\u5df2\u8bd5 " + attempt + " \u6b21, \u5171 " + elapsed + "ms): " + why);
            return false;
        }
        long delay = WhepRetryPolicy.retryDelayMs(attempt);
        Log.i(TAG, tag + " " + why + ",\u7b2c " + attempt + " \u6b21\u5c1d\u8bd5\u540e " + delay + "ms \u91cd\u8bd5 WHEP");
        reportReconnecting(pc, tag, cause);
        // The retry keeps the original start time and increments the attempt number.
        main.postDelayed(() -> postSdp(url, sdp, tag, pc, cb, attempt + 1, startedMs), delay);
        return true;
    }

    /** WHIP/WHEP 连接配置：不配置 ICE 服务器，单 bundle，持续收集候选。 */
    private PeerConnection.RTCConfiguration rtcConfig(String stunUrl) {
        // Unified Plan with max-bundle and required RTCP mux puts all media on one transport.
        PeerConnection.RTCConfiguration cfg = new PeerConnection.RTCConfiguration(new ArrayList<>());
        cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        cfg.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        cfg.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        // Continual gathering keeps collecting candidates after the first set, so a new network
        // interface can still produce candidates.
        cfg.continualGatheringPolicy =
                PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        // 限制音频抖动缓冲并开启快速追赶
        cfg.audioJitterBufferMaxPackets = 50;
        cfg.audioJitterBufferFastAccelerate = true;
        return cfg;
    }

    // ── P2P ── Peer-to-peer ──

    /** P2P ICE：服务端下发的 TURN/STUN 优先，保留本地 STUN 作为回退。 */
    private PeerConnection.RTCConfiguration p2pRtcConfig(
            List<MediaDelegate.IceServerConfig> ice) {
        // Server entries without URLs are skipped; username and credential are set only when
        // present. The fallback STUN on port 3478 of the server host is added only when no usable
        // entry remains, so a list whose entries all lack URLs still gets it.
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        if (ice != null && !ice.isEmpty()) {
            for (MediaDelegate.IceServerConfig s : ice) {
                if (s == null || s.urls == null || s.urls.isEmpty()) continue;
                PeerConnection.IceServer.Builder b =
                        PeerConnection.IceServer.builder(s.urls);
                if (s.username != null) b.setUsername(s.username);
                if (s.credential != null) b.setPassword(s.credential);
                servers.add(b.createIceServer());
            }
        }
        if (servers.isEmpty() && stunHost != null && !stunHost.isEmpty()) {
            servers.add(PeerConnection.IceServer.builder(
                    "stun:" + stunHost + ":3478").createIceServer());
        }
        PeerConnection.RTCConfiguration cfg =
                new PeerConnection.RTCConfiguration(servers);
        cfg.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        return cfg;
    }

    /** 确保本地采集已就绪(主线程调用)。 */
    private boolean ensureLocalMediaForP2P() {
        // startCapture may still be opening the camera, but it creates the tracks synchronously,
        // and they are enough to attach.
        startCapture();
        return localVideo != null || localAudio != null;
    }

    private void attachLocalTracks(PeerConnection pc) {
        // Stream id "p2p" groups audio and video on the remote side.
        List<String> ids = Collections.singletonList("p2p");
        if (localVideo != null) pc.addTrack(localVideo, ids);
        if (localAudio != null) pc.addTrack(localAudio, ids);
    }

    /**
     * Posts the failure callback to main.
     */
    private void failP2P(MediaDelegate.P2PCallbacks cb) {
        main.post(cb::onConnectionFailed);
    }

    /**
     * Sets remoteSet and drains under the same lock addP2PIceCandidate uses, so a candidate
     * arriving meanwhile is either queued before the flush or added directly after.
     */
    private void flushPendingCandidates(P2PCall call) {
        synchronized (call.pending) {
            call.remoteSet = true;
            for (IceCandidate c : call.pending) {
                try { call.pc.addIceCandidate(c); }
                catch (Exception e) { Log.w(TAG, "flush ice: " + e.getMessage()); }
            }
            call.pending.clear();
        }
    }

    /**
     * Registers the call before creating the offer so remote candidates can be queued. Local
     * candidates are trickled through cb. The SDP observers run on WebRTC's thread and call cb
     * from there, not from main.
     */
    @Override
    public void createP2POffer(String peerUid, List<MediaDelegate.IceServerConfig> ice,
                               MediaDelegate.P2PCallbacks cb) {
        if (!ensureLocalMediaForP2P()) {
            Log.e(TAG, "P2P offer: \u65e0\u672c\u5730\u5a92\u4f53(\u6743\u9650/\u6444\u50cf\u5934)");
            failP2P(cb);
            return;
        }
        PcObserver obs = new PcObserver(peerUid);
        PeerConnection pc = factory.createPeerConnection(p2pRtcConfig(ice), obs);
        if (pc == null) {
            failP2P(cb);
            return;
        }
        P2PCall call = new P2PCall(pc, obs, cb);
        p2pCalls.put(peerUid, call);
        attachLocalTracks(pc);

        obs.onIceTrickle = c -> cb.onIceCandidate(c.sdp, c.sdpMid, c.sdpMLineIndex);
        obs.onIceFailed = () -> failP2P(cb);

        pc.createOffer(new SdpObserver() {
            @Override public void onCreateSuccess(SessionDescription offer) {
                pc.setLocalDescription(new SdpObserver() {
                    @Override public void onSetSuccess() {
                        cb.onLocalOffer(offer.description);
                    }
                    @Override public void onSetFailure(String err) {
                        Log.e(TAG, "P2P setLocalOffer: " + err);
                        failP2P(cb);
                    }
                    @Override public void onCreateSuccess(SessionDescription d) { }
                    @Override public void onCreateFailure(String err) { }
                }, offer);
            }
            @Override public void onCreateFailure(String err) {
                Log.e(TAG, "P2P createOffer: " + err);
                failP2P(cb);
            }
            @Override public void onSetSuccess() { }
            @Override public void onSetFailure(String err) { }
        }, new MediaConstraints());
    }

    /**
     * Sets the remote offer first, flushes queued candidates, then creates and sets the answer
     * before giving it to cb. Any failing step reports onConnectionFailed.
     */
    @Override
    public void createP2PAnswer(String peerUid, String remoteOfferSdp,
                                List<MediaDelegate.IceServerConfig> ice,
                                MediaDelegate.P2PCallbacks cb) {
        if (!ensureLocalMediaForP2P()) {
            Log.e(TAG, "P2P answer: \u65e0\u672c\u5730\u5a92\u4f53(\u6743\u9650/\u6444\u50cf\u5934)");
            failP2P(cb);
            return;
        }
        PcObserver obs = new PcObserver(peerUid);
        PeerConnection pc = factory.createPeerConnection(p2pRtcConfig(ice), obs);
        if (pc == null) {
            failP2P(cb);
            return;
        }
        P2PCall call = new P2PCall(pc, obs, cb);
        p2pCalls.put(peerUid, call);
        attachLocalTracks(pc);

        obs.onIceTrickle = c -> cb.onIceCandidate(c.sdp, c.sdpMid, c.sdpMLineIndex);
        obs.onIceFailed = () -> failP2P(cb);

        pc.setRemoteDescription(new SdpObserver() {
            @Override public void onSetSuccess() {
                // Candidates received before the offer was applied are added now.
                flushPendingCandidates(call);
                pc.createAnswer(new SdpObserver() {
                    @Override public void onCreateSuccess(SessionDescription answer) {
                        pc.setLocalDescription(new SdpObserver() {
                            @Override public void onSetSuccess() {
                                cb.onLocalAnswer(answer.description);
                            }
                            @Override public void onSetFailure(String err) {
                                Log.e(TAG, "P2P setLocalAnswer: " + err);
                                failP2P(cb);
                            }
                            @Override public void onCreateSuccess(SessionDescription d) { }
                            @Override public void onCreateFailure(String err) { }
                        }, answer);
                    }
                    @Override public void onCreateFailure(String err) {
                        Log.e(TAG, "P2P createAnswer: " + err);
                        failP2P(cb);
                    }
                    @Override public void onSetSuccess() { }
                    @Override public void onSetFailure(String err) { }
                }, new MediaConstraints());
            }
            @Override public void onSetFailure(String err) {
                Log.e(TAG, "P2P setRemoteOffer: " + err);
                failP2P(cb);
            }
            @Override public void onCreateSuccess(SessionDescription d) { }
            @Override public void onCreateFailure(String err) { }
        }, new SessionDescription(SessionDescription.Type.OFFER, remoteOfferSdp));
    }

    /**
     * An unknown uid is ignored; on success queued candidates are flushed.
     */
    @Override
    public void setP2PAnswer(String peerUid, String remoteAnswerSdp) {
        final P2PCall call = p2pCalls.get(peerUid);
        if (call == null) return;
        call.pc.setRemoteDescription(new SdpObserver() {
            @Override public void onSetSuccess() {
                flushPendingCandidates(call);
            }
            @Override public void onSetFailure(String err) {
                Log.e(TAG, "P2P setRemoteAnswer: " + err);
                failP2P(call.cb);
            }
            @Override public void onCreateSuccess(SessionDescription d) { }
            @Override public void onCreateFailure(String err) { }
        }, new SessionDescription(SessionDescription.Type.ANSWER, remoteAnswerSdp));
    }

    /**
     * Before a remote description is set the candidate is queued; after that it goes straight to
     * the PC.
     */
    @Override
    public void addP2PIceCandidate(String peerUid, String sdp, String sdpMid, int sdpMLineIndex) {
        P2PCall call = p2pCalls.get(peerUid);
        if (call == null) return;
        IceCandidate c = new IceCandidate(sdpMid, sdpMLineIndex, sdp);
        synchronized (call.pending) {
            if (call.remoteSet) {
                try { call.pc.addIceCandidate(c); }
                catch (Exception e) { Log.w(TAG, "addIce: " + e.getMessage()); }
            } else {
                call.pending.add(c);
            }
        }
    }

    /**
     * Local capture stops only when no P2P call, publish or playback PC remains, since they all
     * share the same tracks.
     */
    @Override
    public void endP2PCall(String peerUid) {
        P2PCall call = p2pCalls.remove(peerUid);
        if (call != null) {
            try { call.pc.dispose(); } catch (Exception ignore) { }
        }
        // 全无活动则释放本地采集
        if (p2pCalls.isEmpty() && publishPc == null
                && publishProgress == null && peerPcs.isEmpty()) {
            stopLocalCapture();
        }
    }

    /** 主动停推：释放 publishPc + 本地采集。 */
    public void stopPublish() {
        // Bumping the generation and clearing URL and Location stop any DELETE-and-recreate chain
        // or recovery already under way. Local capture is stopped too, which ends the preview.
        publishScope = null;
        cancelPublishRecovery();
        publishAttemptGen++;
        publishUrl = null;
        publishLocation = null;
        MediaProgress progress = publishProgress;
        publishProgress = null;
        if (progress != null) progress.update(MediaState.Phase.ENDED);
        stopUplinkPolling();
        if (beauty != null) beauty.setPublishCanvasEnabled(false);
        PeerConnection pc = publishPc;
        publishPc = null;
        if (pc != null) {
            try { pc.dispose(); }
            catch (Exception e) { Log.w(TAG, "stopPublish publishPc: " + e.getMessage()); }
        }
        stopLocalCapture();
    }

    private void stopLocalCapture() {
        stopLocalCapture(true);
    }

    /** 关闭当前采集与本地轨道；notifyProgress 为 true 时同时结束相机选择与预览状态。 */
    private void stopLocalCapture(boolean notifyProgress) {
        // Every piece is released even if an earlier one throws. The looping audio sink is reset
        // but kept for the next looping capture.
        main.removeCallbacks(captureTimeout);
        if (notifyProgress) {
            cameraSelection.close();
            captureProgress.end();
        }
        if (beauty != null) beauty.setPublishCanvasEnabled(false);
        if (capturer != null) {
            try { capturer.stopCapture(); }
            catch (Exception e) { Log.w(TAG, "stopLocalCapture stop: " + e.getMessage()); }
            try { capturer.dispose(); }
            catch (Exception e) { Log.w(TAG, "stopLocalCapture dispose: " + e.getMessage()); }
            capturer = null;
        }
        // 各分量独立 try/catch，单个异常不跳过后续释放
        try { if (surfaceHelper != null) { surfaceHelper.dispose(); surfaceHelper = null; } }
        catch (Exception e) { Log.w(TAG, "stopLocalCapture surface: " + e.getMessage()); }
        try { if (localVideo != null) localVideo.dispose(); }
        catch (Exception e) { Log.w(TAG, "stopLocalCapture vtrack: " + e.getMessage()); }
        try { if (videoSource != null) { videoSource.dispose(); videoSource = null; } }
        catch (Exception e) { Log.w(TAG, "stopLocalCapture vsrc: " + e.getMessage()); }
        localVideo = null;
        releaseLocalAudio();
        if (loopingVideoAudio != null) loopingVideoAudio.reset();
    }

    /**
     * Track first, then its source, each nulled whether or not dispose threw.
     */
    private void releaseLocalAudio() {
        try { if (localAudio != null) localAudio.dispose(); }
        catch (Exception e) { Log.w(TAG, "release audio track", e); }
        localAudio = null;
        try { if (localAudioSource != null) localAudioSource.dispose(); }
        catch (Exception e) { Log.w(TAG, "release audio source", e); }
        localAudioSource = null;
    }

    /** 释放全部资源(停拉流 + 停推流 + 停采集 + 释放 factory/音频模块/EGL)。 */
    public synchronized void release() {
        // Runs once and is synchronized. Flags and progress objects end first so callbacks stop
        // acting, then polls, subscriptions, beauty, screen share, every PC, capture and tracks.
        // The factory, audio module and EGL are freed last in a main-thread task that first waits
        // for queued viewer disposals, since those PCs belong to the factory.
        if (released) return;
        released = true;
        cameraSelection.close();
        // Closing the providers also ends their change listeners' source of events.
        if (cameraProviders != null) {
            for (CameraSourceProvider provider : cameraProviders) {
                try { provider.close(); }
                catch (RuntimeException e) {
                    Log.w(TAG, "Close camera catalog", e);
                }
            }
            cameraProviders = null;
        }
        main.removeCallbacks(captureTimeout);
        captureProgress.end();
        stopNetworkMonitor();
        cancelPublishRecovery();
        publishAttemptGen++;
        publishUrl = null;
        publishScope = null;
        MediaProgress publishProgressToEnd = publishProgress;
        publishProgress = null;
        if (publishProgressToEnd != null) {
            publishProgressToEnd.update(MediaState.Phase.ENDED);
        }
        stopActivePolling();
        stopUplinkPolling();
        stopPlaybackQualityPolling();
        peerAudioLevels.clear();
        peerVideoTracks.clear();
        peerInboundSamples.clear();
        peerNetworkQuality.clear();
        for (WhepSubscription subscription : whepSubscriptions.values()) {
            subscription.progress.update(MediaState.Phase.ENDED);
            detachFirstFrameDetector(subscription);
            cancelWhepPending(subscription);
        }
        whepSubscriptions.clear();
        if (beauty != null) beauty.setPublishCanvasEnabled(false);
        try {
            if (beauty != null) {
                beauty.release();
                beauty = null;
            }
        } catch (Exception e) {
            Log.w(TAG, "release beauty: " + e.getMessage());
        }
        try { stopScreenPublish(); } catch (Exception e) { Log.w(TAG, "release stopScreen: " + e.getMessage()); }
        try { if (publishPc != null) { publishPc.dispose(); publishPc = null; } } catch (Exception e) { Log.w(TAG, "release publishPc: " + e.getMessage()); }
        for (PeerConnection pc : peerPcs.values()) {
            try { pc.dispose(); } catch (Exception e) { Log.w(TAG, "release peerPc: " + e.getMessage()); }
        }
        peerPcs.clear();
        for (P2PCall call : p2pCalls.values()) {
            try { call.pc.dispose(); } catch (Exception e) { Log.w(TAG, "release p2pPc: " + e.getMessage()); }
        }
        p2pCalls.clear();
        if (capturer != null) {
            try { capturer.stopCapture(); } catch (Exception e) { Log.w(TAG, "release stopCapture: " + e.getMessage()); }
            try { capturer.dispose(); } catch (Exception e) { Log.w(TAG, "release disposeCapturer: " + e.getMessage()); }
            capturer = null;
        }
        try { if (surfaceHelper != null) { surfaceHelper.dispose(); surfaceHelper = null; } } catch (Exception e) { Log.w(TAG, "release surfaceHelper: " + e.getMessage()); }
        try { if (localVideo != null) localVideo.dispose(); } catch (Exception e) { Log.w(TAG, "release localVideo: " + e.getMessage()); }
        try { if (videoSource != null) { videoSource.dispose(); videoSource = null; } } catch (Exception e) { Log.w(TAG, "release videoSource: " + e.getMessage()); }
        localVideo = null;
        releaseLocalAudio();
        // Nulling the sink stops the audio callback from mixing video audio into the capture
        // buffer.
        loopingVideoAudio = null;

        // Fields are nulled now so no other path reaches these objects; the posted task holds the
        // remaining references.
        PeerConnectionFactory fac = factory; factory = null;
        JavaAudioDeviceModule adm = audioDeviceModule; audioDeviceModule = null;
        EglBase egl = eglBase; eglBase = null;
        // 等所有已派发 viewer dispose 完成后再释放 factory；native 失败不阻断其余清理。
        main.post(() -> {
            // Blocks main until viewer PCs queued for disposal are gone, because disposing the
            // factory first would leave them without it.
            VIEWER_DISPOSER.awaitPending();
            if (fac != null) {
                try { fac.dispose(); }
                catch (Exception e) { Log.w(TAG, "release factory: " + e.getMessage()); }
            }
            if (adm != null) {
                try { adm.release(); }
                catch (Exception e) {
                    Log.w(TAG, "release audio module: " + e.getMessage());
                }
            }
            if (egl != null) {
                try { egl.release(); }
                catch (Exception e) { Log.w(TAG, "release eglBase: " + e.getMessage()); }
            }
        });
    }

    /**
     * Receives ICE candidates as gathered; a null candidate marks the end of gathering.
     */
    interface IceCandidateListener {
        void onCandidate(IceCandidate candidate);
    }

    /**
     * One per PeerConnection, keyed by tag: "publish", "screenPublish", or the peer uid for
     * playback and P2P. Its callbacks come on WebRTC's signaling thread; they route connection
     * events to publish or WHEP recovery and pass candidates to negotiation or P2P trickle through
     * the volatile hook fields.
     */
    private class PcObserver implements PeerConnection.Observer {

        volatile PeerConnection pc;
        private final String tag;
        /**
         * Set by waitIceThenPost and cleared once the offer is sent; posted to main when gathering
         * completes.
         */
        volatile Runnable onIceComplete;
        /** WHIP/WHEP 协商期间收到本地候选时回调，用于决定 offer 的发送时刻。 */
        volatile IceCandidateListener onLocalCandidate;
        /**
         * Remembered so waitIceThenPost can replay one candidate gathered before it attached its
         * listener.
         */
        volatile IceCandidate firstCandidate;
        volatile IceCandidate srflxCandidate;
        /**
         * Set only for P2P calls.
         */
        volatile Runnable onIceFailed;
        volatile IceCandidateListener onIceTrickle;
        boolean whep;
        PcObserver(String tag) { this.tag = tag; }

        @Override public void onSignalingChange(PeerConnection.SignalingState s) { }

        /**
         * FAILED counts as terminal and DISCONNECTED does not. WHEP losses are requested without
         * force, so a PC that is healthy again by then is kept. Screen publish gets no recovery
         * here; P2P only gets its failure hook.
         */
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s) {
            Log.i(TAG, tag + " ice=" + s);
            if (s == PeerConnection.IceConnectionState.FAILED) {
                Runnable r = onIceFailed;
                if (r != null) r.run();
                PeerConnection current = pc;
                if (current != null && whepSubscriptions.containsKey(tag)) {
                    requestWhepReconnect(tag, current, "ICE FAILED", true, false);
                } else if (current != null && "publish".equals(tag)) {
                    onPublishTransportLost(current, true,
                            "Publisher ICE failed");
                }
            } else if (s == PeerConnection.IceConnectionState.DISCONNECTED) {
                PeerConnection current = pc;
                if (current != null && whepSubscriptions.containsKey(tag)) {
                    requestWhepReconnect(tag, current, "ICE DISCONNECTED", false, false);
                } else if (current != null && "publish".equals(tag)) {
                    onPublishTransportLost(current, false,
                            "Publisher ICE disconnected");
                }
            }
        }

        @Override public void onIceConnectionReceivingChange(boolean receiving) { }

        /**
         * Hands the completion to main, where the send decision runs.
         */
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) {
            if (s == PeerConnection.IceGatheringState.COMPLETE) {
                Runnable r = onIceComplete;
                if (r != null) main.post(r);
            }
        }

        /**
         * Candidates reach the P2P trickle hook first, then the first-candidate and
         * server-reflexive bookkeeping, then the negotiation listener.
         */
        @Override public void onIceCandidate(IceCandidate candidate) {
            IceCandidateListener trickle = onIceTrickle;
            if (trickle != null) trickle.onCandidate(candidate);
            if (candidate == null) return; // 采集结束哨兵
            if (firstCandidate == null) firstCandidate = candidate;
            if (srflxCandidate == null
                    && IceOfferPolicy.isServerReflexive(candidate.sdp)) {
                srflxCandidate = candidate;
            }
            IceCandidateListener lc = onLocalCandidate;
            if (lc != null) lc.onCandidate(candidate);
        }

        @Override public void onIceCandidatesRemoved(IceCandidate[] c) { }

        /**
         * Remote audio is stored for muting and gating; gated audio starts disabled unless a frame
         * was already seen. A video track becomes the peer's track, gets a first-frame detector,
         * and is announced on main if still current. A publish tag never announces video.
         */
        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] ms) {
            if (released) return;
            if (whep && peerPcs.get(tag) != pc) return;
            MediaStreamTrack track = receiver.track();
            WhepSubscription subscription = whepSubscriptions.get(tag);
            if (track instanceof AudioTrack && subscription != null) {
                AudioTrack audio = (AudioTrack) track;
                subscription.remoteAudio = audio;
                audio.setVolume(playoutMuted ? 0.0 : 1.0);
                if (subscription.gateUntilFirstVideoFrame) {
                    audio.setEnabled(subscription.firstVideoFrameSeen);
                    Log.i(TAG, tag + " \u97f3\u9891\u8f68\u5df2\u5c31\u7eea\uff0c\u7b49\u5f85\u89c6\u9891\u9996\u5e27\u540e\u540c\u6b65\u653e\u97f3");
                }
            }
            if (track instanceof VideoTrack) {
                if ("publish".equals(tag)) return; // 不订阅自己
                VideoTrack vt = (VideoTrack) track;
                peerVideoTracks.put(tag, vt);
                PeerConnection sourcePc = pc;
                if (sourcePc != null) attachFirstFrameDetector(tag, vt, sourcePc);
                main.post(() -> {
                    if (!released && listener != null
                            && peerVideoTracks.get(tag) == vt) {
                        listener.onPeerVideoTrack(tag, vt);
                    }
                });
            }
        }

        @Override public void onRemoveStream(MediaStream s) { }
        /**
         * CONNECTED reports FIRST_FRAME if a frame already came, else CONNECTED, marks a publish
         * as connected, and arms the live first-frame watchdog. FAILED asks for a rebuild and
         * DISCONNECTED for the grace path, for both playback and publish.
         */
        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState state) {
            Log.i(TAG, tag + " connection=" + state);
            if (state == PeerConnection.PeerConnectionState.CONNECTED) {
                PeerConnection current = pc;
                if (current != null) {
                    dispatchMedia(() -> {
                        if (!isNegotiationCurrent(current, tag)) return;
                        WhepSubscription sub = whepSubscriptions.get(tag);
                        reportMediaState(current, tag,
                                sub != null && sub.firstVideoFrameSeen
                                        ? MediaState.Phase.FIRST_FRAME
                                        : MediaState.Phase.CONNECTED);
                        if ("publish".equals(tag)) onPublishConnected(current);
                        scheduleFirstFrameWatchdog(tag, current);
                    });
                }
            } else if (state == PeerConnection.PeerConnectionState.FAILED
                    || state == PeerConnection.PeerConnectionState.DISCONNECTED) {
                PeerConnection current = pc;
                boolean rebuild = state
                        == PeerConnection.PeerConnectionState.FAILED;
                if (current != null
                        && whepSubscriptions.containsKey(tag)) {
                    requestWhepReconnect(tag, current,
                            "PeerConnection " + state, rebuild, false);
                } else if (current != null && "publish".equals(tag)) {
                    onPublishTransportLost(current, rebuild, rebuild
                            ? "Publisher connection failed"
                            : "Publisher connection disconnected");
                }
            }
        }
        @Override public void onDataChannel(DataChannel dc) { }
        @Override public void onRenegotiationNeeded() { }
        @Override public void onAddStream(MediaStream ms) { }
    }

    /**
     * Logs failures; subclasses override only the callbacks they need.
     */
    private static class SimpleSdpObserver implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription d) { }
        @Override public void onSetSuccess() { }
        @Override public void onCreateFailure(String err) {
            Log.e(TAG, "setSdp create fail: " + err);
        }
        @Override public void onSetFailure(String err) {
            Log.e(TAG, "setSdp set fail: " + err);
        }
    }
}
