package com.bellemex.im.media.camera;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class CameraSources {
    private CameraSources() {
    }

    /** The providers in priority order: a device listed by two keeps the first. */
    public static List<CameraSourceProvider> create(Context context) {
        List<CameraSourceProvider> providers = new ArrayList<>();
        providers.add(new SystemCameraSourceProvider(context));
        return providers;
    }
}
