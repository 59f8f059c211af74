/*
 * An ExoPlayer audio sink that passes all audio to a DefaultAudioSink for normal playback while
 * copying each consumed 16-bit PCM buffer, averaged down to mono, into a ring of about two
 * seconds. mix, called by the sending side, reads that ring at the player position extrapolated
 * with wall-clock time, resamples by linear interpolation to the requested rate and adds the
 * result to the microphone samples with clipping. flush, reset, release and a format change clear
 * the ring and bump a generation counter so the reader re-syncs. Shared state is guarded by
 * synchronized(this). When no microphone data arrives, mix paces itself by waiting one buffer
 * duration.
 */
package com.bellemex.im.media;

import android.content.Context;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.ForwardingAudioSink;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.locks.LockSupport;

/**
 * ExoPlayer 原始 PCM 出口旁路供给本地 WebRTC 通话。
 *
 * 这里用环形缓冲缓存文件音频（下混为单声道），由发送端线程通过 mix 取数据混入麦克风采样。
 */
final class LoopingVideoAudioSink extends ForwardingAudioSink {
    /**
     * Ring of mono samples; sample n (counted since the last clear) lives at n % length.
     */
    private short[] pcm = new short[0];
    /**
     * Total samples written since the last clear, also the exclusive end of the readable range.
     */
    private long written;
    private int rate;
    private int channels;
    private int generation;
    /**
     * Presentation time of the first sample after a clear; ring index 0 corresponds to it.
     */
    private long firstPtsUs = Long.MIN_VALUE;
    /**
     * positionUs and positionNs are a pair: the sink position and the nanoTime at which it was
     * read, used by mix to extrapolate.
     */
    private long positionUs = Long.MIN_VALUE;
    private long positionNs;
    private boolean playing;
    private long nextCallbackNs;
    private boolean reportedDecodedAudio;
    private boolean reportedOutgoingAudio;
    private volatile boolean microphoneEnabled;
    private int readerGeneration = -1;
    private int readerRate;
    /**
     * Fractional read position in source-rate frames, carried between mix calls so consecutive
     * blocks stay continuous.
     */
    private double readFrame;

    LoopingVideoAudioSink(Context context, boolean microphoneEnabled) {
        super(new DefaultAudioSink.Builder(context).setEnableFloatOutput(false).build());
        this.microphoneEnabled = microphoneEnabled;
    }

    void setMicrophoneEnabled(boolean enabled) {
        this.microphoneEnabled = enabled;
    }

    @Override public boolean supportsFormat(Format format) {
        return getFormatSupport(format) != SINK_FORMAT_UNSUPPORTED;
    }

    /**
     * Only raw 16-bit PCM is accepted, so handleBuffer can always read the data as shorts.
     */
    @Override public int getFormatSupport(Format format) {
        return MimeTypes.AUDIO_RAW.equals(format.sampleMimeType)
                && format.pcmEncoding == C.ENCODING_PCM_16BIT
                ? super.getFormatSupport(format) : SINK_FORMAT_UNSUPPORTED;
    }

    @Override public void configure(Format inputFormat, int specifiedBufferSize, int[] outputChannels)
            throws AudioSink.ConfigurationException {
        super.configure(inputFormat, specifiedBufferSize, outputChannels);
        synchronized (this) {
            // The ring is rebuilt only on a rate or channel change; 48000 Hz gives 96000 shorts,
            // two seconds of mono.
            if (rate != inputFormat.sampleRate || channels != inputFormat.channelCount) {
                clearPcm();
                rate = inputFormat.sampleRate;
                channels = inputFormat.channelCount;
                pcm = new short[Math.max(1, rate * 2)];
            }
        }
    }

    @Override public boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs,
            int encodedAccessUnitCount) throws AudioSink.InitializationException, AudioSink.WriteException {
        int offset = buffer.position();
        // Taken before super consumes the buffer; afterwards its window is narrowed to exactly the
        // bytes super advanced past, so unconsumed bytes presented again later are not recorded
        // twice.
        ByteBuffer copy = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        boolean consumed = super.handleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount);
        ((Buffer) copy).limit(buffer.position());
        ((Buffer) copy).position(offset);
        synchronized (this) {
            if (rate > 0 && channels > 0 && copy.remaining() >= channels * 2) {
                if (firstPtsUs == Long.MIN_VALUE) firstPtsUs = presentationTimeUs;
                // A trailing partial frame is ignored.
                while (copy.remaining() >= channels * 2) {
                    long sum = 0;
                    for (int channel = 0; channel < channels; channel++) sum += copy.getShort();
                    // Channel average, e.g. stereo 1000 and -200 gives 400.
                    short sample = (short) (sum / channels);
                    // Once the ring is full this overwrites the oldest sample.
                    pcm[(int) (written++ % pcm.length)] = sample;
                    if (!reportedDecodedAudio && Math.abs(sample) > 32) {
                        reportedDecodedAudio = true;
                        Log.i("LoopVideoAudio", "文件原声 PCM 已解码 rate=" + rate + " channels=" + channels);
                    }
                }
            }
        }
        // Refreshes the position pair after every write so mix extrapolates from recent data.
        snapshotPosition(false);
        return consumed;
    }

    @Override public long getCurrentPositionUs(boolean sourceEnded) {
        return snapshotPosition(sourceEnded);
    }

    private long snapshotPosition(boolean sourceEnded) {
        long value = super.getCurrentPositionUs(sourceEnded);
        synchronized (this) {
            positionUs = value;
            positionNs = System.nanoTime();
        }
        return value;
    }

    @Override public void play() {
        super.play();
        synchronized (this) {
            playing = true;
            // Resetting the timestamp keeps time spent paused out of the extrapolated position.
            positionNs = System.nanoTime();
        }
    }

    @Override public void pause() {
        // Captures the position before pausing so mix reads from where playback stopped.
        snapshotPosition(false);
        super.pause();
        synchronized (this) {
            playing = false;
        }
    }

    @Override public void flush() {
        super.flush();
        synchronized (this) {
            clearPcm();
        }
    }

    @Override public void reset() {
        super.reset();
        synchronized (this) {
            clearPcm();
            playing = false;
        }
    }

    @Override public void release() {
        super.release();
        synchronized (this) {
            clearPcm();
            playing = false;
        }
    }

    /**
     * The array is not zeroed; setting written to 0 makes old samples unreachable because reads
     * require an index below written.
     */
    private void clearPcm() {
        written = 0;
        positionUs = Long.MIN_VALUE;
        firstPtsUs = Long.MIN_VALUE;
        generation++;
    }

    long mix(ByteBuffer out, int sampleWidth, int mixChannels, int sampleRate,
                    int microphoneLength, long captureTimeNs) {
        // Any other format leaves the buffer untouched and returns the given timestamp.
        if (sampleRate <= 0 || mixChannels <= 0 || sampleWidth != 2) return captureTimeNs;
        // 麦克风开启且有采样时跟随麦克风节拍；否则按帧时长自行定时等待。
        boolean outgoing = microphoneEnabled && microphoneLength > 0;
        // Sized from capacity, not limit; 960 bytes of 48000 Hz mono gives 480 frames.
        int frames = out.capacity() / (mixChannels * 2);
        if (!outgoing) {
            long now = System.nanoTime();
            // Example: 480 frames at 48000 Hz gives 10,000,000 ns, a 10 ms period.
            long interval = frames * 1_000_000_000L / sampleRate;
            // The deadline restarts from now when it has fallen more than one period behind or
            // lies more than two periods ahead.
            if (nextCallbackNs < now - interval || nextCallbackNs > now + interval * 2) nextCallbackNs = now;
            while (true) {
                long waitNs = nextCallbackNs - System.nanoTime();
                // An interrupt ends the wait early instead of blocking the thread.
                if (waitNs <= 0 || Thread.currentThread().isInterrupted()) break;
                LockSupport.parkNanos(waitNs);
            }
            nextCallbackNs += interval;
        } else {
            // Zero forces a resync to now when microphone data stops.
            nextCallbackNs = 0;
        }
        // A duplicate cleared to full capacity allows absolute indexing without moving the
        // caller's position or limit.
        ByteBuffer buffer = out.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buffer).clear();
        synchronized (this) {
            boolean playable = playing && rate > 0 && firstPtsUs != Long.MIN_VALUE
                    && positionUs != Long.MIN_VALUE;
            // Source frame index for now. Example: rate 44100, snapshot 2 s after the first sample
            // gives 88200, plus 5 ms since the snapshot adds 220.5, giving 88420.5.
            double endPosition = playable
                    ? (positionUs - firstPtsUs) * rate / 1_000_000.0
                            + (System.nanoTime() - positionNs) * rate / 1_000_000_000.0
                    : 0;
            // Source frames per output frame, e.g. 44100/48000 = 0.91875.
            double step = (double) rate / sampleRate;
            // Starts the block so that it ends at the current playback position.
            double localStart = playable ? endPosition - frames * step : 0;
            // 缓冲被清空、采样率变化或读位偏差超过 0.1 秒时重置读位；小偏差则保持连续读取。
            if (readerGeneration != generation || readerRate != sampleRate
                    || Math.abs(readFrame - localStart) > rate / 10.0) {
                readFrame = localStart;
                readerGeneration = generation;
                readerRate = sampleRate;
            }
            // Indexes below this have already been overwritten in the ring.
            long earliest = Math.max(0, written - pcm.length);
            for (int frame = 0; frame < frames; frame++) {
                long base = (long) Math.floor(readFrame);
                int file = 0;
                // Positions outside the written window, or any frame while not playing, contribute
                // silence.
                if (playable && base >= earliest && base >= 0 && base < written) {
                    int index = (int) (base % pcm.length);
                    short first = pcm[index];
                    // At the newest sample the value is held, because the next one is not yet
                    // written.
                    short second = base + 1 < written ? pcm[(int) ((base + 1) % pcm.length)] : first;
                    // Example: first 100, second 200, fraction 0.25 gives 125.
                    file = (int) Math.round(first + (second - first) * (readFrame - base));
                }
                if (playable) readFrame += step;
                if (!reportedOutgoingAudio && Math.abs(file) > 32) {
                    reportedOutgoingAudio = true;
                    Log.i("LoopVideoAudio", "文件原声 PCM 已送入 WebRTC rate=" + sampleRate);
                }
                for (int channel = 0; channel < mixChannels; channel++) {
                    int index = (frame * mixChannels + channel) * 2;
                    // Without microphone data the output is the file audio alone, replacing
                    // whatever the buffer held.
                    short mic = outgoing ? buffer.getShort(index) : (short) 0;
                    // Saturates instead of wrapping, e.g. 30000 + 5000 gives 32767.
                    buffer.putShort(index, (short) Math.max(Short.MIN_VALUE,
                            Math.min(Short.MAX_VALUE, mic + file)));
                }
            }
        }
        // 没有麦克风采样或未给时间戳时返回当前时间。
        return outgoing && captureTimeNs != 0 ? captureTimeNs : System.nanoTime();
    }
}
