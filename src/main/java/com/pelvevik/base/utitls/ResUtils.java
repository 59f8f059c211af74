/*
 * Looks up a string resource through the given context's resources.
 */
package com.pelvevik.base.utitls;

import android.content.Context;

/**
 * Resource helpers.
 */
public class ResUtils {

    public static String getString(Context context, int resId) {
        return context.getResources().getString(resId);
    }
}
