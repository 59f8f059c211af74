package com.pelvevik.base.utitls;

/**
 * Guards against a second tap arriving right after the first.
 */
public class FastDoubleUtils {

    private static final long INTERVAL = 500;
    private static long lastClickTime;

    /**
     * True when the previous call was less than 500 ms ago; the time of this call is kept only
     * when it passes.
     */
    public static synchronized boolean isFastDoubleClick() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
