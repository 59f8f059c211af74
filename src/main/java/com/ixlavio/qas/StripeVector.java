/*
 * Holds a length, a slope and an orientation index 0 to 3 that selects one of four stripe layouts.
 * getDx and getDy split the length so that dx/dy equals the slope and dx² + dy² equals length².
 * Example: slope 0.75 and length 5 give dx 3 and dy 4.
 */
package com.ixlavio.qas;

import android.util.Log;

public class StripeVector {
    private double length;
    private double slope;
    private int orientation;

    public double getDx() {
        double slope = this.slope;
        return this.length * (slope / Math.sqrt((slope * slope) + 1.0d));
    }

    /**
     * Any orientation outside 0 to 3 makes the array lookup throw ArrayIndexOutOfBoundsException.
     */
    public PixelGeometry.Layout getStripeType() {
        PixelGeometry.Layout[] types = {PixelGeometry.Layout.STRIPES, PixelGeometry.Layout.STRIPES_INV, PixelGeometry.Layout.STRIPES_PORTRAIT, PixelGeometry.Layout.STRIPES_PORTRAIT_INV};
        return types[this.orientation];
    }

    public void setSlope(double slope) {
        this.slope = slope;
    }

    public void setLength(double length) {
        this.length = length;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public StripeVector(double length, double slope, int orientation) {
        this.length = length;
        this.slope = slope;
        this.orientation = orientation;
    }

    public double getDy() {
        double slope = this.slope;
        return this.length * (1.0d / Math.sqrt((slope * slope) + 1.0d));
    }

    /**
     * Logs dx, dy, their ratio (which is the slope) and their magnitude (which is the absolute
     * length).
     */
    public void logComponents() {
        double dx = getDx();
        double dy = getDy();
        Log.e("TTT", dx + " " + dy + " " + ((float) (dx / dy)) + " " + ((float) Math.sqrt((dx * dx) + (dy * dy))));
    }
}
