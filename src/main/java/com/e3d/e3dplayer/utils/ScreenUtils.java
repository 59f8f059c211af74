/*
 * Reports whether the context's current resource configuration is in landscape or in portrait
 * orientation.
 */
package com.e3d.e3dplayer.utils;

import android.content.Context;
import android.content.res.Configuration;

public class ScreenUtils {
    /**
     * 是否是横屏
     */
    public static boolean isLandscapeOrientation(Context context){
        Configuration mConfiguration = context.getResources().getConfiguration(); //获取设置的配置
        int ori = mConfiguration.orientation; //获取屏幕方向
        // Both checks return false when the orientation is undefined, so one is not simply the
        // negation of the other.
        if(ori == Configuration.ORIENTATION_LANDSCAPE  ){  //横屏
            return true;
        }
        return false;
    }

    public static boolean isPortraitOrientation(Context context){
        Configuration mConfiguration = context.getResources().getConfiguration(); //获取设置的配置
        int ori = mConfiguration.orientation; //获取屏幕方向
        if (ori == Configuration.ORIENTATION_PORTRAIT) { //竖屏
            return true;
        }
        return false;
    }
}
