/*
 * A confirm/cancel dialog for deleting a conversion. It inflates dialog_delete_convert, wires the
 * two buttons in bindView and routes each click to the matching listener callback before closing
 * itself. The callback receives this dialog instance.
 */
package com.e3d.e3dplayer.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.e3d.e3dplayer.R;
import com.pelvevik.base.base.BaseDialogBuild;
import com.pelvevik.base.utitls.FastDoubleUtils;

public class E3DDeleteConvertDialog extends BaseDialogBuild implements View.OnClickListener {
    private TextView tvDesc,tvCancel,tvConfirm;
    private CommonDialogClickListener listener;

    public E3DDeleteConvertDialog(Context context, CommonDialogClickListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public void bindView(View rootView) {
        tvDesc = rootView.findViewById(R.id.tv_dialog_common_desc);
        tvCancel = rootView.findViewById(R.id.tv_dialog_common_cancel);
        tvConfirm = rootView.findViewById(R.id.tv_dialog_common_confirm);

        // Both buttons share this class's onClick, which tells them apart by view id.
        tvConfirm.setOnClickListener(this);
        tvCancel.setOnClickListener(this);

        // Back and outside taps also close the dialog, but then neither listener callback runs.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }
    @Override
    public void onClick(View v) {
        // When FastDoubleUtils.isFastDoubleClick() returns true, the click is dropped, so no
        // callback fires and the dialog stays open.
        if (FastDoubleUtils.isFastDoubleClick()){
            return;
        }

        // With a null listener, neither button does anything, not even dismiss.
        if(null != listener){
            if(v.getId()==R.id.tv_dialog_common_confirm){
                // The callback runs before dismiss(), so the listener still sees the dialog
                // showing.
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
        return R.layout.dialog_delete_convert;
    }

    public interface CommonDialogClickListener {
        void onOKClick(E3DDeleteConvertDialog dialog);
        void onCancelClick(E3DDeleteConvertDialog dialog);
    }

}
