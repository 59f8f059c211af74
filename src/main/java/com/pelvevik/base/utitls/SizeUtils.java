package com.pelvevik.base.utitls;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Unit conversions and screen-derived sizes.
 */
public class SizeUtils {

    public static int dp2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dp(Context context, float pxValue) {
        return (int) (pxValue / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int[] getScreenWidthHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * Width and height of a centred dialog: 85% of the shorter screen side by 70% of the height.
     */
    public static int[] getDialogWidthHeight(Context context) {
        int[] wh = getScreenWidthHeight(context);
        return new int[]{(int) (Math.min(wh[0], wh[1]) * 0.85f), (int) (wh[1] * 0.7f)};
    }

    /**
     * A larger dialog: 90% of the shorter screen side by 80% of the height.
     */
    public static int[] getDialogWidthHeight2(Context context) {
        int[] wh = getScreenWidthHeight(context);
        return new int[]{(int) (Math.min(wh[0], wh[1]) * 0.9f), (int) (wh[1] * 0.8f)};
    }

    /**
     * The column count for a grid: the given count on a phone-wide screen, twice it from 600 dp up.
     */
    public static int getAdaptiveSpanCount(Context context, int spanCount) {
        if (px2dp(context, getScreenWidth(context)) >= 600) {
            return spanCount * 2;
        }
        return spanCount;
    }
}
