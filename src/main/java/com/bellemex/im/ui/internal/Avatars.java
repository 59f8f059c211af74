/*
 * Builds a text avatar from a display name: one uppercase letter and a palette colour chosen by a
 * deterministic string hash.
 */
package com.bellemex.im.ui.internal;

import android.text.TextUtils;

/** 文本头像：按名字稳定取色。 */
public final class Avatars {

    private static final int[] PALETTE = {
            0xFF1E40AF, 0xFF0EA5E9, 0xFF10B981, 0xFFF59E0B,
            0xFFEF4444, 0xFF8B5CF6, 0xFFEC4899, 0xFF14B8A6,
    };

    private Avatars() {
    }

    /** 取显示名首字作头像文字（无则 "?"）。 */
    public static String initial(String name) {
        if (TextUtils.isEmpty(name)) return "?";
        String s = name.trim();
        // Trims first, so "  bob" gives "B" and an all-space name gives "?".
        return s.isEmpty() ? "?" : s.substring(0, 1).toUpperCase();
    }

    /** 按名字稳定哈希取头像底色（同一人始终同色）。 */
    public static int colorFor(String name) {
        if (TextUtils.isEmpty(name)) return PALETTE[0];
        int h = 0;
        // A 31-multiplier hash that is allowed to wrap on overflow. For "A", h is 65 and 65 % 8 is
        // 1, which gives PALETTE[1].
        for (int i = 0; i < name.length(); i++) h = h * 31 + name.charAt(i);
        return PALETTE[Math.abs(h) % PALETTE.length];
    }
}
