/*
 * Adapts the streaming library's encoder video input for the avatar renderer. start wraps the
 * encoder's SurfaceTexture in a Surface sized to the configured output and hands it to the
 * listener. stop notifies the listener before releasing that Surface.
 */
package com.e3d.e3dplayer.im;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.pedro.encoder.input.sources.video.VideoSource;

final class E3DRealtimeAvatarVideoSource extends VideoSource {
    interface Listener {
        void onSurfaceAvailable(Surface surface, int width, int height, int fps);
        void onSurfaceDestroyed();
    }

    private final Listener listener;
    private boolean running;
    private Surface surface;

    E3DRealtimeAvatarVideoSource(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void start(SurfaceTexture surfaceTexture) {
        if (running) return;
        surfaceTexture.setDefaultBufferSize(getWidth(), getHeight());
        setSurfaceTexture(surfaceTexture);
        surface = new Surface(surfaceTexture);
        running = true;
        listener.onSurfaceAvailable(surface, getWidth(), getHeight(), getFps());
    }

    @Override
    public void stop() {
        // Returns early only when there is nothing to tear down, so calling stop twice is
        // harmless.
        if (!running && surface == null) return;
        running = false;
        // The listener runs while the Surface is still valid, letting the renderer destroy its
        // swap chain before the release below.
        listener.onSurfaceDestroyed();
        Surface current = surface;
        surface = null;
        if (current != null) current.release();
        setSurfaceTexture(null);
    }

    @Override
    public void release() {
        stop();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    protected boolean create(int width, int height, int fps, int rotation) {
        // Accepts any configuration with positive width, height and fps, and ignores rotation.
        return width > 0 && height > 0 && fps > 0;
    }
}
