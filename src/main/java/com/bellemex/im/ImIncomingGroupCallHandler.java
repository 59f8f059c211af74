package com.bellemex.im;

public interface ImIncomingGroupCallHandler {
    /**
     * The group variant adds channelId and the raw signalPayload string.
     */
    void onIncomingGroupCall(String callId, String channelId, String callerId, boolean isVideo, String signalPayload);
}
