/*
 * Receives the rectangle that RegionDetector settles on after its detection streak.
 */
package com.ixlavio.mirror_test;

import android.graphics.RectF;

public interface RectCallback {
    void onRectDetected(RectF rect);
}
