// Stand-in for RootEncoder's OpenGlView (com.pedro.library.view), which no registry serves: a plain
// SurfaceView where the stream's preview would be drawn (no GL runs here); it keeps the render
// settings callers give it.
package com.pedro.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.pedro.encoder.utils.gl.AspectRatioMode;

public class OpenGlView extends SurfaceView {
    private AspectRatioMode aspectRatioMode = AspectRatioMode.Adjust;
    private boolean forceRender;
    private int forceRenderFps;
    private boolean running;

    public OpenGlView(Context context) {
        super(context);
    }

    public OpenGlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatioMode(AspectRatioMode aspectRatioMode) {
        this.aspectRatioMode = aspectRatioMode;
    }

    public void setForceRender(boolean enabled) {
        forceRender = enabled;
    }

    public void setForceRender(boolean enabled, int fps) {
        forceRender = enabled;
        forceRenderFps = fps;
    }

    public boolean isRunning() {
        return running;
    }

    public void stop() {
        running = false;
    }
}
