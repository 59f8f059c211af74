// Stand-in for RootEncoder's AudioDecoder (com.pedro.encoder.input.decoder), which no registry
// serves. Decoding a file's audio track to PCM is engine work this host cannot run; the stand-in
// keeps the track's format and position and where PCM would be handed on.
package com.pedro.encoder.input.decoder;

import com.pedro.encoder.input.audio.GetMicrophoneData;

public class AudioDecoder {
    private GetMicrophoneData getMicrophoneData;
    private int sampleRate = 44100;
    private boolean stereo = true;
    private double time;
    private boolean running;

    public AudioDecoder(GetMicrophoneData getMicrophoneData, AudioDecoderInterface decoderInterface) {
        this.getMicrophoneData = getMicrophoneData;
    }

    public void setGetMicrophoneData(GetMicrophoneData getMicrophoneData) {
        this.getMicrophoneData = getMicrophoneData;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public boolean isStereo() {
        return stereo;
    }

    public boolean isRunning() {
        return running;
    }

    public void moveTo(double seconds) {
        time = seconds;
    }

    public double getTime() {
        return time;
    }
}
