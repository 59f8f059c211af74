/*
 * Options menu dialog for a smart-live profile, showing the profile name with edit, end and cancel
 * actions. Edit and end each dismiss the dialog and then run their Runnable. Cancel, the back key
 * and touches outside only dismiss. sizeWindow styles the window on show with a slightly stronger
 * dim (0.72) and wider bounds than the other dialogs: 36dp margin, 430dp cap, 300dp floor.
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

/** 智能直播选项菜单弹窗：编辑 / 结束直播 */
final class ImSmartLiveMoreDialog {
    /**
     * Static-only helper; the private constructor blocks instantiation.
     */
    private ImSmartLiveMoreDialog() {}

    static void show(Context context, String profileName,
                     Runnable onEdit, Runnable onEnd) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.e3d_im_dialog_smart_live_more);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        TextView nameView = dialog.findViewById(R.id.smart_more_profile_name);
        // The profile name is set as given; a null name simply shows empty text.
        nameView.setText(profileName);

        dialog.findViewById(R.id.smart_more_edit).setOnClickListener(v -> {
            dialog.dismiss();
            // Dismissed first so the edit screen or follow-up UI is not shown beneath this dialog.
            // onEdit and onEnd must be non-null.
            onEdit.run();
        });
        dialog.findViewById(R.id.smart_more_end).setOnClickListener(v -> {
            dialog.dismiss();
            onEnd.run();
        });
        // Cancel calls neither Runnable.
        dialog.findViewById(R.id.smart_more_cancel).setOnClickListener(v -> dialog.dismiss());

        dialog.setOnShowListener(d -> sizeWindow(context, dialog));
        dialog.show();
    }

    private static void sizeWindow(Context context, Dialog dialog) {
        Window w = dialog.getWindow();
        if (w == null) return;
        w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
        w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = w.getAttributes();
        params.dimAmount = 0.72f;
        params.gravity = Gravity.CENTER;
        w.setAttributes(params);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // At density 2 on a 720px screen: min(720 − 72, 860) = 648, and max(648, 600) = 648. Below
        // 672px the 600px floor applies.
        int width = Math.min(screenWidth - dp(context, 36), dp(context, 430));
        width = Math.max(width, dp(context, 300));
        w.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private static int dp(Context context, int value) {
        // Rounds to the nearest pixel, so 36dp at density 1.5 gives 54px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
