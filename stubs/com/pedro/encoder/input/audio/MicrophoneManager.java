// Stand-in for RootEncoder's MicrophoneManager (com.pedro.encoder.input.audio), which no registry
// serves: captures PCM with AudioRecord on a worker thread and hands each buffer on as a Frame.
package com.pedro.encoder.input.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.SystemClock;

import com.pedro.encoder.Frame;

public class MicrophoneManager {
    private final GetMicrophoneData getMicrophoneData;
    private AudioRecord audioRecord;
    private int bufferSize;
    private volatile boolean running;
    private Thread worker;

    public MicrophoneManager(GetMicrophoneData getMicrophoneData) {
        this.getMicrophoneData = getMicrophoneData;
    }

    /**
     * The echoCanceler and noiseSuppressor arguments are ignored in this stub, unlike RootEncoder,
     * which turns on the matching audio effects for the recording session when they are true.
     */
    public boolean createMicrophone(int audioSource, int sampleRate, boolean isStereo,
                                    boolean echoCanceler, boolean noiseSuppressor) {
        int channel = isStereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        try {
            bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, channel,
                    AudioFormat.ENCODING_PCM_16BIT), 2048);
            audioRecord = new AudioRecord(audioSource, sampleRate, channel,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            return audioRecord.getState() == AudioRecord.STATE_INITIALIZED;
        } catch (RuntimeException e) {
            audioRecord = null;
            return false;
        }
    }

    public void start() {
        if (audioRecord == null || running) return;
        running = true;
        audioRecord.startRecording();
        worker = new Thread(() -> {
            byte[] buffer = new byte[bufferSize];
            while (running) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read <= 0) break;
                getMicrophoneData.inputPCMData(new Frame(buffer.clone(), 0, read,
                        SystemClock.elapsedRealtimeNanos() / 1000));
            }
        }, "MicrophoneManager");
        worker.start();
    }

    public boolean isRunning() {
        return running;
    }

    public void stop() {
        running = false;
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (IllegalStateException ignored) {
            }
        }
    }

    public void release() {
        stop();
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }
}
