/*
 * Runs a smart live broadcast in which a digital avatar publishes over RTMP in one of two modes.
 * In file mode, a preview video file loops with script audio through a file-based publisher. In
 * realtime mode, a rendered avatar model publishes while its audio source is swapped in place.
 * prepare downloads assets on the io executor and synthesizes the first script segment, then
 * startPublishing opens the stream; delayed main-thread tasks chain the script segments, and
 * viewer utterances are synthesized, queued, played, and followed by a task that returns to the
 * script. Nearly all state is read and written on the main handler, and background work posts
 * results back there, with generation counters discarding stale results. Connection callbacks
 * drive a reconnect policy, a stall watchdog recovers stuck playback, microphone takeover swaps
 * the phone microphone in for synthesized speech, and release ends everything.
 */
package com.e3d.e3dplayer.im;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bellemex.im.ImSdk;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.smartlive.SmartLiveEngine;
import com.bellemex.im.smartlive.SmartLiveInterjection;
import com.bellemex.im.smartlive.SmartLivePcmStream;
import com.bellemex.im.smartlive.SmartLivePlaybackState;
import com.bellemex.im.smartlive.SmartLiveProfile;
import com.bellemex.im.smartlive.SmartLiveScriptAudio;
import com.bellemex.im.smartlive.SmartLiveScriptVideo;
import com.bellemex.im.smartlive.SmartLiveSpeech;
import com.bellemex.im.smartlive.SmartLiveUtterance;
import com.pedro.common.ConnectChecker;
import com.pedro.encoder.audio.AudioEncoder;
import com.pedro.encoder.input.audio.GetMicrophoneData;
import com.pedro.encoder.input.audio.MicrophoneManager;
import com.pedro.encoder.input.decoder.AudioDecoder;
import com.pedro.encoder.input.decoder.AudioDecoderInterface;
import com.pedro.encoder.input.decoder.VideoDecoder;
import com.pedro.encoder.input.decoder.VideoDecoderInterface;
import com.pedro.encoder.input.sources.audio.AudioSource;
import com.pedro.encoder.input.sources.audio.MicrophoneSource;
import com.pedro.encoder.utils.gl.AspectRatioMode;
import com.pedro.library.rtmp.RtmpFromFile;
import com.pedro.library.rtmp.RtmpStream;
import com.pedro.library.util.streamclient.StreamBaseClient;
import com.pedro.library.view.OpenGlView;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Request;
import okhttp3.Response;

/**
 * The engine is also the decoder listener handed to each file publisher. Connection events reach
 * its ConnectChecker methods only through the generation-checked wrapper built by
 * publisherConnection, so events from replaced publishers are dropped before they get here.
 */
public final class E3DSmartLiveEngine implements SmartLiveEngine, ConnectChecker,
        AudioDecoderInterface, VideoDecoderInterface {
    /**
     * Byte caps that download enforces from both the declared content length and the running byte
     * count: 128 MiB for avatar models, and 256 MiB for preview videos, lip-sync videos and the
     * whole-script audio file.
     */
    private static final long MAX_MODEL_BYTES = 128L * 1024L * 1024L;
    private static final long MAX_VIDEO_BYTES = 256L * 1024L * 1024L;
    /**
     * Encoding parameters for the realtime stream, passed to prepareVideo and prepareAudio in
     * finishRealtimePrepare and reused when the audio encoder is re-prepared for a speech file
     * with another sample rate.
     */
    private static final int REALTIME_WIDTH = 720;
    private static final int REALTIME_HEIGHT = 1280;
    private static final int REALTIME_FPS = 24;
    private static final int REALTIME_VIDEO_BITRATE = 2_500_000;
    private static final int REALTIME_AUDIO_BITRATE = 128_000;
    /**
     * The watchdog ticks once per second. Playback counts as stalled only after the elapsed time
     * exceeds the expected duration by 2.5 seconds, for example after 22.5 s for a 20 s segment.
     */
    private static final long STALL_WATCHDOG_INTERVAL_MS = 1_000L;
    private static final long STALL_GRACE_MS = 2_500L;
    /** Stalled ticks after which the watchdog replays the current segment. */
    private static final int STALL_WATCHDOG_RESTART_TICKS = 10;
    /** Stalled ticks after which the watchdog first tries to advance to the next segment. */
    private static final int STALL_WATCHDOG_NUDGE_TICKS = 3;
    /**
     * Backoff for failed segment prefetches: 1 s shifted left by at most 4, then capped, giving
     * delays of 1, 2, 4, 8, then 10 seconds for every later attempt.
     */
    private static final long BASELINE_PREFETCH_BASE_RETRY_MS = 1_000L;
    private static final long BASELINE_PREFETCH_MAX_RETRY_MS = 10_000L;
    /**
     * The local monitor is aligned to the publish clock 400 ms after it starts, and the
     * publisher's track clocks are logged every 5 seconds while streaming.
     */
    private static final long MONITOR_START_GRACE_MS = 400L;
    private static final long MONITOR_RESYNC_INTERVAL_MS = 5_000L;
    private static final long MONITOR_DRIFT_LIMIT_MS = 140L;
    /**
     * Log tag used for diagnostic traces of playback switches, interjections and monitor
     * alignment.
     */
    private static final String TAG_DIAG = "E3DSmartLiveDiag";

    /**
     * Callbacks for a microphone takeover request. onStarted also fires when a takeover is already
     * active, and onVoiceActivityChanged reports when the detected voice begins or ends so the
     * caller can show it.
     */
    public interface MicrophoneTakeoverCallback {
        void onStarted();
        void onError(Throwable error);

        void onVoiceActivityChanged(boolean active);
    }
    /**
     * The engine keeps only the application context, so it never holds the caller's activity. The
     * main handler serializes every state change, and io runs downloads and file writes one at a
     * time.
     */
    private final Context appContext;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /** Pulling a live speech byte stream must never consume the control executor. */
    private final ExecutorService speechStreamIo = Executors.newSingleThreadExecutor();
    /** Script audio downloads run one at a time here, so a fetch that waits minutes never holds up io. */
    private final ExecutorService scriptAudioIo = Executors.newSingleThreadExecutor();
    /**
     * The request queues hold utterances still waiting for synthesis, and the ready queues hold
     * synthesized audio waiting to play. The priority deques are always drained before the normal
     * ones.
     */
    private final ArrayDeque<SmartLiveUtterance> prioritySpeechRequests = new ArrayDeque<>();
    private final ArrayDeque<SmartLiveUtterance> speechRequests = new ArrayDeque<>();
    private final ArrayDeque<ReadyAudio> priorityReadyAudio = new ArrayDeque<>();
    private final ArrayDeque<ReadyAudio> readyAudio = new ArrayDeque<>();
    /**
     * Two parallel lists indexed by segment. The first holds the text of each script segment and
     * the second holds its audio file, which stays null until that segment has been synthesized or
     * found in the cache.
     */
    private final List<String> baselineSegments = new ArrayList<>();
    private final List<File> baselineSegmentAudios = new ArrayList<>();

    private Listener listener;
    private SmartLiveProfile profile;
    /**
     * Only one of these publishers streams at a time: the file-based publisher in preview mode, or
     * the encoder-backed stream when realtimeMode is set.
     */
    private RtmpFromFile publisher;
    private RtmpStream realtimePublisher;
    private E3DMobileAvatar realtimeAvatar;
    private MicrophoneManager takeoverMicrophone;
    private AudioDecoder takeoverAudioDecoder;
    private VideoDecoder takeoverVideoDecoder;
    /**
     * Sink that drops PCM frames. During a file-mode takeover the publisher's audio decoder writes
     * here, so the script audio no longer reaches the encoder.
     */
    private final GetMicrophoneData discardAudio = frame -> { };
    private GetMicrophoneData takeoverEncoderInput;
    private MicrophoneTakeoverCallback takeoverCallback;
    private final E3DLiveReconnectPolicy reconnectPolicy = new E3DLiveReconnectPolicy();
    /**
     * Position, in milliseconds, of the realtime script or answer audio when the microphone took
     * over. It is restored after the takeover ends or when the takeover fails.
     */
    private long realtimeTakeoverPositionMs;
    /**
     * These fields are volatile because the microphone callback thread writes them. The noise
     * floor starts at 220 on the raw 16-bit amplitude scale and adapts as quiet frames arrive.
     */
    private volatile double takeoverNoiseFloor = 220d;
    private volatile long lastTakeoverVoiceAt;
    private volatile boolean takeoverVoiceActive;
    /**
     * The audio mode saved when a takeover switches the device to communication mode, restored
     * when the takeover ends.
     */
    private int audioModeBeforeTakeover = AudioManager.MODE_NORMAL;
    private String pushUrl;
    private File avatarVideo;
    private File scriptAudio;
    private File currentAudio;
    private String baselineText = "";
    private SmartLiveUtterance currentUtterance;
    private SmartLiveUtterance synthesizingUtterance;
    /**
     * Generation counters. A callback compares the value it captured with the current one and does
     * nothing when a newer playlist, connection, profile update or queue clear has replaced its
     * context.
     */
    private int baselineGeneration;
    private int connectionGeneration;
    private int fileConnectionGeneration;
    private int realtimeConnectionGeneration;
    private int baselineSegmentIndex;
    /**
     * baselineAdvanceDue records that the current segment has finished and is waiting for the next
     * segment's audio. The prefetch fields allow one synthesis at a time and report the first
     * failure only once.
     */
    private boolean baselineAdvanceDue;
    private boolean baselinePrefetchBusy;
    private int baselinePrefetchAttempts;
    private boolean baselinePrefetchErrorReported;
    /**
     * Timing of the current script segment and the current answer, measured with elapsedRealtime.
     * The stall watchdog and the continuation estimate use these values.
     */
    private int stallTicks;
    private long baselineStartedAt;
    private long baselineDurationMs;
    private long answerStartedAt;
    private long answerDurationMs;
    /**
     * pendingInteraction is the answer chosen to play next, and it blocks further answers until
     * its restart succeeds or fails. continuationBusy is set while the remainder of the script is
     * synthesized.
     */
    private ReadyAudio pendingInteraction;
    private boolean continuationBusy;
    /**
     * Whether the phone plays the broadcast audio locally. This affects the device speaker only,
     * never the published stream.
     */
    private boolean monitorAudio = true;
    private MediaPlayer monitorPlayer;
    private E3DMeasuredAudioSource realtimeAudioSource;
    private StreamingPcmAudioSource realtimePcmAudioSource;
    private StreamingPcmAudioSource previewPcmAudioSource;
    private AudioDecoder previewPcmAudioDecoder;
    private GetMicrophoneData previewPcmEncoderInput;
    private AudioSpec realtimeAudioSpec;
    private AudioSource realtimeMicrophoneSource;
    private OpenGlView previewView;
    private Im3DMainStageRenderer displayRenderer;
    private long lastDisplayToggleAt;
    private FrameLayout previewRoot;
    private String localVideoPath;
    /**
     * True between stopping the old file publisher and starting its replacement. Most playback
     * transitions and connection events are ignored while it is set.
     */
    private boolean restarting;
    private boolean continuousScript;
    /** Whole-script audio shared by every segment (continuousScript mode). */
    private File continuousScriptAudio;
    /** Lip-synced whole-script video, used instead of the looping avatar video once adopted. */
    private File scriptVideo;
    private boolean lipSyncAdopted;
    /** The script text {@link #continuousScriptAudio} was synthesized from. */
    private String continuousScriptText = "";
    /** Resume point prepared for the next direct script restart. */
    private long scriptResumeMs;
    /**
     * scriptResumePending makes the next script restart in continuous mode seek to scriptResumeMs
     * instead of starting at zero.
     */
    private boolean scriptResumePending;
    private boolean realtimeMode;
    private boolean prepared;
    private boolean speechBusy;
    private boolean paused;
    private boolean released;
    private boolean microphoneTakeover;
    private boolean connected;
    /**
     * profileGeneration invalidates callbacks from older profile updates and lip-sync fetches.
     * queueGeneration invalidates syntheses that were in flight when clearPending ran.
     */
    private int profileGeneration;
    private int queueGeneration;
    /**
     * publishStartedAt is the clock the local monitor aligns to. The last priority text and time
     * are used to drop an identical priority request repeated within 1.5 s.
     */
    private long publishStartedAt;
    private long lastPriorityEnqueueAt;
    private String lastPriorityEnqueueText;
    private String lastError;
    /**
     * Fatal reconnect terminal state. It is reset by a successful connection or by
     * {@link #startPublishing(String, String)} with a different push URL.
     */
    private boolean reconnectBlocked;
    /**
     * reconnectCount is reported in the playback state. The Runnable fields hold the single
     * pending instance of each timer, so each can be cancelled before it is replaced.
     */
    private int reconnectCount;
    private Runnable reconnectTask;
    private Runnable monitorSyncTask;
    private Runnable baselineFinishedTask;
    private Runnable answerFinishedTask;
    private Runnable stallWatchdog;
    /**
     * Disconnect events that arrive before this elapsedRealtime value are ignored, because they
     * come from a publisher the engine stopped itself.
     */
    private long suppressDisconnectUntil;

    public E3DSmartLiveEngine(@NotNull Context context) {
        appContext = context.getApplicationContext();
    }

    @NotNull
    @Override
    public View createPreviewView(@NotNull Context context) {
        // The view tree is built once. Later calls return the same root even when given a
        // different context, and prepare fails unless this has run first, because the file
        // publisher is created here.
        if (previewRoot == null) {
            previewRoot = new FrameLayout(context);
            previewRoot.setBackgroundColor(0xFF000000);

            previewView = new OpenGlView(context);
            previewView.setAspectRatioMode(AspectRatioMode.Fill);
            previewRoot.addView(previewView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // The stage renderer's view sits above the OpenGL preview in the same frame. It starts
            // in 2D with local video playback visible.
            displayRenderer = new Im3DMainStageRenderer(context, false);
            displayRenderer.setSourceFormat("2d");
            previewRoot.addView(displayRenderer.view(), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            displayRenderer.setDisplay3d(false);
            displayRenderer.setVisible(true);
            displayRenderer.view().setVisibility(View.VISIBLE);

            // The file publisher draws into previewView. Its connection events go through a fresh
            // generation-checked wrapper, and the engine itself receives its decoder callbacks.
            publisher = new RtmpFromFile(previewView, publisherConnection(false), this, this);
            // A generous retry count inside the RTMP client. The engine's own reconnect policy
            // decides when to give up.
            publisher.getStreamClient().setReTries(720);
        }
        return previewRoot;
    }

    /**
     * Returns null until createPreviewView has built the renderer.
     */
    @Nullable
    public View displayModeControls() {
        return displayRenderer == null ? null : displayRenderer.controlsView();
    }

    public boolean isDisplay3d() {
        Im3DMainStageRenderer renderer = displayRenderer;
        return renderer != null && renderer.isDisplay3d();
    }

    public void toggleDisplayMode() {
        // Toggles arriving within 650 ms of the previous one are ignored, so a double tap cannot
        // start two overlapping transitions.
        long now = SystemClock.elapsedRealtime();
        if (now - lastDisplayToggleAt < 650) {
            return;
        }
        lastDisplayToggleAt = now;
        Im3DMainStageRenderer renderer = displayRenderer;
        if (renderer == null) {
            return;
        }
        boolean next = !renderer.isDisplay3d();
        View view = renderer.view();
        OpenGlView source = previewView;
        // Without a running preview there is nothing to hide the switch behind, so the renderer
        // performs its own animated toggle instead.
        if (source == null || !source.isRunning()) {
            // The preview is not running; let the renderer animate the switch itself.
            renderer.toggleDisplayModeAnimated();
            return;
        }
        // Any pending fade is cancelled first so that rapid toggles do not stack animations. The
        // sequence is an 80 ms fade out, the mode switch, a 360 ms wait, then a 120 ms fade in.
        view.animate().cancel();
        // Fade the overlay out, switch the display mode while it is invisible, then fade it back in.
        view.animate()
                .alpha(0f)
                .setDuration(80)
                .withEndAction(() -> {
                    // The end action can run after release, so it checks released before touching
                    // the renderer.
                    if (released) {
                        return;
                    }
                    renderer.setDisplay3d(next);
                    view.postDelayed(() -> {
                        if (released) {
                            return;
                        }
                        view.animate().cancel();
                        view.animate()
                                .alpha(1f)
                                .setDuration(120)
                                .start();
                    }, 360L);
                })
                .start();
    }

    /**
     * Touch events are forwarded to the renderer only when one exists, and false reports that the
     * event was not consumed.
     */
    public boolean dispatchAvatarTouch(@NotNull MotionEvent event) {
        return displayRenderer != null && displayRenderer.dispatchAvatarTouch(event);
    }

    public boolean isMonitorAudioEnabled() {
        return monitorAudio;
    }

    /**
     * Lifecycle forwarding to the stage renderer, which is a no-op before createPreviewView.
     */
    public void onHostResume() {
        Im3DMainStageRenderer renderer = displayRenderer;
        if (renderer != null) {
            renderer.onHostResume();
        }
    }

    public void onHostPause() {
        Im3DMainStageRenderer renderer = displayRenderer;
        if (renderer != null) {
            renderer.onHostPause();
        }
    }

    public boolean isMicrophoneTakeoverActive() {
        return microphoneTakeover;
    }

    /**
     * Replaces the AI speech track with the phone microphone without stopping
     * the already-running video track.
     */
    public void startMicrophoneTakeover(@NotNull MicrophoneTakeoverCallback callback) {
        // All checks run on the main thread, so they see the same state as playback transitions.
        // Each early exit reports through the callback, and nothing changes state in those cases.
        main.post(() -> {
            if (released) {
                callback.onError(new IllegalStateException("智能直播已经结束"));
                return;
            }
            // A repeated request while a takeover is already active succeeds without restarting
            // the microphone.
            if (microphoneTakeover) {
                callback.onStarted();
                return;
            }
            // Refused while streamed speech plays through the preview path. The user has to wait
            // for the sentence to finish.
            if (previewPcmAudioSource != null) {
                callback.onError(new IllegalStateException("数字人正在播报，请等待当前句结束"));
                return;
            }
            // Realtime mode swaps the stream's audio source. File mode instead re-routes the file
            // publisher's internal decoder and encoder, which needs the live stream checked below.
            if (realtimeMode) {
                startRealtimeMicrophoneTakeover(callback);
                return;
            }
            RtmpFromFile prototype = publisher;
            if (!connected || prototype == null || !prototype.isStreaming()) {
                callback.onError(new IllegalStateException("推流连接尚未准备好"));
                return;
            }
            MicrophoneManager microphone = null;
            AudioDecoder decoder = null;
            VideoDecoder videoDecoder = null;
            GetMicrophoneData insideAudioEncoder = null;
            try {
                // Reflection reaches the publisher's internal decoders and encoder by field name.
                // privateField throws if a field is missing or holds another type, and the catch
                // below rolls everything back.
                decoder = privateField(prototype, "audioDecoder", AudioDecoder.class);
                videoDecoder = privateField(prototype, "videoDecoder", VideoDecoder.class);
                AudioEncoder audioEncoder = privateField(prototype, "audioEncoder", AudioEncoder.class);
                AudioEncoder encoderRef = audioEncoder;
                // This forwarder stands in for the route from the audio decoder to the encoder. It
                // is restored to the decoder after a failed start, and the microphone also writes
                // through it during the takeover.
                insideAudioEncoder = frame -> encoderRef.inputPCMData(frame);
                // Runs on the microphone thread. A frame reaches the encoder only while takeover
                // is active and the input is set, and each forwarded frame also feeds the voice
                // detector.
                microphone = new MicrophoneManager(frame -> {
                    GetMicrophoneData input = takeoverEncoderInput;
                    if (microphoneTakeover && input != null) {
                        detectTakeoverVoice(
                                frame.getBuffer(),
                                frame.getOffset(),
                                frame.getSize());
                        input.inputPCMData(frame);
                    }
                });
                // The microphone opens with the decoder's sample rate and channel layout, so the
                // encoder, which was configured for the script file, accepts its PCM unchanged.
                int sampleRate = decoder.getSampleRate();
                boolean stereo = decoder.isStereo();
                if (!microphone.createMicrophone(
                        MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                        sampleRate,
                        stereo,
                        true,
                        true)) {
                    throw new IOException("手机麦克风初始化失败");
                }
                // The local monitor is stopped before the audio mode changes, so the phone does
                // not play the script while capturing the voice.
                stopLocalMonitor();
                configureAudioForTakeover(true);
                // The state is stored before the decoder is routed to the discard sink and the
                // microphone starts. This way the first microphone frames already find
                // takeoverEncoderInput and microphoneTakeover set.
                takeoverAudioDecoder = decoder;
                takeoverVideoDecoder = videoDecoder;
                takeoverEncoderInput = insideAudioEncoder;
                takeoverMicrophone = microphone;
                takeoverCallback = callback;
                microphoneTakeover = true;
                takeoverVoiceActive = false;
                lastTakeoverVoiceAt = 0L;
                takeoverNoiseFloor = 220d;
                decoder.setGetMicrophoneData(discardAudio);
                microphone.start();
                // The avatar video keeps running, but its mouth stays closed until voice is detected.
                setTakeoverAvatarTalking(false);
                Log.i("E3DSmartLive", "Microphone takeover started: "
                        + sampleRate + "Hz, stereo=" + stereo);
                callback.onStarted();
            } catch (Throwable error) {
                microphoneTakeover = false;
                if (microphone != null) {
                    try {
                        microphone.stop();
                    } catch (Throwable ignored) {
                    }
                }
                if (decoder != null && insideAudioEncoder != null) {
                    try {
                        decoder.setGetMicrophoneData(insideAudioEncoder);
                    } catch (Throwable ignored) {
                    }
                }
                takeoverMicrophone = null;
                takeoverAudioDecoder = null;
                takeoverVideoDecoder = null;
                takeoverEncoderInput = null;
                takeoverCallback = null;
                configureAudioForTakeover(false);
                startLocalMonitor();
                Log.e("E3DSmartLive", "Microphone takeover failed", error);
                callback.onError(error);
            }
        });
    }

    /**
     * Once the takeover ends, a pending or ready answer that was gated by it gets a chance to
     * play.
     */
    public void stopMicrophoneTakeover() {
        main.post(() -> {
            stopMicrophoneTakeoverInternal(true);
            playReadyInteractionIfPossible();
        });
    }

    /**
     * resumeLocalMonitor is false when called from release, so no monitor player is created while
     * the engine shuts down.
     */
    private void stopMicrophoneTakeoverInternal(boolean resumeLocalMonitor) {
        if (realtimeMode) {
            stopRealtimeMicrophoneTakeover(resumeLocalMonitor);
            return;
        }
        // Idempotent: this returns when neither the flag nor a microphone is present.
        if (!microphoneTakeover && takeoverMicrophone == null) {
            return;
        }
        // References are captured and the fields cleared before stopping anything, so the
        // microphone thread sees microphoneTakeover false and stops forwarding frames.
        MicrophoneManager microphone = takeoverMicrophone;
        AudioDecoder decoder = takeoverAudioDecoder;
        VideoDecoder videoDecoder = takeoverVideoDecoder;
        GetMicrophoneData input = takeoverEncoderInput;
        microphoneTakeover = false;
        takeoverMicrophone = null;
        takeoverAudioDecoder = null;
        takeoverVideoDecoder = null;
        takeoverEncoderInput = null;
        takeoverCallback = null;
        if (microphone != null) {
            try {
                microphone.stop();
            } catch (Throwable ignored) {
            }
        }
        // The decoder is reconnected to the encoder only if it is still running. A publisher
        // restarted in the meantime has its own decoders.
        if (decoder != null && input != null && decoder.isRunning()) {
            try {
                decoder.setGetMicrophoneData(input);
            } catch (Throwable error) {
                Log.w("E3DSmartLive", "Unable to restore AI audio input", error);
            }
        }
        try {
            // Restore the full avatar video loop after the takeover.
            if (videoDecoder != null && videoDecoder.isRunning()) {
                videoDecoder.resumeRender();
            }
            // The forced rendering and the paused decoder used for the closed-mouth state are
            // undone, so the looping video plays normally again.
            OpenGlView preview = previewView;
            if (preview != null) {
                preview.setForceRender(false);
            }
            Im3DMainStageRenderer display = displayRenderer;
            if (display != null) {
                display.setLocalVideoPlaying(true);
            }
        } catch (Throwable error) {
            Log.w("E3DSmartLive", "Unable to restore avatar animation", error);
        }
        takeoverVoiceActive = false;
        lastTakeoverVoiceAt = 0L;
        configureAudioForTakeover(false);
        if (resumeLocalMonitor && !released) {
            startLocalMonitor();
        }
        Log.i("E3DSmartLive", "Microphone takeover stopped");
    }

    /**
     * The realtime takeover uses a new microphone audio source, and its volume drives the avatar's
     * mouth level.
     */
    private void startRealtimeMicrophoneTakeover(@NotNull MicrophoneTakeoverCallback callback) {
        MicrophoneSource prototype = new MicrophoneSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        startRealtimeMicrophoneTakeover(
                callback,
                prototype,
                new E3DMobileAvatar.MicrophoneLevel() {
                    @Override
                    public float level() {
                        return prototype.getMicrophoneVolume();
                    }

                    @Override
                    public boolean isRunning() {
                        return prototype.isRunning();
                    }
                });
    }

    private void startRealtimeMicrophoneTakeover(
            @NotNull MicrophoneTakeoverCallback callback,
            @NotNull AudioSource realtimeMicrophone,
            @NotNull E3DMobileAvatar.MicrophoneLevel microphoneLevel) {
        RtmpStream stream = realtimePublisher;
        E3DMobileAvatar avatar = realtimeAvatar;
        // The stream must be live and the avatar present, otherwise the request fails without
        // changing state.
        if (!connected || stream == null || !stream.isStreaming() || avatar == null) {
            callback.onError(new IllegalStateException("推流连接尚未准备好"));
            return;
        }
        // Refused while streamed PCM speech is playing, as in file mode.
        if (realtimePcmAudioSource != null) {
            callback.onError(new IllegalStateException("数字人正在播报，请等待当前句结束"));
            return;
        }
        // Captures the current audio position in milliseconds, for example 12.3456 s becomes 12346
        // ms. Both restoring after the takeover and rolling back a failed start resume from this
        // position.
        E3DMeasuredAudioSource clock = realtimeAudioSource;
        realtimeTakeoverPositionMs = clock == null
                ? 0L
                : Math.max(0L, Math.round(clock.getTime() * 1000d));
        try {
            stopLocalMonitor();
            configureAudioForTakeover(true);
            // The microphone replaces the stream's current audio source in place. The measured
            // source is dropped afterwards, so startLocalMonitor and stopLocalMonitor no longer
            // touch it.
            changeRealtimeAudioSource(stream, realtimeMicrophone);
            realtimeMicrophoneSource = realtimeMicrophone;
            realtimeAudioSource = null;
            microphoneTakeover = true;
            takeoverCallback = callback;
            takeoverVoiceActive = false;
            // The avatar reports voice activity from the microphone level. Each change updates
            // takeoverVoiceActive and is forwarded to whichever callback is current.
            avatar.setMicrophone(microphoneLevel, active -> {
                takeoverVoiceActive = active;
                MicrophoneTakeoverCallback visibleCallback = takeoverCallback;
                if (visibleCallback != null) {
                    visibleCallback.onVoiceActivityChanged(active);
                }
            });
            avatar.setPaused(false);
            callback.onStarted();
        } catch (Throwable error) {
            microphoneTakeover = false;
            realtimeMicrophoneSource = null;
            takeoverCallback = null;
            // Rollback: if the old clock source still runs it is moved back to the saved position,
            // otherwise the speech is rebuilt from currentAudio. Any rollback failure is attached
            // to the original error.
            try {
                if (clock != null && clock.isRunning()) {
                    clock.moveTo(realtimeTakeoverPositionMs / 1000.0);
                } else {
                    restoreRealtimeSpeech();
                }
            } catch (Throwable restoreFailure) {
                error.addSuppressed(restoreFailure);
            }
            // The avatar returns to the engine's paused state, which the takeover had overridden
            // by unpausing it.
            avatar.setPaused(paused);
            configureAudioForTakeover(false);
            startLocalMonitor();
            callback.onError(error);
        }
    }

    /**
     * Idempotent like the file-mode version. The state flags are cleared first so that the
     * avatar's voice callback stops forwarding.
     */
    private void stopRealtimeMicrophoneTakeover(boolean resumeLocalMonitor) {
        if (!microphoneTakeover && realtimeMicrophoneSource == null) {
            return;
        }
        RtmpStream stream = realtimePublisher;
        E3DMobileAvatar avatar = realtimeAvatar;
        AudioSource microphone = realtimeMicrophoneSource;
        microphoneTakeover = false;
        takeoverCallback = null;
        takeoverVoiceActive = false;
        realtimeMicrophoneSource = null;
        configureAudioForTakeover(false);
        try {
            // When releasing, or when no stream exists, the microphone is stopped and released
            // directly. Otherwise restoreRealtimeSpeech swaps it out, and
            // changeRealtimeAudioSource stops and releases it.
            if (released || !resumeLocalMonitor || stream == null) {
                if (microphone != null) {
                    microphone.stop();
                    microphone.release();
                }
                if (avatar != null) {
                    avatar.clearVoice();
                }
            } else {
                restoreRealtimeSpeech();
            }
            if (avatar != null) {
                avatar.setPaused(paused);
            }
        } catch (Throwable error) {
            if (avatar != null) {
                avatar.clearVoice();
            }
            notifyError(error);
        }
        if (resumeLocalMonitor && !released) {
            startLocalMonitor();
        }
    }

    /**
     * Rebuilds the realtime audio source for the utterance that was playing before the takeover
     * and seeks it to realtimeTakeoverPositionMs. Its end-of-playback timer is then rescheduled
     * for the time that remains.
     */
    private void restoreRealtimeSpeech() throws Exception {
        RtmpStream stream = realtimePublisher;
        E3DMobileAvatar avatar = realtimeAvatar;
        File audio = currentAudio;
        SmartLiveUtterance utterance = currentUtterance;
        // With nothing to resume, the avatar's speech is cleared so its mouth does not keep moving
        // to stale text.
        if (stream == null || audio == null || utterance == null) {
            if (avatar != null) {
                avatar.clearVoice();
            }
            return;
        }
        // Script audio loops once primed, but answer audio does not, because an answer is followed
        // by the restore task.
        E3DMeasuredAudioSource source = createRealtimeAudioSource(
                audio,
                utterance.kind == SmartLiveUtterance.Kind.SCRIPT);
        changeRealtimeAudioSource(stream, source);
        source.moveTo(realtimeTakeoverPositionMs / 1000d);
        realtimeAudioSource = source;
        long duration = audioDurationMs(audio, utterance.text);
        if (avatar != null) {
            avatar.setSpeech(utterance.text, duration, audioClock(source));
        }
        // The segment start time is backdated by the position already played, so timers count only
        // the rest. For example, a 20000 ms segment resumed at 7000 ms advances after 13000 ms.
        if (utterance.kind == SmartLiveUtterance.Kind.SCRIPT) {
            long observableDuration = realtimeTakeoverPositionMs;
            baselineStartedAt = SystemClock.elapsedRealtime() - observableDuration;
            scheduleBaselineAdvance(
                    audio,
                    baselineSegmentIndex,
                    observableDuration);
        } else {
            // An interrupted answer keeps the same offset, so the return to the script happens
            // when the answer would have ended.
            scheduleBaselineRestore(utterance, audio, realtimeTakeoverPositionMs);
        }
    }

    /**
     * Runs on the microphone thread. It mutates only lightweight fields and
     * posts visible state to the main thread.
     */
    private void detectTakeoverVoice(
            @Nullable byte[] buffer,
            int offset,
            int size) {
        // Frames shorter than one 16-bit sample, and frames arriving after the takeover ended, are
        // ignored.
        if (buffer == null || size < 2 || !microphoneTakeover) return;
        // The scanned window is clamped to the buffer, so a bad offset or size cannot read past
        // the array.
        int start = Math.max(0, offset);
        int end = Math.min(buffer.length, start + size);
        long energy = 0L;
        int frames = 0;
        // The source is signed 16-bit PCM; sampling every fourth sample keeps the energy estimate cheap.
        for (int i = start; i + 1 < end; i += 8) {
            // Rebuilds a signed little-endian 16-bit sample from two bytes. Casting to short
            // restores the sign, so 0xFF 0xFF becomes -1.
            int sample = (short) ((buffer[i + 1] << 8) | (buffer[i] & 0xff));
            energy += (long) sample * sample;
            frames++;
        }
        if (frames == 0) return;
        // Root mean square of the sampled amplitudes. The sum of squares is held in a long because
        // 16-bit samples squared over a frame can exceed the int range.
        double rms = Math.sqrt(energy / (double) frames);
        double floor = takeoverNoiseFloor;
        long now = SystemClock.elapsedRealtime();
        // Voice means an RMS of at least the larger of 620 and 2.35 times the noise floor. With a
        // floor of 220 the threshold is 620, and with a floor of 400 it is 940.
        boolean speaking = rms >= Math.max(620d, floor * 2.35d);
        if (speaking) {
            lastTakeoverVoiceAt = now;
            if (!takeoverVoiceActive) {
                requestTakeoverAvatarTalking(true);
            }
        } else {
            // The floor adapts only on quiet frames, as a slow moving average clamped to 120..900.
            // For example, a floor of 220 and an RMS of 300 give 220*0.985+300*0.015 = 221.2.
            takeoverNoiseFloor = Math.max(120d, Math.min(900d, floor * 0.985d + rms * 0.015d));
            // Voice is declared over only after 520 ms without a speaking frame, so short pauses
            // between words keep the mouth open.
            if (takeoverVoiceActive
                    && now - lastTakeoverVoiceAt >= 520L) {
                requestTakeoverAvatarTalking(false);
            }
        }
    }

    /**
     * The flag flips immediately on the microphone thread so repeated frames do not post again.
     * The main-thread task applies the change only if the takeover is still active and the flag
     * still matches, so quick flips drop stale posts.
     */
    private void requestTakeoverAvatarTalking(boolean talking) {
        if (takeoverVoiceActive == talking) return;
        takeoverVoiceActive = talking;
        main.post(() -> {
            if (microphoneTakeover && takeoverVoiceActive == talking) {
                setTakeoverAvatarTalking(talking);
                MicrophoneTakeoverCallback callback = takeoverCallback;
                if (callback != null) callback.onVoiceActivityChanged(talking);
            }
        });
    }

    /**
     * While the user is silent, the video decoder pauses with the preview forced to keep
     * rendering, which stops the avatar's mouth. Voice resumes decoding and normal rendering.
     * Failures only log, because the audio takeover itself keeps working.
     */
    private void setTakeoverAvatarTalking(boolean talking) {
        VideoDecoder decoder = takeoverVideoDecoder;
        OpenGlView preview = previewView;
        Im3DMainStageRenderer display = displayRenderer;
        try {
            if (talking) {
                if (decoder != null && decoder.isRunning()) decoder.resumeRender();
                if (preview != null) preview.setForceRender(false);
            } else {
                if (preview != null) preview.setForceRender(true, 12);
                if (decoder != null && decoder.isRunning()) decoder.pauseRender();
            }
            if (display != null) display.setLocalVideoPlaying(talking);
        } catch (Throwable error) {
            Log.w("E3DSmartLive", "Unable to update takeover mouth state", error);
        }
    }

    /**
     * getDeclaredField sees only one class's own fields, so the lookup walks up the superclasses.
     * A null field value also fails the isInstance check and raises IllegalStateException.
     */
    private static <T> T privateField(
            @NonNull Object owner,
            @NonNull String name,
            @NonNull Class<T> type)
            throws Exception {
        Class<?> current = owner.getClass();
        Field found = null;
        while (current != null && found == null) {
            try {
                found = current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        if (found == null) {
            throw new NoSuchFieldException("RootEncoder " + name);
        }
        found.setAccessible(true);
        Object value = found.get(owner);
        if (!type.isInstance(value)) {
            throw new IllegalStateException("RootEncoder " + name + " is unavailable");
        }
        return type.cast(value);
    }

    /**
     * Enabling saves the current device audio mode and switches to communication mode for the
     * microphone. Disabling puts back the saved mode, and a missing AudioManager or a failed
     * change is only logged.
     */
    private void configureAudioForTakeover(boolean enabled) {
        AudioManager manager = appContext.getSystemService(AudioManager.class);
        if (manager == null) return;
        try {
            if (enabled) {
                audioModeBeforeTakeover = manager.getMode();
                manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                manager.setMode(audioModeBeforeTakeover);
            }
        } catch (Throwable error) {
            Log.w("E3DSmartLive", "Unable to change microphone audio mode", error);
        }
    }

    /** Controls only the local audio monitor; publishing continues independently. */
    public void setMonitorAudioEnabled(boolean enabled) {
        // The flag is written on the caller's thread at once, while the monitor start or stop is
        // posted to the main thread.
        monitorAudio = enabled;
        main.post(() -> {
            if (enabled) {
                startLocalMonitor();
            } else {
                stopLocalMonitor();
            }
        });
    }

    @Override
    public void prepare(@NotNull SmartLiveProfile item, @NotNull Listener callback) {
        if (released) {
            return;
        }
        profile = item;
        listener = callback;
        if (publisher == null || previewView == null) {
            notifyError(new IllegalStateException("Create the preview view before prepare"));
            return;
        }
        // A photo avatar that the runtime policy cannot render is rejected with a user-facing
        // message instead of falling back to the preview video.
        boolean photoCapability = "photo2d".equalsIgnoreCase(item.avatarModelFormat);
        boolean photoRenderable = E3DPhotoRuntimePolicy.canRender(
                item.avatarModelFormat,
                item.avatarAssetSchema,
                item.avatarModelUrl,
                item.avatarLiveReady,
                item.avatarCapabilities != null && item.avatarCapabilities.mobileReady,
                false);
        if (photoCapability && !photoRenderable) {
            notifyError(new IllegalStateException("照片人物尚未开放正式直播，请使用手机测试版验证已准备的素材"));
            return;
        }
        // The realtime path is used for renderable photo avatars and for glb models that the
        // profile marks as realtime. Every other profile uses the preview video path.
        if (photoRenderable || (item.usesRealtimeAvatar() && "glb".equalsIgnoreCase(item.avatarModelFormat))) {
            prepareRealtimeAvatar(item);
            return;
        }
        preparePreviewAvatar(item);
    }

    /**
     * Validates the preview video URL and the script, splits the script into segments, then
     * downloads the video on io. If segment 0 audio is cached it prepares with that, otherwise it
     * prepares with silence while segment 0 is synthesized.
     */
    private void preparePreviewAvatar(@NotNull SmartLiveProfile item) {
        if (item.avatarPreviewVideoUrl == null || item.avatarPreviewVideoUrl.trim().isEmpty()) {
            notifyError(new IllegalStateException("该数字人还没有动态效果样片，请先在管理后台上传"));
            return;
        }
        String script = item.scriptContent == null ? "" : item.scriptContent.trim();
        if (script.isEmpty()) {
            notifyError(new IllegalStateException("请先配置直播话术"));
            return;
        }
        configureBaselinePlaylist(script);
        if (baselineSegments.isEmpty()) {
            notifyError(new IllegalStateException("请先配置直播话术"));
            return;
        }
        // The playlist generation is captured here, so every post below is dropped if the script
        // is replaced before it runs.
        int playlistGeneration = baselineGeneration;
        String firstBaselineText = baselineSegments.get(0);
        // The cache directory for the profile's downloads; script segment audio lives separately
        // under the files directory.
        File cacheDir = new File(appContext.getCacheDir(), "smart-live/" + item.id);
        io.execute(() -> {
            try {
                if (!cacheDir.exists() && !cacheDir.mkdirs()) throw new IOException("Cannot create smart-live cache");
                String path = Uri.parse(item.avatarPreviewVideoUrl).getPath();
                // The cache key uses the preset id and only the URL path, so URLs that differ only
                // in their query string share one file. The hash keeps the file name short.
                String cacheKey = item.digitalHumanPresetId + "-"
                        + (path == null ? item.avatarPreviewVideoUrl : path);
                File avatarCacheFile = new File(cacheDir, "avatar-" + shortHash(cacheKey) + ".mp4");
                // download skips the network when the file already exists and is non-empty, and
                // pruning then deletes other cached preview videos.
                download(item.avatarPreviewVideoUrl, avatarCacheFile);
                prunePreviewVideos(cacheDir, avatarCacheFile);

                // Start the whole-script audio and lip-sync video fetches before the segment-0 start.
                startContinuousScriptAudioFetch(item, script, cacheDir, playlistGeneration);
                // The lip-sync fetch is started from the main thread because it captures
                // profileGeneration, which main-thread code updates.
                main.post(() -> {
                    if (!released && playlistGeneration == baselineGeneration) {
                        startScriptVideoFetch(item, profileGeneration);
                    }
                });
                // A cached segment 0 from an earlier session lets the stream start with real
                // speech, and prefetching then continues from segment 1.
                File segmentAudio = scriptAudioFile(item, script, 0);
                if (segmentAudio.isFile() && segmentAudio.length() > 0) {
                    main.post(() -> {
                        if (released || playlistGeneration != baselineGeneration) return;
                        setBaselineSegmentAudio(0, segmentAudio);
                        finishPrepare(avatarCacheFile, segmentAudio, firstBaselineText);
                        prefetchNextBaselineSegment(item, script, 1, playlistGeneration);
                    });
                } else {
                    // Start immediately by looping a silent placeholder while the
                    // first real segment is synthesized.
                    File placeholderAudio = writeStartupSilence(cacheDir);
                    // The silent placeholder is prepared with empty text. requestInitialSpeech
                    // later swaps in the real audio and starts the prefetch chain.
                    main.post(() -> {
                        if (released || playlistGeneration != baselineGeneration) return;
                        finishPrepare(avatarCacheFile, placeholderAudio, "");
                        requestInitialSpeech(
                                item, script, firstBaselineText, avatarCacheFile,
                                segmentAudio, playlistGeneration);
                    });
                }
            } catch (Throwable error) {
                notifyError(error);
            }
        });
    }

    /**
     * Same flow as the preview path, but it downloads the avatar model under a size cap, checks
     * photo assets against their published digest, and builds the realtime stream instead of the
     * file publisher.
     */
    private void prepareRealtimeAvatar(@NotNull SmartLiveProfile item) {
        String script = item.scriptContent == null ? "" : item.scriptContent.trim();
        if (script.isEmpty()) {
            notifyError(new IllegalStateException("请先配置直播话术"));
            return;
        }
        configureBaselinePlaylist(script);
        if (baselineSegments.isEmpty()) {
            notifyError(new IllegalStateException("请先配置直播话术"));
            return;
        }
        String modelUrl = item.avatarModelUrl == null ? "" : item.avatarModelUrl.trim();
        if (modelUrl.isEmpty()) {
            notifyError(new IllegalStateException("实时数字人缺少人物素材地址"));
            return;
        }
        int specificPlaylistGeneration = baselineGeneration;
        String specificFirstBaselineText = baselineSegments.get(0);
        File specificCacheDir = new File(appContext.getCacheDir(), "smart-live/" + item.id);
        io.execute(() -> {
            try {
                if (!specificCacheDir.exists() && !specificCacheDir.mkdirs()) {
                    throw new IOException("Cannot create smart-live cache");
                }
                boolean photoAvatar = "photo2d".equalsIgnoreCase(item.avatarModelFormat);
                if (photoAvatar && !E3DPhotoAvatarAsset.supportsSchema(item.avatarAssetSchema)) {
                    throw new IOException("照片数字人素材版本不受支持");
                }
                String path = Uri.parse(modelUrl).getPath();
                // The key includes the model version and asset schema, so a new version gets a new
                // file name, and pruneRealtimeModels then removes the older ones.
                String cacheKey = item.digitalHumanPresetId + "-"
                        + (item.avatarModelVersion == null ? "" : item.avatarModelVersion)
                        + "-" + (item.avatarAssetSchema == null ? "" : item.avatarAssetSchema)
                        + "-" + path;
                File modelCacheFile = new File(specificCacheDir,
                        "avatar-" + shortHash(cacheKey)
                                + (photoAvatar ? ".eggphoto" : ".glb"));
                download(modelUrl, modelCacheFile, MAX_MODEL_BYTES, "数字人模型");
                // A photo asset whose checksum does not match is deleted, so the next attempt
                // downloads it again instead of reusing the bad file.
                if (photoAvatar && !E3DPhotoRuntimePolicy.matchesChecksum(
                        modelCacheFile,
                        item.avatarCapabilities == null
                                ? null : item.avatarCapabilities.assetSha256)) {
                    //noinspection ResultOfMethodCallIgnored
                    modelCacheFile.delete();
                    throw new IOException("人物素材校验失败，请重新打开数字人配置后重试");
                }
                pruneRealtimeModels(specificCacheDir, modelCacheFile);

                // Segment 0 is looked up exactly as in the preview path, with the same cached
                // versus placeholder split.
                File segmentAudio = scriptAudioFile(item, script, 0);
                if (segmentAudio.isFile() && segmentAudio.length() > 0) {
                    main.post(() -> {
                        if (released || specificPlaylistGeneration != baselineGeneration) return;
                        setBaselineSegmentAudio(0, segmentAudio);
                        finishRealtimePrepare(
                                item, modelCacheFile, segmentAudio, specificFirstBaselineText);
                        prefetchNextBaselineSegment(
                                item, script, 1, specificPlaylistGeneration);
                    });
                } else {
                    // Prepare the model with a silent placeholder while the first segment
                    // is not yet available.
                    File placeholderAudio = writeStartupSilence(specificCacheDir);
                    main.post(() -> {
                        if (released || specificPlaylistGeneration != baselineGeneration) return;
                        finishRealtimePrepare(item, modelCacheFile, placeholderAudio, "");
                        requestInitialRealtimeSpeech(item, script, specificFirstBaselineText,
                                modelCacheFile, segmentAudio, specificPlaylistGeneration);
                    });
                }
            } catch (Throwable error) {
                notifyError(error);
            }
        });
    }

    /** Synthesizes and saves segment 0, then swaps it in for the silent placeholder. */
    private void requestInitialRealtimeSpeech(
            @NotNull SmartLiveProfile value,
            @NotNull String script,
            @NotNull String segmentText,
            @NotNull File modelFile,
            @NotNull File segmentAudio,
            int generation) {
        if (released) return;
        ImSdk.client().smartLive().synthesize(value.id, segmentText, new ImCallback<SmartLiveSpeech>() {
            @Override
            public void onSuccess(SmartLiveSpeech speech) {
                if (released || generation != baselineGeneration) return;
                // The audio file is written on io and the result is applied on main. Each step
                // rechecks the generation, so a script replaced meanwhile discards the result.
                io.execute(() -> {
                    try {
                        File out = writeSpeech(segmentAudio.getParentFile(), segmentAudio.getName(), speech);
                        // Pruning keeps this file and its sibling segments but removes script
                        // audio of other scripts in the same profile directory.
                        pruneScriptAudio(segmentAudio.getParentFile(), segmentAudio);
                        main.post(() -> {
                            if (released || generation != baselineGeneration) return;
                            setBaselineSegmentAudio(0, out);
                            applyInitialSpeech(out, segmentText);
                            prefetchNextBaselineSegment(value, script, 1, generation);
                        });
                    } catch (Throwable error) {
                        notifyError(error);
                    }
                });
            }

            @Override
            public void onError(@NotNull ImException error) {
                notifyError(error);
            }
        });
    }

    /**
     * Keeps the silent placeholder looping while the first segment is synthesized;
     * {@link #applyInitialSpeech(File, String)} switches to the real audio once it is saved.
     */
    private void requestInitialSpeech(
            @NotNull SmartLiveProfile value,
            @NotNull String script,
            @NotNull String segmentText,
            @NotNull File videoFile,
            @NotNull File segmentAudio,
            int generation) {
        if (released) return;
        ImSdk.client().smartLive().synthesize(value.id, segmentText, new ImCallback<SmartLiveSpeech>() {
            @Override
            public void onSuccess(SmartLiveSpeech speech) {
                if (released || generation != baselineGeneration) return;
                io.execute(() -> {
                    try {
                        File out = writeSpeech(
                                segmentAudio.getParentFile(), segmentAudio.getName(), speech);
                        pruneScriptAudio(segmentAudio.getParentFile(), segmentAudio);
                        main.post(() -> {
                            if (released || generation != baselineGeneration) return;
                            setBaselineSegmentAudio(0, out);
                            applyInitialSpeech(out, segmentText);
                            prefetchNextBaselineSegment(value, script, 1, generation);
                        });
                    } catch (Throwable error) {
                        notifyError(error);
                    }
                });
            }

            @Override
            public void onError(@NotNull ImException error) {
                notifyError(error);
            }
        });
    }

    /**
     * Out-of-range indices are ignored. This covers late results after the list was collapsed to
     * one entry or cleared by release.
     */
    private void setBaselineSegmentAudio(int index, @NotNull File audio) {
        if (index < 0 || index >= baselineSegmentAudios.size()) return;
        baselineSegmentAudios.set(index, audio);
    }

    /** Plays the whole script as one continuous audio file instead of segment by segment. */
    private void configureContinuousPlaylist(@NotNull String script, @NotNull File audio) {
        baselineSegmentIndex = 0;
        baselineAdvanceDue = false;
        baselinePrefetchBusy = false;
        baselinePrefetchAttempts = 0;
        baselinePrefetchErrorReported = false;
        stallTicks = 0;
        baselineSegments.clear();
        baselineSegments.add(script);
        baselineSegmentAudios.clear();
        baselineSegmentAudios.add(audio);
        scriptAudio = audio;
        baselineText = script;
        // The whole-script duration comes from the file's metadata and feeds the stall watchdog
        // and continuation estimates.
        baselineDurationMs = audioDurationMs(audio, script);
        continuousScript = true;
        scriptResumePending = false;
        scriptResumeMs = 0L;
        // A lip-sync video that arrived earlier is adopted right away.
        if (scriptVideo != null && scriptVideo.isFile() && !realtimeMode) {
            // Only file mode can play the lip-sync video, so realtime mode never adopts it here.
            lipSyncAdopted = true;
        }
    }

    private void startContinuousScriptAudioFetch(
            @NotNull SmartLiveProfile value,
            @NotNull String script,
            @NotNull File cacheDir,
            int generation) {
        // Cleared first so startPublishing cannot pick up audio from an earlier prepare while the
        // new fetch is running.
        continuousScriptAudio = null;
        // Runs on scriptAudioIo, because the fetch may wait minutes and must not hold up io.
        scriptAudioIo.execute(() -> {
            // This blocks on its own executor for up to three minutes. The main thread accepts the
            // result only if the playlist generation is unchanged.
            File audio = fetchContinuousScriptAudio(value, cacheDir);
            if (audio == null) return;
            main.post(() -> {
                if (released || generation != baselineGeneration) return;
                continuousScriptAudio = audio;
                continuousScriptText = script;
                android.util.Log.i("E3DSmartLive", "continuous script audio ready ("
                        + (audio.length() >> 20) + " MB)");
            });
        });
    }

    /** Null when unavailable; callers keep segment-chaining as the fallback. */
    @Nullable
    private File fetchContinuousScriptAudio(
            @NotNull SmartLiveProfile value, @NotNull File cacheDir) {
        CountDownLatch latch = new CountDownLatch(1);
        // The callback thread stores the result, and the latch's countDown/await pair makes it
        // visible to the waiting thread.
        AtomicReference<SmartLiveScriptAudio> received2 = new AtomicReference<>();
        ImSdk.client().smartLive().scriptAudio(value.id,
                new ImCallback<SmartLiveScriptAudio>() {
            @Override
            public void onSuccess(SmartLiveScriptAudio audio) {
                received2.set(audio);
                latch.countDown();
            }

            @Override
            public void onError(@NotNull ImException error) {
                android.util.Log.w("E3DSmartLive",
                        "continuous script audio unavailable, falling back to segments: "
                                + error.getMessage());
                latch.countDown();
            }
        });
        try {
            long deadline = SystemClock.elapsedRealtime() + 180_000L;
            while (!latch.await(500, TimeUnit.MILLISECONDS)) {
                if (released || SystemClock.elapsedRealtime() > deadline) return null;
            }
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            return null;
        }
        if (released) return null;
        SmartLiveScriptAudio script = received2.get();
        // A response without a usable URL is treated as unavailable, like an error.
        if (script == null || script.url == null || script.url.trim().isEmpty()) return null;
        try {
            // The file name is keyed by the server's file id, so an audio file already cached for
            // the same id is returned without downloading again.
            File audio = new File(cacheDir, "script-full-" + script.fileId + ".m4a");
            if (audio.isFile() && audio.length() > 0) return audio;
            download(script.url, audio, MAX_VIDEO_BYTES, "整篇话术音频");
            // After a new download, every other whole-script audio file in the directory is
            // deleted.
            pruneContinuousScriptAudio(cacheDir, audio);
            return audio.isFile() && audio.length() > 0 ? audio : null;
        } catch (Throwable error) {
            android.util.Log.w("E3DSmartLive", "continuous script audio download failed", error);
            return null;
        }
    }

    private void pruneContinuousScriptAudio(@NotNull File cacheDir, @NotNull File keep) {
        File[] files = cacheDir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isFile() && file.getName().startsWith("script-full-")
                    && !file.getName().equals(keep.getName())) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }

    /**
     * Bumping baselineGeneration invalidates every prefetch, initial synthesis and prepare post
     * that captured the old value. The audio list is filled with nulls so that indices line up
     * with the segments.
     */
    private void configureBaselinePlaylist(@NotNull String script) {
        baselineGeneration++;
        baselineSegmentIndex = 0;
        baselineAdvanceDue = false;
        baselinePrefetchBusy = false;
        baselinePrefetchAttempts = 0;
        baselinePrefetchErrorReported = false;
        stallTicks = 0;
        baselineSegments.clear();
        baselineSegments.addAll(SmartLiveScriptSegments.split(script));
        baselineSegmentAudios.clear();
        for (int i = 0; i < baselineSegments.size(); i++) baselineSegmentAudios.add(null);
    }

    /**
     * Sequentially synthesizes future segments so every segment boundary can switch
     * to an already prepared audio file.
     */
    private void prefetchNextBaselineSegment(
            @NotNull SmartLiveProfile value,
            @NotNull String script,
            int index,
            int generation) {
        // A second call while a synthesis is in flight returns at once, so the chain never runs
        // two syntheses together. The chain ends past the last segment.
        if (released || generation != baselineGeneration || baselinePrefetchBusy
                || index >= baselineSegments.size()) return;
        String segment = baselineSegments.get(index);
        File destination = scriptAudioFile(value, script, index);
        // When every segment is cached, this recursion walks the whole list synchronously on the
        // main thread.
        if (destination.isFile() && destination.length() > 0) {
            setBaselineSegmentAudio(index, destination);
            maybeAdvanceBaseline();
            prefetchNextBaselineSegment(value, script, index + 1, generation);
            return;
        }
        baselinePrefetchBusy = true;
        ImSdk.client().smartLive().synthesize(value.id, segment, new ImCallback<SmartLiveSpeech>() {
            @Override
            public void onSuccess(SmartLiveSpeech speech) {
                if (released || generation != baselineGeneration) return;
                io.execute(() -> {
                    try {
                        File prepared = writeSpeech(
                                destination.getParentFile(), destination.getName(), speech);
                        main.post(() -> {
                            if (released || generation != baselineGeneration) return;
                            baselinePrefetchBusy = false;
                            baselinePrefetchAttempts = 0;
                            baselinePrefetchErrorReported = false;
                            setBaselineSegmentAudio(index, prepared);
                            maybeAdvanceBaseline();
                            prefetchNextBaselineSegment(value, script, index + 1, generation);
                        });
                    } catch (Throwable error) {
                        // A failure to write the file takes the same retry path as a failed
                        // synthesis.
                        main.post(() -> retryBaselinePrefetch(
                                value, script, index, generation, error));
                    }
                });
            }

            @Override
            public void onError(@NotNull ImException error) {
                main.post(() -> retryBaselinePrefetch(
                        value, script, index, generation, error));
            }
        });
    }

    /**
     * The busy flag is cleared before the generation check, so a newer playlist can start its own
     * prefetch. Only the first failure of a streak reaches the listener, and the flag is reset
     * after a success.
     */
    private void retryBaselinePrefetch(
            @NotNull SmartLiveProfile value,
            @NotNull String script,
            int index,
            int generation,
            @NotNull Throwable error) {
        baselinePrefetchBusy = false;
        if (released || generation != baselineGeneration) return;
        baselinePrefetchAttempts++;
        if (!baselinePrefetchErrorReported) {
            // User-visible failure appears once; retries are quiet and bounded.
            baselinePrefetchErrorReported = true;
            notifyError(error);
        }
        // The first attempt waits 1 s and each further attempt doubles the wait, with the shift
        // capped at 4 and the result capped at 10 s: 1000, 2000, 4000, 8000, then 10000 ms.
        long delay = Math.min(
                BASELINE_PREFETCH_MAX_RETRY_MS,
                BASELINE_PREFETCH_BASE_RETRY_MS << Math.min(4, baselinePrefetchAttempts - 1));
        main.postDelayed(() -> {
            if (!released && generation == baselineGeneration) {
                prefetchNextBaselineSegment(value, script, index, generation);
            }
        }, delay);
    }

    /** Builds the realtime avatar stream; readiness is reported by the avatar's state listener. */
    private void finishRealtimePrepare(
            @NotNull SmartLiveProfile item,
            @NotNull File modelFile,
            @NotNull File script,
            @NotNull String baselineText) {
        if (released) return;
        RtmpStream nextStream = null;
        E3DMobileAvatar nextAvatar = null;
        E3DMeasuredAudioSource nextAudioSource = null;
        try {
            // The encoder is prepared with the sample rate and channel layout read from the first
            // audio file, so its PCM needs no conversion.
            AudioSpec audioSpec = inspectAudio(script);
            E3DMobileAvatar.StateListener stateListener = new E3DMobileAvatar.StateListener() {
                @Override
                public void onReady() {
                    // A late onReady from a replaced profile, or after falling back to preview
                    // mode, is ignored.
                    if (released || !realtimeMode || profile != item) return;
                    prepared = true;
                    Listener currentListener = listener;
                    if (currentListener != null) currentListener.onReady();
                    notifyPlaybackState();
                }

                @Override
                public void onError(@NonNull Throwable throwable) {
                    fallbackToPreview(item, throwable);
                }
            };
            // photo2d assets use the photo renderer, and any other format uses the 3D model
            // renderer.
            E3DMobileAvatar avatar = "photo2d".equalsIgnoreCase(item.avatarModelFormat)
                    ? new E3DPhotoAvatarRenderer(modelFile, stateListener)
                    : new E3DRealtimeAvatarRenderer(modelFile, stateListener);
            nextAvatar = avatar;
            E3DRealtimeAvatarVideoSource avatarSource = new E3DRealtimeAvatarVideoSource(avatar);
            nextAudioSource = createRealtimeAudioSource(script, true);
            RtmpStream stream = new RtmpStream(
                    appContext,
                    publisherConnection(true),
                    avatarSource,
                    nextAudioSource);
            stream.getStreamClient().setReTries(720);
            nextStream = stream;
            boolean videoReady = stream.prepareVideo(
                    REALTIME_WIDTH,
                    REALTIME_HEIGHT,
                    REALTIME_VIDEO_BITRATE,
                    REALTIME_FPS,
                    1,
                    0);
            boolean audioReady = stream.prepareAudio(
                    audioSpec.sampleRate, audioSpec.stereo, REALTIME_AUDIO_BITRATE);
            // The spec is recorded before the readiness check, so matchRealtimeAudioEncoder
            // compares against what was requested.
            realtimeAudioSpec = audioSpec;
            if (!videoReady || !audioReady) {
                throw new IOException("手机无法初始化实时数字人渲染或播报音频");
            }
            stream.getGlInterface().setIsPortrait(true);
            // Forced rendering at the stream frame rate keeps frames flowing to the encoder even
            // when the avatar scene does not change.
            stream.getGlInterface().setForceRender(true, REALTIME_FPS);
            stream.forceFpsLimit(true);
            realtimeMode = true;
            realtimePublisher = stream;
            realtimeAvatar = avatar;
            // From here on the stream and avatar are owned by the engine.
            nextStream = null;
            // Clearing these locals stops the catch block from releasing objects the engine now
            // owns.
            nextAvatar = null;
            realtimeAudioSource = nextAudioSource;
            avatarVideo = null;
            scriptAudio = script;
            baselineSegmentIndex = 0;
            this.baselineText = baselineText;
            baselineDurationMs = audioDurationMs(script, baselineText);
            currentAudio = script;
            currentUtterance = new SmartLiveUtterance(
                    SmartLiveUtterance.Kind.SCRIPT, baselineText, null, null);
            // The avatar lip-syncs to the audio clock of the measured source rather than to wall
            // time.
            avatar.setSpeech(baselineText, baselineDurationMs, audioClock(nextAudioSource));
            if (displayRenderer != null) {
                // Drag gestures rotate the camera only for 3D models; photo avatars get no gesture
                // listener.
                displayRenderer.setAvatarGestureListener(
                        "photo2d".equalsIgnoreCase(item.avatarModelFormat)
                                ? null : avatar::rotateCameraBy);
                displayRenderer.attachRealtimeStream(
                        stream,
                        REALTIME_WIDTH,
                        REALTIME_HEIGHT);
            }
            notifyPlaybackState();
        } catch (Throwable error) {
            RtmpStream failedStream = nextStream;
            if (failedStream != null) {
                try { failedStream.release(); } catch (Throwable ignored) { }
            }
            if (nextAvatar != null) nextAvatar.release();
            fallbackToPreview(item, error);
        }
    }

    /**
     * Records the real segment 0 audio in place of the placeholder. Before publishing,
     * startPublishing later notices that scriptAudio differs from currentAudio and switches to it.
     */
    private void applyInitialSpeech(@NotNull File audio, @NotNull String speechText) {
        if (released) return;
        scriptAudio = audio;
        baselineText = speechText;
        baselineSegmentIndex = 0;
        baselineAdvanceDue = false;
        // No push URL means the stream has not started, so no restart is needed yet.
        if (pushUrl == null) return;
        SmartLiveUtterance utterance = new SmartLiveUtterance(
                SmartLiveUtterance.Kind.SCRIPT, speechText, null, null);
        if (realtimeMode) switchRealtimeAudio(audio, utterance);
        else restartPublisher(audio, utterance);
    }

    /**
     * Runs on main. Once publishing has begun, the error is only reported. Before that, the
     * realtime stream, avatar and sources are torn down and file mode is prepared instead, except
     * for photo avatars, which report the error.
     */
    private void fallbackToPreview(@NotNull SmartLiveProfile item, @NonNull Throwable error) {
        main.post(() -> {
            if (released) return;
            Log.e("E3DSmartLive", "Realtime avatar failed", error);
            if (connected || pushUrl != null) {
                // Once publishing has started, the failure is reported instead of switching sources.
                notifyError(error);
                return;
            }
            Im3DMainStageRenderer currentDisplay = displayRenderer;
            if (currentDisplay != null) {
                currentDisplay.setAvatarGestureListener(null);
                currentDisplay.detachRealtimeStream();
            }
            RtmpStream streamToClose = realtimePublisher;
            realtimePublisher = null;
            realtimeAudioSpec = null;
            if (streamToClose != null) {
                try {
                    if (streamToClose.isOnPreview()) streamToClose.stopPreview();
                    streamToClose.release();
                } catch (Throwable ignored) { }
            }
            E3DMobileAvatar avatarToClose = realtimeAvatar;
            realtimeAvatar = null;
            if (avatarToClose != null) avatarToClose.release();
            realtimeAudioSource = null;
            realtimePcmAudioSource = null;
            realtimeMicrophoneSource = null;
            realtimeMode = false;
            prepared = false;
            // Photo avatars are not retried through the preview video path, so their failure
            // reaches the listener.
            if ("photo2d".equalsIgnoreCase(item.avatarModelFormat)) {
                notifyError(error);
                return;
            }
            preparePreviewAvatar(item);
        });
    }

    /**
     * Prepares the file publisher with the avatar video and an audio file, both looping, and
     * starts local playback in the renderer. Any failure goes to the listener instead of
     * propagating.
     */
    private void finishPrepare(
            @NotNull File videoFile, @NotNull File audioFile, @NotNull String text) {
        if (released) return;
        RtmpFromFile streamPublisher = publisher;
        if (streamPublisher == null) return;
        try {
            boolean videoReady = streamPublisher.prepareVideo(videoFile.getAbsolutePath());
            boolean audioReady = streamPublisher.prepareAudio(audioFile.getAbsolutePath());
            if (!videoReady || !audioReady) {
                throw new IOException("手机无法解码数字人样片或播报音频");
            }
            // Loop mode keeps the video and the script audio repeating until a restart replaces
            // them.
            streamPublisher.setLoopMode(true);
            avatarVideo = videoFile;
            scriptAudio = audioFile;
            baselineSegmentIndex = 0;
            baselineText = text;
            baselineDurationMs = audioDurationMs(audioFile, text);
            currentAudio = audioFile;
            if (displayRenderer != null) {
                localVideoPath = videoFile.getAbsolutePath();
                displayRenderer.playLocalVideo(localVideoPath);
            }
            currentUtterance = new SmartLiveUtterance(
                    SmartLiveUtterance.Kind.SCRIPT, text, null, null);
            prepared = true;
            Listener localListener = listener;
            if (localListener != null) localListener.onReady();
            notifyPlaybackState();
        } catch (Throwable preparationError) {
            notifyError(preparationError);
        }
    }

    @Override
    public void startPublishing(@NotNull String byteRtcToken, @NotNull String smartLivePushUrl) {
        main.post(() -> {
            if (released || !prepared) {
                notifyError(new IllegalStateException("数字人直播引擎尚未准备完成"));
                return;
            }
            if (!smartLivePushUrl.toLowerCase(Locale.ROOT).startsWith("rtmp://")) {
                notifyError(new IllegalArgumentException("智能直播需要 RTMP 推流地址"));
                return;
            }
            if (!smartLivePushUrl.equals(pushUrl)) {
                // A new push URL must not inherit the old URL's retry budget or terminal state.
                cancelReconnect();
                // Calling again with the same URL keeps the retry count and any blocked state.
                reconnectPolicy.reset();
                reconnectBlocked = false;
            }
            pushUrl = smartLivePushUrl;
            // The watchdog starts with publishing and is not started twice.
            startStallWatchdog();
            // Whole-script audio that has already arrived replaces segment chaining in file mode
            // before the first stream starts.
            if (continuousScriptAudio != null && continuousScriptAudio.isFile()
                    && continuousScriptAudio.length() > 0 && !realtimeMode) {
                configureContinuousPlaylist(continuousScriptText, continuousScriptAudio);
            }

            // If the ready script audio differs from what the publisher was prepared with, such as
            // a real segment replacing the placeholder, file mode restarts the publisher, which
            // starts the stream itself.
            File readyScript = scriptAudio;
            if (readyScript != null && currentAudio != readyScript) {
                SmartLiveUtterance utterance = new SmartLiveUtterance(
                        SmartLiveUtterance.Kind.SCRIPT, baselineText, null, null);
                if (!realtimeMode) {
                    restartPublisher(readyScript, utterance);
                    return;
                }
                // Realtime mode swaps only the audio source and then falls through to start the
                // stream.
                switchRealtimeAudio(readyScript, utterance);
            }
            // startStream is issued only when the stream is not already running, so a repeated
            // call does not restart a live stream.
            if (realtimeMode) {
                RtmpStream nextRealtimePublisher = realtimePublisher;
                if (nextRealtimePublisher != null && !nextRealtimePublisher.isStreaming()) {
                    nextRealtimePublisher.startStream(smartLivePushUrl);
                    markBaselineStarted();
                    scheduleBaselineAdvance(scriptAudio, baselineSegmentIndex);
                    startLocalMonitor();
                }
                return;
            }
            // The publish start time is taken just before startStream, because the local monitor
            // seeks relative to it.
            RtmpFromFile nextPublisher = publisher;
            if (nextPublisher != null && !nextPublisher.isStreaming()) {
                publishStartedAt = SystemClock.elapsedRealtime();
                nextPublisher.startStream(smartLivePushUrl);
                startLocalMonitor();
            }
            markBaselineStarted();
            scheduleBaselineAdvance(scriptAudio, baselineSegmentIndex);
        });
    }

    /**
     * Schedules the advance for the whole segment duration.
     */
    private void scheduleBaselineAdvance(@Nullable File audio, int segmentIndex) {
        scheduleBaselineAdvance(audio, segmentIndex, 0L);
    }

    /**
     * Only one advance timer exists at a time. It fires once the segment's remaining time has
     * passed and rechecks which segment is playing, so a stale timer does nothing.
     */
    private void scheduleBaselineAdvance(
            @Nullable File audio, int segmentIndex, long observableStartMs) {
        if (baselineFinishedTask != null) main.removeCallbacks(baselineFinishedTask);
        baselineFinishedTask = null;
        // With fewer than two segments nothing is scheduled, and the single audio file simply
        // loops on the publisher.
        if (audio == null || baselineSegments.size() < 2) return;
        // Duration comes from the audio file's metadata, with an estimate from the text length
        // when that fails.
        long durationMs = audioDurationMs(audio, baselineSegments.get(segmentIndex));
        Runnable finished = new Runnable() {
            @Override
            public void run() {
                if (released) {
                    baselineFinishedTask = null;
                    return;
                }
                // While paused, taken over, restarting or disconnected, the timer re-posts itself
                // every 500 ms, so the advance is delayed but not lost.
                if (paused || microphoneTakeover || restarting || !connected) {
                    // Keep this completion armed until playback can advance.
                    main.postDelayed(this, 500L);
                    return;
                }
                // A different audio file or segment index means playback has moved on, so this
                // completion is dropped.
                if (currentUtterance == null
                        || currentUtterance.kind != SmartLiveUtterance.Kind.SCRIPT
                        || currentAudio != audio
                        || baselineSegmentIndex != segmentIndex) {
                    baselineFinishedTask = null;
                    return;
                }
                baselineFinishedTask = null;
                baselineAdvanceDue = true;
                maybeAdvanceBaseline();
            }
        };
        baselineFinishedTask = finished;
        main.postDelayed(finished, Math.max(0L, durationMs - observableStartMs));
    }

    /**
     * Recovers playback that has run past its expected duration with no completion
     * task pending: first by advancing the baseline, finally by replaying the current segment.
     */
    private void startStallWatchdog() {
        if (stallWatchdog != null) return;
        stallTicks = 0;
        stallWatchdog = new Runnable() {
            @Override
            public void run() {
                if (released) return;
                // The next tick is posted before any early return, so the watchdog keeps running
                // until release or stopStallWatchdog.
                main.postDelayed(this, STALL_WATCHDOG_INTERVAL_MS);
                // A pending finish or advance timer means playback will move on by itself, so
                // nothing counts as a stall.
                if (paused || microphoneTakeover || restarting || !connected
                        || currentUtterance == null
                        || answerFinishedTask != null || baselineFinishedTask != null) {
                    stallTicks = 0;
                    return;
                }
                boolean interjection =
                        currentUtterance.kind != SmartLiveUtterance.Kind.SCRIPT;
                // A single-segment script loops with no advance timer by design, so it is never
                // treated as stalled.
                if (!interjection && baselineSegments.size() < 2) {
                    stallTicks = 0;
                    return;
                }
                long startedAt = interjection ? answerStartedAt : baselineStartedAt;
                long expectedDuration = interjection ? answerDurationMs : baselineDurationMs;
                long elapsed = SystemClock.elapsedRealtime() - startedAt;
                // For a 20000 ms segment, ticks start counting once 22500 ms have passed. A start
                // time of zero means no segment has started yet.
                if (startedAt <= 0 || elapsed < expectedDuration + STALL_GRACE_MS) {
                    stallTicks = 0;
                    return;
                }
                stallTicks++;
                if (stallTicks < STALL_WATCHDOG_NUDGE_TICKS) return;
                if (interjection) {
                    // The answer has played past its grace window without restoring the script.
                    File script = scriptAudio;
                    // An answer that overran with no restore pending goes straight back to the
                    // script audio.
                    if (script != null && script.isFile()) {
                        stallTicks = 0;
                        android.util.Log.w("E3DSmartLive",
                                "interjection finished with no restore scheduled; resuming script");
                        restartPublisher(script, new SmartLiveUtterance(
                                SmartLiveUtterance.Kind.SCRIPT, baselineText, null, null));
                    }
                    return;
                }
                // From the third to the ninth stalled tick, the watchdog asks for an advance each
                // second. The advance happens only if the next segment's audio is ready.
                if (stallTicks < STALL_WATCHDOG_RESTART_TICKS) {
                    baselineAdvanceDue = true;
                    maybeAdvanceBaseline();
                    return;
                }
                stallTicks = 0;
                File script = scriptAudio;
                if (script != null && script.isFile()) {
                    // Last resort: replay the current script segment.
                    android.util.Log.w("E3DSmartLive",
                            "playback stalled with no pending task; replaying current segment "
                                    + baselineSegmentIndex);
                    // At the tenth tick the count resets and the current segment is restarted from
                    // its audio file.
                    restartPublisher(script, new SmartLiveUtterance(
                            SmartLiveUtterance.Kind.SCRIPT, baselineText, null, null));
                }
            }
        };
        main.postDelayed(stallWatchdog, STALL_WATCHDOG_INTERVAL_MS);
    }

    /**
     * Stops the watchdog; startStallWatchdog builds a new one next time.
     */
    private void stopStallWatchdog() {
        Runnable doomed = stallWatchdog;
        stallWatchdog = null;
        stallTicks = 0;
        if (doomed != null) main.removeCallbacks(doomed);
    }

    /**
     * Consumes baselineAdvanceDue only when the next segment's audio file exists, so a segment
     * still being synthesized keeps the request armed. Prefetch success, connection recovery and
     * the watchdog all call this.
     */
    private void maybeAdvanceBaseline() {
        if (!baselineAdvanceDue || released || paused || microphoneTakeover
                || restarting || !connected || baselineSegments.size() < 2
                || currentUtterance == null
                || currentUtterance.kind != SmartLiveUtterance.Kind.SCRIPT) return;
        // The index wraps, so with 5 segments index 4 advances to 0 and the script repeats.
        int next = (baselineSegmentIndex + 1) % baselineSegments.size();
        File audio = baselineSegmentAudios.get(next);
        if (audio == null || !audio.isFile() || audio.length() == 0) return;
        baselineAdvanceDue = false;
        baselineSegmentIndex = next;
        scriptAudio = audio;
        baselineText = baselineSegments.get(next);
        restartPublisher(audio, new SmartLiveUtterance(
                SmartLiveUtterance.Kind.SCRIPT, baselineText, null, null));
    }

    @Override
    public void enqueue(@NotNull SmartLiveUtterance utterance) {
        main.post(() -> {
            if (released) return;
            if (utterance.kind == SmartLiveUtterance.Kind.SCRIPT) return;
            speechRequests.offer(utterance);
            notifyPlaybackState();
            synthesizeNext();
        });
    }

    @Override
    public void enqueuePriority(@NotNull SmartLiveUtterance utterance) {
        main.post(() -> {
            if (released || utterance.kind == SmartLiveUtterance.Kind.SCRIPT) return;
            // An identical priority text within 1.5 s is dropped, so duplicate triggers do not
            // queue the same answer twice.
            long now = SystemClock.elapsedRealtime();
            // Collapse an identical priority request repeated within 1.5 seconds.
            if (utterance.text.equals(lastPriorityEnqueueText)
                    && now - lastPriorityEnqueueAt < 1_500L) {
                return;
            }
            lastPriorityEnqueueText = utterance.text;
            lastPriorityEnqueueAt = now;
            prioritySpeechRequests.offer(utterance);
            notifyPlaybackState();
            synthesizeNext();
        });
    }

    @Override
    public void clearPending() {
        main.post(() -> {
            if (released) {
                return;
            }
            queueGeneration++;
            prioritySpeechRequests.clear();
            speechRequests.clear();
            priorityReadyAudio.clear();
            readyAudio.clear();
            pendingInteraction = null;
            continuationBusy = false;
            lastPriorityEnqueueText = null;
            lastPriorityEnqueueAt = 0L;
            notifyPlaybackState();
        });
    }

    @NotNull
    @Override
    public SmartLivePlaybackState playbackState() {
        List<SmartLiveUtterance> pending = new ArrayList<>();
        for (ReadyAudio item : priorityReadyAudio) pending.add(item.utterance);
        pending.addAll(prioritySpeechRequests);
        for (ReadyAudio item : readyAudio) pending.add(item.utterance);
        pending.addAll(speechRequests);
        ReadyAudio pendingHandoff = pendingInteraction;
        if (pendingHandoff != null && !pending.contains(pendingHandoff.utterance)) {
            pending.add(0, pendingHandoff.utterance);
        }
        // The utterance being synthesized is still reported as pending.
        SmartLiveUtterance inFlight = synthesizingUtterance;
        if (inFlight != null && !pending.contains(inFlight)) {
            pending.add(0, inFlight);
        }
        // Phases are checked in precedence order. Released, paused, blocked reconnects and
        // restarts outrank the content phase, and a prepared engine with a push URL but no
        // connection reports reconnecting.
        SmartLivePlaybackState.Phase phase;
        if (released) {
            phase = SmartLivePlaybackState.Phase.IDLE;
        } else if (paused) {
            phase = SmartLivePlaybackState.Phase.PAUSED;
        } else if (reconnectBlocked) {
            phase = SmartLivePlaybackState.Phase.ERROR;
        } else if (restarting || reconnectTask != null) {
            phase = SmartLivePlaybackState.Phase.RECONNECTING;
        } else if (prepared && pushUrl != null && !connected) {
            phase = SmartLivePlaybackState.Phase.RECONNECTING;
        } else if (!prepared) {
            phase = SmartLivePlaybackState.Phase.PREPARING;
        } else if (currentUtterance == null) {
            phase = SmartLivePlaybackState.Phase.IDLE;
        } else {
            phase = currentUtterance.kind == SmartLiveUtterance.Kind.SCRIPT
                    ? SmartLivePlaybackState.Phase.BASELINE
                    : SmartLivePlaybackState.Phase.INTERACTION;
        }
        return new SmartLivePlaybackState(
                phase,
                currentUtterance,
                pending,
                connected,
                paused,
                reconnectCount,
                lastError);
    }

    @Override
    public void updateProfile(@NotNull SmartLiveProfile item) {
        main.post(() -> {
            if (released) return;
            profile = item;
            String script = item.scriptContent == null ? "" : item.scriptContent.trim();
            if (script.isEmpty()) {
                notifyError(new IllegalStateException("直播话术不能为空"));
                return;
            }
            configureBaselinePlaylist(script);
            if (baselineSegments.isEmpty()) return;
            String updatedText = baselineSegments.get(0);
            int playlistGeneration = baselineGeneration;
            int generation = ++profileGeneration;
            File cached = scriptAudioFile(item, script, 0);
            if (cached.isFile() && cached.length() > 0) {
                setBaselineSegmentAudio(0, cached);
                applyUpdatedScript(item, updatedText, cached, generation);
                prefetchNextBaselineSegment(item, script, 1, playlistGeneration);
                return;
            }
            // When segment 0 is not cached it is synthesized first. The old script keeps playing
            // until applyUpdatedScript switches.
            ImSdk.client().smartLive().synthesize(
                    item.id, updatedText, new ImCallback<SmartLiveSpeech>() {
                @Override
                public void onSuccess(SmartLiveSpeech speech) {
                    if (released || generation != profileGeneration) return;
                    io.execute(() -> {
                        try {
                            File updated = writeSpeech(
                                    cached.getParentFile(), cached.getName(), speech);
                            pruneScriptAudio(cached.getParentFile(), cached);
                            main.post(() -> applyUpdatedScript(
                                    item, updatedText, updated, generation));
                            // Launch the prefetch only after pruning, so it cannot
                            // delete freshly prefetched audio.
                            main.post(() -> {
                                // Posted after pruning, so the prefetch chain cannot write files
                                // that the prune then deletes. It is skipped if another playlist
                                // has replaced this one.
                                if (playlistGeneration != baselineGeneration) return;
                                setBaselineSegmentAudio(0, updated);
                                prefetchNextBaselineSegment(
                                        item, script, 1, playlistGeneration);
                            });
                        } catch (Throwable error) {
                            main.post(() -> {
                                if (generation == profileGeneration) notifyError(error);
                            });
                        }
                    });
                }

                @Override
                public void onError(@NotNull ImException error) {
                    if (generation == profileGeneration) notifyError(error);
                }
            });
        });
    }

    /**
     * Ignored if a newer update arrived or the profile object was replaced. Otherwise it makes
     * segment 0 the script audio, leaves whole-script and lip-sync mode, and switches if playback
     * allows it.
     */
    private void applyUpdatedScript(
            @NotNull SmartLiveProfile item,
            @NotNull String updatedText,
            @NotNull File updated,
            int generation) {
        if (released || generation != profileGeneration || profile != item) return;
        baselineSegmentIndex = 0;
        scriptAudio = updated;
        baselineText = updatedText;
        baselineDurationMs = audioDurationMs(updated, updatedText);
        // A rewritten script invalidates any prebuilt whole-script audio.
        continuousScript = false;
        scriptResumePending = false;
        scriptResumeMs = 0L;
        scriptVideo = null;
        lipSyncAdopted = false;
        switchToLatestScriptIfPossible(updatedText);
    }

    /**
     * The switch is skipped while disconnected, restarting or taken over, while answers wait in
     * the normal ready queue, or while a non-script utterance plays. The restore task later picks
     * up scriptAudio in those cases.
     */
    private void switchToLatestScriptIfPossible(String fallbackText) {
        // Queued answers and an interaction in progress are played before switching scripts.
        if (!connected || restarting || microphoneTakeover || !readyAudio.isEmpty() ||
                (currentUtterance != null
                        && currentUtterance.kind != SmartLiveUtterance.Kind.SCRIPT)) return;
        // No restart happens when the updated audio is the file already playing.
        File updated = scriptAudio;
        if (updated == null || updated.equals(currentAudio)) return;
        SmartLiveUtterance utterance = new SmartLiveUtterance(
                SmartLiveUtterance.Kind.SCRIPT,
                fallbackText == null ? "" : fallbackText,
                null,
                null);
        restartPublisher(updated, utterance);
    }

    /**
     * Synthesizes one utterance at a time under speechBusy, taking priority requests before normal
     * ones. A connected realtime stream gets streamed PCM, and everything else uses the buffered
     * file path.
     */
    private void synthesizeNext() {
        SmartLiveProfile item = profile;
        if (released || speechBusy || item == null) return;
        boolean interjection = !prioritySpeechRequests.isEmpty();
        SmartLiveUtterance utterance = interjection
                ? prioritySpeechRequests.poll()
                : speechRequests.poll();
        if (utterance == null) return;
        speechBusy = true;
        synthesizingUtterance = utterance;
        int generation = queueGeneration;
        notifyPlaybackState();
        if (connected && !microphoneTakeover && realtimeMode && realtimePublisher != null) {
            streamRealtimeUtterance(item, utterance, generation, interjection);
            return;
        }
        synthesizeBufferedUtterance(item, utterance, generation, interjection);
    }

    /**
     * When the continuous script's position is known, answers use the interjection API anchored at
     * that position, so the script can resume there. Otherwise the text is synthesized into a
     * plain audio file.
     */
    private void synthesizeBufferedUtterance(
            @NotNull SmartLiveProfile item,
            @NotNull SmartLiveUtterance utterance,
            int generation,
            boolean priority) {
        long resumeMs = currentScriptPositionMs();
        if (utterance.kind != SmartLiveUtterance.Kind.SCRIPT && resumeMs >= 0) {
            interjectUtterance(item, utterance, generation, priority, resumeMs);
            return;
        }
        ImSdk.client().smartLive().synthesize(
                item.id, utterance.text, bufferedSpeechCallback(item, utterance, generation, priority));
    }

    /**
     * Writes the returned audio to a reply file named after the text's hash, so the same text
     * overwrites its earlier file. A stale queue generation drops the result but keeps the chain
     * going.
     */
    @NonNull
    private ImCallback<SmartLiveSpeech> bufferedSpeechCallback(
            @NonNull SmartLiveProfile item,
            @NonNull SmartLiveUtterance utterance,
            int generation,
            boolean priority) {
        return new ImCallback<SmartLiveSpeech>() {
                        @Override
                        public void onSuccess(SmartLiveSpeech speech) {
                            File cache = new File(appContext.getCacheDir(), "smart-live/" + item.id);
                            io.execute(() -> {
                                try {
                                    String fileName = "reply-"
                                            + Integer.toHexString(utterance.text.hashCode())
                                            + ".mp3";
                                    File audio = writeSpeech(cache, fileName, speech);
                                    main.post(() -> {
                                        speechBusy = false;
                                        synthesizingUtterance = null;
                                        if (generation != queueGeneration) {
                                            notifyPlaybackState();
                                            synthesizeNext();
                                            return;
                                        }
                                        if (priority) {
                                            priorityReadyAudio.offer(new ReadyAudio(utterance, audio));
                                        } else {
                                            readyAudio.offer(new ReadyAudio(utterance, audio));
                                        }
                                        notifyPlaybackState();
                                        playReadyInteractionIfPossible();
                                        synthesizeNext();
                                    });
                                } catch (Throwable error) {
                                    main.post(() -> {
                                        speechBusy = false;
                                        synthesizingUtterance = null;
                                        notifyError(error);
                                        synthesizeNext();
                                    });
                                }
                            });
                        }

                        // On failure the utterance is dropped, the error is reported, and the next
                        // request starts.
                        @Override
                        public void onError(@NotNull ImException error) {
                            speechBusy = false;
                            synthesizingUtterance = null;
                            notifyError(error);
                            synthesizeNext();
                        }
        };
    }

    /**
     * Requests a server-side interjection anchored at the script position {@code resumeMs}.
     * Any failure degrades to plain synthesis, so the interaction always completes.
     */
    private void interjectUtterance(
            @NotNull SmartLiveProfile item,
            @NotNull SmartLiveUtterance utterance,
            int generation,
            boolean priority,
            long resumeMs) {
        ImSdk.client().smartLive().interject(
                item.id, utterance.text, resumeMs, new ImCallback<SmartLiveInterjection>() {
            @Override
            public void onSuccess(SmartLiveInterjection interjection) {
                File cache = new File(appContext.getCacheDir(), "smart-live/" + item.id);
                io.execute(() -> {
                    try {
                        String fileName = "insert-"
                                + Integer.toHexString(utterance.text.hashCode()) + ".m4a";
                        File audio = writeAudioBase64(cache, fileName, interjection.audioBase64);
                        main.post(() -> {
                            speechBusy = false;
                            synthesizingUtterance = null;
                            if (generation != queueGeneration) {
                                notifyPlaybackState();
                                synthesizeNext();
                                return;
                            }
                            // An already pending resume point is kept.
                            if (!scriptResumePending) {
                                // The resume point is armed only in continuous mode. In segment
                                // mode it is recorded but no seek follows.
                                scriptResumeMs = Math.max(0L, interjection.resumeMs);
                                scriptResumePending = continuousScript;
                            }
                            Log.i(TAG_DIAG, "interjection ready bridge=\""
                                    + (interjection.bridgeText == null ? "" : interjection.bridgeText)
                                    + "\" resumeMs=" + scriptResumeMs);
                            if (priority) {
                                priorityReadyAudio.offer(new ReadyAudio(utterance, audio));
                            } else {
                                readyAudio.offer(new ReadyAudio(utterance, audio));
                            }
                            notifyPlaybackState();
                            playReadyInteractionIfPossible();
                            synthesizeNext();
                        });
                    } catch (Throwable error) {
                        main.post(() -> {
                            speechBusy = false;
                            synthesizingUtterance = null;
                            notifyError(error);
                            synthesizeNext();
                        });
                    }
                });
            }

            @Override
            public void onError(@NotNull ImException error) {
                Log.w("E3DSmartLive", "Interjection hand-off unavailable", error);
                ImSdk.client().smartLive().synthesize(
                        item.id,
                        utterance.text,
                        bufferedSpeechCallback(item, utterance, generation, priority));
            }
        });
    }

    /** Streams server-synthesized PCM straight into the realtime audio track. */
    private void streamRealtimeUtterance(
            @NotNull SmartLiveProfile item,
            @NotNull SmartLiveUtterance utterance,
            int generation,
            boolean priority) {
        ImSdk.client().smartLive().streamSpeech(
                item.id,
                utterance.text,
                new ImCallback<SmartLivePcmStream>() {
                    @Override
                    public void onSuccess(SmartLivePcmStream stream) {
                        // The request became stale, or the link dropped while it was in flight, so
                        // the body is closed and the next request runs.
                        if (released || generation != queueGeneration || !connected) {
                            stream.close();
                            speechBusy = false;
                            synthesizingUtterance = null;
                            synthesizeNext();
                            return;
                        }
                        // The mode can change between request and reply, such as after a fallback,
                        // so it is checked again here.
                        if (realtimeMode) {
                            beginRealtimePcm(item, utterance, stream, generation, priority);
                        } else {
                            beginPreviewPcm(item, utterance, stream, generation, priority);
                        }
                    }

                    @Override
                    public void onError(@NotNull ImException error) {
                        // A failure on a current request is not dropped, because the buffered path
                        // retries it.
                        if (!released && generation == queueGeneration) {
                            // Retry through the buffered path without dropping the request.
                            synthesizeBufferedUtterance(
                                    item, utterance, generation, priority);
                            return;
                        }
                        speechBusy = false;
                        synthesizingUtterance = null;
                        notifyPlaybackState();
                        synthesizeNext();
                    }
                });
    }

    /**
     * Plays streamed PCM through a new audio source. It accepts only 16-bit little-endian mono PCM
     * at 24 kHz, and anything else or a stale state falls back to buffered synthesis.
     */
    private void beginRealtimePcm(
            @NonNull SmartLiveProfile item,
            @NonNull SmartLiveUtterance utterance,
            @NonNull SmartLivePcmStream stream,
            int generation,
            boolean priority) {
        RtmpStream liveStream = realtimePublisher;
        E3DMobileAvatar avatar = realtimeAvatar;
        if (released
                || generation != queueGeneration
                || liveStream == null
                || avatar == null
                || microphoneTakeover
                || !realtimeMode
                || !"pcm_s16le".equalsIgnoreCase(stream.format())
                || stream.sampleRate() != 24_000
                || stream.channels() != 1) {
            stream.close();
            // A still-current request is retried through buffered synthesis. A stale one is simply
            // skipped.
            if (!released && generation == queueGeneration) {
                // The stream cannot be used directly; synthesize the utterance through the buffered path.
                synthesizeBufferedUtterance(item, utterance, generation, priority);
                return;
            }
            speechBusy = false;
            synthesizingUtterance = null;
            synthesizeNext();
            return;
        }
        // The one-element array lets the completion callbacks refer to the source built in the
        // same expression. finishRealtimePcm uses it to ignore callbacks from replaced sources.
        StreamingPcmAudioSource[] reference = new StreamingPcmAudioSource[1];
        StreamingPcmAudioSource newSource = new StreamingPcmAudioSource(monitorAudio, new StreamingPcmAudioSource.Completion() {
            @Override
            public void onComplete() {
                main.post(() -> finishRealtimePcm(reference[0], null));
            }

            @Override
            public void onError(@NonNull Throwable error) {
                main.post(() -> finishRealtimePcm(reference[0], error));
            }
        });
        reference[0] = newSource;
        try {
            // The measured file source is replaced, so its local monitor is stopped first. The PCM
            // source plays locally on its own when monitoring is enabled.
            stopLocalMonitor();
            changeRealtimeAudioSource(liveStream, newSource);
            realtimePcmAudioSource = newSource;
            realtimeAudioSource = null;
            realtimeMicrophoneSource = null;
            currentUtterance = utterance;
            // The avatar needs a duration before the stream length is known, so it is estimated at
            // 260 ms per character and clamped to 2..30 s. For example, 20 characters give 5200 ms
            // and 5 characters give 2000 ms.
            long estimatedDuration = Math.max(2_000L, Math.min(30_000L, utterance.text.length() * 260L));
            avatar.setSpeech(utterance.text, estimatedDuration, new E3DMobileAvatar.AudioClock() {
                @Override
                public long positionMs() {
                    return newSource.positionMs();
                }

                @Override
                public boolean isRunning() {
                    return newSource.isRunning();
                }

                @Override
                public float openness() {
                    return newSource.openness();
                }
            });
            lastError = null;
            Listener currentListener = listener;
            if (currentListener != null) currentListener.onSpeaking(utterance);
            notifyPlaybackState();
        } catch (Throwable error) {
            stream.close();
            newSource.release();
            speechBusy = false;
            synthesizingUtterance = null;
            notifyError(error);
            synthesizeNext();
            return;
        }
        // Pumps the response into the source on speechStreamIo in 48 KiB reads. A refused offer
        // ends the pump, finish signals the end of input, and any read error fails the source,
        // which posts finishRealtimePcm.
        speechStreamIo.execute(() -> {
            try (SmartLivePcmStream responseBody = stream;
                 InputStream input = responseBody.inputStream()) {
                byte[] buffer = new byte[48 * 1024];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (count > 0 && !newSource.offer(buffer, 0, count)) {
                        // The source no longer accepts data.
                        return;
                    }
                }
                newSource.finish();
            } catch (Throwable error) {
                newSource.fail(error);
            }
        });
    }

    /** The preview (file) publisher cannot consume streamed PCM, so it uses the buffered path. */
    private void beginPreviewPcm(
            @NonNull SmartLiveProfile item,
            @NonNull SmartLiveUtterance utterance,
            @NonNull SmartLivePcmStream stream,
            int generation,
            boolean priority) {
        stream.close();
        if (released || generation != queueGeneration) {
            speechBusy = false;
            synthesizingUtterance = null;
            synthesizeNext();
            return;
        }
        Log.i(TAG_DIAG, "preview interaction -> buffered path");
        synthesizeBufferedUtterance(item, utterance, generation, priority);
    }

    /**
     * Ignored unless the finishing source is still the active one. Otherwise it restores the
     * decoder route, frees the busy flag, marks the script as current again and restarts the
     * monitor.
     */
    private void finishPreviewPcm(@Nullable StreamingPcmAudioSource source, @Nullable Throwable error) {
        if (source == null || previewPcmAudioSource != source) return;
        restorePreviewDecodedAudio();
        source.release();
        speechBusy = false;
        synthesizingUtterance = null;
        if (error != null && !released) notifyError(error);
        currentUtterance = new SmartLiveUtterance(
                SmartLiveUtterance.Kind.SCRIPT, baselineText, null, null);
        if (!released) startLocalMonitor();
        notifyPlaybackState();
        synthesizeNext();
    }

    /**
     * Fields are cleared before the decoder is touched. The decoder is reconnected to its saved
     * encoder input only if it still runs.
     */
    private void restorePreviewDecodedAudio() {
        AudioDecoder decoder = previewPcmAudioDecoder;
        GetMicrophoneData input = previewPcmEncoderInput;
        previewPcmAudioSource = null;
        previewPcmAudioDecoder = null;
        previewPcmEncoderInput = null;
        if (decoder != null && input != null && decoder.isRunning()) {
            try {
                decoder.setGetMicrophoneData(input);
            } catch (Throwable error) {
                Log.w("E3DSmartLive", "Unable to restore decoded speech", error);
            }
        }
    }

    /**
     * Late callbacks from a replaced source are ignored. Otherwise the realtime stream switches
     * back to the script audio, or reports idle when no script file exists, and the next request
     * starts.
     */
    private void finishRealtimePcm(
            @Nullable StreamingPcmAudioSource source,
            @Nullable Throwable error) {
        if (source == null || realtimePcmAudioSource != source) return;
        realtimePcmAudioSource = null;
        speechBusy = false;
        synthesizingUtterance = null;
        if (error != null && !released) notifyError(error);
        File baseline = scriptAudio;
        if (!released && baseline != null && baseline.isFile()) {
            switchRealtimeAudio(baseline,
                    new SmartLiveUtterance(SmartLiveUtterance.Kind.SCRIPT, baselineText, null, null));
        } else {
            currentUtterance = null;
            notifyPlaybackState();
        }
        synthesizeNext();
    }

    /**
     * A previously chosen interaction is retried first. Otherwise an answer starts only when
     * nothing gates playback and a script is playing, and the gating state is logged for
     * diagnosis.
     */
    private void playReadyInteractionIfPossible() {
        // A pending interaction whose earlier restart could not run is started once nothing gates it.
        if (!paused && !microphoneTakeover && connected && !restarting
                && !continuationBusy && pendingInteraction != null) {
            restartPublisher(pendingInteraction.file, pendingInteraction.utterance);
            return;
        }
        if (paused || microphoneTakeover || !connected || restarting
                || continuationBusy || pendingInteraction != null
                || (currentUtterance != null
                        && currentUtterance.kind != SmartLiveUtterance.Kind.SCRIPT)) {
            Log.i(TAG_DIAG, "interaction gated: paused=" + paused
                    + " mic=" + microphoneTakeover
                    + " connected=" + connected
                    + " restarting=" + restarting
                    + " continuationBusy=" + continuationBusy
                    + " pending=" + (pendingInteraction != null)
                    + " currentKind=" + (currentUtterance == null ? "null" : currentUtterance.kind));
            return;
        }
        // Priority answers go first. A normal answer waits while a priority request is still being
        // synthesized, so it cannot jump ahead of it.
        ReadyAudio item = priorityReadyAudio.poll();
        // While a priority request is still being synthesized, ready normal answers wait for it.
        if (item == null && !prioritySpeechRequests.isEmpty()) return;
        if (item == null) item = readyAudio.poll();
        if (item == null) return;

        prepareContinuation(item);
    }

    /**
     * Marks the answer pending before any asynchronous work, so other triggers are gated. It then
     * either restarts straight into the answer or first synthesizes the unplayed remainder of the
     * script segment.
     */
    private void prepareContinuation(@NonNull ReadyAudio item) {
        pendingInteraction = item;
        notifyPlaybackState();
        // Without a profile, script text or script audio there is nothing to continue, so the
        // answer plays directly.
        SmartLiveProfile item2 = profile;
        // Synthesizing only the unplayed remainder of the script lets it resume
        // after the answer where it was interrupted.
        if (item2 == null || baselineText.isEmpty() || scriptAudio == null) {
            restartPublisher(item.file, item.utterance);
            return;
        }
        // Continuous mode resumes by seeking to the stored position, so no continuation audio is
        // needed.
        if (continuousScript) {
            // The continuous script resumes from its stored position, so no continuation is needed.
            Log.i(TAG_DIAG, "interaction: continuous script resumes at "
                    + scriptResumeMs + "ms");
            restartPublisher(item.file, item.utterance);
            return;
        }
        // An unchanged result means no useful split point was found, so the answer plays directly
        // and the restore returns to the full segment.
        String continuation = continuationText();
        if (continuation.equals(baselineText)) {
            Log.i(TAG_DIAG, "interaction: direct restart (no continuation needed)");
            restartPublisher(item.file, item.utterance);
            return;
        }
        Log.i(TAG_DIAG, "interaction: synthesizing continuation of "
                + continuation.length() + " chars");
        // The busy flag blocks resume and playReadyInteractionIfPossible from starting the answer
        // before the continuation audio exists.
        continuationBusy = true;
        ImSdk.client().smartLive().synthesize(
                item2.id, continuation, new ImCallback<SmartLiveSpeech>() {
            @Override
            public void onSuccess(SmartLiveSpeech speech) {
                File cache = new File(appContext.getCacheDir(), "smart-live/" + item2.id);
                io.execute(() -> {
                    try {
                        File continuationAudio = writeSpeech(
                                cache,
                                "continue-" + Integer.toHexString(continuation.hashCode()) + ".mp3",
                                speech);
                        main.post(() -> finishContinuation(continuation, continuationAudio));
                    } catch (Throwable error) {
                        main.post(() -> failContinuation(error));
                    }
                });
            }

            @Override
            public void onError(@NotNull ImException error) {
                failContinuation(error);
            }
        });
    }

    /**
     * The continuation becomes the script audio and text, so the restore task after the answer
     * plays the unspoken part first.
     */
    private void finishContinuation(@NonNull String text, @NonNull File audio) {
        if (released) return;
        scriptAudio = audio;
        baselineText = text;
        baselineDurationMs = audioDurationMs(audio, text);
        continuationBusy = false;
        ReadyAudio item = pendingInteraction;
        if (item != null) restartPublisher(item.file, item.utterance);
    }

    /**
     * The answer still plays, and the restore afterwards uses the unchanged script audio.
     */
    private void failContinuation(@NonNull Throwable error) {
        // The answer is still played even though the continuation synthesis failed.
        continuationBusy = false;
        ReadyAudio item = pendingInteraction;
        Log.w("E3DSmartLive", "Continuation synthesis failed", error);
        if (item != null) restartPublisher(item.file, item.utterance);
    }

    /**
     * The script position: the pending resume point if one is prepared, otherwise the
     * publisher's audio time while the continuous script plays. Returns -1 when unknown.
     */
    private long currentScriptPositionMs() {
        if (continuousScript && scriptResumePending) return scriptResumeMs;
        RtmpFromFile stream = publisher;
        SmartLiveUtterance utterance = currentUtterance;
        if (!continuousScript || realtimeMode || restarting
                || stream == null || utterance == null
                || utterance.kind != SmartLiveUtterance.Kind.SCRIPT) return -1L;
        try {
            double time = stream.getAudioTime();
            // The publisher reports seconds, so 12.5 becomes 12500 ms, and a negative time means
            // unknown.
            return time < 0d ? -1L : (long) (time * 1000d);
        } catch (Throwable error) {
            return -1L;
        }
    }

    /**
     * Moves the publisher's audio decoder (and, once the lip-sync video is adopted, its
     * video decoder) to a script position via reflection. Failures are only logged.
     */
    private void seekScriptAudio(@NonNull RtmpFromFile stream, long positionMs) {
        try {
            AudioDecoder scriptDecoder = privateField(
                    stream, "audioDecoder", AudioDecoder.class);
            double seconds = positionMs / 1000d;
            scriptDecoder.moveTo(seconds);
            if (lipSyncAdopted) {
                VideoDecoder videoDecoder = privateField(
                        stream, "videoDecoder", VideoDecoder.class);
                videoDecoder.moveTo(seconds);
            }
            Log.i(TAG_DIAG, "script resumed at " + positionMs + "ms"
                    + (lipSyncAdopted ? " (audio+video)" : " (audio)"));
        } catch (Throwable error) {
            Log.w("E3DSmartLive", "Unable to resume script position", error);
        }
    }

    /**
     * Fetches the lip-synced whole-script video in the background. When none is ready,
     * the looping avatar video stays in place.
     */
    private void startScriptVideoFetch(final @NonNull SmartLiveProfile item, final int generation) {
        ImSdk.client().smartLive().scriptVideo(item.id, false,
                new ImCallback<SmartLiveScriptVideo>() {
            @Override
            public void onSuccess(SmartLiveScriptVideo video) {
                if (released || generation != profileGeneration || !video.isReady()) {
                    Log.i(TAG_DIAG, "lip-sync video not ready: "
                            + (video == null ? "null" : video.status));
                    return;
                }
                File cache = new File(appContext.getCacheDir(), "smart-live/" + item.id);
                io.execute(() -> {
                    try {
                        // The file name is derived from the server file id, so each video is
                        // downloaded once and then reused.
                        File file = new File(cache,
                                "lipsync-" + shortHash(String.valueOf(video.fileId)) + ".mp4");
                        if (!file.isFile() || file.length() == 0) {
                            download(video.url, file);
                        }
                        main.post(() -> adoptScriptVideo(file, generation));
                    } catch (Throwable error) {
                        android.util.Log.w("E3DSmartLive", "Lip-sync video download failed", error);
                    }
                });
            }

            @Override
            public void onError(@NotNull ImException error) {
                Log.i(TAG_DIAG, "lip-sync video unavailable: " + error.getMessage());
            }
        });
    }

    /**
     * Records the video, and in continuous file mode restarts the running script onto it at the
     * current position. Other modes keep it stored until configureContinuousPlaylist adopts it.
     */
    private void adoptScriptVideo(@NonNull File file, int generation) {
        if (released || generation != profileGeneration
                || !file.isFile() || file.length() == 0) return;
        scriptVideo = file;
        if (!continuousScript || realtimeMode || lipSyncAdopted) return;
        lipSyncAdopted = true;
        Log.i(TAG_DIAG, "adopting lip-synced video " + file.getName()
                + " (" + (file.length() >> 20) + " MB)");
        SmartLiveUtterance current = currentUtterance;
        if (current != null && current.kind == SmartLiveUtterance.Kind.SCRIPT
                && connected && !restarting && !microphoneTakeover) {
            // Restart on the new video at the current script position.
            long positionMs = currentScriptPositionMs();
            // An unknown position restarts from zero. scriptResumePending makes restartPublisher
            // seek both decoders.
            scriptResumeMs = positionMs < 0 ? 0L : positionMs;
            scriptResumePending = true;
            File audio = scriptAudio;
            if (audio != null && audio.isFile()) {
                restartPublisher(audio, current);
            }
        }
    }

    /**
     * Estimates how much of the segment has been spoken and rotates the text so that the unspoken
     * part comes first. For example, 100 characters over 20000 ms at 47000 ms elapsed gives
     * 47000%20000=7000, an estimate of character 35, then a cut after the next sentence end.
     */
    private String continuationText() {
        String full = baselineText;
        // Returns the full text when there is no timing yet or the text is too short to split.
        if (full.length() < 2 || baselineDurationMs <= 0 || baselineStartedAt <= 0) return full;
        long elapsed = Math.max(0L, SystemClock.elapsedRealtime() - baselineStartedAt)
                % baselineDurationMs;
        // Elapsed time wraps by the duration because the segment loops, and the estimate assumes
        // characters are spoken at an even rate.
        int estimated = Math.max(0, (int) (elapsed * full.length() / baselineDurationMs));
        estimated = Math.min(full.length() - 1, estimated);
        // The cut moves forward to the next sentence end, so the continuation never starts
        // mid-sentence.
        while (estimated < full.length() - 1 && !isSentenceEnd(full.charAt(estimated))) {
            estimated++;
        }
        // If the cut would be at the start or the end, or leave one side blank, the whole text is
        // returned unrotated.
        int next = estimated < full.length() - 1 ? estimated + 1 : estimated;
        if (next <= 0 || next >= full.length()) return full;
        String remainder = full.substring(next).trim();
        String alreadySpoken = full.substring(0, next).trim();
        return remainder.isEmpty() || alreadySpoken.isEmpty()
                ? full : remainder + "\n" + alreadySpoken;
    }

    /**
     * Sentence terminators in both full-width and ASCII forms, plus newline.
     */
    private static boolean isSentenceEnd(char value) {
        return value == '。' || value == '！' || value == '？' || value == '；'
                || value == '!' || value == '?' || value == ';' || value == '\n';
    }

    /**
     * The central playback switch in file mode. It stops the current stream, waits 800 ms, builds
     * and prepares a new file publisher with the chosen video and audio, starts it, and schedules
     * the next advance or restore. A call made while another restart runs does nothing.
     */
    private void restartPublisher(@NonNull File audio, @NonNull SmartLiveUtterance utterance) {
        if (realtimeMode) {
            switchRealtimeAudio(audio, utterance);
            return;
        }
        // The lip-sync video replaces the looping avatar video once it has been adopted and the
        // file still exists.
        File videoFile = lipSyncAdopted && scriptVideo != null && scriptVideo.isFile()
                ? scriptVideo : avatarVideo;
        OpenGlView preview = previewView;
        String url = pushUrl;
        if (released || restarting || microphoneTakeover || videoFile == null || preview == null || url == null) return;
        Log.i(TAG_DIAG, "restartPublisher kind=" + utterance.kind
                + " audio=" + audio.getName() + " bytes=" + audio.length()
                + " video=" + videoFile.getName() + " loop=true");
        restarting = true;
        // Disconnect callbacks from the stream being stopped are suppressed for a while.
        cancelReconnect();
        // The state is shown as reconnecting during the gap, and disconnect events from the
        // stopped stream are ignored for 4 s.
        connected = false;
        notifyPlaybackState();
        suppressDisconnectUntil = SystemClock.elapsedRealtime() + 4_000L;
        // Both completion timers are cancelled here. The new stream schedules fresh ones for the
        // audio it plays.
        if (answerFinishedTask != null) main.removeCallbacks(answerFinishedTask);
        answerFinishedTask = null;
        if (baselineFinishedTask != null) main.removeCallbacks(baselineFinishedTask);
        baselineFinishedTask = null;
        stopLocalMonitor();
        RtmpFromFile old = publisher;
        if (old != null) {
            try {
                if (old.isStreaming()) old.stopStream();
            } catch (Throwable ignored) {
            }
        }
        // The 800 ms gap gives the old connection time to close before the new one opens.
        main.postDelayed(() -> {
            if (released) return;
            try {
                // A new publisher is created instead of reusing the stopped one.
                RtmpFromFile replacement = new RtmpFromFile(
                        preview, publisherConnection(false), this, this);
                // Every replacement gets its own connection wrapper with a new generation, so
                // callbacks from the old publisher no longer dispatch.
                replacement.getStreamClient().setReTries(720);
                boolean video = replacement.prepareVideo(videoFile.getAbsolutePath());
                boolean videoAudio = replacement.prepareAudio(audio.getAbsolutePath());
                Log.i(TAG_DIAG, "prepare videoReady=" + video
                        + " audioReady=" + videoAudio);
                if (!video || !videoAudio) {
                    throw new IOException("手机无法重新加载数字人画面或播报声音");
                }
                replacement.setLoopMode(true);
                publisher = replacement;
                currentAudio = audio;
                currentUtterance = utterance;
                // The pending interaction is cleared only when this restart is the one it
                // requested, by matching the utterance object.
                if (pendingInteraction != null && pendingInteraction.utterance == utterance) {
                    pendingInteraction = null;
                }
                restarting = false;
                lastError = null;
                notifyPlaybackState();
                Im3DMainStageRenderer display = displayRenderer;
                String newPath2 = videoFile.getAbsolutePath();
                // Only a visible 3D display plays the local video, and it restarts only when the
                // file path changes.
                if (display != null && display.isDisplay3d() && !newPath2.equals(localVideoPath)) {
                    localVideoPath = newPath2;
                    display.restartLocalVideo(newPath2);
                }
                // Move the fresh decoders to the prepared resume point before the stream starts.
                long resumeOffsetMs = 0L;
                if (utterance.kind == SmartLiveUtterance.Kind.SCRIPT
                        && continuousScript && scriptResumePending) {
                    scriptResumePending = false;
                    resumeOffsetMs = scriptResumeMs;
                    seekScriptAudio(replacement, scriptResumeMs);
                }
                // The publish start time is what the local monitor aligns to, backdated by the
                // resume point so the monitor follows the seeked decoders.
                publishStartedAt = SystemClock.elapsedRealtime() - resumeOffsetMs;
                replacement.startStream(url);
                Log.i(TAG_DIAG, "startStream issued for kind=" + utterance.kind);
                startLocalMonitor();
                // A script records its start time and arms the segment advance, while an answer
                // arms the restore timer.
                if (utterance.kind == SmartLiveUtterance.Kind.SCRIPT) {
                    baselineText = utterance.text;
                    baselineDurationMs = audioDurationMs(audio, utterance.text);
                    markBaselineStarted();
                    scheduleBaselineAdvance(audio, baselineSegmentIndex);
                } else {
                    scheduleBaselineRestore(utterance, audio);
                }
            } catch (Throwable error) {
                if (pendingInteraction != null && pendingInteraction.utterance == utterance) {
                    pendingInteraction = null;
                }
                restarting = false;
                notifyError(error);
            }
        }, 800L);
    }

    /** Switches only the realtime stream's audio source; the video keeps running. */
    private void switchRealtimeAudio(@NonNull File audio, @NonNull SmartLiveUtterance utterance) {
        RtmpStream stream = realtimePublisher;
        E3DMobileAvatar avatar = realtimeAvatar;
        if (released || stream == null || avatar == null || microphoneTakeover) return;
        try {
            stopLocalMonitor();
            // Checked before the new source is built, so a sample rate mismatch can still be
            // corrected while the stream is not running.
            matchRealtimeAudioEncoder(stream, audio);
            E3DMeasuredAudioSource newSource = createRealtimeAudioSource(
                    audio, utterance.kind == SmartLiveUtterance.Kind.SCRIPT);
            changeRealtimeAudioSource(stream, newSource);
            realtimeAudioSource = newSource;
            realtimePcmAudioSource = null;
            realtimeMicrophoneSource = null;
            currentAudio = audio;
            currentUtterance = utterance;
            if (pendingInteraction != null && pendingInteraction.utterance == utterance) {
                pendingInteraction = null;
            }
            // The file's real duration drives both the avatar's mouth timing and the completion
            // timers.
            long durationMs = audioDurationMs(audio, utterance.text);
            avatar.setSpeech(utterance.text, durationMs, audioClock(newSource));
            Log.i(TAG_DIAG, "realtime speech kind=" + utterance.kind
                    + " audio=" + audio.getName()
                    + " bytes=" + audio.length()
                    + " durationMs=" + durationMs
                    + " textChars=" + utterance.text.length());
            lastError = null;
            Listener currentListener = listener;
            if (currentListener != null) currentListener.onSpeaking(utterance);
            startLocalMonitor();
            // The baseline timing is refreshed only for script audio, since answers use their own
            // timers.
            if (utterance.kind == SmartLiveUtterance.Kind.SCRIPT) {
                baselineText = utterance.text;
                baselineDurationMs = durationMs;
                markBaselineStarted();
                scheduleBaselineAdvance(audio, baselineSegmentIndex);
            } else {
                scheduleBaselineRestore(utterance, audio);
            }
            notifyPlaybackState();
        } catch (Throwable error) {
            if (pendingInteraction != null && pendingInteraction.utterance == utterance) {
                pendingInteraction = null;
            }
            notifyError(error);
        }
    }

    @Override
    public void onConnectionSuccess() {
        runOnConnectionChecker(() -> {
            if (released || restarting || pushUrl == null) return;
            cancelReconnect();
            // A successful recovery resets both retry budget and previous fatal decisions.
            reconnectPolicy.reset();
            reconnectBlocked = false;
            suppressDisconnectUntil = 0L;
            // The client's own retry counter is restored for the next outage.
            StreamBaseClient stream = activeStreamClient();
            if (stream != null) {
                stream.setReTries(720);
            }
            connected = true;
            lastError = null;
            try {
                // A fresh keyframe lets viewers join the stream immediately.
                if (realtimeMode && realtimePublisher != null) {
                    realtimePublisher.requestKeyframe();
                } else if (publisher != null) {
                    publisher.requestKeyFrame();
                }
            } catch (final RuntimeException recoveryFailure) {
                // A failed keyframe request is not reported as an error.
                Log.w("E3DSmartLive", "Unable to request recovery keyframe", recoveryFailure);
            }
            SmartLiveUtterance resumedUtterance = currentUtterance;
            Listener currentListener = listener;
            if (currentListener != null) {
                if (resumedUtterance != null) {
                    currentListener.onSpeaking(resumedUtterance);
                } else {
                    currentListener.onIdle();
                }
            }
            // Work held back while disconnected is retried in order: pending answers, a due
            // segment advance, then a script update.
            playReadyInteractionIfPossible();
            maybeAdvanceBaseline();
            SmartLiveProfile activeProfile = profile;
            switchToLatestScriptIfPossible(baselineText);
            notifyPlaybackState();
        });
    }

    /**
     * Realtime mode plays the measured source on the device. File mode plays the current audio
     * file with a MediaPlayer, looping script audio and playing answers once.
     */
    private void startLocalMonitor() {
        stopLocalMonitor();
        if (realtimeMode) {
            E3DMeasuredAudioSource source = realtimeAudioSource;
            RtmpStream stream = realtimePublisher;
            if (microphoneTakeover || !monitorAudio || source == null || stream == null
                    || !stream.isStreaming()) return;
            try {
                source.playAudioDevice();
            } catch (Throwable error) {
                Log.w("E3DSmartLive", "Realtime audio monitor failed", error);
            }
            return;
        }
        RtmpFromFile stream = publisher;
        File audio = currentAudio;
        SmartLiveUtterance utterance = currentUtterance;
        Log.i(TAG_DIAG, "local monitor: streaming=" + (stream != null && stream.isStreaming())
                + " monitorAudio=" + monitorAudio
                + " mic=" + microphoneTakeover
                + " realtime=" + realtimeMode
                + " audio=" + (audio == null ? "none" : audio.getName())
                + " lipSyncAdopted=" + lipSyncAdopted);
        // Track clock logging starts whenever the file stream is live, even when the monitor is
        // off.
        if (stream != null && stream.isStreaming()) scheduleTrackSync();
        // No monitor during takeover, when disabled, or when nothing is streaming.
        if (microphoneTakeover || !monitorAudio || audio == null || stream == null || !stream.isStreaming()) return;
        try {
            MediaPlayer player = new MediaPlayer();
            monitorPlayer = player;
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            player.setDataSource(audio.getAbsolutePath());
            player.setLooping(utterance == null || utterance.kind == SmartLiveUtterance.Kind.SCRIPT);
            player.prepare();
            player.start();
            // The alignment runs once after a short delay and is skipped if the player has been
            // replaced by then.
            monitorPlayer = player;
            // Align the monitor to the publish clock shortly after it starts.
            main.postDelayed(() -> alignMonitorToPublishStart(player), MONITOR_START_GRACE_MS);
        } catch (Throwable error) {
            stopLocalMonitor();
            android.util.Log.w("E3DSmartLive", "Local audio monitor failed", error);
        }
    }

    /** Seeks the local monitor to the position implied by the time since publishing started. */
    private void alignMonitorToPublishStart(@NonNull MediaPlayer player) {
        if (released || player != monitorPlayer || publishStartedAt <= 0) return;
        try {
            int duration = player.getDuration();
            if (duration <= 0) return;
            long elapsed = SystemClock.elapsedRealtime() - publishStartedAt;
            long target = elapsed % duration;
            player.seekTo(target, MediaPlayer.SEEK_CLOSEST);
            Log.i(TAG_DIAG, "monitor moved to publish clock: elapsed="
                    + elapsed
                    + "ms target=" + target + "ms of " + duration + "ms");
        } catch (final Throwable error) {
            android.util.Log.w("E3DSmartLive", "Monitor alignment failed", error);
        }
    }

    /** Periodically logs the publisher's track clocks and the monitor position while streaming. */
    private void scheduleTrackSync() {
        cancelTrackSync();
        monitorSyncTask = new Runnable() {
            @Override
            public void run() {
                RtmpFromFile stream = publisher;
                if (released || stream == null || !stream.isStreaming()) {
                    monitorSyncTask = null;
                    return;
                }
                observeTrackClocks(stream);
                main.postDelayed(this, MONITOR_RESYNC_INTERVAL_MS);
            }
        };
        main.postDelayed(monitorSyncTask, MONITOR_RESYNC_INTERVAL_MS);
    }

    /**
     * Logs only; any failure reading the clocks is ignored.
     */
    private void observeTrackClocks(@NonNull RtmpFromFile stream) {
        try {
            MediaPlayer player = monitorPlayer;
            Log.i(TAG_DIAG, "clocks: audio=" + stream.getAudioTime()
                    + "s video=" + stream.getVideoTime()
                    + "s audioLen=" + stream.getAudioDuration()
                    + "s videoLen=" + stream.getVideoDuration()
                    + "s monitor=" + (player == null ? -1 : player.getCurrentPosition())
                    + "ms");
        } catch (Throwable ignored) { }
    }

    private void cancelTrackSync() {
        Runnable task = monitorSyncTask;
        monitorSyncTask = null;
        if (task != null) main.removeCallbacks(task);
    }

    /**
     * Stops both monitor kinds and cancels the clock logging. Realtime sources are stopped in
     * place, while the MediaPlayer is released and forgotten.
     */
    private void stopLocalMonitor() {
        cancelTrackSync();
        E3DMeasuredAudioSource source = realtimeAudioSource;
        if (source != null) {
            try {
                source.stopAudioDevice();
            } catch (Throwable ignored) { }
        }
        MediaPlayer player = monitorPlayer;
        monitorPlayer = null;
        if (player == null) return;
        try {
            player.stop();
        } catch (Throwable ignored) {
        }
        try {
            player.release();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Schedules the restore for the whole answer duration.
     */
    private void scheduleBaselineRestore(
            @NonNull SmartLiveUtterance utterance, @NonNull File audio) {
        scheduleBaselineRestore(utterance, audio, 0L);
    }

    /** Real audio duration is authoritative; text length is only the metadata fallback. */
    private void scheduleBaselineRestore(
            @NonNull SmartLiveUtterance utterance,
            @NonNull File audio,
            long observableStartMs) {
        if (answerFinishedTask != null) main.removeCallbacks(answerFinishedTask);
        long duration = audioDurationMs(audio, utterance.text);
        // The answer start is backdated by the part already heard, so the stall watchdog and the
        // timer agree on when it ends.
        answerStartedAt = SystemClock.elapsedRealtime() - observableStartMs;
        answerDurationMs = duration;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (released) {
                    answerFinishedTask = null;
                    return;
                }
                if (microphoneTakeover) {
                    // Wait until the microphone takeover ends.
                    main.postDelayed(this, 500L);
                    return;
                }
                if (!connected) {
                    // Wait until the stream is connected again.
                    main.postDelayed(this, 500L);
                    return;
                }
                answerFinishedTask = null;
                // A restart in progress owns the next transition, so this task is consumed without
                // action.
                if (restarting) {
                    return;
                }
                ReadyAudio next = paused
                        ? null
                        : priorityReadyAudio.poll();
                if (next == null && !paused && prioritySpeechRequests.isEmpty()) {
                    next = readyAudio.poll();
                }
                if (next != null) {
                    restartPublisher(next.file, next.utterance);
                } else {
                    File script = scriptAudio;
                    if (script != null) {
                        restartPublisher(script, new SmartLiveUtterance(
                                SmartLiveUtterance.Kind.SCRIPT, baselineText, null, null));
                    }
                }
            }
        };
        answerFinishedTask = task;
        // The delay is the remaining answer time and is never negative.
        main.postDelayed(task, Math.max(0L, duration - observableStartMs));
    }

    /**
     * Reads the file's duration metadata first. A failed extraction degrades to an
     * estimate from the text length.
     */
    private long audioDurationMs(@NonNull File audio, @NonNull String text) {
        if (audio.isFile()) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(audio.getAbsolutePath());
                String raw = retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (raw != null) return Math.max(1_000L, Long.parseLong(raw));
            } catch (Throwable ignored) {
            } finally {
                try { retriever.release(); } catch (Throwable ignored) { }
            }
        }
        return Math.max(3_000L, Math.min(120_000L, text.length() * 360L));
    }

    /**
     * Only script playback updates the segment start time, because answers track their own.
     */
    private void markBaselineStarted() {
        if (currentUtterance != null
                && currentUtterance.kind == SmartLiveUtterance.Kind.SCRIPT) {
            baselineStartedAt = SystemClock.elapsedRealtime();
        }
    }

    @NonNull
    private ConnectChecker publisherConnection(final boolean realtime) {
        final int generation = ++connectionGeneration;
        if (realtime) realtimeConnectionGeneration = generation;
        else fileConnectionGeneration = generation;
        return new ConnectChecker() {
            // Events from the library are posted to main and checked there against current state.
            private void dispatch(@NonNull Runnable action) {
                main.post(() -> {
                    if (!released && realtime == realtimeMode && generation == (realtime
                            ? realtimeConnectionGeneration : fileConnectionGeneration)) {
                        action.run();
                    }
                });
            }

            @Override
            public void onConnectionSuccess() {
                dispatch(E3DSmartLiveEngine.this::onConnectionSuccess);
            }

            @Override
            public void onConnectionFailed(@NonNull String reason) {
                dispatch(() -> E3DSmartLiveEngine.this.onConnectionFailed(reason));
            }

            @Override
            public void onDisconnect() {
                dispatch(E3DSmartLiveEngine.this::onDisconnect);
            }

            @Override
            public void onAuthError() {
                dispatch(E3DSmartLiveEngine.this::onAuthError);
            }

            @Override
            public void onAuthSuccess() {
            }

            @Override
            public void onConnectionStarted(@NonNull String url) {
            }
        };
    }

    @Nullable
    private StreamBaseClient activeStreamClient() {
        if (realtimeMode) {
            RtmpStream stream = realtimePublisher;
            return stream == null ? null : stream.getStreamClient();
        }
        RtmpFromFile stream = publisher;
        return stream == null ? null : stream.getStreamClient();
    }

    /**
     * Cancels the pending reconnect attempt, if any.
     */
    private void cancelReconnect() {
        Runnable task = reconnectTask;
        if (task != null) main.removeCallbacks(task);
        reconnectTask = null;
    }

    /** Runs connection callbacks on the main thread, directly when already there. */
    private void runOnConnectionChecker(@NonNull Runnable action) {
        if (Looper.myLooper() == main.getLooper()) action.run();
        else main.post(action);
    }

    /**
     * Only one attempt is pending at a time. The delay comes from the reconnect policy, where a
     * negative value means the budget is spent and zero means retry now. The attempt checks the
     * mode and generation again before retrying.
     */
    private void scheduleReconnect(@NonNull String reason) {
        StreamBaseClient stream = activeStreamClient();
        boolean realtime = realtimeMode;
        int generation = realtime ? realtimeConnectionGeneration : fileConnectionGeneration;
        if (released || restarting || reconnectBlocked || pushUrl == null) return;
        if (stream == null || reconnectTask != null) return;
        connected = false;
        long delay = reconnectPolicy.nextDelayMs();
        if (delay < 0) {
            // The retry budget is exhausted.
            reconnectBlocked = true;
            // Once the budget is spent the state becomes terminal until a successful connection or
            // a new push URL.
            notifyError(new IOException("直播连接失败，自动重连次数已用完，请检查网络后重新开播"));
            return;
        }
        // The status message shows the wait in whole seconds and the attempt number, for example a
        // 3000 ms delay shows 3.
        lastError = (delay == 0
                ? "直播连接中断，正在自动重连（第 "
                : "直播连接中断，" + (delay / 1_000L) + " 秒后自动重连（第 ")
                + reconnectPolicy.attempts() + " 次）";
        notifyPlaybackState();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                reconnectTask = null;
                boolean currentRealtime = realtimeMode;
                int currentGeneration = currentRealtime
                        ? realtimeConnectionGeneration : fileConnectionGeneration;
                if (released || restarting || pushUrl == null || currentRealtime != realtime
                        || generation != currentGeneration) return;
                reconnectCount++;
                try {
                    // A refused retry blocks further attempts, while an exception schedules
                    // another attempt through the policy.
                    if (!stream.reTry(0L, reason)) {
                        reconnectBlocked = true;
                        notifyError(new IOException("直播连接无法自动恢复，请检查网络或推流授权后重新开播"));
                    }
                } catch (Throwable error) {
                    // A failed retry attempt schedules the next one.
                    scheduleReconnect(reason);
                }
                notifyPlaybackState();
            }
        };
        reconnectTask = task;
        main.postDelayed(task, delay);
    }

    @Override
    public void onConnectionFailed(@NonNull String reason) {
        runOnConnectionChecker(() -> {
            if (released || restarting) return;
            scheduleReconnect(reason);
        });
    }

    @Override
    public void onDisconnect() {
        runOnConnectionChecker(() -> {
            // Local publisher recreation deliberately marks the old socket unavailable.
            if (restarting || SystemClock.elapsedRealtime() < suppressDisconnectUntil) {
                // Disconnects during a restart or within its 4 s window come from the publisher
                // the engine stopped itself.
                return;
            }
            boolean wasConnected = connected;
            connected = false;
            notifyPlaybackState();
            if (wasConnected && !released) {
                scheduleReconnect("推流连接已经断开");
            }
        });
    }

    @Override
    public void onAuthError() {
        runOnConnectionChecker(() -> {
            if (released) return;
            connected = false;
            // Authentication failures cannot be repaired by retries.
            reconnectBlocked = true;
            // The blocked state stays until a successful connection or a new push URL.
            cancelReconnect();
            notifyError(new IOException("推流鉴权失败，请检查推流授权后重新开播"));
        });
    }

    @Override
    public void pause() {
        main.post(() -> {
            if (released || paused) return;
            paused = true;
            E3DMobileAvatar avatar = realtimeAvatar;
            if (avatar != null) avatar.setPaused(!microphoneTakeover);
            notifyPlaybackState();
        });
    }

    @Override
    public void resume() {
        main.post(() -> {
            if (released || !paused) return;
            paused = false;
            E3DMobileAvatar avatar = realtimeAvatar;
            if (avatar != null) avatar.setPaused(false);
            notifyPlaybackState();
            if (!microphoneTakeover && !continuationBusy && pendingInteraction != null) {
                restartPublisher(pendingInteraction.file, pendingInteraction.utterance);
                synthesizeNext();
                return;
            }
            playReadyInteractionIfPossible();
            synthesizeNext();
        });
    }

    @Override
    public void release() {
        if (released) return;
        released = true;
        stopMicrophoneTakeoverInternal(false);
        cancelReconnect();
        stopStallWatchdog();
        // Removes every message and callback on the main handler, including posts from callbacks
        // that already passed their checks.
        main.removeCallbacksAndMessages(null);
        answerFinishedTask = null;
        baselineFinishedTask = null;
        prioritySpeechRequests.clear();
        speechRequests.clear();
        priorityReadyAudio.clear();
        readyAudio.clear();
        baselineSegments.clear();
        baselineSegmentAudios.clear();
        continuousScriptAudio = null;
        continuousScriptText = "";
        localVideoPath = null;
        pendingInteraction = null;
        stopLocalMonitor();

        RtmpStream stream = realtimePublisher;
        if (stream != null) {
            try {
                if (stream.isStreaming()) stream.stopStream();
                if (stream.isOnPreview()) stream.stopPreview();
                stream.release();
            } catch (Throwable ignored) {
            }
        }
        RtmpFromFile streamPublisher = publisher;
        if (streamPublisher != null && streamPublisher.isStreaming()) {
            streamPublisher.stopStream();
        }
        OpenGlView localPreview = previewView;
        if (localPreview != null && localPreview.isRunning()) localPreview.stop();
        Im3DMainStageRenderer currentDisplay = displayRenderer;
        if (currentDisplay != null) currentDisplay.release();
        E3DMobileAvatar avatar = realtimeAvatar;
        if (avatar != null) avatar.release();
        StreamingPcmAudioSource realtimePcm = realtimePcmAudioSource;
        if (realtimePcm != null) realtimePcm.release();
        StreamingPcmAudioSource previewPcm = previewPcmAudioSource;
        if (previewPcm != null) previewPcm.release();
        // shutdownNow interrupts running tasks; the whole-script wait treats an interrupt as
        // unavailable and returns.
        io.shutdownNow();
        speechStreamIo.shutdownNow();
        scriptAudioIo.shutdownNow();
        realtimePublisher = null;
        realtimeAvatar = null;
        realtimeAudioSource = null;
        realtimePcmAudioSource = null;
        previewPcmAudioSource = null;
        previewPcmAudioDecoder = null;
        previewPcmEncoderInput = null;
        realtimeAudioSpec = null;
        realtimeMicrophoneSource = null;
        publisher = null;
        previewView = null;
        previewRoot = null;
        displayRenderer = null;
        listener = null;
    }

    /**
     * Replaces RootEncoder's private audio source of a running stream via reflection,
     * restoring the old source if the new one cannot start.
     */
    private static void changeRealtimeAudioSource(
            @NonNull RtmpStream stream, @NonNull AudioSource newSource) throws Exception {
        // The field is looked up by name through the stream's class hierarchy.
        Field field = audioSourceField(stream);
        AudioSource oldSource = (AudioSource) field.get(stream);
        if (oldSource == newSource) return;
        boolean wasRunning = oldSource.isRunning();
        // The stream's own PCM listener is reused so that the new source feeds the same encoder.
        GetMicrophoneData dataListener =
                privateField(stream, "getMicrophoneData", GetMicrophoneData.class);
        boolean initialized = false;
        try {
            if (!oldSource.getCreated() || !newSource.init(
                    oldSource.getSampleRate(),
                    oldSource.isStereo(),
                    oldSource.getEchoCanceler(),
                    oldSource.getNoiseSuppressor())) {
                throw new IOException("无法初始化直播音频源，请检查音频格式或麦克风状态");
            }
            initialized = true;
            oldSource.stop();
            // A stream that is neither streaming nor running keeps the new source idle until the
            // stream starts it.
            if (stream.isStreaming() || wasRunning) {
                newSource.start(dataListener);
                if (!newSource.isRunning()) throw new IOException("直播音频源未能启动");
            }
            field.set(stream, newSource);
        } catch (Throwable primary) {
            try {
                newSource.stop();
                newSource.release();
            } catch (Throwable cleanup) {
                primary.addSuppressed(cleanup);
            }
            // The old source is restarted only if it had been stopped, which happens after a
            // successful init, and only if it was running before.
            if (initialized && wasRunning) {
                try {
                    oldSource.start(dataListener);
                } catch (Throwable rollback) {
                    primary.addSuppressed(rollback);
                }
            }
            // Checked exceptions pass through unchanged, and other throwables are wrapped in an
            // IOException.
            if (primary instanceof Exception) throw (Exception) primary;
            throw new IOException("直播音频切换失败", primary);
        }
        // A failed release of the old source is only logged, since the swap has already succeeded.
        try {
            oldSource.release();
        } catch (Throwable releaseFailure) {
            Log.w("E3DSmartLive", "Old audio source release failed", releaseFailure);
        }
    }

    @NonNull
    private static Field audioSourceField(@NonNull RtmpStream stream)
            throws NoSuchFieldException {
        Class<?> type = stream.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField("audioSource");
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException("RootEncoder audioSource");
    }

    @NonNull
    private E3DMeasuredAudioSource createRealtimeAudioSource(
            @NonNull File audio, boolean loopWhenPrimed) {
        return new E3DMeasuredAudioSource(appContext, Uri.fromFile(audio), loopWhenPrimed);
    }

    @NonNull
    private E3DMobileAvatar.AudioClock audioClock(@NonNull E3DMeasuredAudioSource source) {
        return new E3DMobileAvatar.AudioClock() {
            @Override
            public long positionMs() {
                try {
                    return Math.max(0L, Math.round(source.getTime() * 1000d));
                } catch (Throwable ignored) {
                    return 0L;
                }
            }

            @Override
            public boolean isRunning() {
                try {
                    return source.isRunning();
                } catch (Throwable ignored) {
                    return false;
                }
            }

            @Override
            public float openness() {
                return source.openness();
            }
        };
    }

    /**
     * The speech file may have a different sample rate from the current encoder.
     * Re-preparing is only possible before streaming; a mismatch while streaming is logged.
     */
    private void matchRealtimeAudioEncoder(
            @NonNull RtmpStream stream, @NonNull File audio) {
        AudioSpec target;
        try {
            target = inspectAudio(audio);
        } catch (Throwable error) {
            Log.w("E3DSmartLive", "Unable to inspect speech audio", error);
            return;
        }
        AudioSpec current = realtimeAudioSpec;
        if (current != null
                && current.sampleRate == target.sampleRate
                && current.stereo == target.stereo) {
            return;
        }
        // A live stream keeps its encoder, and the warning records the mismatch.
        if (stream.isStreaming()) {
            Log.w("E3DSmartLive", "Speech is " + target.sampleRate
                    + " Hz but the running encoder is "
                    + (current == null ? "unknown" : current.sampleRate)
                    + " Hz; the avatar's mouth will not move");
            return;
        }
        // On success the new spec becomes the reference for later comparisons.
        if (stream.prepareAudio(target.sampleRate, target.stereo, REALTIME_AUDIO_BITRATE)) {
            realtimeAudioSpec = target;
            Log.i(TAG_DIAG, "realtime audio encoder re-prepared at " + target.sampleRate + " Hz");
        } else {
            Log.w("E3DSmartLive", "Unable to re-prepare the audio encoder at "
                    + target.sampleRate + " Hz");
        }
    }

    @NonNull
    private AudioSpec inspectAudio(@NonNull File audio) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(audio.getAbsolutePath());
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null || !mime.startsWith("audio/")) continue;
                int sampleRate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                        ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        : 24_000;
                int channels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                        ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        : 1;
                return new AudioSpec(sampleRate, channels > 1);
            }
            throw new IOException("播报文件没有可解码的音轨");
        } finally {
            extractor.release();
        }
    }

    /**
     * Sample rate and stereo flag of a file or an encoder configuration.
     */
    private static final class AudioSpec {
        final int sampleRate;
        final boolean stereo;

        AudioSpec(int sampleRate, boolean stereo) {
            this.sampleRate = sampleRate;
            this.stereo = stereo;
        }
    }

    /**
     * Deletes every cached model file except the one just downloaded, covering both model
     * extensions.
     */
    private void pruneRealtimeModels(@NonNull File cacheDir, @NonNull File keep) {
        File[] files = cacheDir.listFiles((dir, name)
                -> name.startsWith("avatar-")
                && (name.endsWith(".glb") || name.endsWith(".eggphoto")));
        if (files == null) return;
        for (File file : files) {
            if (!keep.equals(file)) //noinspection ResultOfMethodCallIgnored
                file.delete();
        }
    }

    /** Removes stale preview videos while keeping the current one. */
    private void prunePreviewVideos(@NonNull File cacheDir, @NonNull File keep) {
        File[] files = cacheDir.listFiles((dir, name)
                -> "avatar.mp4".equals(name)
                || (name.startsWith("avatar-") && name.endsWith(".mp4")));
        if (files == null) return;
        for (File file : files) {
            if (!keep.equals(file)) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }

    /**
     * Uses the first 8 bytes of SHA-256 as 16 hex characters. If the digest is unavailable, it
     * falls back to the hex of String.hashCode.
     */
    private static String shortHash(@NonNull String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(16);
            for (int i = 0; i < 8; i++) {
                result.append(String.format(Locale.US, "%02x", digest[i] & 0xff));
            }
            return result.toString();
        } catch (Throwable error) {
            return Integer.toHexString(value.hashCode());
        }
    }

    /** Downloads are staged to a .part file so a partial download is never used. */
    private void download(@NonNull String url, @NonNull File target) throws IOException {
        download(url, target, MAX_VIDEO_BYTES, "数字人样片");
    }

    /**
     * An existing non-empty target is returned without checking it. Bytes are written to a .part
     * file, checked against the cap from the declared length and the running total, then renamed
     * into place.
     */
    private void download(
            @NonNull String url,
            @NonNull File target,
            long maxBytes,
            @NonNull String label) throws IOException {
        if (target.isFile() && target.length() > 0) return;
        File temp = new File(target.getAbsolutePath() + ".part");
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = ImSdk.client().rest().okHttpClient().newCall(request).execute()) {
            // A missing body or a non-2xx code fails with the HTTP status in the message.
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException(label + "下载失败：HTTP " + response.code());
            }
            // An unknown length is reported as -1 and passes here, so the running count below is
            // the check that always applies.
            if (response.body().contentLength() > maxBytes) {
                throw new IOException(label + "文件过大");
            }

            long total = 0L;
            try (InputStream input = response.body().byteStream();
                 OutputStream output = new FileOutputStream(temp)) {
                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    if (total > maxBytes) {
                        throw new IOException(label + "文件过大");
                    }
                    output.write(buffer, 0, read);
                }
            }
            // The rename is the commit point; a failed rename leaves no target.
            if (!temp.renameTo(target)) throw new IOException("无法保存" + label);
        } finally {
            // The .part file is removed whenever no target exists, whether because of a failure or
            // an overflow.
            if (temp.exists() && !target.exists()) {
                //noinspection ResultOfMethodCallIgnored
                temp.delete();
            }
        }
    }

    /**
     * Decodes the base64 audio and overwrites the named file directly, without staging. Empty or
     * malformed audio raises IOException.
     */
    @NonNull
    private File writeSpeech(
            @NonNull File cacheDir,
            @NonNull String fileName,
            SmartLiveSpeech speech) throws IOException {
        if (speech == null || speech.audioBase64 == null || speech.audioBase64.isEmpty()) {
            throw new IOException("语音合成没有返回音频");
        }
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new IOException("无法创建语音缓存");
        }
        byte[] audio;
        try {
            audio = Base64.decode(speech.audioBase64, Base64.DEFAULT);
        } catch (IllegalArgumentException error) {
            throw new IOException("语音数据格式错误", error);
        }
        File file = new File(cacheDir, fileName);
        try (OutputStream output = new FileOutputStream(file)) {
            output.write(audio);
        }
        return file;
    }

    /**
     * Same as writeSpeech, but takes the base64 string directly, as returned by the interjection
     * API.
     */
    @NonNull
    private File writeAudioBase64(
            @NonNull File cacheDir, @NonNull String fileName, String base64)
            throws IOException {
        if (base64 == null || base64.isEmpty()) {
            throw new IOException("语音合成没有返回音频");
        }
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new IOException("无法创建语音缓存");
        }
        byte[] data;
        try {
            data = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException error) {
            throw new IOException("语音数据格式错误", error);
        }
        File file = new File(cacheDir, fileName);
        try (OutputStream output = new FileOutputStream(file)) {
            output.write(data);
        }
        return file;
    }

    /** Creates a 1-second mono 24 kHz silent WAV used as a placeholder before real speech is ready. */
    @NonNull
    private File writeStartupSilence(@NonNull File cacheDir) throws IOException {
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new IOException("无法创建直播缓存");
        }
        File target = new File(cacheDir, "startup-silence.wav");
        if (target.isFile() && target.length() > 44) return target;
        int sampleRate = 24_000;
        int pcmBytes = sampleRate * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + pcmBytes).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII));
        wav.putInt(36 + pcmBytes);
        wav.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        wav.putInt(16);
        wav.putShort((short) 1);
        wav.putShort((short) 1);
        wav.putInt(sampleRate);
        wav.putInt(sampleRate * 2);
        wav.putShort((short) 2);
        wav.putShort((short) 16);
        wav.put("data".getBytes(StandardCharsets.US_ASCII));
        wav.putInt(pcmBytes);
        try (OutputStream output = new FileOutputStream(target)) {
            output.write(wav.array());
        }
        return target;
    }

    @NonNull
    private File scriptAudioFile(
            @NonNull SmartLiveProfile item, @NonNull String text) {
        return scriptAudioFile(item, text, 0);
    }

    /** Segment audio file for a script; the name carries the segment index when the script has several. */
    @NonNull
    private File scriptAudioFile(
            @NonNull SmartLiveProfile item, @NonNull String text, int segmentIndex) {
        File cacheDir = new File(appContext.getFilesDir(), "smart-live-audio/" + item.id);
        boolean segmented = SmartLiveScriptSegments.split(text).size() > 1;
        String suffix = segmented ? "-" + segmentIndex : "";
        return new File(cacheDir,
                "script-" + scriptCacheKey(item, text) + suffix + ".mp3");
    }

    /** SHA-256 hex digest of the profile's voice settings and the script text. */
    @NonNull
    private String scriptCacheKey(@NonNull SmartLiveProfile item, @NonNull String text) {
        String identity = item.id + "\n"
                + "audio=2\n"
                + "segments=40\n"
                + safe(item.voiceMode) + "\n"
                + safe(item.voiceType) + "\n"
                + item.voiceCloneId + "\n" + text;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    identity.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(64);
            for (byte value : digest) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return result.toString();
        } catch (Throwable error) {
            return Integer.toHexString(identity.hashCode());
        }
    }

    /** Keeps the current file and its sibling segments but removes other script audio. */
    private void pruneScriptAudio(File directory, File current) {
        if (directory == null) return;
        String name = current.getName();
        int extension = name.lastIndexOf(".mp3");
        int version = name.lastIndexOf('-', extension);
        String sourceGeneration = null;
        if (version > 7) {
            // Scans the characters after the hyphen; the prefix applies only if all of them are
            // digits up to the extension.
            int end = version + 1;
            while (end < extension && Character.isDigit(name.charAt(end))) end++;
            if (end >= extension) sourceGeneration = name.substring(0, version + 1);
        }
        final String retainedPrefix = sourceGeneration;
        File[] files = directory.listFiles((folder, candidate)
                -> candidate.startsWith("script-") && candidate.endsWith(".mp3"));
        if (files == null) return;
        for (File file : files) {
            boolean siblingSegment = retainedPrefix != null
                    && file.getName().startsWith(retainedPrefix);
            if (!current.equals(file) && !siblingSegment) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }

    @NonNull
    private static String safe(String value) { return value == null ? "" : value; }

    /**
     * Can be called from any thread. The message is stored, the state is republished, and the
     * listener is notified on main unless the engine has been released.
     */
    private void notifyError(@NonNull Throwable error) {
        main.post(() -> {
            if (released) return;
            lastError = error.getMessage();
            notifyPlaybackState();
            Listener currentListener = listener;
            if (currentListener != null) currentListener.onError(error);
        });
    }

    /**
     * Builds and delivers a new snapshot synchronously on the calling thread.
     */
    private void notifyPlaybackState() {
        if (released) return;
        Listener currentListener = listener;
        if (currentListener != null) currentListener.onPlaybackStateChanged(playbackState());
    }

    /**
     * Decoder end callbacks are ignored because the file publisher runs in loop mode and the
     * timers decide what plays next.
     */
    @Override
    public void onAudioDecoderFinished() {
    }

    /**
     * These engine-level callbacks are left empty; the per-publisher wrapper handles its own
     * copies.
     */
    @Override
    public void onAuthSuccess() {
    }

    @Override
    public void onConnectionStarted(@NonNull String url) {
    }

    @Override
    public void onVideoDecoderFinished() {
    }

    /**
     * Pairs an answer with its audio file. The utterance object's identity is compared to decide
     * when pendingInteraction is cleared.
     */
    private static final class ReadyAudio {
        final SmartLiveUtterance utterance;
        final File file;

        ReadyAudio(@NonNull SmartLiveUtterance utterance, @NonNull File file) {
            this.utterance = utterance;
            this.file = file;
        }
    }
}
