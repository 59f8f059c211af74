/*
 * Shows a two-button dialog that acts on the choice itself. Confirm dismisses and then calls
 * UserUtils.goLoginPage; cancel only dismisses. It takes no listener, so callers are not told
 * which button was pressed.
 */
package com.e3d.e3dplayer.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.user.UserUtils;
import com.pelvevik.base.base.BaseDialogBuild;

public class ShowUnLoginDialog extends BaseDialogBuild implements View.OnClickListener {

    private TextView tvConfirm;
    private TextView tvCancel;

    public ShowUnLoginDialog(Context context) {
        super(context);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_unlogin_hint;
    }

    @Override
    public void bindView(View v) {
        tvConfirm = v.findViewById(R.id.tv_dialog_common_confirm);
        tvCancel = v.findViewById(R.id.tv_dialog_common_cancel);

        tvConfirm.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_dialog_common_confirm) {
            dismiss();
            // goLoginPage is static and takes no argument, so no context from this dialog is
            // passed to it.
            UserUtils.goLoginPage();
        } else if (v.getId() == R.id.tv_dialog_common_cancel) {
            dismiss();
        }
    }

    public interface ClickListener {
        void onOKClick(ShowUnLoginDialog dialog);
        void onCancelClick(ShowUnLoginDialog dialog);
    }
}
