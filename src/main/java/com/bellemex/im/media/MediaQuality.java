/*
 * Immutable snapshot of one stream's graded level together with the raw metrics it was graded
 * from. withLevel returns a copy that differs only in level. equals and hashCode cover every
 * field, including atMs and limitationReason, so two snapshots taken at different times never
 * count as equal even when their numbers match.
 */
package com.bellemex.im.media;

import java.util.Objects;

/** Quality of one stream as graded by {@link StreamQualityPolicy}; -1 marks an unknown metric. */
public final class MediaQuality {

    /** Ordinals rise as quality gets worse (StreamQualityPolicy.worst relies on it). */
    public enum Level {
        /**
         * UNKNOWN has the lowest ordinal, so an ordinal comparison never ranks it worse than a
         * graded level.
         */
        UNKNOWN, GOOD, FAIR, POOR, BAD;

        /**
         * True only for POOR and BAD; UNKNOWN, GOOD and FAIR give false.
         */
        public boolean isPoorOrWorse() {
            return this == POOR || this == BAD;
        }
    }

    /**
     * Shared sentinel: level UNKNOWN, all seven int metrics -1, no limitation reason, and atMs 0.
     */
    public static final MediaQuality UNKNOWN =
            new MediaQuality(Level.UNKNOWN, -1, -1, -1, -1, -1, -1, -1, null, 0L);

    public final Level level;
    public final int rttMs;
    /**
     * Loss in thousandths: 25 means 2.5 percent of packets lost.
     */
    public final int lossPermille;
    public final int bitrateKbps;
    public final int framesPerSecond;
    public final int availableBitrateKbps;
    public final int jitterMs;
    public final int freezeCount;
    public final String limitationReason;
    /**
     * Sample time in milliseconds; it takes part in equality, so a re-graded copy with a new time
     * differs.
     */
    public final long atMs;

    public MediaQuality(Level level, int rttMs, int lossPermille, int bitrateKbps, int framesPerSecond,
                        int availableBitrateKbps, int jitterMs, int freezeCount,
                        String limitationReason, long atMs) {
        this.level = level;
        this.rttMs = rttMs;
        this.lossPermille = lossPermille;
        this.bitrateKbps = bitrateKbps;
        this.framesPerSecond = framesPerSecond;
        this.availableBitrateKbps = availableBitrateKbps;
        this.jitterMs = jitterMs;
        this.freezeCount = freezeCount;
        this.limitationReason = limitationReason;
        this.atMs = atMs;
    }

    /**
     * Returns the same instance when the level is unchanged, so no object is allocated. Otherwise
     * every metric is copied unchanged.
     */
    public MediaQuality withLevel(Level level) {
        return level == this.level ? this : new MediaQuality(level, rttMs, lossPermille, bitrateKbps,
                framesPerSecond, availableBitrateKbps, jitterMs, freezeCount, limitationReason, atMs);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MediaQuality)) return false;
        MediaQuality q = (MediaQuality) o;
        return level == q.level && rttMs == q.rttMs && lossPermille == q.lossPermille
                && bitrateKbps == q.bitrateKbps && framesPerSecond == q.framesPerSecond
                && availableBitrateKbps == q.availableBitrateKbps && jitterMs == q.jitterMs
                && freezeCount == q.freezeCount && atMs == q.atMs
                && Objects.equals(limitationReason, q.limitationReason);
    }

    @Override
    public int hashCode() {
        return Objects.hash(level, rttMs, lossPermille, bitrateKbps, framesPerSecond,
                availableBitrateKbps, jitterMs, freezeCount, limitationReason, atMs);
    }
}
