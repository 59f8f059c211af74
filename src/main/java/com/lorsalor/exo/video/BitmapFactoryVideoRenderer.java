package com.lorsalor.exo.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.VideoSize;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.nio.ByteBuffer;

/**
 * Video renderer for MJPEG tracks: each sample is a JPEG, decoded with BitmapFactory and drawn
 * on the output Surface when its time comes. Frames more than 50 ms late are dropped.
 */
public class BitmapFactoryVideoRenderer extends BaseRenderer {

    private static final long LATE_US = 50_000;

    private final long allowedJoiningTimeMs;
    private final VideoRendererEventListener.EventDispatcher eventDispatcher;
    private final int maxDroppedFramesToNotify;
    private final DecoderInputBuffer inputBuffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL);
    @Nullable
    private Surface surface;
    @Nullable
    private Bitmap pendingBitmap;
    private long pendingTimeUs = C.TIME_UNSET;
    private boolean inputEnded;
    private boolean outputEnded;
    private boolean firstFrameRendered;
    private int droppedFrames;
    private long droppedStartMs;
    private VideoSize lastSize = VideoSize.UNKNOWN;

    public BitmapFactoryVideoRenderer(long allowedJoiningTimeMs, @Nullable Handler eventHandler,
                                      @Nullable VideoRendererEventListener eventListener, int maxDroppedFramesToNotify) {
        super(C.TRACK_TYPE_VIDEO);
        this.allowedJoiningTimeMs = allowedJoiningTimeMs;
        this.eventDispatcher = new VideoRendererEventListener.EventDispatcher(eventHandler, eventListener);
        this.maxDroppedFramesToNotify = maxDroppedFramesToNotify;
    }

    @Override
    public String getName() {
        return "BitmapFactoryVideoRenderer";
    }

    @Override
    public int supportsFormat(Format format) {
        if (MimeTypes.VIDEO_MJPEG.equals(format.sampleMimeType) || MimeTypes.IMAGE_JPEG.equals(format.sampleMimeType)) {
            return RendererCapabilities.create(C.FORMAT_HANDLED);
        }
        return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
    }

    @Override
    public void handleMessage(int messageType, @Nullable Object message) throws ExoPlaybackException {
        if (messageType == Renderer.MSG_SET_VIDEO_OUTPUT) {
            surface = message instanceof Surface ? (Surface) message : null;
            firstFrameRendered = false;
        } else {
            super.handleMessage(messageType, message);
        }
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) {
        inputEnded = false;
        outputEnded = false;
        pendingBitmap = null;
        pendingTimeUs = C.TIME_UNSET;
    }

    @Override
    protected void onStopped() {
        flushDroppedFrames();
    }

    @Override
    protected void onDisabled() {
        pendingBitmap = null;
        surface = null;
        flushDroppedFrames();
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        if (outputEnded) {
            return;
        }
        while (true) {
            if (pendingBitmap == null) {
                if (inputEnded || !readFrame()) {
                    if (inputEnded && pendingBitmap == null) {
                        outputEnded = true;
                    }
                    return;
                }
            }
            long earlyUs = pendingTimeUs - positionUs;
            if (earlyUs < -LATE_US) {
                // Too late: skip it and look at the next frame.
                pendingBitmap = null;
                if (droppedFrames++ == 0) {
                    droppedStartMs = SystemClock.elapsedRealtime();
                }
                if (droppedFrames >= maxDroppedFramesToNotify) {
                    flushDroppedFrames();
                }
                continue;
            }
            if (earlyUs > 10_000 && firstFrameRendered && getState() == STATE_STARTED) {
                return;
            }
            draw(pendingBitmap);
            pendingBitmap = null;
            if (getState() != STATE_STARTED) {
                return;
            }
        }
    }

    /** Reads and decodes the next sample; false when none is available yet. */
    private boolean readFrame() throws ExoPlaybackException {
        FormatHolder formatHolder = getFormatHolder();
        inputBuffer.clear();
        int result = readSource(formatHolder, inputBuffer, 0);
        if (result == C.RESULT_FORMAT_READ) {
            return false;
        }
        if (result != C.RESULT_BUFFER_READ) {
            return false;
        }
        if (inputBuffer.isEndOfStream()) {
            inputEnded = true;
            return false;
        }
        inputBuffer.flip();
        ByteBuffer data = inputBuffer.data;
        if (data == null) {
            return false;
        }
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            droppedFrames++;
            return false;
        }
        pendingBitmap = bitmap;
        pendingTimeUs = inputBuffer.timeUs;
        return true;
    }

    private void draw(Bitmap bitmap) {
        if (surface == null || !surface.isValid()) {
            return;
        }
        if (lastSize.width != bitmap.getWidth() || lastSize.height != bitmap.getHeight()) {
            lastSize = new VideoSize(bitmap.getWidth(), bitmap.getHeight());
            eventDispatcher.videoSizeChanged(lastSize);
        }
        Canvas canvas = surface.lockCanvas(null);
        try {
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
        } finally {
            surface.unlockCanvasAndPost(canvas);
        }
        if (!firstFrameRendered) {
            firstFrameRendered = true;
            eventDispatcher.renderedFirstFrame(surface);
        }
    }

    private void flushDroppedFrames() {
        if (droppedFrames > 0) {
            eventDispatcher.droppedFrames(droppedFrames, SystemClock.elapsedRealtime() - droppedStartMs);
            droppedFrames = 0;
        }
    }

    @Override
    public boolean isReady() {
        return pendingBitmap != null || firstFrameRendered || surface == null;
    }

    @Override
    public boolean isEnded() {
        return outputEnded;
    }
}
