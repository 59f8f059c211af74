/*
 * Shows an input dialog with one text field. Confirm passes et_password's current text to the
 * listener without closing; cancel dismisses and then notifies. It does no keyboard handling of
 * its own, and with a null listener neither button reacts.
 */
package com.e3d.e3dplayer.dialog;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.e3d.e3dplayer.R;
import com.pelvevik.base.base.BaseDialogBuild;

public class ShowTestModeDialog extends BaseDialogBuild implements View.OnClickListener {

    private Context context;
    private EditText et_password;
    private TextView tvConfirm;
    private TextView tvCancel;
    private CommonDialogClickListener listener;

    public interface CommonDialogClickListener {
        /**
         * content may be empty. Any check on it, and the decision to dismiss, belong to the
         * listener.
         */
        void onOKClick(ShowTestModeDialog dialog,String content);
        void onCancelClick(ShowTestModeDialog dialog);
    }

    public ShowTestModeDialog(Context context, CommonDialogClickListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_test_mode;
    }

    @Override
    public void bindView(View v) {
        et_password = v.findViewById(R.id.et_password);
        tvConfirm = v.findViewById(R.id.tv_dialog_common_confirm);
        tvCancel = v.findViewById(R.id.tv_dialog_common_cancel);

        tvConfirm.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A null listener leaves both buttons inert, so the dialog then cannot be closed from
        // them.
        if (listener == null) return;
        if (v.getId() == R.id.tv_dialog_common_confirm) {
            listener.onOKClick(this,et_password.getText().toString());
        } else if (v.getId() == R.id.tv_dialog_common_cancel) {
            dismiss();
            listener.onCancelClick(this);
        }
    }

    
}
