/*
 * Preview audio for a voice type, as Base64 with its MIME type and a cached flag.
 */
package com.bellemex.im.smartlive;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

/** 声线试听音频。 */
@Keep
public final class SmartLiveVoicePreview {
    @Nullable public String voiceType;
    @Nullable public String audioBase64;
    @Nullable public String mimeType;
    public boolean cached;
}
