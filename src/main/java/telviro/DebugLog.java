/*
 * Writes a message to the Android error log, prefixed with the current time to the millisecond,
 * but only while SDK_Settings.show_log is true.
 */
package telviro;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Debug
 */
public final class DebugLog {

    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    public static void logWithTimestamp(String tag, String message) {
        if(SDK_Settings.show_log)Log.e(tag, timeFormat.format(new Date()) + " - " + message);
    }
}
