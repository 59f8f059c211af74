/*
 * Runs work on the main thread using the thread id and Handler that AppE3D stores for it.
 */
package com.e3d.e3dplayer.utils;

import android.os.Handler;
import android.os.Process;

import com.e3d.e3dplayer.AppE3D;

public class MainUtils {

    public static void runOnUiThread(Runnable r) {
        // Compares the calling thread's id with the stored main id. A call already on the main
        // thread runs synchronously, while other threads queue the Runnable.
        if (Process.myTid() == getMainThreadId()) {
            r.run();
        } else {
            getMainThreadHandler().post(r);
        }
    }

    public static boolean isMainThread(long threadId) {
        if (getMainThreadId() == threadId) {
            return true;
        }
        return false;
    }


    public static long getMainThreadId() {
        return AppE3D.mMainThreadId;
    }

    public static Handler getMainThreadHandler() {
        return AppE3D.mMainThreadHandler;
    }
}
