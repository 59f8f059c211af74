package com.bellemex.im.notify;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 来电页 Intent 工厂（由宿主 App 提供，SDK 不认识其 Activity）。
 *
 * <p>返回 null 表示未提供来电页 → {@link ImNotifier} 降级为只带拒接按钮的来电通知。
 */
public interface IncomingCallIntentFactory {

    /**
     * @param context  应用上下文
     * @param sessionId 来电 sessionId
     * @param fromUid  来电方标识
     * @param fromName 来电方昵称
     * @param audioOnly true=纯音频，false=视频
     * @return 来电页 Intent；null 表示未实现，SDK 走降级通知
     */
    @Nullable
    Intent create(@NonNull Context context, @NonNull String sessionId,
                  @NonNull String fromUid, @Nullable String fromName, boolean audioOnly);
}
