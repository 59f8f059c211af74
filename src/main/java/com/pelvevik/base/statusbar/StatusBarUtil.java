package com.pelvevik.base.statusbar;

import android.content.Context;

/**
 * Status bar helpers.
 */
public class StatusBarUtil {

    /**
     * Height of the system status bar in pixels (0 when the system has none).
     */
    public static int getStatusBarHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }
}
