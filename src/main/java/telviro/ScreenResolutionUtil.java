/*
 * Tells whether an activity's display is running its highest-resolution mode; the display comes
 * from activity.getDisplay on API 30+ and from the window manager before that.
 */
package telviro;

import android.app.Activity;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

public class ScreenResolutionUtil {

    /**
     * Compares the current mode's physical pixel count with the largest among supported modes.
     * Example: modes 1080x2400 (2,592,000) and 1440x3200 (4,608,000) with the current one at
     * 1440x3200 gives 4,608,000 >= 4,608,000, so true. A null display gives false.
     */
    public static boolean isMaxResolution(Activity activity) {
        Display display;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display = activity.getDisplay();
        } else {
            WindowManager windowManager = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
            display = windowManager.getDefaultDisplay();
        }

        if (null == display) return false;

        Display.Mode currentMode = display.getMode();
        int currentWidth = currentMode.getPhysicalWidth();
        int currentHeight = currentMode.getPhysicalHeight();

        int maxPixelCount = 0;
        for (Display.Mode mode : display.getSupportedModes()) {
            int pixelCount = mode.getPhysicalWidth() * mode.getPhysicalHeight();
            if (pixelCount > maxPixelCount) {
                maxPixelCount = pixelCount;
            }
        }
        int currentPixelCount = currentWidth * currentHeight;

        return currentPixelCount >= maxPixelCount;
    }

}
