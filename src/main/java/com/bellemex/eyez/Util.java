package com.bellemex.eyez;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Small helpers shared by the camera classes.
 */
final class Util {

    private Util() {}

    static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
