package com.bellemex.im;

/**
 * Receives an incoming call; audioOnly marks a voice-only call.
 */
public interface ImIncomingCallHandler {
    void onIncomingCall(String callId, String callerId, boolean audioOnly);
}
