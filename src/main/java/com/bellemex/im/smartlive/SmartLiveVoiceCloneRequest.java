/*
 * Request to clone a voice from an uploaded audio file id. It carries a display name, the user's
 * consent flag and an optional transcript, all stored as given.
 */
package com.bellemex.im.smartlive;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

/**
 * 声音克隆请求。
 */
@Keep
public class SmartLiveVoiceCloneRequest {
    public String name;
    public long audioFileId;
    public boolean consent;
    @Nullable public String transcript;

    public SmartLiveVoiceCloneRequest(String name, long audioFileId,
                                      boolean consent,
                                      @Nullable String transcript) {
        this.name = name;
        this.audioFileId = audioFileId;
        this.consent = consent;
        this.transcript = transcript;
    }
}
