/*
 * Builds the player's renderer list by keeping every video renderer the default factory produces
 * and appending one extra bitmap-based video renderer after them, so the stock renderers stay
 * ahead of it in the list.
 */
package com.lorsalor.exo;

import android.content.Context;
import android.os.Handler;

import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import com.lorsalor.exo.video.BitmapFactoryVideoRenderer;

import java.util.ArrayList;

public class MjpegRenderersFactory extends DefaultRenderersFactory {
    public MjpegRenderersFactory(Context context) {
        super(context);
    }

    @Override
    protected void buildVideoRenderers(Context context, int extensionRendererMode, MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback, Handler eventHandler, VideoRendererEventListener eventListener, long allowedVideoJoiningTimeMs, ArrayList<Renderer> out) {
        super.buildVideoRenderers(context, extensionRendererMode, mediaCodecSelector, enableDecoderFallback, eventHandler, eventListener, allowedVideoJoiningTimeMs, out);

        // Reuses the joining time, handler and listener given to the default renderers, so this
        // renderer's events reach the same listener.
        out.add(new BitmapFactoryVideoRenderer(allowedVideoJoiningTimeMs, eventHandler, eventListener, 50));
    }
}
