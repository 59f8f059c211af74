/*
 * Stores per-conversation mute and pin flags as booleans in one private SharedPreferences file,
 * keyed by a prefix plus the conversation id. Both flags default to false.
 */
package com.bellemex.im.ui.internal;

import android.content.Context;
import android.content.SharedPreferences;

/** 会话级本地偏好：免打扰 / 置顶。仅存本机。 */
public final class ImConvPrefs {

    private static final String FILE = "im_conv_prefs";
    private static final String MUTE = "mute_";
    private static final String PIN = "pin_";

    private ImConvPrefs() {
    }

    private static SharedPreferences sp(Context ctx) {
        // The application context is used, so a passed Activity is not held by the preferences
        // lookup.
        return ctx.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static boolean isMuted(Context ctx, String convId) {
        return sp(ctx).getBoolean(MUTE + convId, false);
    }

    /** 免打扰开关。 */
    public static void setMuted(Context ctx, String convId, boolean on) {
        // apply saves asynchronously, and reads through the same preferences see the new value
        // right away.
        sp(ctx).edit().putBoolean(MUTE + convId, on).apply();
    }

    public static boolean isPinned(Context ctx, String convId) {
        return sp(ctx).getBoolean(PIN + convId, false);
    }

    public static void setPinned(Context ctx, String convId, boolean on) {
        sp(ctx).edit().putBoolean(PIN + convId, on).apply();
    }
}
