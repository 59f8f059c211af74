/*
 * Interjection reply with bridge text, base64 audio, its MIME type, and timings.
 */
package com.bellemex.im.smartlive;

public final class SmartLiveInterjection {

    public long profileId;
    public String bridgeText;
    public String audioBase64;
    public String mimeType;
    public long durationMs;
    public long resumeMs;
}
