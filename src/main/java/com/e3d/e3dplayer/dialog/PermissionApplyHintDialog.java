/*
 * A single-button hint dialog that shows a caller-supplied message. The constructor stores the
 * message and initAfter puts it into tv_content. The one button notifies the listener and then
 * closes the dialog, and setOKText can relabel that button once the views are bound.
 */
package com.e3d.e3dplayer.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.e3d.e3dplayer.R;
import com.pelvevik.base.base.BaseDialogBuild;

public class PermissionApplyHintDialog extends BaseDialogBuild implements View.OnClickListener {
    private Context context;
    private String msg;
    private TextView tv_content;
    private PermissionApplyHintDialog.ClickListener listener;
    private TextView tvConfirm;

    public PermissionApplyHintDialog(Context context, String msg, PermissionApplyHintDialog.ClickListener listener) {
        super(context);
        this.context = context;
        this.msg = msg;
        this.listener = listener;
    }

    @Override
    public void bindView(View rootView) {
        tv_content = rootView.findViewById(R.id.tv_content);
        tvConfirm = rootView.findViewById(R.id.tv_confirm);
        // There is no cancel button here, so the dialog can only be left through this button or by
        // the base class's own cancel behaviour.
        tvConfirm.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // A null listener makes the button inert and the dialog stays showing.
        if (null != listener) {
            if (v.getId() == R.id.tv_confirm) {
                // onOKClick runs before dismiss().
                listener.onOKClick(this);
                dismiss();
            }
        }
    }

    /**
     * tvConfirm exists only after bindView, so this must be called after the view is built.
     */
    public void setOKText(String msg) {
        tvConfirm.setText(msg);
    }

    @Override
    public void initAfter() {
        super.initAfter();
        // This relies on bindView having assigned tv_content first.
        tv_content.setText(msg);
    }


    @Override
    public int getLayoutRes() {
        return R.layout.dialog_permission_apply_hint;
    }

    public interface ClickListener {
        void onOKClick(PermissionApplyHintDialog dialog);
    }
}
