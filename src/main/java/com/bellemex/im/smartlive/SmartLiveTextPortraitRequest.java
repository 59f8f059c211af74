/*
 * Immutable request to generate portrait candidates from a nullable text description, asking for
 * count results; count is stored without checks.
 */
package com.bellemex.im.smartlive;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

@Keep
public final class SmartLiveTextPortraitRequest {
    @Nullable public final String description;
    public final int count;

    public SmartLiveTextPortraitRequest(@Nullable String description, int count) {
        this.description = description;
        this.count = count;
    }
}
