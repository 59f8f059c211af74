/*
 * Shows a two-choice picker for the source video format and reports "2d" or "sbs" through a
 * Callback, but only on confirm. The current choice lives in a one-element boolean array that the
 * option click lambdas modify. updateSelection repaints both options from that flag, so exactly
 * one looks selected at a time. Cancel only dismisses and never calls back. Window styling is
 * deferred to sizeWindow on show, as in the other dialogs here, with a 440dp cap.
 */
package com.e3d.e3dplayer.im;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.e3d.e3dplayer.R;

final class ImLiveFormatDialog {
    /**
     * Receives exactly "2d" or "sbs", chosen from the flag at the moment confirm is pressed.
     */
    interface Callback {
        void onSelected(String format);
    }

    private ImLiveFormatDialog() {
    }

    static void show(Context context, Callback callback) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.e3d_im_dialog_source_format);
        dialog.setCanceledOnTouchOutside(false);

        TextView format2d = dialog.findViewById(R.id.e3d_format_2d);
        TextView formatSbs = dialog.findViewById(R.id.e3d_format_sbs);
        TextView cancel = dialog.findViewById(R.id.e3d_format_cancel);
        TextView confirm = dialog.findViewById(R.id.e3d_format_confirm);
        // A one-element array because lambdas can only capture effectively final locals. It starts
        // false, so 2D is preselected.
        final boolean[] sbs = {false};

        // Swaps the selected and idle backgrounds and the two text colors between the options.
        // With sbs[0] true, formatSbs gets the selected drawable and format2d the idle one.
        Runnable updateSelection = () -> {
            format2d.setBackgroundResource(sbs[0] ? R.drawable.e3d_im_live_format_idle
                                                 : R.drawable.e3d_im_live_format_selected);
            formatSbs.setBackgroundResource(sbs[0] ? R.drawable.e3d_im_live_format_selected
                                                   : R.drawable.e3d_im_live_format_idle);
            format2d.setTextColor(Color.parseColor(sbs[0] ? "#AEB9C9" : "#FFFFFF"));
            formatSbs.setTextColor(Color.parseColor(sbs[0] ? "#FFFFFF" : "#AEB9C9"));
        };

        format2d.setOnClickListener(v -> {
            sbs[0] = false;
            updateSelection.run();
        });
        formatSbs.setOnClickListener(v -> {
            sbs[0] = true;
            updateSelection.run();
        });
        cancel.setOnClickListener(v -> dialog.dismiss());
        confirm.setOnClickListener(v -> {
            dialog.dismiss();
            // The dialog is dismissed before the callback, so the callback can safely open further
            // UI.
            callback.onSelected(sbs[0] ? "sbs" : "2d");
        });
        // Runs once before showing, so the initial highlight matches the preselected 2D state.
        updateSelection.run();
        dialog.setOnShowListener(d -> sizeWindow(context, dialog));
        dialog.show();
    }

    private static void sizeWindow(Context context, Dialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.68f;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Screen minus 44dp, capped at 440dp, floored at 280dp. At density 3 on a 1440px screen:
        // min(1308, 1320) = 1308, and max(1308, 840) = 1308.
        int width = Math.max(Math.min(screenWidth - dp(context, 44), dp(context, 440)), dp(context, 280));
        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
