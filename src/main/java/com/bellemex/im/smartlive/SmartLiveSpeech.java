/*
 * Synthesized speech for a profile, returned as Base64 audio with its MIME type and a flag that
 * tells whether it was cached.
 */
package com.bellemex.im.smartlive;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

@Keep
public final class SmartLiveSpeech {
    public long profileId;
    @Nullable public String audioBase64;
    @Nullable public String mimeType;
    public boolean cached;
}
