package com.ixlavio.qas;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;

/**
 * GLSurfaceView base of the 3D views: follows the display rotation (onRotation), tells its
 * renderer where the surface sits on the screen, and answers the licence gate.
 */
public abstract class RotatableSurfaceView extends GLSurfaceView {

    private int deviceRotation;
    private Renderer viewRenderer;
    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
        }

        @Override
        public void onDisplayRemoved(int displayId) {
        }

        @Override
        public void onDisplayChanged(int displayId) {
            int rotation = readRotation();
            if (rotation != deviceRotation) {
                onRotation(rotation);
            }
        }
    };

    public RotatableSurfaceView(Context context) {
        this(context, null);
    }

    public RotatableSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        deviceRotation = readRotation();
    }

    private int readRotation() {
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        return display.getRotation();
    }

    @Override
    public void setRenderer(Renderer renderer) {
        viewRenderer = renderer;
        super.setRenderer(renderer);
    }

    /** Surface.ROTATION_* of the display. */
    public int getDeviceRotation() {
        return deviceRotation;
    }

    public void onRotation(int rotation) {
        deviceRotation = rotation;
        if (viewRenderer instanceof RendererBase) {
            ((RendererBase) viewRenderer).setRenderMode(rotation);
        } else if (viewRenderer instanceof PatternRendererBase) {
            ((PatternRendererBase) viewRenderer).setDeviceRotation(rotation);
        }
    }

    /** True only while the SDK licence status is "OK". */
    public boolean isLicActivated() {
        try {
            return "OK".equals(Qas3DEngineManage.getQasSDKStatus());
        } catch (RuntimeException e) {
            return false;
        }
    }

    public boolean isDirty() {
        return false;
    }

    /** Hands the renderer the bottom-left corner of this view in screen pixels (GL origin). */
    public void get_loacation_info() {
        int[] location = new int[2];
        getLocationOnScreen(location);
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        if (viewRenderer instanceof RendererBase) {
            ((RendererBase) viewRenderer).setSurfacePosition(location[0], screenHeight - location[1] - getHeight());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ((DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE)).registerDisplayListener(displayListener, null);
    }

    @Override
    protected void onDetachedFromWindow() {
        ((DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE)).unregisterDisplayListener(displayListener);
        super.onDetachedFromWindow();
    }
}
