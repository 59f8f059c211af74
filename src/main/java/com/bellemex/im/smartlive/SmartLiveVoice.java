/*
 * A saved live voice, with its clone id, provider, status and readiness.
 */
package com.bellemex.im.smartlive;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

/** 已保存的直播声线。 */
@Keep
public class SmartLiveVoice {
    public String id;
    public long voiceCloneId;
    public String name;
    @Nullable public String mode;
    @Nullable public String voiceType;
    @Nullable public String status;
    @Nullable public String provider;
    @Nullable public String message;
    public boolean ready;

    /**
     * Matches mode "clone" in any letter case; a null mode is not a clone.
     */
    public boolean isClone() { return "clone".equalsIgnoreCase(mode); }
}
