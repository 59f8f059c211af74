/*
 * Runs a host's smart live room by joining a LiveSession to a SmartLiveEngine. On success, start,
 * which opens the live in SMART_LIVE mode, sets activeRoomId, builds the question queue that
 * receives comments from the observer registered in the constructor, and queues the profile
 * script. Welcomes are deduplicated, capped and spaced by a cooldown on a main-thread Handler, and
 * manual speech goes to the engine's priority queue. stop ends the live but keeps the object
 * usable; release is final and frees the queue, live session and engine.
 */
package com.bellemex.im.smartlive;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.media.MediaMode;
import com.bellemex.im.rest.ApiDtos;
import com.bellemex.im.session.LiveSession;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

public final class SmartLiveHostSession {

    private final SmartLiveManager manager;
    private final LiveSession liveSession;
    private final SmartLiveEngine engine;
    private final String selfUid;
    /**
     * Welcome drains are posted here, and release clears every callback and message on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private SmartLiveProfile profile;
    private SmartLiveQuestionQueue questionQueue;
    private String activeRoomId;
    private boolean released;
    /**
     * Pending welcomes are capped at 30; welcomedViewers is cleared only by release, not by stop,
     * so each key is welcomed once per session object.
     */
    private final ArrayDeque<ViewerArrival> welcomePending = new ArrayDeque<>();
    private final Set<String> welcomedViewers = new HashSet<>();
    private long lastWelcomeAt;
    private final Runnable welcomeDrainTask = this::drainWelcome;
    private final LiveSession.CommentObserver commentObserver = this::onComment;

    public SmartLiveHostSession(SmartLiveManager manager,
                                SmartLiveProfile profile,
                                SmartLiveEngine engine,
                                LiveSession liveSession,
                                String selfUid) {
        this.manager = manager;
        this.profile = profile;
        this.engine = engine;
        this.liveSession = liveSession;
        this.selfUid = selfUid;
        // The observer is registered at once, but onComment drops comments until start succeeds
        // and a question queue exists.
        liveSession.addCommentObserver(commentObserver);
    }

    public View createPreviewView(Context context) {
        return engine.createPreviewView(context);
    }

    public void prepare(SmartLiveEngine.Listener listener) {
        if (released) return;
        engine.prepare(profile, new SmartLiveEngine.Listener() {
            @Override
            public void onReady() {
                listener.onReady();
            }

            @Override
            public void onSpeaking(SmartLiveUtterance utterance) {
                // Spoken utterances are recorded only while a room is active, using the profile
                // current at speaking time.
                String roomId = activeRoomId;
                if (roomId != null) {
                    manager.recordSpoken(roomId, profile.id, utterance);
                }
                listener.onSpeaking(utterance);
            }

            @Override
            public void onIdle() {
                listener.onIdle();
            }

            @Override
            public void onError(Throwable throwable) {
                listener.onError(throwable);
            }

            @Override
            public void onPlaybackStateChanged(SmartLivePlaybackState state) {
                listener.onPlaybackStateChanged(state);
            }
        });
    }

    public void start(String title, String cover, ImCallback<String> callback) {
        start(title, cover, "2d", callback);
    }

    public void start(String title, String cover, String streamerRenderType, ImCallback<String> callback) {
        // After release, start throws, whereas prepare and the speech calls return quietly.
        if (released) throw new IllegalStateException("Smart live session is released");
        // startLive's second and third arguments go out as the visibility and the title; a smart live
        // is public.
        liveSession.startLive(MediaMode.SMART_LIVE, "public", title, streamerRenderType, new ImCallback<String>() {
            @Override
            public void onSuccess(String roomId) {
                activeRoomId = roomId;
                // The question queue needs the room id, so it is built only once the live has
                // started.
                questionQueue = new SmartLiveQuestionQueue(manager, roomId, selfUid, profile, engine);
                // A script that is blank after trimming is skipped; otherwise it is queued once,
                // trimmed.
                if (profile.scriptContent != null && !profile.scriptContent.trim().isEmpty()) {
                    engine.enqueue(new SmartLiveUtterance(
                            SmartLiveUtterance.Kind.SCRIPT, profile.scriptContent.trim(), null, null));
                }
                callback.onSuccess(roomId);
            }

            @Override
            public void onError(ImException error) {
                callback.onError(error);
            }
        });
    }

    public LiveSession liveSession() {
        return liveSession;
    }

    public SmartLiveQuestionQueue questionQueue() {
        return questionQueue;
    }

    /** Queues a welcome for a newly arriving viewer. */
    public boolean welcomeViewer(String uid, String name, boolean self) {
        // Calls are rejected when the session is released, for the host's own arrival, with
        // welcomes disabled, or once 30 welcomes wait; a rejected call records no key.
        if (released || self || !profile.welcomeEnabled || welcomePending.size() >= 30) return false;
        // Viewers without a uid are keyed by name: uid null and name " Amy " give "name:Amy", so
        // two anonymous viewers with the same name share one welcome.
        String key = uid == null || uid.isEmpty() ? "name:" + safeName(name) : uid;
        if (!welcomedViewers.add(key)) return false;
        welcomePending.offer(new ViewerArrival(key, safeName(name)));
        drainWelcome();
        return true;
    }

    public void updateProfile(SmartLiveProfile profile) {
        if (released) return;
        this.profile = profile;
        if (questionQueue != null) {
            questionQueue.updateProfile(profile);
        }
        engine.updateProfile(profile);
    }

    public void stop(ImCallback<Void> callback) {
        // stop does not set released: the welcome history and engine stay, and activeRoomId is
        // cleared only when stopLive succeeds.
        if (questionQueue != null) {
            questionQueue.release();
        }
        main.removeCallbacks(welcomeDrainTask);
        welcomePending.clear();
        liveSession.stopLive(new ImCallback<Void>() {
            @Override
            public void onSuccess(Void value) {
                activeRoomId = null;
                if (callback != null) callback.onSuccess(value);
            }

            @Override
            public void onError(ImException error) {
                if (callback != null) callback.onError(error);
            }
        });
    }

    public void pause() {
        if (!released) engine.pause();
    }

    public void resume() {
        if (!released) engine.resume();
    }

    /** Queues manual speech with priority over pending utterances. */
    public boolean insertSpeech(String text) {
        String trimmed = text == null ? "" : text.trim();
        if (released || trimmed.isEmpty()) return false;
        engine.enqueuePriority(new SmartLiveUtterance(
                SmartLiveUtterance.Kind.MANUAL, trimmed, null, selfUid));
        return true;
    }

    /** Drops speech that has not been spoken yet. */
    public void clearPendingSpeech() {
        if (!released) engine.clearPending();
    }

    public SmartLivePlaybackState playbackState() {
        return engine.playbackState();
    }

    public void release() {
        if (released) return;
        // Setting released first makes the guarded calls, a second release included, return early.
        released = true;
        activeRoomId = null;
        if (questionQueue != null) {
            questionQueue.release();
        }
        // A null token removes every callback and message on this handler, including the welcome
        // drain.
        main.removeCallbacksAndMessages(null);
        welcomePending.clear();
        welcomedViewers.clear();
        liveSession.removeCommentObserver(commentObserver);
        liveSession.release();
        engine.release();
    }

    private void onComment(ApiDtos.LiveCommentItem comment) {
        SmartLiveQuestionQueue queue = questionQueue;
        if (queue != null) queue.offer(comment);
    }

    private void drainWelcome() {
        if (released || welcomePending.isEmpty()) return;
        // The cooldown is at least 2 seconds: welcomeCooldownSeconds 0 gives 2000 ms, and 5 gives
        // 5000 ms.
        long cooldownMs = Math.max(2, profile.welcomeCooldownSeconds) * 1000L;
        // With a 5000 ms cooldown and the last welcome 3000 ms ago, wait is 2000, and the drain is
        // posted again for then; before any welcome lastWelcomeAt is 0, so nothing waits.
        long wait = cooldownMs - (System.currentTimeMillis() - lastWelcomeAt);
        if (wait > 0) {
            main.removeCallbacks(welcomeDrainTask);
            main.postDelayed(welcomeDrainTask, wait);
            return;
        }
        ViewerArrival viewer = welcomePending.poll();
        if (viewer == null) return;
        // A missing or empty template falls back to the built-in one; a profile template is
        // trimmed.
        String template = TextUtils.isEmpty(profile.welcomeTemplate)
                ? "欢迎{name}来到直播间，很高兴见到你。"
                : profile.welcomeTemplate.trim();
        // The doubled-brace form must be replaced first: with "Hi {{name}}", replacing {name}
        // first would leave "Hi {Amy}".
        template = template.replace("{{name}}", viewer.name)
                .replace("${name}", viewer.name)
                .replace("{name}", viewer.name);
        // A template of only spaces trims to empty, so the viewer is dropped without a welcome and
        // lastWelcomeAt stays unchanged.
        if (!TextUtils.isEmpty(template)) {
            lastWelcomeAt = System.currentTimeMillis();
            engine.enqueue(new SmartLiveUtterance(SmartLiveUtterance.Kind.WELCOME, template, null, viewer.uid));
        }
        // If more viewers are waiting, the next drain runs one full cooldown later.
        if (!welcomePending.isEmpty()) {
            main.postDelayed(welcomeDrainTask, cooldownMs);
        }
    }

    private static String safeName(String name) {
        String value = name == null ? "" : name.trim();
        return value.isEmpty() ? "新朋友" : value;
    }

    /**
     * Holds the dedup key, which is the uid or its name: form and is passed as the utterance's
     * fourth argument.
     */
    private static final class ViewerArrival {
        final String uid;
        final String name;

        ViewerArrival(String uid, String name) {
            this.uid = uid;
            this.name = name;
        }
    }
}
