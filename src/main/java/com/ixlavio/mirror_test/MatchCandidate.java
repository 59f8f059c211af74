/*
 * One recorded search stop: its vertical run length, the position held then, and its mismatch
 * cost.
 */
package com.ixlavio.mirror_test;

public final class MatchCandidate {

  public float level;
  public int position, cost;
  final MirrorTracker owner;

  private MatchCandidate(MirrorTracker owner) {
    this.owner = owner;
    cost = 0;
  }

  public MatchCandidate(MirrorTracker owner, PositionComparator comparator) {
    this(owner);
  }
}
