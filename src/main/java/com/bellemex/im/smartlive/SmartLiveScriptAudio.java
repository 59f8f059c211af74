/*
 * Reply from SmartLiveManager.scriptAudio: where the profile's generated script audio is stored,
 * with its size and PCM format.
 */
package com.bellemex.im.smartlive;

public final class SmartLiveScriptAudio {
    public long profileId;
    public String url;
    public long fileId;
    public String mimeType;
    public long bytes;
    public int sampleRate;
    public int channels;
    public long expiresAt;
}
