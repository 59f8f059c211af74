/*
 * Reads the default display's rotation and turns each of the four Surface rotation constants into
 * a named orientation test.
 */
package telviro;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

public class ScreenOrientationHelper {


    /**
     * Falls back to ROTATION_0 when no window service is available, so isPortrait then reports
     * true.
     */
    private static int getRotation(Context context){
        WindowManager window = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if (null != window) {
            return window.getDefaultDisplay().getRotation();
        }
        return  Surface.ROTATION_0;
    }

    /**
     * 是否横屏,对应sensor_landscape
     * @param context
     * @return
     */
    public static boolean isLandscape(Context context){
        return getRotation(context) == Surface.ROTATION_90;
    }

    /**
     * 是否正屏,对应sensor_portrait
     * @param context
     * @return
     */
    public static boolean isPortrait(Context context){
        return getRotation(context) == Surface.ROTATION_0;
    }
    public static boolean isReverseLandscape(Context context){
        return  getRotation(context) == Surface.ROTATION_270;
    }
    public static boolean isReversePortrait(Context context){
        return  getRotation(context) == Surface.ROTATION_180;
    }

}
