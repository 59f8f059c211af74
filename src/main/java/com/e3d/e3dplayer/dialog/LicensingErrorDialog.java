/*
 * An error dialog with a description and a single confirm button. The caller sets the text through
 * setTvDesc after the views are bound. Confirm notifies the listener and closes the dialog.
 */
package com.e3d.e3dplayer.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.e3d.e3dplayer.R;
import com.pelvevik.base.base.BaseDialogBuild;

public class LicensingErrorDialog extends BaseDialogBuild implements View.OnClickListener {
    private TextView tvDesc, tvConfirm;
    private CommonDialogClickListener listener;

    public LicensingErrorDialog(Context context, CommonDialogClickListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public void bindView(View rootView) {
        tvDesc = rootView.findViewById(R.id.tv_desc);
        tvConfirm = rootView.findViewById(R.id.tv_dialog_common_confirm);

        tvConfirm.setOnClickListener(this);
    }
    /**
     * tvDesc is assigned in bindView, so calling this before the view is bound throws a
     * NullPointerException.
     */
    public void setTvDesc(String desc){
        tvDesc.setText(desc);
    }
    @Override
    public void onClick(View v) {
        // Only the confirm id is handled. With a null listener the button does nothing and the
        // dialog stays open.
        if (null != listener && v.getId() == R.id.tv_dialog_common_confirm) {
            // The callback runs before dismiss().
            listener.onOKClick(this);
            dismiss();
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_licesing_error;
    }

    public interface CommonDialogClickListener {
        void onOKClick(LicensingErrorDialog dialog);
        void onCancelClick(LicensingErrorDialog dialog);
    }

}
