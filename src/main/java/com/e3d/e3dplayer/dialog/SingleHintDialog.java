/*
 * Shows a one-button hint dialog. Callers fill the button label and the message through
 * setBtnTextAndContent, and the button calls onYes before dismissing.
 */
package com.e3d.e3dplayer.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.e3d.e3dplayer.R;
import com.pelvevik.base.base.BaseDialogBuild;

public class SingleHintDialog extends BaseDialogBuild implements View.OnClickListener {

    private TextView tvConfirm,tvDesc;
    private ClickListener listener;

    public SingleHintDialog(Context context, ClickListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_single_hint;
    }

    @Override
    public void bindView(View v) {
        tvDesc = v.findViewById(R.id.tv_desc);
        tvConfirm = v.findViewById(R.id.tv_confirm);

        tvConfirm.setOnClickListener(this);
    }

    /**
     * Call this only after bindView, which assigns tvConfirm and tvDesc; called earlier, setText
     * hits null fields.
     */
    public void setBtnTextAndContent(String tvConFirm,String desc){
        tvConfirm.setText(tvConFirm);
        tvDesc.setText(desc);
    }

    @Override
    public void onClick(View v) {
        // With a null listener the button neither notifies anyone nor closes the dialog.
        if (listener == null) return;
        if (v.getId() == R.id.tv_confirm) {
            listener.onYes(this);
            dismiss();
        }
    }

    public interface ClickListener {
        void onYes(SingleHintDialog dialog);
    }
}
