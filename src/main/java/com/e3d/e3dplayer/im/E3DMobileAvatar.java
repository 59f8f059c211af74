/*
 * Contract for a mobile avatar that also receives E3DRealtimeAvatarVideoSource.Listener callbacks.
 * It is driven by pause, camera rotation, a speech file with an audio clock, and microphone level,
 * and reports readiness, errors and voice activity through its nested listeners.
 */
package com.e3d.e3dplayer.im;

interface E3DMobileAvatar extends E3DRealtimeAvatarVideoSource.Listener {
    interface StateListener {
        void onReady();
        void onError(Throwable error);
    }
    interface VoiceListener {
        void onVoiceActivityChanged(boolean active);
    }
    interface AudioClock {
        long positionMs();
        boolean isRunning();
        float openness();
    }
    interface MicrophoneLevel {
        boolean isRunning();
        float level();
    }
    void setPaused(boolean paused);
    void clearVoice();
    void rotateCameraBy(float deltaDegrees);
    void setSpeech(String path, long positionMs, AudioClock clock);
    void setMicrophone(MicrophoneLevel level, VoiceListener listener);
    void release();
}
