/*
 * Immutable request for a preview of one voice type, which may be null and is stored without
 * checks.
 */
package com.bellemex.im.smartlive;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

/** 声线试听请求。 */
@Keep
public final class SmartLiveVoicePreviewRequest {
    @Nullable public final String voiceType;

    public SmartLiveVoicePreviewRequest(@Nullable String voiceType) {
        this.voiceType = voiceType;
    }
}
