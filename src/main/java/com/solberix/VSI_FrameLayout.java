/*
 * Extends a button so that, besides its normal on-screen drawing, it copies each drawn frame onto
 * an external Surface. onDraw posts at most one pending copy, and the posted task calls
 * renderToSurface. renderToSurface locks a hardware canvas on the surface, scales the view to fit
 * it and calls draw again with drawingToSurface set, so the nested onDraw does not post another
 * copy. A new surface, a new listener or a size change raises update_flag, which makes the next
 * copy report the view size to the listener.
 */
package com.solberix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;

import androidx.appcompat.widget.AppCompatButton;

public class VSI_FrameLayout extends AppCompatButton {

    /**
     * Called on the UI thread with the view size before the first copy after each raising of
     * update_flag.
     */
    public interface Surface_state_listener{
        void state_change(int _width, int _height);
    }

    private static final String TAG = "VSI_FrameLayout";

    private Surface outputSurface = null;
    private boolean drawingToSurface = false;
    private boolean surfaceRenderPosted = false;
    private boolean update_flag = true;
    private Surface_state_listener surfaceStateListener = null;

    private int scrollL=0;
    private int scrollT=0;

    public VSI_FrameLayout(Context context) {
        super(context);
    }

    public VSI_FrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VSI_FrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void renderToSurface() {
        Surface surface = outputSurface;
        if (surface == null || !surface.isValid()) return;
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;

        // The flag is cleared even if the listener throws, so a failing listener is called once
        // per change rather than on every frame.
        if (update_flag){
            if (surfaceStateListener != null) {
                try {
                    surfaceStateListener.state_change(w, h);
                } catch (Exception e) {
                    Log.e(TAG, "Surface listener error", e);
                }
            }
            update_flag=false;
        }
        Canvas canvas = null;
        int canvasSaveCount = -1;

        try {
            // The returned canvas is sized to the surface buffer, and a null return skips the
            // frame, leaving the finally block nothing to post.
            canvas = surface.lockHardwareCanvas();
            if (canvas == null) return;

            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvasSaveCount = canvas.save();
            // Maps view coordinates onto the surface: a 540×960 view on a 1080×1920 buffer scales
            // by 2 on both axes.
            float scaleX = (float) canvas.getWidth() / w;
            float scaleY = (float) canvas.getHeight() / h;
            canvas.scale(scaleX, scaleY);
            canvas.clipRect(0, 0, w, h);
            // Set before draw so the onDraw it triggers sees the flag and does not post another
            // copy.
            drawingToSurface = true;
            draw(canvas);

        } catch (Exception e) {
            Log.e(TAG, "renderToSurface error", e);
        } finally {
            // Clearing the flag and posting the canvas in finally means the locked canvas is still
            // released when drawing throws.
            drawingToSurface = false;
            if (canvas != null) {
                if (canvasSaveCount >= 0) {
                    try {
                        canvas.restoreToCount(canvasSaveCount);
                    } catch (Exception e) {
                        Log.e(TAG, "Canvas restore error", e);
                    }
                }
                try {
                    surface.unlockCanvasAndPost(canvas);
                } catch (Exception e) {
                    Log.e(TAG, "Canvas post error", e);
                }
            }
        }
    }

    public int getScrollL(){
        return scrollL;
    }
    public int getScrollT(){
        return scrollT;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!drawingToSurface && outputSurface != null) {
            // Coalesces invalidations: further onDraw calls while a copy is pending add nothing.
            if (surfaceRenderPosted) return;
            surfaceRenderPosted = true;

            post(() -> {
                // Reset before rendering so that a redraw during the copy can schedule the next
                // one.
                surfaceRenderPosted = false;
                renderToSurface();
            });
        }
    }


    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Stored for getScrollL and getScrollT.
        scrollL=l;
        scrollT=t;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            update_flag=true;
        }
    }


    public void setSurface(Surface surface) {
        // The same surface only triggers a redraw. A different one, including null, which stops
        // the copying, also makes the size be reported again.
        if (outputSurface == surface) {
            invalidate();
            return;
        }
        outputSurface = surface;
        update_flag=true;
        invalidate();
    }

    public void set_surface_state_listener(Surface_state_listener _listener) {
        surfaceStateListener=_listener;
        update_flag=true;
        invalidate();
    }
}
