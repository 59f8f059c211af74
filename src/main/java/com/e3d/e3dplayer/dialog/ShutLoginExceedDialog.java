/*
 * Shows a two-button prompt that forwards the user's choice to the ClickListener. Confirm calls
 * onOKClick and then dismisses; cancel dismisses and then calls onCancelClick. With a null
 * listener neither button reacts, so the dialog cannot be closed from its buttons.
 */
package com.e3d.e3dplayer.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.e3d.e3dplayer.R;
import com.pelvevik.base.base.BaseDialogBuild;

public class ShutLoginExceedDialog extends BaseDialogBuild implements View.OnClickListener {

    private Context context;
    private TextView tvConfirm;
    private TextView tvCancel;
    private ClickListener listener;

    public ShutLoginExceedDialog(Context context, ClickListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_login_exceed;
    }

    @Override
    public void bindView(View v) {
        tvConfirm = v.findViewById(R.id.tv_dialog_common_confirm);
        tvCancel = v.findViewById(R.id.tv_dialog_common_cancel);

        tvConfirm.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener == null) return;
        if (v.getId() == R.id.tv_dialog_common_confirm) {
            // onOKClick runs before dismiss, so the callback can still use this dialog while it is
            // shown.
            listener.onOKClick(this);
            dismiss();
        } else if (v.getId() == R.id.tv_dialog_common_cancel) {
            dismiss();
            listener.onCancelClick(this);
        }
    }

    public interface ClickListener {
        void onOKClick(ShutLoginExceedDialog dialog);
        void onCancelClick(ShutLoginExceedDialog dialog);
    }
}
