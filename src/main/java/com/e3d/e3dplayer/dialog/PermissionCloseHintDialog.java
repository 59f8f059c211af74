/*
 * A two-button hint dialog that shows a caller-supplied message. The constructor takes the
 * required confirm listener, and a cancel listener can be attached later with
 * setClickCancelListener. initAfter fills in the message, and both button labels can be changed
 * after bindView. Each button runs its callback, if one is set, and then closes the dialog.
 */
package com.e3d.e3dplayer.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.e3d.e3dplayer.R;
import com.pelvevik.base.base.BaseDialogBuild;

public class PermissionCloseHintDialog extends BaseDialogBuild implements View.OnClickListener {
    private Context context;
    private String msg;
    private TextView tv_content;
    private ClickListener listener;
    /**
     * This stays null unless setClickCancelListener is called, so cancel then just closes.
     */
    private ClickCancelListener cancelListener;
    private TextView tvConfirm,tvCancel;

    public PermissionCloseHintDialog(Context context, String msg, ClickListener listener) {
        super(context);
        this.context = context;
        this.msg = msg;
        this.listener = listener;
    }

    @Override
    public void bindView(View rootView) {
        tv_content = rootView.findViewById(R.id.tv_content);
        tvConfirm = rootView.findViewById(R.id.tv_dialog_common_confirm);
        tvCancel = rootView.findViewById(R.id.tv_dialog_common_cancel);
        tvConfirm.setOnClickListener(this);
        tvCancel.setOnClickListener(this);

    }
    @Override
    public void onClick(View v) {
        // Both branches sit under the confirm listener check. Without a confirm listener, even
        // cancel neither notifies cancelListener nor dismisses.
        if(null != listener){
            if(v.getId()==R.id.tv_dialog_common_confirm){
                // Notification comes before dismiss(), for both buttons.
                listener.onOKClick(this);
                dismiss();
            }else if(v.getId()==R.id.tv_dialog_common_cancel){
                // The optional cancel callback is checked on its own, so an unset one only skips
                // the notification.
                if(null != cancelListener){
                    cancelListener.onCancelClick(this);
                }
                dismiss();
            }
        }
    }

    /**
     * This can be called at any time before the cancel tap, because onClick reads the field when
     * the click happens.
     */
    public void setClickCancelListener(ClickCancelListener cancelListener){
        this.cancelListener = cancelListener;
    }

    /**
     * Both text setters use views assigned in bindView, so they must be called after it.
     */
    public void setOKText(String msg){
        tvConfirm.setText(msg);
    }
    public void setCancelText(String msg){
        tvCancel.setText(msg);
    }

    @Override
    public void initAfter() {
        super.initAfter();
        // The constructor's msg is shown here, after the views are bound.
        tv_content.setText(msg);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_permission_hint;
    }

    public interface ClickListener {
        void onOKClick(PermissionCloseHintDialog dialog);
    }

    public interface ClickCancelListener {
        void onCancelClick(PermissionCloseHintDialog dialog);
    }
}
