// Stand-in for RootEncoder's MicrophoneSource (com.pedro.encoder.input.sources.audio), which no
// registry serves: the microphone as a stream audio source (MicrophoneManager underneath), with
// the level of the last captured buffer.
package com.pedro.encoder.input.sources.audio;

import com.pedro.encoder.input.audio.GetMicrophoneData;
import com.pedro.encoder.input.audio.MicrophoneManager;

public class MicrophoneSource extends AudioSource {
    private final int audioSource;
    private MicrophoneManager microphone;
    private volatile float volume;

    public MicrophoneSource(int audioSource) {
        this.audioSource = audioSource;
    }

    @Override
    protected boolean create(int sampleRate, boolean isStereo, boolean echoCanceler,
                             boolean noiseSuppressor) {
        // Always reports success in this stub, unlike RootEncoder, whose MicrophoneSource opens
        // the microphone here to check the settings and reports whether that worked. Here the
        // microphone is first opened in start, and a failed open there only leaves isRunning
        // false.
        return true;
    }

    @Override
    public void start(GetMicrophoneData getMicrophoneData) {
        microphone = new MicrophoneManager(frame -> {
            long sum = 0;
            int samples = frame.getSize() / 2;
            byte[] b = frame.getBuffer();
            for (int i = 0; i < samples; i++) {
                int o = frame.getOffset() + i * 2;
                sum += Math.abs((short) ((b[o] & 0xff) | (b[o + 1] << 8)));
            }
            volume = samples == 0 ? 0f : sum / (float) samples / 32768f * 100f;
            getMicrophoneData.inputPCMData(frame);
        });
        if (microphone.createMicrophone(audioSource, getSampleRate(), isStereo(),
                getEchoCanceler(), getNoiseSuppressor())) {
            microphone.start();
        }
    }

    public float getMicrophoneVolume() {
        return volume;
    }

    @Override
    public void stop() {
        if (microphone != null) microphone.stop();
    }

    @Override
    public boolean isRunning() {
        return microphone != null && microphone.isRunning();
    }

    @Override
    public void release() {
        if (microphone != null) microphone.release();
        microphone = null;
    }
}
