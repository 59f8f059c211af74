/*
 * Acts as the encoder's audio source for PCM pushed by a producer rather than captured from a
 * microphone. offer copies chunks into a bounded queue and finish enqueues an end marker. A worker
 * started by start() regroups the audio into 20 ms frames and paces them in real time. It hands
 * each frame to the encoder callback and optionally plays it on an AudioTrack, updating the level
 * read by openness() and the position read by positionMs(). The terminal flag lets completion fire
 * at most once: onComplete after the last frame's time has passed, or onError through fail. stop
 * and release end the stream without calling either.
 */
package com.e3d.e3dplayer.im;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.pedro.encoder.Frame;
import com.pedro.encoder.input.audio.GetMicrophoneData;
import com.pedro.encoder.input.sources.audio.AudioSource;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

final class StreamingPcmAudioSource extends AudioSource {
    interface Completion {
        void onComplete();

        void onError(Throwable error);
    }

    /**
     * The end marker is matched by identity, and offer rejects empty input, so no real chunk can
     * be mistaken for it.
     */
    private static final byte[] END = new byte[0];
    /**
     * The capacity of 8 chunks limits how far the producer can run ahead, because offer waits
     * while the queue is full.
     */
    private final BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(8);
    /**
     * Set once by fail, completion or stop; after that, offer and finish give up.
     */
    private final AtomicBoolean terminal = new AtomicBoolean();
    private final PcmSpeechEnvelope envelope = new PcmSpeechEnvelope();
    private final boolean monitor;
    private final Completion completion;
    private Thread worker;
    private AudioTrack audioTrack;
    private volatile boolean running;
    private volatile boolean released;
    private volatile long playedBytes;

    StreamingPcmAudioSource(boolean monitor, Completion completion) {
        this.monitor = monitor;
        this.completion = completion;
    }

    /**
     * Returns false when released, terminal, or given no bytes; it waits in 1 s slices so a stop
     * or failure during a full-queue wait ends the loop.
     */
    boolean offer(byte[] bytes, int offset, int length) throws InterruptedException {
        if (released || terminal.get() || length <= 0) return false;
        // The chunk is copied, so the caller may reuse its buffer immediately.
        byte[] copy = Arrays.copyOfRange(bytes, offset, offset + length);
        while (!released && !terminal.get()) {
            if (queue.offer(copy, 1, TimeUnit.SECONDS)) return true;
        }
        return false;
    }

    void finish() {
        if (released || terminal.get()) return;
        while (!released && !terminal.get()) {
            try {
                if (queue.offer(END, 1, TimeUnit.SECONDS)) {
                    return;
                }
            } catch (InterruptedException e) {
                // An interrupt while enqueuing the end marker is reported as a failure so the
                // completion still hears about it.
                Thread.currentThread().interrupt();
                fail(e);
                return;
            }
        }
    }

    void fail(Throwable error) {
        // The compare-and-set lets only the first failure through, and none after completion or
        // stop.
        if (!terminal.compareAndSet(false, true)) return;
        running = false;
        // Queued audio is dropped, and the interrupt wakes the worker from take() or from pacing.
        queue.clear();
        Thread worker = this.worker;
        if (worker != null) worker.interrupt();
        completion.onError(error);
    }

    long positionMs() {
        // With 48000 Hz stereo this is 192000 bytes/s, so 384000 played bytes give 2000 ms; the
        // max(1) avoids dividing by zero.
        int bytesPerSecond = Math.max(1, getSampleRate()) * (isStereo() ? 2 : 1) * 2;
        return playedBytes * 1_000L / bytesPerSecond;
    }

    float openness() {
        return envelope.sample(System.nanoTime());
    }

    @Override
    protected boolean create(int sampleRate, boolean stereo, boolean echoCancel, boolean noiseSuppressor) {
        // No device has to be opened, so only a positive sample rate is required.
        return sampleRate > 0;
    }

    @Override
    public void start(GetMicrophoneData callback) {
        // This allows only one worker; a released source cannot be started again.
        if (running || released) return;
        running = true;
        worker = new Thread(() -> pump(callback), "egg-pcm-audio");
        worker.start();
    }

    private void pump(GetMicrophoneData callback) {
        Deque<byte[]> ready = new ArrayDeque<>();
        boolean ended = false;
        try {
            int channelCount = isStereo() ? 2 : 1;
            long bytesPerSecond = (long) getSampleRate() * channelCount * 2L;
            PcmFrameAssembler assembler = new PcmFrameAssembler(getSampleRate(), channelCount);
            long prefetched = 0;
            // buffer up to two seconds of audio before playback starts
            long maxPrefetch = bytesPerSecond * 2;
            // The prefetch can overshoot by one chunk, and it stops early when the end marker
            // arrives first.
            while (running && !released && prefetched < maxPrefetch) {
                byte[] bytes = queue.take();
                if (bytes == END) {
                    assembler.finish(ready::add);
                    ended = true;
                    break;
                }
                assembler.accept(bytes, 0, bytes.length, ready::add);
                prefetched += bytes.length;
            }
            if (!running || released) return;
            // The track is created only after prefetch, so playback starts with audio already
            // buffered; it stays null when monitoring is off or no valid buffer size exists.
            audioTrack = monitor ? createAudioTrack() : null;
            AudioTrack activeAudioTrack = audioTrack;
            if (activeAudioTrack != null) activeAudioTrack.play();
            // nextNanos is the time at which the next frame is due.
            long nextNanos = System.nanoTime();
            while (running && !released) {
                if (ready.isEmpty() && ended) {
                    // let the last frame's duration elapse before reporting completion
                    while (running && !released && nextNanos > System.nanoTime()) {
                        LockSupport.parkNanos(nextNanos - System.nanoTime());
                    }
                    if (!running || released) return;
                    running = false;
                    if (terminal.compareAndSet(false, true)) completion.onComplete();
                    return;
                }
                if (ready.isEmpty()) {
                    // This blocks until the producer sends more audio or an interrupt arrives.
                    byte[] chunk = queue.take();
                    if (chunk == END) {
                        assembler.finish(ready::add);
                        ended = true;
                        continue;
                    }
                    assembler.accept(chunk, 0, chunk.length, ready::add);
                    continue;
                }
                byte[] frame = ready.removeFirst();
                long now = System.nanoTime();
                // resynchronize the clock when more than 40 ms behind
                if (now - nextNanos > 40_000_000L) nextNanos = now;
                while (running && !released && nextNanos > System.nanoTime()) {
                    LockSupport.parkNanos(nextNanos - System.nanoTime());
                }
                if (!running || released) return;
                envelope.accept(frame, 0, frame.length, getSampleRate(), channelCount,
                        System.nanoTime());
                callback.inputPCMData(new Frame(frame, 0, frame.length,
                        SystemClock.elapsedRealtimeNanos() / 1_000));
                if (activeAudioTrack != null) activeAudioTrack.write(frame, 0, frame.length, AudioTrack.WRITE_BLOCKING);
                playedBytes += frame.length;
                // Each frame moves the schedule forward by its duration: 3840 bytes at 192000
                // bytes/s is 20 ms.
                nextNanos += frame.length * 1_000_000_000L / bytesPerSecond;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            fail(t);
        } finally {
            // Whatever ends the loop, the level goes back to 0 and the track is freed.
            envelope.reset();
            releaseAudioTrack();
        }
    }

    private AudioTrack createAudioTrack() {
        int channels = isStereo() ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int minimum = AudioTrack.getMinBufferSize(getSampleRate(), channels, AudioFormat.ENCODING_PCM_16BIT);
        if (minimum <= 0) return null;
        // The buffer is four times the reported minimum, in streaming mode, with a newly generated
        // audio session.
        return new AudioTrack(
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                new AudioFormat.Builder()
                        .setSampleRate(getSampleRate())
                        .setChannelMask(channels)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build(),
                minimum * 4,
                AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE);
    }

    @Override
    public void stop() {
        running = false;
        terminal.set(true);
        queue.clear();
        envelope.reset();
        Thread worker = this.worker;
        if (worker != null) {
            worker.interrupt();
        }
        releaseAudioTrack();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void release() {
        // The flag is set before stop, so start refuses to run again afterwards.
        released = true;
        stop();
    }

    private void releaseAudioTrack() {
        AudioTrack audioTrack = this.audioTrack;
        // The field is cleared before release so a second call, from stop or the worker's finally,
        // finds nothing to free.
        this.audioTrack = null;
        if (audioTrack == null) return;
        try {
            audioTrack.stop();
        } catch (Throwable ignored) {
        }
        try {
            audioTrack.release();
        } catch (Throwable ignored) {
        }
    }
}
