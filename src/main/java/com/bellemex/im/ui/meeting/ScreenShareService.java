/*
 * Subclasses the media-package screen-share service under this package's name. Its static start
 * and stop calls and both overrides pass their arguments straight through to that parent service.
 */
package com.bellemex.im.ui.meeting;

/**
 * 录屏共享服务，委托给 {@link com.bellemex.im.media.ScreenShareService}。
 */
public class ScreenShareService extends com.bellemex.im.media.ScreenShareService {

    public static void start(android.content.Context context) {
        com.bellemex.im.media.ScreenShareService.start(context);
    }

    public static void stop(android.content.Context context) {
        com.bellemex.im.media.ScreenShareService.stop(context);
    }

    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public android.os.IBinder onBind(android.content.Intent intent) {
        return super.onBind(intent);
    }
}
