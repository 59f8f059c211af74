/*
 * Orders MatchCandidate objects by ascending position, so selectBestCandidate finds the longest
 * vertical run at the end.
 */
package com.ixlavio.mirror_test;

import java.util.Comparator;

public final class PositionComparator implements Comparator {

  final MirrorTracker owner;

  public PositionComparator(MirrorTracker owner) {
    this.owner = owner;
  }

  public int comparePosition(MatchCandidate p1, MatchCandidate p2) {
    int p11 = p1.position;
    int p22 = p2.position;
    // Widens both ints to float before comparing.
    return Float.compare(p11, p22);
  }

  @Override
  public int compare(Object o1, Object o2) {
    return comparePosition((MatchCandidate) o1, (MatchCandidate) o2);
  }
}
