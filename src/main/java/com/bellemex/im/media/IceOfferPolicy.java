/*
 * Decides when to send an offer during ICE gathering: no later than FALLBACK_MS from now, sooner
 * once a first candidate has arrived.
 */
package com.bellemex.im.media;

public final class IceOfferPolicy {
    public static final long FALLBACK_MS = 500L;
    public static final long AFTER_FIRST_CANDIDATE_MS = 300L;

    private IceOfferPolicy() {}

    public static long delayAfterCandidateMs(String firstCandidate) {
        return isServerReflexive(firstCandidate) ? 0L : AFTER_FIRST_CANDIDATE_MS;
    }

    static boolean isServerReflexive(String candidate) {
        // Checks for the candidate-type token of an SDP candidate line; null counts as not server
        // reflexive.
        return candidate != null && candidate.contains(" typ srflx");
    }

    /**
     * A negative firstCandidateMs means none yet. Example: now 1000 with a host candidate at 1100
     * gives min(1500, 1400) = 1400, a srflx candidate gives 1100, and no candidate gives 1500.
     */
    public static long sendAtMs(long nowMs, long firstCandidateMs, String firstCandidate) {
        long deadline = nowMs + FALLBACK_MS;
        if (firstCandidateMs < 0L) return deadline;
        return Math.min(deadline, firstCandidateMs + delayAfterCandidateMs(firstCandidate));
    }
}
