package com.bellemex.im.core;

import androidx.annotation.NonNull;

/**
 * 长连接状态监听，供宿主 App 显示在线灯、断网提示等。
 */
public interface ConnectionListener {
    /** 连接状态变化。 */
    void onStateChanged(@NonNull ConnectionState state);

    /** 网络/连接层错误。可选实现。 */
    default void onError(@NonNull ImException error) {}

    /** 被踢下线。可选实现。 */
    default void onKicked(@NonNull String reason) {}
}
