package com.bellemex.im;

/**
 * Receives an incoming call; isVideo marks a video call.
 */
public interface ImIncomingCallHandler {
    void onIncomingCall(String callId, String callerId, boolean isVideo);
}
