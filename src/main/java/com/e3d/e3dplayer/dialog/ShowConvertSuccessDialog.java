/*
 * Shows a two-button dialog that handles its own choices without a listener. Confirm closes it and
 * starts ConvertRecordActivity from the base class's mContext; cancel only closes it. Callers
 * therefore cannot observe which button was pressed.
 */
package com.e3d.e3dplayer.dialog;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.activity.ConvertRecordActivity;
import com.pelvevik.base.base.BaseDialogBuild;

public class ShowConvertSuccessDialog extends BaseDialogBuild implements View.OnClickListener {

    private TextView tvConfirm;
    private TextView tvCancel;

    public ShowConvertSuccessDialog(Context context) {
        super(context);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_convert_success;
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
            // mContext must be able to start an activity; Android rejects startActivity from a
            // non-activity context unless FLAG_ACTIVITY_NEW_TASK is set, and that flag is not set
            // here.
            Intent intent = new Intent(mContext, ConvertRecordActivity.class);
            mContext.startActivity(intent);
        } else if (v.getId() == R.id.tv_dialog_common_cancel) {
            dismiss();
        }
    }

    public interface ClickListener {
        void onOKClick(ShowConvertSuccessDialog dialog);
        void onCancelClick(ShowConvertSuccessDialog dialog);
    }
}
