/*
 * Draws a photo avatar onto a Surface one frame at a time. Public calls go through runOnMain, so
 * the fields are used only on the main thread; the bundle-loading thread hands its result back the
 * same way. Once both a surface and an asset exist, scheduleFrame posts a Choreographer callback.
 * doFrame throttles that to fps, renders, and posts the next one, and the loop ends when the
 * surface goes, the asset is missing or release runs. Openness comes from the microphone when one
 * is running, otherwise from the audio clock.
 */
package com.e3d.e3dplayer.im;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Choreographer;
import android.view.Surface;

import java.io.File;

/**
 * Photo avatar (.eggphoto, see {@link E3DPhotoAvatarAsset}) drawn with a Canvas on the stream's
 * Surface: the portrait fitted into the frame and the mouth region cross-faded between the closed
 * and the open atlas cell by the speech or microphone openness. State lives on the main thread.
 */
final class E3DPhotoAvatarRenderer implements E3DMobileAvatar, Choreographer.FrameCallback {

    private static final String TAG = "E3DPhotoAvatar";

    private final File bundle;
    private final StateListener stateListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private E3DPhotoAvatarAsset asset;
    private Surface surface;
    private int width;
    private int height;
    /**
     * Frame rate of the render loop; once a surface arrives it is at least 12.
     */
    private int fps = 24;
    private long lastRenderedNanos;
    /**
     * Keeps scheduleFrame from posting a second Choreographer callback while one is pending.
     */
    private boolean frameScheduled;
    /**
     * Makes onReady fire at most once, even if more than one load finishes.
     */
    private boolean readyNotified;
    /**
     * Set only by release; every later callback sees it and stops.
     */
    private boolean released;

    private AudioClock audioClock;
    private MicrophoneLevel microphoneLevel;
    private VoiceListener voiceListener;
    private boolean speaking;
    private boolean paused;

    E3DPhotoAvatarRenderer(File bundle, StateListener stateListener) {
        this.bundle = bundle;
        this.stateListener = stateListener;
    }

    @Override
    public void onSurfaceAvailable(Surface surface, int width, int height, int fps) {
        runOnMain(() -> {
            if (released) return;
            this.surface = surface;
            this.width = width;
            this.height = height;
            // A requested rate below 12 becomes 12, so 5 gives 12 and a frame gap of about 83 ms.
            this.fps = Math.max(12, fps);
            // An asset already loaded is reused when a new surface replaces a destroyed one.
            if (asset != null) {
                scheduleFrame();
                return;
            }
            // The bundle is unzipped and validated off the main thread.
            new Thread(() -> {
                try {
                    E3DPhotoAvatarAsset loaded = E3DPhotoAvatarAsset.load(bundle);
                    runOnMain(() -> {
                        // After a release during loading, nothing else holds the new bitmaps, so
                        // they are freed here.
                        if (released) {
                            loaded.recycle();
                            return;
                        }
                        asset = loaded;
                        scheduleFrame();
                        if (!readyNotified) {
                            readyNotified = true;
                            stateListener.onReady();
                        }
                    });
                } catch (Throwable t) {
                    Log.e(TAG, "Unable to load photo avatar", t);
                    runOnMain(() -> {
                        // The renderer is released before the error is reported, so later surface
                        // calls do nothing.
                        release();
                        stateListener.onError(t);
                    });
                }
            }, "E3DPhotoAvatarLoad").start();
        });
    }

    @Override
    public void onSurfaceDestroyed() {
        runOnMain(() -> {
            surface = null;
            // Clearing the flag lets scheduleFrame post again when a new surface arrives.
            frameScheduled = false;
            Choreographer.getInstance().removeFrameCallback(this);
        });
    }

    @Override
    public void setSpeech(String text, long startedAtMs, AudioClock clock) {
        runOnMain(() -> {
            // This first call tells the outgoing listener that speaking stopped, while that
            // listener is still set.
            updateSpeaking(false);
            microphoneLevel = null;
            voiceListener = null;
            audioClock = clock;
            updateSpeaking(false);
        });
    }

    @Override
    public void setMicrophone(MicrophoneLevel microphone, VoiceListener listener) {
        runOnMain(() -> {
            audioClock = null;
            microphoneLevel = microphone;
            voiceListener = listener;
            updateSpeaking(false);
        });
    }

    @Override
    public void clearVoice() {
        runOnMain(() -> {
            updateSpeaking(false);
            audioClock = null;
            microphoneLevel = null;
            voiceListener = null;
            updateSpeaking(false);
        });
    }

    @Override
    public void setPaused(boolean paused) {
        runOnMain(() -> {
            this.paused = paused;
            if (paused) updateSpeaking(false);
        });
    }

    /** A flat photo has no camera to turn. */
    @Override
    public void rotateCameraBy(float deltaDegrees) {
    }

    private void scheduleFrame() {
        if (released || frameScheduled || surface == null || asset == null) return;
        frameScheduled = true;
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        frameScheduled = false;
        if (released || surface == null || asset == null) return;
        // Callbacks come at display rate, and a frame draws only once 1/fps has passed; the first
        // one always draws. At 24 fps (about 41.7 ms) and a 60 Hz display, about every third
        // callback draws.
        if (lastRenderedNanos == 0L || frameTimeNanos - lastRenderedNanos >= 1_000_000_000L / fps) {
            render(openness());
            lastRenderedNanos = frameTimeNanos;
        }
        // Rescheduling after every callback, drawn or skipped, keeps the loop going.
        scheduleFrame();
    }

    /** 0 = closed, 1 = open; microphone levels above 1 are percentages, as in the 3D renderer. */
    private float openness() {
        float value = 0f;
        if (!paused && microphoneLevel != null && microphoneLevel.isRunning()) {
            float raw = Math.max(0f, microphoneLevel.level());
            // Levels above 1 are divided by 100; then 0.045 is subtracted, the rest divided by
            // 0.28 and clamped to 0..1. A level of 20 gives 0.2, then (0.2 - 0.045) / 0.28 ≈ 0.55.
            value = Math.max(0f, Math.min(1f, ((raw > 1f ? raw / 100f : raw) - 0.045f) / 0.28f));
            // Very small results are set to 0, so slight microphone noise leaves the mouth closed
            // and speaking false.
            if (value <= 0.035f) value = 0f;
        } else if (!paused && audioClock != null && audioClock.isRunning()) {
            value = Math.max(0f, Math.min(1f, audioClock.openness()));
        }
        // Speaking changes are found only here, while rendering, so the listener hears of them at
        // the frame rate.
        updateSpeaking(value > 0f);
        return value;
    }

    private void render(float openness) {
        Canvas canvas;
        try {
            // A surface that cannot be locked skips this frame; the loop still continues from
            // doFrame.
            canvas = surface.lockCanvas(null);
        } catch (RuntimeException e) {
            Log.w(TAG, "Surface not drawable", e);
            return;
        }
        try {
            canvas.drawColor(Color.rgb(6, 9, 14));
            E3DPhotoAvatarAsset a = asset;
            // The portrait is fitted (letterboxed) into the stream frame.
            float scale = Math.min(width / (float) a.width, height / (float) a.height);
            float left = (width - a.width * scale) / 2f;
            float top = (height - a.height * scale) / 2f;
            canvas.drawBitmap(a.base, null,
                    new RectF(left, top, left + a.width * scale, top + a.height * scale), paint);
            // The mouth box is stored in photo pixels and mapped with the same scale and offset as
            // the portrait.
            RectF mouth = new RectF(left + a.x * scale, top + a.y * scale,
                    left + (a.x + a.mouthWidth) * scale, top + (a.y + a.mouthHeight) * scale);
            // The atlas has the closed cell at x 0 and the open cell beside it. Their alphas sum
            // to about 255, so openness 0.4 draws closed at 153 and open at 102.
            paint.setAlpha(Math.round(255 * (1f - openness)));
            canvas.drawBitmap(a.atlas, new Rect(0, 0, a.mouthWidth, a.mouthHeight), mouth, paint);
            paint.setAlpha(Math.round(255 * openness));
            canvas.drawBitmap(a.atlas, new Rect(a.mouthWidth, 0, a.mouthWidth * 2, a.mouthHeight),
                    mouth, paint);
            // Resetting alpha makes the next frame's portrait draw opaque.
            paint.setAlpha(255);
        } finally {
            // Unlocking in finally keeps the surface from staying locked if drawing throws.
            surface.unlockCanvasAndPost(canvas);
        }
    }

    private void updateSpeaking(boolean value) {
        // Only real changes reach the listener.
        if (speaking == value) return;
        speaking = value;
        VoiceListener listener = voiceListener;
        if (listener != null) listener.onVoiceActivityChanged(value);
    }

    @Override
    public void release() {
        runOnMain(() -> {
            if (released) return;
            released = true;
            frameScheduled = false;
            Choreographer.getInstance().removeFrameCallback(this);
            surface = null;
            if (asset != null) asset.recycle();
            asset = null;
        });
    }

    private void runOnMain(Runnable action) {
        // On the main thread the action runs at once, so its changes are done when the call
        // returns; from other threads it runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else main.post(action);
    }
}
