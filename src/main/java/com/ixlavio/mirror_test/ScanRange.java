/*
 * Holds the center point and the top and bottom bounds that FrameTracker uses. It measures the
 * coloured run through that center in the owner's pixel buffer, reading the box colour and frame
 * width back through the owner's static accessors.
 */
package com.ixlavio.mirror_test;

import android.graphics.Color;

public final class ScanRange {
    public int centerY;
    public int top;
    public int bottom;
    public int centerX;
    public int span;

    private ScanRange(FrameTracker owner)
    {
        this.owner = owner;
    }

    /**
     * Uses the red or green scanners according to the owner's box colour and returns the inclusive
     * distance between the two indices; 340 and 300 give 41.
     */
    public int measureSpan(int[] pixels)
    {
        int up, down;
        if (FrameTracker.getBoxColor(owner) == Color.RED) {
            up = PixelScanner.scanForwardNotRed(pixels, FrameTracker.getFrameWidth(owner), FrameTracker.getScanRange(owner).centerX, FrameTracker.getScanRange(owner).centerY);
            down = PixelScanner.scanUpNotRed(pixels, FrameTracker.getFrameWidth(owner), FrameTracker.getScanRange(owner).centerX, FrameTracker.getScanRange(owner).centerY);
        } else {
            up = PixelScanner.scanForwardNotGreen(pixels, FrameTracker.getFrameWidth(owner), FrameTracker.getScanRange(owner).centerX, FrameTracker.getScanRange(owner).centerY);
            down = PixelScanner.scanUpNotGreen(pixels, FrameTracker.getFrameWidth(owner), FrameTracker.getScanRange(owner).centerX, FrameTracker.getScanRange(owner).centerY);
        }
        return up - down + 1;
    }

    public ScanRange(FrameTracker frametracker, ConstructorMarker constructmarker)
    {

        this(frametracker);
    }

    /**
     * Starts the scans from (0, centerY) and (frameWidth - 1, centerY); span counts inclusively,
     * so top 50 and bottom 249 give 200.
     */
    public void measure(int pixels[], int frameWidth)
    {
        top = PixelScanner.scanUpNotDark(pixels, frameWidth, 0, centerY);
        bottom = PixelScanner.scanForwardNotDark(pixels, frameWidth, frameWidth - 1, centerY);
        span = bottom - top + 1;
    }

    final FrameTracker owner;
}
