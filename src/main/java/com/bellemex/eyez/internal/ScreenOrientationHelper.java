/*
 * Reports screen orientation by comparing the default display's rotation with the four Surface
 * rotation values.
 */
package com.bellemex.eyez.internal;

import android.content.Context;
import android.view.WindowManager;

/**
 * 横竖屏判断：通过 Display.getRotation() 判断当前屏幕方向（竖屏 / 横屏 / 反向等）。
 */
public class ScreenOrientationHelper {

    /** 正向竖屏（Surface.ROTATION_0） */
    public static boolean isPortrait(Context context)        { return getRotation(context) == 0; }
    /** 正向横屏（Surface.ROTATION_90） */
    public static boolean isLandscape(Context context)       { return getRotation(context) == 1; }
    /** 反向竖屏（Surface.ROTATION_180） */
    public static boolean isReversePortrait(Context context) { return getRotation(context) == 2; }
    /** 反向横屏（Surface.ROTATION_270） */
    public static boolean isReverseLandscape(Context context){ return getRotation(context) == 3; }

    private static int getRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a WindowManager the rotation counts as 0, so isPortrait returns true and the
        // other three checks return false.
        return wm != null ? wm.getDefaultDisplay().getRotation() : 0;
    }
}
