package com.bellemex.im.smartlive;

import com.bellemex.im.media.MediaDelegate;

/** Bridge SDK media lifecycle events into the smart-live engine. */
public final class SmartLiveMediaDelegate implements MediaDelegate {
    private final SmartLiveEngine engine;

    public SmartLiveMediaDelegate(SmartLiveEngine engine) {
        this.engine = engine;
    }

    @Override
    public void onPushUrlReady(String streamId, String pushUrl) {
        // The engine starts publishing as soon as a push URL exists for the stream.
        engine.startPublishing(streamId, pushUrl);
    }

    @Override
    public void onMediaEnded(String streamId, String reason) {
        // Any media end releases the whole engine, whatever the stream id or reason.
        engine.release();
    }

    @Override
    public void onPeerStreamReady(String uid, String streamId, String pullUrl) {
        // Peer streams are not played here.
    }

    @Override
    public void onPeerStreamEnded(String uid, String reason) {
        // Nothing to do when a peer stream ends.
    }
}
