/*
 * Drives the rendered smart live host: callers create a preview view, prepare it with a profile
 * and listener, queue utterances, publish to a room's RTMP URL, pause or resume it, and release
 * it.
 */
package com.bellemex.im.smartlive;

import android.content.Context;
import android.view.View;

public interface SmartLiveEngine {
    interface Listener {
        default void onReady() {}
        default void onSpeaking(SmartLiveUtterance utterance) {}
        default void onIdle() {}
        default void onError(Throwable throwable) {}
        default void onPlaybackStateChanged(SmartLivePlaybackState state) {}
    }

    View createPreviewView(Context context);

    void prepare(SmartLiveProfile profile, Listener listener);

    void enqueue(SmartLiveUtterance utterance);

    /**
     * By default priority speech is simply appended, and clearPending, updateProfile and
     * playbackState do nothing or report idle.
     */
    default void enqueuePriority(SmartLiveUtterance utterance) { enqueue(utterance); }

    default void updateProfile(SmartLiveProfile profile) {}

    void startPublishing(String roomId, String rtmpUrl);

    void pause();

    void resume();

    default void clearPending() {}

    default SmartLivePlaybackState playbackState() { return SmartLivePlaybackState.idle(); }

    void release();
}
