package com.e3d.e3dplayer.appto3d.engine;

import android.util.Log;

import com.e3d.e3dplayer.AppE3D;

/**
 * Reference count on the 3D engine used by the overlay. The first holder makes sure the engine
 * and its display parameters are initialised (AppE3D.init3DSDk); the count only guards pairing.
 */
public final class EngineLifecycle {

    private static final String TAG = "e3d.EngineLifecycle";

    private static int refCount;

    private EngineLifecycle() {
    }

    public static synchronized void acquire() {
        refCount++;
        if (refCount == 1 && !AppE3D.qascSDKInit) {
            Log.i(TAG, "引擎未初始化，开始初始化");
            AppE3D.init3DSDk();
        }
    }

    public static synchronized void release() {
        if (refCount > 0) {
            refCount--;
        }
    }

    public static synchronized int holders() {
        return refCount;
    }
}
