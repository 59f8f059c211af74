/*
 * Builds and shows a title-less confirmation dialog from texts supplied by the caller, and runs a
 * callback only when the confirm button is pressed. show inflates the confirm layout and fills its
 * four text views. It makes both buttons dismiss the dialog and hands window styling to sizeWindow
 * through a show listener. sizeWindow clears the window background, dims what lies behind, centers
 * the window and clamps its width with the dp helper.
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

final class ImLiveConfirmDialog {
    /**
     * Static-only helper; the private constructor blocks instantiation.
     */
    private ImLiveConfirmDialog() {
    }

    static void show(
        Context context,
        String title,
        String message,
        String cancelText,
        String confirmText,
        Runnable onConfirm
    ) {
        Dialog dialog = new Dialog(context);
        // Android requires window features to be requested before content is set, so this must
        // come before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.e3d_im_dialog_confirm);
        dialog.setCancelable(true);
        // The back key cancels the dialog, but touches outside it do not.
        dialog.setCanceledOnTouchOutside(false);

        TextView titleView = dialog.findViewById(R.id.e3d_dialog_title);
        TextView messageView = dialog.findViewById(R.id.e3d_dialog_message);
        TextView cancel = dialog.findViewById(R.id.e3d_dialog_cancel);
        TextView confirm = dialog.findViewById(R.id.e3d_dialog_confirm);
        titleView.setText(title);
        messageView.setText(message);
        cancel.setText(cancelText);
        confirm.setText(confirmText);
        cancel.setOnClickListener(v -> dialog.dismiss());
        // The dialog is dismissed before onConfirm runs. A null onConfirm is only noticed here, as
        // a NullPointerException on click.
        confirm.setOnClickListener(v -> {
            dialog.dismiss();
            onConfirm.run();
        });

        // Styling is applied from the show listener, so it runs as the dialog appears rather than
        // at construction.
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
        // Width is screen minus 44dp, capped at 420dp, floored at 280dp. At density 2 on a 1080px
        // screen: min(992, 840) = 840, and max(840, 560) = 840. On a 600px screen the floor of 560
        // wins over 512.
        int width = Math.min(screenWidth - dp(context, 44), dp(context, 420));
        width = Math.max(width, dp(context, 280));
        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private static int dp(Context context, int value) {
        // Converts dp to pixels, rounded; 44dp at density 2.75 gives 121px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
