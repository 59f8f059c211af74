package com.bellemex.im.smartlive;

import android.os.Looper;

import java.io.Closeable;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.ResponseBody;

/**
 * Closeable RAW PCM stream. It owns the response body and therefore must be released even
 * when playback is interrupted before the server finishes sending audio.
 */
public final class SmartLivePcmStream implements Closeable {
    /**
     * One shared daemon thread handles closes requested on the main thread. The daemon flag keeps
     * it from holding the process open, and a single thread runs those closes in order.
     */
    private static final Executor CLOSER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "egg-pcm-stream-close");
        thread.setDaemon(true);
        return thread;
    });

    private final ResponseBody body;
    private final AtomicBoolean closed = new AtomicBoolean();
    private final String format;
    private final int sampleRate;
    private final int channels;

    public SmartLivePcmStream(ResponseBody body, String format, int sampleRate, int channels) {
        this.body = body;
        this.format = format;
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    public InputStream inputStream() {
        return body.byteStream();
    }

    public String format() {
        return format;
    }

    public int sampleRate() {
        return sampleRate;
    }

    public int channels() {
        return channels;
    }

    @Override
    public void close() {
        // compareAndSet makes close run once. Repeat or concurrent calls from any thread return at
        // once.
        if (!closed.compareAndSet(false, true)) return;
        // Closing may touch the network, so keep it off the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) CLOSER.execute(this::closeBody);
        else closeBody();
    }

    private void closeBody() {
        try {
            body.close();
        } catch (RuntimeException ignored) {
            // Failures while closing are ignored.
        }
    }
}
