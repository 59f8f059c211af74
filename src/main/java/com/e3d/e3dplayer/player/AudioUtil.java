/*
 * Lazily creates one process-wide instance wrapping the system AudioManager and uses it to read
 * the music stream's maximum and current level and to set a clamped level.
 */
package com.e3d.e3dplayer.player;

import android.content.Context;
import android.media.AudioManager;

/**
 * Media (music stream) volume read and set by the players.
 */
public class AudioUtil {

    private static AudioUtil instance;
    private final AudioManager audioManager;

    private AudioUtil(Context context) {
        // Uses the application context, so the instance does not keep the first caller's activity;
        // later getInstance calls ignore their context argument.
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public static synchronized AudioUtil getInstance(Context context) {
        if (instance == null) {
            instance = new AudioUtil(context);
        }
        return instance;
    }

    public int getMediaMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public int getMediaVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void setMediaVolume(int volume) {
        // Clamps to 0..max, so 20 with a max of 15 becomes 15; flag 0 changes the level without
        // showing the system volume UI.
        volume = Math.max(0, Math.min(volume, getMediaMaxVolume()));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }
}
