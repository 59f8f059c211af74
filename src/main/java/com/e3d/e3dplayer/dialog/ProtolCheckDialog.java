/*
 * A confirm/cancel dialog whose text comes entirely from dialog_protol_check_error_hint. No
 * content is set in code. Confirm notifies the listener and then closes. Cancel closes and then
 * notifies. Both do nothing when no listener was given.
 */
package com.e3d.e3dplayer.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.e3d.e3dplayer.R;
import com.pelvevik.base.base.BaseDialogBuild;

public class ProtolCheckDialog extends BaseDialogBuild implements View.OnClickListener {
    private Context context;
    private ProtolCheckDialog.ClickListener listener;
    private TextView tvConfirm,tvCancel,tv_content;

    public ProtolCheckDialog(Context context, ProtolCheckDialog.ClickListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void bindView(View rootView) {
        // tv_content is looked up but never written, so the layout's text is what shows.
        tv_content = rootView.findViewById(R.id.tv_content);
        tvConfirm = rootView.findViewById(R.id.tv_dialog_common_confirm);
        tvCancel = rootView.findViewById(R.id.tv_dialog_common_cancel);
        tvConfirm.setOnClickListener(this);
        tvCancel.setOnClickListener(this);

    }
    @Override
    public void onClick(View v) {
        // With a null listener, neither button responds, including cancel.
        if (null != listener) {
            if (v.getId() == R.id.tv_dialog_common_confirm) {
                // On confirm, the listener runs while the dialog is still showing, and dismiss
                // follows.
                listener.onOKClick(this);
                dismiss();
            } else if (v.getId() == R.id.tv_dialog_common_cancel) {
                // On cancel the order is reversed: the dialog is dismissed first and the listener
                // is called after.
                dismiss();
                listener.onCancelClick(this);

            }
        }
    }

    @Override
    public void initAfter() {
        // This adds nothing to the base step, since all text comes from the layout.
        super.initAfter();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_protol_check_error_hint;
    }

    public interface ClickListener {
        void onOKClick(ProtolCheckDialog dialog);
        void onCancelClick(ProtolCheckDialog dialog);
    }
}
