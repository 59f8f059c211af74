/*
 * Counts ACTION_DOWN events. The first one schedules the single-tap callback 300 ms later on the
 * main thread. A second one before that runs cancels it and fires doubleClick at once. onTouch
 * returns false, so the view's own touch handling still runs.
 */
package com.e3d.e3dplayer.widget;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that tells a single tap from a double tap (second tap within 300 ms).
 */
public class OnDoubleClickListener implements View.OnTouchListener {

    private static final long DOUBLE_TIME = 300;

    private final MyClickCallBack callBack;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int count;
    private final Runnable single;

    public OnDoubleClickListener(MyClickCallBack callBack) {
        this.callBack = callBack;
        single = () -> {
            if (count == 1) {
                callBack.oneClick();
            }
            count = 0;
        };
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            count++;
            if (count == 1) {
                handler.postDelayed(single, DOUBLE_TIME);
            } else if (count == 2) {
                handler.removeCallbacks(single);
                // Resets the count so a third tap starts a fresh single-or-double cycle.
                count = 0;
                callBack.doubleClick();
            }
        }
        return false;
    }

    public interface MyClickCallBack {
        void oneClick();

        void doubleClick();
    }
}
