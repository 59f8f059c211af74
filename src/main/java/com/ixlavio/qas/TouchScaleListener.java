/*
 * Turns touches on the playback view into renderer pans and zooms. One finger drags the viewport,
 * a second finger switches to pinch zoom capped at 4, and two quick taps start an animated zoom in
 * or out on a new thread. While such an animation runs, the listener consumes every event without
 * acting on it. Each step is also reported to the view's optional Move_Scale_event callback, and a
 * render is requested after each event.
 */
package com.ixlavio.qas;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import telviro.ElapsedTimer;

class TouchScaleListener implements View.OnTouchListener {
    private final int modeDrag, modeNone, modeZoom;
    /**
     * Holds one of modeNone, modeDrag or modeZoom: drag is set on ACTION_DOWN, zoom on
     * ACTION_POINTER_DOWN, and none when any finger lifts.
     */
    private int touchMode;

    private long downTime;
    final ASPlaybackView playbackView;
    private double lastSpan;
    private float lastY, lastX, minSpanChange;
    /**
     * Counts moves since the last down or pointer-down; a release with zero moves counts as a tap
     * and as a click.
     */
    private int moveCount;
    private ElapsedTimer touchTimer;
    /**
     * Set to 1 by a tap's release, then checked and cleared on the next ACTION_DOWN.
     */
    private int tapCount;
    /**
     * Set by ZoomInTask and ZoomOutTask from their own threads through the static accessors.
     */
    private boolean animating;

    public static boolean isAnimating(TouchScaleListener listener) {
        return listener.animating;
    }

    public static boolean setAnimating(TouchScaleListener listener, boolean value) {
        listener.animating = value;
        return value;
    }

    // 计算两指之间的距离
    private Double pointerSpan(MotionEvent event) {
        // Distance between pointers 0 and 1; for example, (0,0) and (30,40) give 50. It needs two
        // pointers, which holds because only ACTION_POINTER_DOWN enters zoom mode and any finger
        // lifting leaves it.
        float dX = event.getX(0) - event.getX(1);
        float dY = event.getY(0) - event.getY(1);
        return Math.sqrt(dX * dX + dY * dY);
    }


    public TouchScaleListener(ASPlaybackView p) {
        playbackView = p;
        touchMode = 0;
        modeNone = 0;
        modeDrag = 1;
        modeZoom = 2;
        lastX = 0;
        lastY = 0;
        lastSpan = 0;
        minSpanChange = 5;
        moveCount = 0;
        touchTimer = new ElapsedTimer();
        tapCount = 0;
        animating = false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true swallows the event, so touches during an animation neither pan nor count
        // as taps.
        if (animating){
            return true;
        }
        switch (event.getAction() & (MotionEvent.ACTION_MASK)) {
            case MotionEvent.ACTION_DOWN:
                // lap() is called only here, so downTime is the gap since the previous
                // ACTION_DOWN.
                downTime = touchTimer.lap();
                if (tapCount == 1) {
                    tapCount = 0;
                    // A second press within 300 of the previous press after a clean tap starts
                    // ZoomInTask when zoomX is exactly 1.0, and ZoomOutTask otherwise.
                    if (downTime < 300 && event.getPointerCount() == 1 && !animating) {
                        if (playbackView.renderer.getZoomX() == 1.0f) {
                            new Thread(new ZoomInTask(this)).start();
                        } else {
                            new Thread(new ZoomOutTask(this)).start();
                        }

                    }
                }
                // Even a double tap falls through to enter drag mode and reset the move count.
                touchMode = modeDrag;
                lastX = event.getX();
                lastY = event.getY();
                moveCount = 0;
                if (playbackView.scale_event != null)
                    playbackView.scale_event.onTouchDown(v, event);
                break;
            case MotionEvent.ACTION_MOVE:
                moveCount = moveCount + 1;
                if (touchMode != modeNone) {
                    float dX = event.getX() - lastX;
                    float dY = event.getY() - lastY;

                    if (touchMode == modeDrag) {
                        // The int cast truncates, so lastX advances only by the whole pixels
                        // panned and the remainder carries into the next move.
                        playbackView.renderer.panView((int) dX, (int) dY);
                        playbackView.renderer.clampViewport();
                        lastX += (int) dX;
                        lastY += (int) dY;

                        if (dX > 0) {
                            if (playbackView.renderer.isAtRightEdge()) {
                                if (playbackView.scale_event != null)
                                    playbackView.scale_event.is_in_left_bound();
                            }
                        } else if (dX < 0) {
                            if (playbackView.renderer.isAtLeftEdge()) {
                                if (playbackView.scale_event != null)
                                    playbackView.scale_event.is_in_right_bound();
                            }
                        }
                    } else if (touchMode == modeZoom) {
                        double curSpan = pointerSpan(event);
                        // The span must change by more than 5 px since the last zoom step. lastSpan
                        // updates only when zooming, so a slow pinch accumulates until it zooms.
                        // For example, a span going from 200 to 220 scales by 1.1.
                        if (Math.abs(curSpan - lastSpan) > minSpanChange) {
                            float scaleFactor = (float) (curSpan / lastSpan);
                            // The scale is applied to the viewport and the crop, capped at 4.0 and
                            // clamped before the zoom level is compared with exactly 1.0.
                            playbackView.renderer.zoomViewport(scaleFactor, scaleFactor);

                            playbackView.renderer.applyZoomCrop(scaleFactor, scaleFactor);
                            playbackView.renderer.limitZoom(4.0f);
                            playbackView.renderer.clampViewport();

                            if (playbackView.renderer.getZoomX() == 1.0f && playbackView.renderer.getZoomY() == 1.0f) {
                                if (playbackView.scale_event != null)
                                    playbackView.scale_event.not_scale();
                            } else {
                                if (playbackView.scale_event != null)
                                    playbackView.scale_event.scale_change();
                            }
                            lastSpan = curSpan;
                        }
                    }
                }
                if (playbackView.scale_event != null) playbackView.scale_event.onTouchMove(v, event);
                break;
            case MotionEvent.ACTION_UP:
                touchMode = modeNone;
                if (playbackView.scale_event != null) {
                    playbackView.scale_event.onTouchUp(v, event);
                }
                // A release with no movement arms tapCount for the double-tap check on the next
                // press.
                if (tapCount == 0 && moveCount == 0 && event.getPointerCount() == 1) {
                    tapCount += 1;
                }
                if (moveCount == 0 && event.getPointerCount() == 1) {
                    if (playbackView.scale_event != null) {
                        playbackView.scale_event.onClick(v, event);
                    }
                    // callOnClick makes the view's own click listener fire, since this listener
                    // consumes every event.
                    playbackView.callOnClick();
                }
                Log.e("TTT", "move count:" + moveCount);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // lastSpan is captured only when zoom mode is entered, so a third finger does not
                // reset the pinch baseline.
                if (touchMode != modeZoom) {
                    touchMode = modeZoom;
                    lastSpan = pointerSpan(event);
                }
                moveCount = 0;
                if (playbackView.scale_event != null) {
                    playbackView.scale_event.onTouchPointerDown(v, event);
                }

                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (playbackView.scale_event != null) {
                    playbackView.scale_event.onTouchPointerUp(v, event);
                }
                // Lifting either pinch finger ends the gesture, and the remaining finger does not
                // pan until all fingers lift and a new press arrives.
                touchMode = modeNone;
                break;
        }
        // Runs for every action, including ones not handled above.
        playbackView.requestRender();
        return true;
    }

}
