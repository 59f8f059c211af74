/*
 * Confirmation dialog with a description and confirm and cancel buttons; it reports the user's
 * choice to a CommonDialogClickListener and then closes itself. bindView wires both buttons to
 * onClick, which routes by view id to onOKClick or onCancelClick.
 */
package com.e3d.e3dplayer.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.e3d.e3dplayer.R;
import com.pelvevik.base.base.BaseDialogBuild;
import com.pelvevik.base.utitls.FastDoubleUtils;

public class DeleteWebPlayUrlDialog extends BaseDialogBuild implements View.OnClickListener {

    private TextView tvDesc, tvConfirm, tvCancel;
    private CommonDialogClickListener listener = null;


    public DeleteWebPlayUrlDialog(Context context, CommonDialogClickListener listener) {
        super(context);
        this.listener = listener;
    }


    public interface CommonDialogClickListener {
        void onOKClick(DeleteWebPlayUrlDialog dialog);

        void onCancelClick(DeleteWebPlayUrlDialog dialog);

    }


    @Override
    public void bindView(View view) {
        tvDesc = (TextView) view.findViewById(R.id.tv_dialog_common_desc);
        tvCancel = view.findViewById(R.id.tv_dialog_common_cancel);
        tvConfirm = (TextView) view.findViewById(R.id.tv_dialog_common_confirm);
        tvConfirm.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        // Back press and outside touch close the dialog without going through onClick, so neither
        // callback fires in that case.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }


    @Override
    public void onClick(View v) {
        if (FastDoubleUtils.isFastDoubleClick()) {
            return;
        }
        // With a null listener, button clicks do nothing and the dialog stays open, because
        // dismiss is only reached inside the id branches, after the callback returns.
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
        return R.layout.dialog_delete_web_play_url;
    }
}
