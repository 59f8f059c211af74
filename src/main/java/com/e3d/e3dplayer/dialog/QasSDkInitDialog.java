/*
 * A dialog that reports an SDK initialisation failure and offers a retry. It reuses
 * ParamErrorDialog's layout, dialog_param_error_hint, and the same view ids. initAfter replaces
 * the message with qas_sdk_init_error and relabels the cancel button with renew_init. That
 * relabelled cancel button closes the dialog and then calls onCancelClick. Confirm only calls
 * onOKClick and leaves the dialog open.
 */
package com.e3d.e3dplayer.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.e3d.e3dplayer.R;
import com.pelvevik.base.base.BaseDialogBuild;

public class QasSDkInitDialog extends BaseDialogBuild implements View.OnClickListener {
    private Context context;
    private ClickListener listener;
    private TextView tvConfirm,tvCancel,tv_content;

    public QasSDkInitDialog(Context context, ClickListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void bindView(View rootView) {
        tv_content = rootView.findViewById(R.id.tv_content);
        tvConfirm = rootView.findViewById(R.id.tv_dialog_common_confirm);
        tvCancel = rootView.findViewById(R.id.tv_dialog_common_cancel);
        tvConfirm.setOnClickListener(this);
        tvCancel.setOnClickListener(this);

    }
    @Override
    public void onClick(View v) {
        // A null listener leaves both buttons inert.
        if (null != listener) {
            if (v.getId() == R.id.tv_dialog_common_confirm) {
                // The dialog is not dismissed here, so the listener must close it if it should go
                // away.
                listener.onOKClick(this);
            } else if (v.getId() == R.id.tv_dialog_common_cancel) {
                // The dialog closes before the listener runs, so a listener that re-initialises
                // can safely show another dialog.
                dismiss();
                listener.onCancelClick(this);
            }
        }
    }

    @Override
    public void initAfter() {
        super.initAfter();
        // The text is set here because the shared layout carries ParamErrorDialog's wording. This
        // needs tv_content and tvCancel from bindView.
        String msg = mContext.getResources().getString(R.string.qas_sdk_init_error);
        tv_content.setText(msg);
        tvCancel.setText(mContext.getResources().getString(R.string.renew_init));
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_param_error_hint;
    }

    public interface ClickListener {
        void onOKClick(QasSDkInitDialog dialog);
        void onCancelClick(QasSDkInitDialog dialog);
    }
}
