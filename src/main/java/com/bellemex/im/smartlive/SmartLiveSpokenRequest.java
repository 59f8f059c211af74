/*
 * Immutable request that submits a ready-made spoken script for a profile, with a nullable kind
 * label and nullable text, both fixed at construction.
 */
package com.bellemex.im.smartlive;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

/** 提交一段现成口播稿的请求。 */
@Keep
public final class SmartLiveSpokenRequest {
    public final long profileId;
    @Nullable public final String kind;
    @Nullable public final String text;

    public SmartLiveSpokenRequest(long profileId, @Nullable String kind, @Nullable String text) {
        this.profileId = profileId;
        this.kind = kind;
        this.text = text;
    }
}
