/*
 * Draws a WebRTC video track onto a given Surface through its own EglRenderer, which shares the
 * caller's EGL context, by acting as the track's sink. attach swaps the source and re-arms a
 * one-shot first-frame callback. Each incoming frame reports its rotated size when it changes and
 * is then drawn. release stops accepting frames, detaches from the track and frees the renderer.
 */
package com.e3d.e3dplayer.im;

import android.view.Surface;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.GlRectDrawer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

public final class WebRtcSurfaceRenderer implements VideoSink {
    public interface FirstFrameListener {
        void onFirstFrame();
    }

    public interface FrameSizeListener {
        void onFrameSize(int width, int height);
    }

    private final EglRenderer renderer;
    private VideoTrack track;
    private volatile boolean released;
    private volatile boolean firstFrameDelivered;
    private int lastWidth;
    private int lastHeight;
    private FrameSizeListener sizeListener;
    private FirstFrameListener firstFrameListener;

    public WebRtcSurfaceRenderer(EglBase.Context sharedContext, Surface surface) {
        renderer = new EglRenderer("live3d");
        // The renderer must be initialised before the EGL surface is created on it.
        renderer.init(sharedContext, EglBase.CONFIG_PLAIN, new GlRectDrawer());
        renderer.createEglSurface(surface);
    }

    public void setFrameSizeListener(FrameSizeListener listener) {
        sizeListener = listener;
    }

    public void setFirstFrameListener(FirstFrameListener listener) {
        firstFrameListener = listener;
    }

    public void setMirror(boolean mirror) {
        renderer.setMirror(mirror);
    }

    public void clearImage() {
        if (!released) renderer.clearImage();
    }

    public void attach(VideoTrack source) {
        detach();
        // Resetting the flag makes the new source's first frame notify the listener again.
        firstFrameDelivered = false;
        track = source;
        if (source != null && !released) source.addSink(this);
    }

    public void detach() {
        if (track != null) {
            try {
                track.removeSink(this);
            } catch (Exception ignored) {
            }
            track = null;
        }
    }

    @Override
    public void onFrame(VideoFrame frame) {
        // Frames arriving after release are dropped before they reach the freed renderer.
        if (released) return;
        if (!firstFrameDelivered) {
            firstFrameDelivered = true;
            FirstFrameListener firstFrameListener = this.firstFrameListener;
            if (firstFrameListener != null) firstFrameListener.onFirstFrame();
        }
        int width = frame.getRotatedWidth();
        int height = frame.getRotatedHeight();
        FrameSizeListener sizeListener = this.sizeListener;
        // The last size is saved only when a listener exists, so a listener set later still
        // receives the current size on the next frame.
        if ((width != lastWidth || height != lastHeight) && sizeListener != null) {
            lastWidth = width;
            lastHeight = height;
            sizeListener.onFrameSize(width, height);
        }
        renderer.onFrame(frame);
    }

    public void release() {
        // The flag is set first so frames already in flight are dropped before the renderer is
        // released.
        released = true;
        detach();
        renderer.release();
    }
}
