/*
 * Loads the native library once, on first use, and exposes its red test and its red and green
 * pixel counts.
 */
package com.ixlavio.mirror_test;

public class ColorUtils {
        static {
        System.loadLibrary("qas-native");
    }
    public static native boolean is_red(int pixel);
    public static native int count_sum_red(int[] pixels, int length);
        public static native int count_sum_green(int[] pixels, int length);
    
}
