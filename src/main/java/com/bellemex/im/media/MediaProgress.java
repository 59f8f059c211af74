package com.bellemex.im.media;

import com.bellemex.im.core.ImException;

import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

/**
 * State of one published or played stream, reported to its {@link MediaObserver}. All changes and
 * callbacks run on the dispatcher. FAILED and ENDED stick, FIRST_FRAME never falls back to
 * CONNECTED, and a state equal to the current one is not reported again. The *If variants check
 * their condition on the dispatcher, so a stream replaced meanwhile reports nothing.
 */
final class MediaProgress {

    private final Executor dispatcher;
    private final MediaObserver observer;
    private final StreamQualityPolicy.Meter meter = new StreamQualityPolicy.Meter();
    private MediaState state = new MediaState(MediaState.Phase.IDLE, null);

    MediaProgress(Executor dispatcher, MediaObserver observer) {
        this.dispatcher = dispatcher;
        this.observer = observer;
    }

    void update(MediaState.Phase phase) {
        updateIf(() -> true, phase);
    }

    void updateIf(BooleanSupplier condition, MediaState.Phase phase) {
        dispatchIf(condition, () -> new MediaState(phase, null, MediaState.Cause.UNKNOWN, state.quality));
    }

    void fail(String detail) {
        failIf(() -> true, detail);
    }

    void failIf(BooleanSupplier condition, String detail) {
        dispatchIf(condition, () -> new MediaState(MediaState.Phase.FAILED, new ImException(5, detail),
                MediaState.Cause.UNKNOWN, state.quality));
    }

    void reconnecting(MediaState.Cause cause) {
        reconnectingIf(() -> true, cause);
    }

    /** A lost transport grades the quality BAD at once. */
    void reconnectingIf(BooleanSupplier condition, MediaState.Cause cause) {
        dispatchIf(condition, () -> {
            MediaQuality lost = meter.onTransportLost();
            return new MediaState(MediaState.Phase.RECONNECTING, null, cause,
                    lost != null ? lost : state.quality);
        });
    }

    /** Feeds a stats sample; a graded quality worth publishing is reported with the current phase. */
    void sampleIf(BooleanSupplier condition, StreamQualityPolicy.Sample sample) {
        dispatchIf(condition, () -> {
            MediaQuality quality = meter.onSample(sample);
            return quality == null ? state : state.withQuality(quality);
        });
    }

    /** A new PeerConnection counts its statistics from zero again. */
    void newConnection() {
        dispatcher.execute(meter::onNewConnection);
    }

    private interface Next {
        MediaState get();
    }

    private void dispatchIf(BooleanSupplier condition, Next next) {
        dispatcher.execute(() -> {
            if (!condition.getAsBoolean()) return;
            MediaState previous = state;
            if (previous.phase == MediaState.Phase.FAILED || previous.phase == MediaState.Phase.ENDED) return;
            MediaState candidate = next.get();
            if (previous.phase == MediaState.Phase.FIRST_FRAME
                    && candidate.phase == MediaState.Phase.CONNECTED) return;
            if (candidate.sameAs(previous)) return;
            state = candidate;
            observer.onStateChanged(candidate);
        });
    }
}
