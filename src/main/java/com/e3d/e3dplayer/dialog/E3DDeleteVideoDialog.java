/*
 * A confirm/cancel dialog for deleting a video, with the same flow as the convert-delete dialog
 * but inflating dialog_delete_video. bindView wires both buttons to onClick, which filters rapid
 * repeat taps. It then calls the matching listener method and closes.
 */
package com.e3d.e3dplayer.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.e3d.e3dplayer.R;
import com.pelvevik.base.base.BaseDialogBuild;
import com.pelvevik.base.utitls.FastDoubleUtils;

public class E3DDeleteVideoDialog extends BaseDialogBuild implements View.OnClickListener {
    private TextView tvDesc,tvCancel,tvConfirm;
    private CommonDialogClickListener listener;

    public E3DDeleteVideoDialog(Context context, CommonDialogClickListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public void bindView(View rootView) {
        tvDesc = rootView.findViewById(R.id.tv_dialog_common_desc);
        tvCancel = rootView.findViewById(R.id.tv_dialog_common_cancel);
        tvConfirm = rootView.findViewById(R.id.tv_dialog_common_confirm);

        tvConfirm.setOnClickListener(this);
        tvCancel.setOnClickListener(this);

        // Back and outside taps also dismiss, but then neither listener callback is invoked.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }
    @Override
    public void onClick(View v) {
        // A tap that FastDoubleUtils reports as too quick is ignored entirely: no callback and no
        // dismiss.
        if (FastDoubleUtils.isFastDoubleClick()){
            return;
        }

        // If no listener was given, both buttons are inert and the dialog only closes by back or
        // outside tap.
        if(null != listener){
            if(v.getId()==R.id.tv_dialog_common_confirm){
                // The listener is notified first, then the dialog dismisses itself.
                listener.onOKClick(this);
                dismiss();
            }else if(v.getId()==R.id.tv_dialog_common_cancel){
                listener.onCancelClick(this);
                dismiss();
            }
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_delete_video;
    }

    public interface CommonDialogClickListener {
        void onOKClick(E3DDeleteVideoDialog dialog);
        void onCancelClick(E3DDeleteVideoDialog dialog);
    }

}
