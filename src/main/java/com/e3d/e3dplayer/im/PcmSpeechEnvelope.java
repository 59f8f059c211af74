/*
 * Turns 16-bit PCM frames into a smoothed speech level from 0 to 1 that another thread can read.
 * accept measures each frame's RMS, scales it against a slowly decaying peak and eases the level
 * toward that target. sample returns the level, held briefly and then faded by elapsed time, and
 * reset restores the starting state. All three methods are synchronized, so feeding and reading
 * may run on different threads.
 */
package com.e3d.e3dplayer.im;

final class PcmSpeechEnvelope {
    private static final double FLOOR = 0.0018;
    private static final double PEAK_DECAY_SECONDS = 4.0;
    private static final long HOLD_NANOS = 160_000_000L;
    private static final long SILENCE_HOLD_NANOS = 60_000_000L;

    private double peak = 0.08;
    private double silentSeconds;
    private long updatedNanos;
    private float level;

    synchronized void accept(byte[] bytes, int offset, int length, int sampleRate,
                             int channelCount, long frameNanos) {
        if (bytes == null || offset < 0 || length < 0 || offset > bytes.length - length
                || sampleRate <= 0 || channelCount < 1)
            throw new IllegalArgumentException("Invalid PCM frame");
        // This counts single-channel samples; an odd trailing byte is ignored.
        int sampleCount = length / 2;
        if (sampleCount == 0) return;
        double squareSum = 0;
        // little-endian 16-bit samples
        for (int i = offset; i + 1 < offset + length; i += 2) {
            // The low byte is masked and the high byte is shifted, and the short cast restores the
            // sign.
            int value = (short) (bytes[i] & 0xff | bytes[i + 1] << 8);
            double normalized = value / 32768.0;
            squareSum += normalized * normalized;
        }
        // Interleaved samples divided by rate × channels gives the duration: 1920 samples at 48000
        // Hz stereo is 0.02 s.
        double frameSeconds = sampleCount / (double) (sampleRate * channelCount);
        double rms = Math.sqrt(squareSum / sampleCount);
        // The peak decays with a 4 s time constant but never drops below the current frame's RMS.
        peak = Math.max(rms, peak * Math.exp(-frameSeconds / PEAK_DECAY_SECONDS));
        // The level maps RMS between FLOOR and 75% of the peak, with a range of at least 0.025: a
        // peak of 0.08 gives a range of 0.0582, so an RMS of 0.03 gives 0.4845^0.55 ≈ 0.67.
        double range = Math.max(0.025, peak * 0.75 - FLOOR);
        double target = Math.pow(Math.max(0, Math.min(1, (rms - FLOOR) / range)), 0.55);
        silentSeconds = rms <= FLOOR ? silentSeconds + frameSeconds : 0;
        if (silentSeconds >= 0.10) target = 0;
        // faster attack than release
        double duration = target > level ? 0.025 : 0.045;
        // This is exponential smoothing by frame length: a rising 20 ms frame closes 1 − e^-0.8 ≈
        // 55% of the gap.
        level += (float) ((target - level) * (1 - Math.exp(-frameSeconds / duration)));
        if (silentSeconds >= 0.10 || level < 0.015F) level = 0;
        updatedNanos = frameNanos;
    }

    synchronized float sample(long nowNanos) {
        // Returns 0 before any frame, after reset, or when the clock reads earlier than the last
        // update.
        if (updatedNanos == 0 || nowNanos < updatedNanos) return 0;
        long elapsed = nowNanos - updatedNanos;
        if (elapsed >= HOLD_NANOS) return 0;
        if (elapsed <= SILENCE_HOLD_NANOS) return level;
        // After a 60 ms hold the level fades with a 30 ms time constant until it is cut to 0 at
        // 160 ms.
        return level * (float) Math.exp(-(elapsed - SILENCE_HOLD_NANOS) / 30_000_000.0);
    }

    synchronized void reset() {
        level = 0;
        peak = 0.08;
        silentSeconds = 0;
        updatedNanos = 0;
    }
}
