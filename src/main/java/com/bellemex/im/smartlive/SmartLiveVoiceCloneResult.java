/*
 * Result of a clone request: the new id, name, status with an optional message, the provider and
 * whether it is ready.
 */
package com.bellemex.im.smartlive;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

/** 声音克隆结果。 */
@Keep
public class SmartLiveVoiceCloneResult {
    public long id;
    public String name;
    public String status;
    @Nullable public String message;
    public String provider;
    public boolean ready;
}
