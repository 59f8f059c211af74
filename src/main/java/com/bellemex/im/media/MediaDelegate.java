package com.bellemex.im.media;

import java.util.List;

/**
 * Media side of calls, meetings and live rooms: the sessions say when a push URL or a peer's
 * pull URL is ready, the delegate publishes and plays. Delegates without progress reporting or
 * P2P keep the defaults.
 */
public interface MediaDelegate {

    void onPushUrlReady(String sessionId, String pushUrl);

    void onPeerStreamReady(String sessionId, String peerUid, String pullUrl);

    void onPeerStreamEnded(String sessionId, String peerUid);

    void onMediaEnded(String sessionId, String reason);

    /** The observer hears UNAVAILABLE: this delegate reports no progress. */
    default void onPushUrlReady(String sessionId, String pushUrl, MediaObserver observer) {
        onPushUrlReady(sessionId, pushUrl);
        observer.onStateChanged(new MediaState(MediaState.Phase.UNAVAILABLE, null));
    }

    default void onPeerStreamReady(String sessionId, String peerUid, String pullUrl, MediaObserver observer) {
        onPeerStreamReady(sessionId, peerUid, pullUrl);
        observer.onStateChanged(new MediaState(MediaState.Phase.UNAVAILABLE, null));
    }

    /** Server hint to lower the send quality (e.g. a degradation preference). */
    default void onTuningHint(String degradation) {
    }

    /** Without P2P support the call fails at once. */
    default void createP2POffer(String sessionId, List<IceServerConfig> iceServers, P2PCallbacks callbacks) {
        callbacks.onConnectionFailed();
    }

    default void createP2PAnswer(String sessionId, String offerSdp, List<IceServerConfig> iceServers,
                                 P2PCallbacks callbacks) {
        callbacks.onConnectionFailed();
    }

    default void setP2PAnswer(String sessionId, String answerSdp) {
    }

    default void addP2PIceCandidate(String sessionId, String candidate, String sdpMid, int sdpMLineIndex) {
    }

    default void endP2PCall(String sessionId) {
    }

    final class IceServerConfig {
        public final List<String> urls;
        public final String username;
        public final String credential;

        public IceServerConfig(List<String> urls, String username, String credential) {
            this.urls = urls;
            this.username = username;
            this.credential = credential;
        }
    }

    interface P2PCallbacks {
        void onLocalOffer(String sdp);

        void onLocalAnswer(String sdp);

        void onIceCandidate(String candidate, String sdpMid, int sdpMLineIndex);

        void onConnectionFailed();
    }
}
