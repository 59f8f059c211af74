/*
 * Shows a confirmation dialog with a checkbox. Confirm reports whether ck_protol is checked to the
 * listener as the close flag and then dismisses; cancel dismisses and then notifies. Without a
 * listener neither button reacts.
 */
package com.e3d.e3dplayer.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.e3d.e3dplayer.R;
import com.pelvevik.base.base.BaseDialogBuild;

public class ShutLogoutDialog extends BaseDialogBuild implements View.OnClickListener {

    private Context context;
    private TextView tvConfirm;
    private TextView tvCancel;
    private AppCompatCheckBox ck_protol;
    private ClickListener listener;

    public ShutLogoutDialog(Context context, ClickListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_shutdown;
    }

    @Override
    public void bindView(View v) {
        tvConfirm = v.findViewById(R.id.tv_dialog_common_confirm);
        tvCancel = v.findViewById(R.id.tv_dialog_common_cancel);
        ck_protol = v.findViewById(R.id.ck_protol);

        tvConfirm.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener == null) return;
        if (v.getId() == R.id.tv_dialog_common_confirm) {
            // isChecked is read when confirm is pressed, so the flag reflects the box at that
            // moment, or the layout's initial state if the user never touched it.
            listener.onOKClick(this,ck_protol.isChecked());
            dismiss();
        } else if (v.getId() == R.id.tv_dialog_common_cancel) {
            dismiss();
            listener.onCancelClick(this);
        }
    }

    public interface ClickListener {
        /**
         * close is true exactly when ck_protol was checked at the moment confirm was pressed.
         */
        void onOKClick(ShutLogoutDialog dialog,boolean close);
        void onCancelClick(ShutLogoutDialog dialog);
    }
}
