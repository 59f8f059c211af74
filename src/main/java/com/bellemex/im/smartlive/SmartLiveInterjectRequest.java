/*
 * Asks for an interjection: the profile that speaks, the text, and a resumeMs value, all fixed at
 * construction.
 */
package com.bellemex.im.smartlive;

public final class SmartLiveInterjectRequest {

    public final long profileId;
    public final String text;
    public final long resumeMs;

    public SmartLiveInterjectRequest(long profileId, String text, long resumeMs) {
        this.profileId = profileId;
        this.text = text;
        this.resumeMs = resumeMs;
    }
}
