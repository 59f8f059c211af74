/*
 * Shows a two-button hint dialog whose body text callers set through setContentView once the views
 * are bound. Confirm only notifies the listener and leaves the dialog open; cancel dismisses first
 * and then notifies. With a null listener both buttons do nothing.
 */
package com.e3d.e3dplayer.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.R;
import com.pelvevik.base.base.BaseDialogBuild;
import com.pelvevik.base.utitls.SPUtils;

public class ShowPortapapelesDialog extends BaseDialogBuild implements View.OnClickListener {

    private Context context;
    private TextView tvConfirm,tv_content;
    private TextView tvCancel;
    private ClickListener listener;

    public ShowPortapapelesDialog(Context context, ClickListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_portapapeles_hint;
    }

    @Override
    public void bindView(View v) {
        tv_content = v.findViewById(R.id.tv_content);
        tvConfirm = v.findViewById(R.id.tv_dialog_common_confirm);
        tvCancel = v.findViewById(R.id.tv_dialog_common_cancel);

        tvConfirm.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener == null) return;
        if (v.getId() == R.id.tv_dialog_common_confirm) {
            // The dialog is not dismissed on this path, so the listener must close it if it should
            // go away.
            listener.onOKClick(this);
        } else if (v.getId() == R.id.tv_dialog_common_cancel) {
            dismiss();
            listener.onCancelClick(this);
        }
    }

    /**
     * Call this only after bindView has run, because tv_content is assigned there and is null
     * until then.
     */
    public void setContentView(String content) {
        tv_content.setText(content);
    }

    @Override
    public void initAfter() {
        super.initAfter();
        // 从SharedPreferences读取状态，结果未使用
        ((Boolean) SPUtils.get(AppE3D.getInstance(), "LOADQASCSUCCESS_L", false)).booleanValue();
    }

    public interface ClickListener {
        void onOKClick(ShowPortapapelesDialog dialog);
        void onCancelClick(ShowPortapapelesDialog dialog);
    }
}
