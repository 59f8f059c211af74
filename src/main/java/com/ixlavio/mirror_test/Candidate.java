/*
 * Holds one sampled scan position with its counts and score; FrameTracker builds these and ranks
 * them in its select methods.
 */
package com.ixlavio.mirror_test;

public final class Candidate {
    public float position;
    public int greenCount;
    public int redCount;
    public float offset;
    public int score;
    public int hits;

    private Candidate(FrameTracker owner)
    {
        score = 0;
        hits = 0;
        this.owner = owner;
        position = 0.0F;
        offset = 0.0F;
        redCount = 0;
        greenCount = 0;
    }

    /**
     * Delegates to the private constructor, which zeroes every count; callers pass null for the
     * marker.
     */
    public Candidate(FrameTracker frametracker, ConstructorMarker constructormarker)
    {
        this(frametracker);
    }

    final FrameTracker owner;
}
