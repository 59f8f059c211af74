package com.e3d.e3dplayer.utils;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

public class DialogUtils {

    /**
     * Centres the dialog over the fragment's view instead of the whole screen (e.g. beside a side
     * bar), optionally with the fragment's width.
     */
    public static void setDialogInFragmentsCenter(Dialog dialog, Fragment fragment, boolean matchWidth) {
        View view = fragment.getView();
        if (dialog == null || view == null || dialog.getWindow() == null) {
            return;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int screenWidth = view.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = view.getResources().getDisplayMetrics().heightPixels;
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        // offsets of the fragment's centre from the screen's centre
        params.x = location[0] + view.getWidth() / 2 - screenWidth / 2;
        params.y = location[1] + view.getHeight() / 2 - screenHeight / 2;
        if (matchWidth && (params.width < 0 || params.width > view.getWidth())) {
            params.width = view.getWidth();
        }
        window.setAttributes(params);
    }
}
