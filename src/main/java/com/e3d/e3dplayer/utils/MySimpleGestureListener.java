/*
 * Logs horizontal flings whose horizontal travel exceeds 120 pixels to the left or right.
 */
package com.e3d.e3dplayer.utils;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class MySimpleGestureListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1.getX() - e2.getX() > 120) {
            //向左滑动
            Log.e("huanbg", "huang =======向左滑动===");
            return true;
        } else if (e1.getX() - e2.getX() < -120) {
            //向右滑动
            Log.e("huanbg", "huang =======向右滑动===");
            return true;
        }
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true claims the down event, so a touch handler that returns the detector's
        // result keeps receiving the moves and the final up that a fling needs.
        return true;
    }
}
