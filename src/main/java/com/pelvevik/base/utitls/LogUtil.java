/*
 * Sends messages at error, debug or info level under one tag; String.valueOf makes a null message
 * log as "null".
 */
package com.pelvevik.base.utitls;

import android.util.Log;

/**
 * Log helper with one fixed tag.
 */
public class LogUtil {
    private static final String TAG = "E3DPlayer";

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}
