/*
 * Receives FrameTracker's coordinate updates, box clears, resets and the capture signal.
 */
package com.ixlavio.mirror_test;

public interface TrackerListener
{
    void onScanX(float f);
    void onScanY(float f);
    void onClear();
    void onReset();
    void onHalt();
    void  onCapture();
}
