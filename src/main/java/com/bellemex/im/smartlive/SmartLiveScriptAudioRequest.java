/*
 * Script audio request that carries only a digital human profile id, set through the constructor.
 */
package com.bellemex.im.smartlive;

import androidx.annotation.Keep;

/** 口播音频请求: 只携带数字人档案 id。 */
@Keep
public final class SmartLiveScriptAudioRequest {
    public long profileId;

    public SmartLiveScriptAudioRequest(long profileId) {
        this.profileId = profileId;
    }
}
