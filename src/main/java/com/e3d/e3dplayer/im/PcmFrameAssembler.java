/*
 * Regroups 16-bit PCM bytes that arrive in chunks of any length into frames of exactly 20 ms,
 * handing each full frame to a consumer as its own array. finish flushes the last partial frame
 * once the stream ends. One pending buffer carries leftover bytes from call to call, so calls must
 * not overlap.
 */
package com.e3d.e3dplayer.im;

import java.util.Arrays;
import java.util.function.Consumer;

final class PcmFrameAssembler {
    private final byte[] pending;
    private final int sampleBytes;
    private int size;

    PcmFrameAssembler(int sampleRate, int channelCount) {
        if (sampleRate < 50 || channelCount < 1 || channelCount > 2)
            throw new IllegalArgumentException("Invalid PCM format");
        sampleBytes = channelCount * 2;
        // one frame holds 20 ms of 16-bit audio
        pending = new byte[(sampleRate / 50) * sampleBytes];
    }

    void accept(byte[] bytes, int offset, int length, Consumer<byte[]> output) {
        if (bytes == null || offset < 0 || length < 0 || offset > bytes.length - length)
            throw new IllegalArgumentException("Invalid PCM bytes");
        int end = offset + length;
        while (offset < end) {
            int chunk = Math.min(end - offset, pending.length - size);
            System.arraycopy(bytes, offset, pending, size, chunk);
            offset += chunk;
            size += chunk;
            if (size == pending.length) {
                // A copy is sent because pending is overwritten by the next frame.
                output.accept(Arrays.copyOf(pending, size));
                size = 0;
            }
        }
    }

    void finish(Consumer<byte[]> output) {
        // The leftover must hold whole samples for every channel, so with stereo 10 bytes is
        // rejected and 12 is sent.
        if (size % sampleBytes != 0)
            throw new IllegalArgumentException("PCM stream ends inside a sample");
        if (size > 0) output.accept(Arrays.copyOf(pending, size));
        size = 0;
    }
}
