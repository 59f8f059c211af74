package com.bellemex.im;

public interface ImIncomingGroupCallHandler {
    /**
     * The group variant carries the meeting id, the caller's display name and the call's title.
     */
    void onIncomingGroupCall(String meetingId, String callerUid, String callerName, boolean video, String title);
}
