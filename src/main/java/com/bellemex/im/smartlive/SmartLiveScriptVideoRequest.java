/*
 * Script video request that names a profile id and whether rendering should start, both set by the
 * constructor.
 */
package com.bellemex.im.smartlive;

import androidx.annotation.Keep;

/** 口播视频请求；render 表示是否渲染。 */
@Keep
public final class SmartLiveScriptVideoRequest {
    public long profileId;
    public boolean render;

    public SmartLiveScriptVideoRequest(long profileId, boolean render) {
        this.profileId = profileId;
        this.render = render;
    }
}
