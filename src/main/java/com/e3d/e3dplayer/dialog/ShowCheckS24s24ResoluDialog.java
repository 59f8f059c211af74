/*
 * Shows a two-button prompt and passes the user's choice to the ClickListener given at
 * construction. bindView routes both buttons to onClick. On confirm the listener runs before
 * dismiss(); on cancel dismiss() runs before the listener. With a null listener neither button
 * reacts, and the dialog cannot be closed from its buttons.
 */
package com.e3d.e3dplayer.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.e3d.e3dplayer.R;
import com.pelvevik.base.base.BaseDialogBuild;

public class ShowCheckS24s24ResoluDialog extends BaseDialogBuild implements View.OnClickListener {

    private Context context;
    private TextView tvConfirm,tv_content;
    private TextView tvCancel;
    private ClickListener listener;

    public ShowCheckS24s24ResoluDialog(Context context, ClickListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_check_s24s24resolu;
    }

    @Override
    public void bindView(View v) {
        tv_content = v.findViewById(R.id.tv_content);
        tvConfirm = v.findViewById(R.id.tv_dialog_common_confirm);
        tvCancel = v.findViewById(R.id.tv_dialog_common_cancel);

        tvConfirm.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener == null) return;
        if (v.getId() == R.id.tv_dialog_common_confirm) {
            listener.onOKClick(this);
            dismiss();
        } else if (v.getId() == R.id.tv_dialog_common_cancel) {
            dismiss();
            listener.onCancelClick(this);
        }
    }

    @Override
    public void initAfter() {
        super.initAfter();
    }

    /**
     * Each callback receives this dialog, so one listener can tell which instance fired and act on
     * it.
     */
    public interface ClickListener {
        void onOKClick(ShowCheckS24s24ResoluDialog dialog);
        void onCancelClick(ShowCheckS24s24ResoluDialog dialog);
    }
}
