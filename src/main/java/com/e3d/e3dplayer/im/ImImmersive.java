/*
 * Hides the status and navigation bars with the system-UI visibility flags, for ImHostActivity and
 * ImHubActivity each time their window regains focus.
 */
package com.e3d.e3dplayer.im;

import android.app.Activity;

/** IM Activity 共用的沉浸式（隐藏系统状态栏/导航栏）实现。 */
final class ImImmersive {

    private ImImmersive() {
    }

    static void hideSystemBars(Activity activity) {
        // Sticky immersive lets a swipe show the bars briefly before they hide again; the layout
        // flags keep content laid out beneath them.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                        | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
