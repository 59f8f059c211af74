/*
 * Immutable request that pairs a profile id with the text to synthesize; both fields are final,
 * and the text may be null.
 */
package com.bellemex.im.smartlive;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

/** 待合成语音的一段文案。 */
@Keep
public final class SmartLiveSpeechRequest {
    public final long profileId;
    @Nullable public final String text;

    public SmartLiveSpeechRequest(long profileId, @Nullable String text) {
        this.profileId = profileId;
        this.text = text;
    }
}
