/*
 * Logs an exception's message, appended to a caller-supplied prefix, at info level.
 */
package com.ixlavio.loadparam;

import android.util.Log;

public abstract class LogUtils {
    public static void logException(Exception ex, StringBuilder message, String tag) {
        // The message is appended to the caller's builder, so that builder is changed; a null
        // message appears as "null".
        Log.i(tag, message.append(ex.getMessage()).toString());
    }
}
