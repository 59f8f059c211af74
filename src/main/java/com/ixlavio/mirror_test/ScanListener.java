/*
 * Receives the tracker's level changes, position moves and loss of target.
 */
package com.ixlavio.mirror_test;

public interface ScanListener {
  void onAdvance(float data);
  void onMove(float data);
  void onReset();
  void onLost();
}
