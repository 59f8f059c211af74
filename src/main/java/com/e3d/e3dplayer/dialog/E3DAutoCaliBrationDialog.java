/*
 * Confirm/cancel prompt for automatic calibration whose description text is set through
 * refreshData. Each button calls the matching ClickListener method and then dismisses the dialog.
 */
package com.e3d.e3dplayer.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.e3d.e3dplayer.R;
import com.pelvevik.base.base.BaseDialogBuild;

/**
 * Describ:自动校准提示dialog
 */
public class E3DAutoCaliBrationDialog extends BaseDialogBuild implements View.OnClickListener {
    private TextView tvCancel, tvConfirm, tvDesc;
    private ClickListener listener;

    public interface ClickListener {
        void onOKClick(E3DAutoCaliBrationDialog dialog);

        void onCancelClick(E3DAutoCaliBrationDialog dialog);
    }

    @Override
    public void bindView(View view) {
        tvDesc = view.findViewById(R.id.tv_desc);
        tvCancel = view.findViewById(R.id.tv_dialog_common_cancel);
        tvConfirm = view.findViewById(R.id.tv_dialog_common_confirm);

        tvConfirm.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Call this after bindView has run, since tvDesc is only assigned there.
     */
    public void refreshData(String desc) {
        tvDesc.setText(desc);
    }

    public E3DAutoCaliBrationDialog(Context context, ClickListener listener) {
        super(context);
        this.listener = listener;

    }

    @Override
    public void onClick(View v) {
        // Without a listener, neither button responds or dismisses; the dialog can still be closed
        // by back or an outside touch.
        if (listener != null) {
            if (v.getId() == R.id.tv_dialog_common_confirm) {
                listener.onOKClick(this);
                dismiss();
            } else if (v.getId() == R.id.tv_dialog_common_cancel) {
                listener.onCancelClick(this);
                dismiss();
            }
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_auto_calibration_hint;
    }
}
