/*
 * Global flag that LogUtil checks; logging stays off until it is set true.
 */
package com.bellemex.eyez.internal;

public class SDK_Settings {
    public static boolean show_log = false;
}
