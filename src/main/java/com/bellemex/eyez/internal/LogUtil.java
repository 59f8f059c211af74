/*
 * Writes Android error-level logs prefixed with an HH:mm:ss.SSS timestamp, only while
 * SDK_Settings.show_log is true.
 */
package com.bellemex.eyez.internal;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtil {
    private static SimpleDateFormat sdf=new SimpleDateFormat("HH:mm:ss.SSS");

    public static void e(String TAG, String log) {
        if(SDK_Settings.show_log) {
            Log.e(TAG, sdf.format(new Date())+" - "+log);
        }
    }
}
