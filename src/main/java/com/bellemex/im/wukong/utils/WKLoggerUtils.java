/*
 * Shared logger that forwards error messages with the caller's tag straight to Android Log.e.
 */
package com.bellemex.im.wukong.utils;

import android.util.Log;

public class WKLoggerUtils {
    private static final WKLoggerUtils INSTANCE = new WKLoggerUtils();

    private WKLoggerUtils() {
    }

    public static WKLoggerUtils getInstance() {
        return INSTANCE;
    }

    public void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
