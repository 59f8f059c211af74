/*
 * Touches that do not start on a clickable child go into a GestureDetector, whose callbacks turn
 * scrolls and taps into calls on one VideoGestureListener. The mode field is reset on each down
 * and fixed by the first scroll, so a drag cannot switch midway between seeking, brightness and
 * volume. After the detector, each event still reaches the children through normal dispatch. The
 * end of a seek drag is reported on the up event.
 */
package com.e3d.e3dplayer.gesture;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Player root that turns touches into player gestures: a vertical drag on the left half changes
 * brightness, on the right half volume, a horizontal drag seeks (fast forward / rewind); single
 * and double taps are passed on. The first move of a drag decides its kind.
 */
public class VideoGestureRelativeLayout extends RelativeLayout {

    private static final int NONE = 0, BRIGHTNESS = 1, VOLUME = 2, FF_REW = 3;

    private VideoGestureListener mListener;
    private final GestureDetector gestureDetector;
    /**
     * Reset to NONE in onDown, and read again in dispatchTouchEvent on ACTION_UP to tell whether a
     * seek just ended.
     */
    private int mode = NONE;
    private boolean onControl;

    public VideoGestureRelativeLayout(Context context) {
        this(context, null);
    }

    public VideoGestureRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mode = NONE;
                if (mListener != null) {
                    mListener.onDown(e);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Without the starting event, the side of the screen cannot be chosen, so the move
                // is ignored.
                if (mListener == null || e1 == null) {
                    return false;
                }
                if (mode == NONE) {
                    // Ties go to seeking. With distanceX -6 and distanceY 6 the drag seeks; with 2
                    // and -9 it is vertical, and the start x picks brightness or volume.
                    if (Math.abs(distanceX) >= Math.abs(distanceY)) {
                        mode = FF_REW;
                    } else if (e1.getX() < getWidth() / 2f) {
                        mode = BRIGHTNESS;
                    } else {
                        mode = VOLUME;
                    }
                }
                if (mode == FF_REW) {
                    mListener.onFF_REWGesture(e1, e2, distanceX, distanceY);
                } else if (mode == BRIGHTNESS) {
                    mListener.onBrightnessGesture(e1, e2, distanceX, distanceY);
                } else {
                    mListener.onVolumeGesture(e1, e2, distanceX, distanceY);
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mListener != null) {
                    mListener.onSingleTapGesture(e);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mListener != null) {
                    mListener.onDoubleTapGesture(e);
                }
                return true;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch that starts on a control (button, seek bar, switch) belongs to that control only.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            onControl = hitsClickable(this, ev.getX(), ev.getY());
        }
        if (!onControl) {
            gestureDetector.onTouchEvent(ev);
            // Reported only when the gesture was a seek; mode stays FF_REW until the next down
            // resets it.
            if (ev.getAction() == MotionEvent.ACTION_UP && mode == FF_REW && mListener != null) {
                mListener.onEndFF_REW(ev);
            }
        }
        // Children still receive every event, including those that drove a gesture. Their result
        // is ignored, and true is returned so this layout keeps receiving the whole touch stream.
        super.dispatchTouchEvent(ev);
        return true;
    }

    private static boolean hitsClickable(ViewGroup group, float x, float y) {
        // Walks the children from last to first, so the one drawn on top is tested first, and
        // recurses into visible groups under the point.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            // Converts the point into the child's coordinates by adding this group's scroll and
            // subtracting the child's left and top offsets.
            float cx = x + group.getScrollX() - child.getLeft();
            float cy = y + group.getScrollY() - child.getTop();
            if (child.getVisibility() != VISIBLE || cx < 0 || cy < 0 || cx >= child.getWidth() || cy >= child.getHeight()) {
                continue;
            }
            if (child.isClickable() || (child instanceof ViewGroup && hitsClickable((ViewGroup) child, cx, cy))) {
                return true;
            }
        }
        return false;
    }

    public void setVideoGestureListener(VideoGestureListener listener) {
        mListener = listener;
    }

    public interface VideoGestureListener {
        void onBrightnessGesture(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        void onVolumeGesture(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        void onFF_REWGesture(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        void onEndFF_REW(MotionEvent e);

        void onSingleTapGesture(MotionEvent e);

        void onDoubleTapGesture(MotionEvent e);

        void onDown(MotionEvent e);
    }
}
