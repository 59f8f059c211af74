/*
 * Reads the saved camera resolution as a width,height pair from private shared preferences, using
 * a separate key ending in "port" for portrait.
 */
package com.bellemex.eyez.internal;

import android.content.Context;
import android.content.SharedPreferences;

public final class EyezPrefs {

    private static final String PREFS_NAME             = "com.ixlavio.qas";
    private static final String KEY_CAMERA_SIZE        = "camera_size";

    private static final String DEFAULT_SIZE           = "960,720";

    private EyezPrefs() {}

    public static int[] cameraSize(Context context, boolean portrait) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String key = portrait ? KEY_CAMERA_SIZE + "port" : KEY_CAMERA_SIZE;
        String value = prefs.getString(key, DEFAULT_SIZE);
        try {
            String[] parts = value.split(",");
            return new int[]{
                    Integer.parseInt(parts[0].trim()),
                    Integer.parseInt(parts[1].trim())
            };
        } catch (Exception e) {
            // A missing comma, a non-numeric part or any other parse failure falls back to 960 by
            // 720; for example " 1280 , 720" parses as {1280, 720} because each part is trimmed.
            return new int[]{960, 720};
        }
    }
}
