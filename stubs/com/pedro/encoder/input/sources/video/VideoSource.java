// Stand-in for RootEncoder's VideoSource (com.pedro.encoder.input.sources.video), which no
// registry serves: the base of a stream's video source; init records the size, fps and rotation
// and lets the subclass create itself; start hands it the SurfaceTexture to draw into.
package com.pedro.encoder.input.sources.video;

import android.graphics.SurfaceTexture;

public abstract class VideoSource {
    private boolean created;
    private int width;
    private int height;
    private int fps;
    private int rotation;
    private SurfaceTexture surfaceTexture;

    public final boolean init(int width, int height, int fps, int rotation) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.rotation = rotation;
        created = create(width, height, fps, rotation);
        return created;
    }

    protected abstract boolean create(int width, int height, int fps, int rotation);

    public abstract void start(SurfaceTexture surfaceTexture);

    public abstract void stop();

    public abstract void release();

    public abstract boolean isRunning();

    public boolean getCreated() {
        return created;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFps() {
        return fps;
    }

    public int getRotation() {
        return rotation;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    protected void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }
}
