// Stand-in for RootEncoder's AudioSource (com.pedro.encoder.input.sources.audio), which no
// registry serves: the base of a stream's PCM source; init records the format and lets the
// subclass create itself, start hands frames to the stream's listener.
package com.pedro.encoder.input.sources.audio;

import com.pedro.encoder.input.audio.GetMicrophoneData;

public abstract class AudioSource {
    private boolean created;
    private int sampleRate;
    private boolean stereo;
    private boolean echoCanceler;
    private boolean noiseSuppressor;

    public final boolean init(int sampleRate, boolean isStereo, boolean echoCanceler,
                              boolean noiseSuppressor) {
        this.sampleRate = sampleRate;
        this.stereo = isStereo;
        this.echoCanceler = echoCanceler;
        this.noiseSuppressor = noiseSuppressor;
        created = create(sampleRate, isStereo, echoCanceler, noiseSuppressor);
        return created;
    }

    protected abstract boolean create(int sampleRate, boolean isStereo, boolean echoCanceler,
                                      boolean noiseSuppressor);

    public abstract void start(GetMicrophoneData getMicrophoneData);

    public abstract void stop();

    public abstract boolean isRunning();

    public abstract void release();

    public boolean getCreated() {
        return created;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public boolean isStereo() {
        return stereo;
    }

    public boolean getEchoCanceler() {
        return echoCanceler;
    }

    public boolean getNoiseSuppressor() {
        return noiseSuppressor;
    }
}
