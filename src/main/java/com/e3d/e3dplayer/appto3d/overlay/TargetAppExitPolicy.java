/*
 * Decides which target gets the back-key exit sequence: only the one hard-coded package, only
 * while it stays in the foreground, and for at most MAX_BACK_ACTIONS presses (steps 0 to 3).
 */
package com.e3d.e3dplayer.appto3d.overlay;

final class TargetAppExitPolicy {
    private static final String BILIBILI = "tv.danmaku.bili";
    static final int MAX_BACK_ACTIONS = 4;

    private TargetAppExitPolicy() {
    }

    static boolean supportsTarget(String targetPackage) {
        return BILIBILI.equals(targetPackage);
    }

    static boolean shouldNavigateBack(
            String targetPackage,
            String foregroundPackage,
            int backActionsPerformed) {
        return supportsTarget(targetPackage)
                && BILIBILI.equals(foregroundPackage)
                && backActionsPerformed >= 0
                && backActionsPerformed < MAX_BACK_ACTIONS;
    }
}
