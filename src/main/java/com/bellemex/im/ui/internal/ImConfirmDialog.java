/*
 * Shows a two-button confirm dialog from a custom layout, sets the title, message and button text,
 * and runs onConfirm only when confirm is tapped. Cancel, the back key and a dismiss all close the
 * dialog without running it. Outside taps are ignored. Window styling and width are applied in
 * sizeWindow once the dialog is shown.
 */
package com.bellemex.im.ui.internal;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bellemex.im.R;

/**
 * SDK 内统一的两按钮确认弹窗。
 *
 * <p>不使用系统 {@code AlertDialog}，走 {@code im_dialog_confirm} 自定义布局，
 * window 背景设透明（避免露出系统矩形底）。
 */
public final class ImConfirmDialog {

    private ImConfirmDialog() {}

    /** 弹出确认框。{@code onConfirm} 在用户点确认并关闭后执行。 */
    public static void show(@NonNull Context context,
                            @NonNull String title,
                            @NonNull String message,
                            @NonNull String cancelText,
                            @NonNull String confirmText,
                            @NonNull Runnable onConfirm) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.im_dialog_confirm);
        dialog.setCancelable(true);
        // The back key still cancels, but taps outside the card do not close it.
        dialog.setCanceledOnTouchOutside(false);

        ((TextView) dialog.findViewById(R.id.im_dialog_title)).setText(title);
        ((TextView) dialog.findViewById(R.id.im_dialog_message)).setText(message);
        TextView cancel = dialog.findViewById(R.id.im_dialog_cancel);
        TextView confirm = dialog.findViewById(R.id.im_dialog_confirm);
        cancel.setText(cancelText);
        confirm.setText(confirmText);

        cancel.setOnClickListener(v -> dialog.dismiss());
        confirm.setOnClickListener(v -> {
            // The dialog is dismissed before the callback, so code in onConfirm runs with the
            // dialog already closing.
            dialog.dismiss();
            onConfirm.run();
        });
        // Window changes wait until the dialog is showing, when its window is fully set up.
        dialog.setOnShowListener(d -> sizeWindow(context, dialog));
        dialog.show();
    }

    /** 透明背景（消除系统矩形面板） + 宽度约束 + 半透遮罩。 */
    private static void sizeWindow(@NonNull Context context, @NonNull Dialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.68f;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        int maxWidth = dp(context, 420);
        int horizontalInset = dp(context, 44);
        // Screen width minus 44dp, capped at 420dp, then floored at 280dp. At density 3 on 1080px:
        // 1080 - 132 = 948, which is kept. On 720px: 588 rises to the 840px floor.
        int width = Math.min(context.getResources().getDisplayMetrics().widthPixels - horizontalInset, maxWidth);
        window.setLayout(Math.max(width, dp(context, 280)),
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static int dp(@NonNull Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
