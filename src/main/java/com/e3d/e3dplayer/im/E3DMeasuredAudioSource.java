/*
 * Feeds PCM from a file into the encoder and tracks a speech envelope whose current value
 * openness() reads. A file-scheme URI is read as a WAV through PcmWaveFile, and a worker thread
 * reads and paces it in real time in 20 ms chunks. Any other URI is handed to AudioFileSource,
 * with its frames passed through the envelope. In WAV mode, moveTo hands a seek to the worker
 * through an atomic value. An optional AudioTrack plays the same chunks locally while monitoring
 * is on. release sets a flag that keeps start from running again.
 */
package com.e3d.e3dplayer.im;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.pedro.encoder.Frame;
import com.pedro.encoder.input.audio.GetMicrophoneData;
import com.pedro.encoder.input.sources.audio.AudioFileSource;
import com.pedro.encoder.input.sources.audio.AudioSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

import kotlin.Unit;

final class E3DMeasuredAudioSource extends AudioSource {
    private final PcmSpeechEnvelope envelope = new PcmSpeechEnvelope();
    private final AudioFileSource source;
    private final PcmWaveFile wave;
    private final boolean loop;
    /**
     * Pending seek as a byte offset into the PCM data. -1 means none; the worker takes it with
     * getAndSet.
     */
    private final AtomicLong seek = new AtomicLong(-1);
    /**
     * Guards track, so closeTrack can't release it during a write.
     */
    private final Object monitorLock = new Object();
    private Thread worker;
    private AudioTrack track;
    private volatile boolean running;
    private volatile boolean released;
    private volatile boolean monitor;
    /**
     * Bytes of PCM delivered since the start of the data. Written only by the worker, and read by
     * getTime.
     */
    private volatile long playedBytes;

    E3DMeasuredAudioSource(Context context, Uri uri, boolean loop) {
        this.loop = loop;
        try {
            wave = "file".equals(uri.getScheme())
                    ? PcmWaveFile.inspect(new File(uri.getPath())) : null;
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read speech WAV", e);
        }
        // Exactly one of wave and source is non-null, and every method branches on wave == null.
        source = wave == null ? new AudioFileSource(context, uri, loop, format -> Unit.INSTANCE) : null;
    }

    @Override
    protected boolean create(int sampleRate, boolean stereo, boolean echoCanceler,
                             boolean noiseSuppressor) {
        // A WAV is not resampled, so create succeeds only if its rate equals the request and it is
        // stereo exactly when stereo is asked for.
        return wave != null
                ? wave.rate == sampleRate && wave.channels == 2 == stereo
                : source.init(sampleRate, stereo, echoCanceler, noiseSuppressor);
    }

    @Override
    public void start(GetMicrophoneData callback) {
        // Each start clears the envelope so openness doesn't carry over from before.
        envelope.reset();
        if (wave != null) {
            // Only one worker at a time, and none after release.
            if (running || released) {
                return;
            }
            running = true;
            worker = new Thread(() -> pump(callback), "egg-wav-audio");
            worker.start();
            return;
        }
        source.start(frame -> {
            // Non-WAV frames use the configured rate and channel count, and are measured before
            // the encoder receives them.
            envelope.accept(frame.getBuffer(), frame.getOffset(), frame.getSize(),
                    getSampleRate(), isStereo() ? 2 : 1, System.nanoTime());
            callback.inputPCMData(frame);
        });
    }

    float openness() {
        return envelope.sample(System.nanoTime());
    }

    double getTime() {
        // Assumes 16-bit samples: bytes per second is rate × channels × 2. At 48000 Hz stereo that
        // is 192000, so 96000 played bytes give 0.5 s.
        return wave == null ? source.getTime()
                : playedBytes / (double) (wave.rate * wave.channels * 2);
    }

    double getDuration() {
        return wave == null ? source.getDuration()
                : wave.bytes / (double) (wave.rate * wave.channels * 2);
    }

    void moveTo(double seconds) {
        envelope.reset();
        if (wave == null) {
            source.moveTo(seconds);
        } else {
            if (!Double.isFinite(seconds)) {
                throw new IllegalArgumentException("Invalid speech position");
            }
            // Clamps to the range from 0 to the total frame count, and stays frame-aligned. For
            // example, 1.5 s at 16000 Hz mono gives 24000 frames, or 48000 bytes. A position past
            // the end lands on the end, which the worker then treats as end of data.
            long frames = Math.min(wave.bytes / (wave.channels * 2),
                    Math.max(0, (long) (seconds * wave.rate)));
            seek.set(frames * wave.channels * 2L);
        }
    }

    void playAudioDevice() {
        if (wave == null) {
            source.playAudioDevice();
        } else {
            // Only sets the flag. writeMonitor opens the track lazily on the next chunk.
            monitor = true;
        }
    }

    void stopAudioDevice() {
        if (wave == null) {
            source.stopAudioDevice();
        } else {
            monitor = false;
            closeTrack();
        }
    }

    @Override public boolean isRunning() { return wave == null ? source.isRunning() : running; }

    @Override
    public void stop() {
        envelope.reset();
        if (wave == null) {
            source.stop();
            return;
        }
        running = false;
        Thread current = worker;
        if (current != null) {
            // The interrupt wakes the worker out of parkNanos, so it sees running == false at
            // once.
            current.interrupt();
        }
        closeTrack();
        // The wait is skipped when stop runs on the worker itself, and is capped at 500 ms.
        if (current != null && current != Thread.currentThread()) {
            try {
                current.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void release() {
        // Set before stop, so start can't launch another worker in between.
        released = true;
        stop();
        if (source != null) {
            source.release();
        }
    }

    private void pump(GetMicrophoneData callback) {
        long nextNs = System.nanoTime();
        long bytesPerSecond = wave.rate * wave.channels * 2L;
        try (RandomAccessFile input = new RandomAccessFile(wave.file, "r")) {
            input.seek(wave.offset);
            playedBytes = 0;
            while (running && !released) {
                // A pending seek moves the read position and restarts pacing from now.
                long target = seek.getAndSet(-1);
                if (target >= 0) {
                    playedBytes = target;
                    input.seek(wave.offset + playedBytes);
                    nextNs = System.nanoTime();
                }
                // At the end of the data it waits until the last chunk's time has passed, then
                // either ends or rewinds to the start.
                if (playedBytes == wave.bytes) {
                    waitUntil(nextNs);
                    if (!loop) {
                        break;
                    }
                    input.seek(wave.offset);
                    playedBytes = 0;
                }
                // Chunks hold rate/50 frames, which is 20 ms. At 48000 Hz stereo that is 960 × 4 =
                // 3840 bytes. The last chunk is shorter.
                int size = (int) Math.min(wave.bytes - playedBytes,
                        wave.rate / 50 * wave.channels * 2);
                byte[] bytes = new byte[size];
                input.readFully(bytes);
                // When more than 40 ms behind, the clock restarts from now instead of sending
                // chunks in a burst to catch up.
                if (System.nanoTime() - nextNs > 40_000_000L) {
                    nextNs = System.nanoTime();
                }
                waitUntil(nextNs);
                // Checked again after the wait, so nothing is sent once stop has been called.
                if (!running || released) {
                    break;
                }
                envelope.accept(bytes, 0, size, wave.rate, wave.channels, System.nanoTime());
                callback.inputPCMData(new Frame(bytes, 0, size,
                        SystemClock.elapsedRealtimeNanos() / 1000));
                writeMonitor(bytes);
                playedBytes += size;
                // Each chunk moves the schedule on by its own length: 3840 bytes at 192000 bytes/s
                // is 20 ms.
                nextNs += size * 1_000_000_000L / bytesPerSecond;
            }
        } catch (IOException | RuntimeException e) {
            // Errors are logged only if playback was still wanted. Failures caused by stopping or
            // release are not logged.
            if (running && !released) {
                Log.e("E3DSmartLive", "WAV playback failed", e);
            }
        } finally {
            // isRunning reports false whenever the worker has ended, whatever the reason.
            running = false;
            envelope.reset();
            closeTrack();
        }
    }

    private void waitUntil(long targetNs) {
        // Loops because parkNanos can return early. It exits at once if the source stops.
        while (running && !released && targetNs > System.nanoTime()) {
            LockSupport.parkNanos(targetNs - System.nanoTime());
        }
    }

    private void writeMonitor(byte[] data) {
        synchronized (monitorLock) {
            if (!monitor) {
                return;
            }
            if (track == null) {
                int channels = wave.channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO
                        : AudioFormat.CHANNEL_OUT_MONO;
                int min = AudioTrack.getMinBufferSize(wave.rate, channels,
                        AudioFormat.ENCODING_PCM_16BIT);
                // A non-positive result from getMinBufferSize means the format isn't supported, so
                // monitoring turns off instead of trying again on every chunk.
                if (min <= 0) {
                    monitor = false;
                    return;
                }
                track = new AudioTrack(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
                        new AudioFormat.Builder().setSampleRate(wave.rate)
                                .setChannelMask(channels)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(),
                        min * 4, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
                track.play();
            }
            track.write(data, 0, data.length, AudioTrack.WRITE_BLOCKING);
        }
    }

    private void closeTrack() {
        synchronized (monitorLock) {
            AudioTrack current = track;
            track = null;
            if (current != null) {
                try {
                    // An exception from stop is ignored, so release still runs.
                    current.stop();
                } catch (RuntimeException ignored) { }
                current.release();
            }
        }
    }
}
