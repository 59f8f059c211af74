package com.bellemex.im.push;

import android.content.Context;

import com.bellemex.im.core.ImCallback;

/**
 * 推送通道接口。
 */
public interface ImPushChannel {

    /** 通道名。 */
    String name();

    /**
     * 异步请求该通道的设备 Token，并通过 {@link ImCallback} 回传。
     */
    void requestToken(ImCallback<String> callback);

    /** 初始化钩子。 */
    void init(Context app);
}
