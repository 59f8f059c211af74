/*
 * Answers viewer questions one at a time. offer filters comments and queues them, and drain starts
 * at most one SmartLiveManager.answer request while holding to a cooldown. Each reply is handed to
 * the engine as an ANSWER utterance and then to the listener. State is unsynchronized and delayed
 * drains run on a main-thread Handler, so offer and the callbacks must run on the main thread.
 * After release the queue stays inert.
 */
package com.bellemex.im.smartlive;

import android.os.Handler;
import android.os.Looper;

import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.rest.ApiDtos;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

/** Main-thread viewer question gate with idempotency and cooldown. */
public final class SmartLiveQuestionQueue {
    public interface Listener {
        default void onAnswering(ApiDtos.LiveCommentItem question) {
        }

        default void onAnswerReady(ApiDtos.LiveCommentItem question, SmartLiveAnswerResult result) {
        }

        default void onAnswerError(ApiDtos.LiveCommentItem question, ImException error) {
        }
    }

    /**
     * Once 50 questions are waiting, new ones are refused rather than pushing out older ones.
     */
    private static final int MAX_PENDING = 50;

    private final SmartLiveManager manager;
    private final String roomId;
    private final String selfUid;
    private final SmartLiveEngine engine;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable lets removeCallbacks cancel an earlier delayed drain before a new one is
     * posted, so at most one is scheduled.
     */
    private final Runnable drainTask = this::drain;
    private final ArrayDeque<ApiDtos.LiveCommentItem> pending = new ArrayDeque<>();
    /**
     * Every comment id ever accepted stays here until release, so an answered question cannot come
     * back in.
     */
    private final Set<String> seen = new HashSet<>();
    private SmartLiveProfile profile;
    private Listener listener;
    /**
     * True while an answer request is in flight; drain returns early so only one runs at a time.
     */
    private boolean busy;
    /**
     * Starts at zero, so the first question waits for no cooldown.
     */
    private long lastStartedAt;
    private boolean released;

    public SmartLiveQuestionQueue(SmartLiveManager manager, String roomId, String selfUid,
                                  SmartLiveProfile profile, SmartLiveEngine engine) {
        this.manager = manager;
        this.roomId = roomId;
        this.selfUid = selfUid;
        this.profile = profile;
        this.engine = engine;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void updateProfile(SmartLiveProfile profile) {
        this.profile = profile;
    }

    public boolean offer(ApiDtos.LiveCommentItem comment) {
        // profile and selfUid are dereferenced, so both must be non-null. The viewer's own
        // comments, repeats, comments without an id and non-questions are refused.
        if (released || comment == null || !profile.qaEnabled || !profile.autoAnswerQuestions
                || comment.commentId == null || comment.commentId.isEmpty()
                || selfUid.equals(comment.fromUid) || seen.contains(comment.commentId)
                || !SmartLiveQuestionPolicy.looksLikeQuestion(comment.text)) {
            return false;
        }
        // A refused comment is not marked seen, so it can be offered again once the queue has
        // room.
        if (pending.size() >= MAX_PENDING) return false;
        seen.add(comment.commentId);
        pending.offer(comment);
        drain();
        return true;
    }

    private void drain() {
        if (released || busy || pending.isEmpty()) return;
        // The cooldown is at least 2 seconds and counts from the previous start. With
        // answerCooldownSeconds 5 and the last start 1200 ms ago, waitMs is 5000 - 1200 = 3800, so
        // drain is posted again after 3800 ms.
        long waitMs = Math.max(2, profile.answerCooldownSeconds) * 1_000L
                - (System.currentTimeMillis() - lastStartedAt);
        if (waitMs > 0) {
            main.removeCallbacks(drainTask);
            main.postDelayed(drainTask, waitMs);
            return;
        }
        ApiDtos.LiveCommentItem question = pending.poll();
        if (question == null) return;
        long messageId;
        try {
            // The answer API needs a numeric message id. A comment whose id does not parse is
            // dropped, stays marked seen, reaches no listener, and the next question is tried.
            messageId = Long.parseLong(question.commentId);
        } catch (NumberFormatException error) {
            drain();
            return;
        }
        busy = true;
        // The timestamp is taken when the request starts, so the time the request takes counts
        // toward the next cooldown.
        lastStartedAt = System.currentTimeMillis();
        Listener current = listener;
        if (current != null) current.onAnswering(question);
        SmartLiveAnswerRequest request = new SmartLiveAnswerRequest(
                profile.id, messageId, question.text);
        manager.answer(roomId, request, new ImCallback<SmartLiveAnswerResult>() {
            @Override
            public void onSuccess(SmartLiveAnswerResult result) {
                // busy is cleared before the release check, so a late reply never leaves the queue
                // stuck busy.
                busy = false;
                if (released) return;
                // The answer is spoken only when an engine was supplied and the reply has text; a
                // null result also skips onAnswerReady.
                if (engine != null && result != null && result.answer != null) {
                    engine.enqueue(new SmartLiveUtterance(SmartLiveUtterance.Kind.ANSWER,
                            result.answer, question.commentId, question.fromUid));
                }
                Listener answerListener = listener;
                if (answerListener != null && result != null) {
                    answerListener.onAnswerReady(question, result);
                }
                drain();
            }

            @Override
            public void onError(ImException error) {
                busy = false;
                if (released) return;
                Listener errorListener = listener;
                if (errorListener != null) errorListener.onAnswerError(question, error);
                drain();
            }
        });
    }

    /**
     * There is no way back from release. A request already in flight still completes, but its
     * callbacks return early, and pending delayed drains are cancelled.
     */
    public void release() {
        released = true;
        main.removeCallbacksAndMessages(null);
        pending.clear();
        seen.clear();
        listener = null;
    }
}
