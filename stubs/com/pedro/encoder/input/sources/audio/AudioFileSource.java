// Stand-in for RootEncoder's AudioFileSource (com.pedro.encoder.input.sources.audio), which no
// registry serves. Decoding a media file's audio to PCM (MediaExtractor + MediaCodec) is an engine
// this host cannot run: create reports failure, so callers take their error path.
package com.pedro.encoder.input.sources.audio;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;

import com.pedro.encoder.input.audio.GetMicrophoneData;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class AudioFileSource extends AudioSource {
    private final Uri uri;
    private final boolean loopMode;
    private double time;
    private boolean running;

    public AudioFileSource(Context context, Uri uri, boolean loopMode,
                           Function1<MediaFormat, Unit> onFinish) {
        this.uri = uri;
        this.loopMode = loopMode;
    }

    @Override
    protected boolean create(int sampleRate, boolean isStereo, boolean echoCanceler,
                             boolean noiseSuppressor) {
        return false;
    }

    @Override
    public void start(GetMicrophoneData getMicrophoneData) {
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void release() {
        running = false;
    }

    public double getTime() {
        return time;
    }

    public double getDuration() {
        return 0;
    }

    public void moveTo(double seconds) {
        time = seconds;
    }

    public void playAudioDevice() {
    }

    public void stopAudioDevice() {
    }
}
