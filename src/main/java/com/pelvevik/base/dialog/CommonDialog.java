/*
 * A two-button confirm/cancel dialog built on AlertDialog with a custom layout. The constructors
 * only store the title, body, button texts and listener. The views are looked up in initUI, which
 * runs from onCreate, so they exist only once the dialog has been created (normally on the first
 * show). The back key, the confirm view and the cancel view all go through onClick: the listener
 * is told which one was used, then the dialog is dismissed.
 */
package com.pelvevik.base.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.pelvevik.base.BaseApplication;
import com.pelvevik.base.R;
import com.pelvevik.base.utitls.ResUtils;

public class CommonDialog extends AlertDialog implements View.OnClickListener {
    private String title, desc, confirmText, cancelText;
    private boolean isShowCancel;
    private TextView tvTitle, tvDesc, tvConfirm, tvCancel;
    private CommonDialogClickListener listener;

    public CommonDialog(Context context, String title, String desc, CommonDialogClickListener listener) {
        super(context, R.style.DialogStyle);
        this.title = title;
        this.desc = desc;
        this.listener = listener;
        // Default button labels are read from string resources through the application context, so
        // they do not depend on the context the dialog was built with.
        this.confirmText = ResUtils.getString(BaseApplication.AppContext, R.string.dialog_confirm);
        this.cancelText = ResUtils.getString(BaseApplication.AppContext, R.string.dialog_cancel);
        this.isShowCancel = true;
    }

    public CommonDialog(Context context, String title, String desc, String confirmText, String cancelText,
                        boolean isShowCancel, CommonDialogClickListener listener) {
        super(context, R.style.DialogStyle);
        this.title = title;
        this.desc = desc;
        this.listener = listener;
        this.confirmText = confirmText;
        this.cancelText = cancelText;
        this.isShowCancel = isShowCancel;
    }

    /**
     * Returns null until onCreate has run initUI; the log line reports whether that is still the
     * case.
     */
    public TextView getContentView(){
        Log.e("content is null ", String.valueOf(tvDesc == null));
        return tvDesc;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();
    }

    private void initUI() {
        setContentView(R.layout.dialog_common);
        setCancelable(true);
        tvTitle = findViewById(R.id.tv_dialog_common_title);
        tvDesc = findViewById(R.id.tv_dialog_common_desc);
        tvCancel = findViewById(R.id.tv_dialog_common_cancel);
        tvConfirm = findViewById(R.id.tv_dialog_common_confirm);
        tvConfirm.setText(confirmText);

        tvTitle.setText(title);
        tvCancel.setText(cancelText);
        tvDesc.setText(desc);
        tvConfirm.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        // INVISIBLE rather than GONE keeps the cancel view's space in the layout, so the confirm
        // view does not move. Back still calls onClick with this hidden view, so onCancelClick
        // fires for back even when cancel is not shown.
        if (!isShowCancel) {
            tvCancel.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back is routed through the cancel path so the listener hears about it. Returning
            // true consumes the key, so AlertDialog's own back handling does not also run.
            onClick(tvCancel);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // With a null listener either button, or back, still closes the dialog.
        if (listener != null) {
            // The choice is made by view id. The listener runs before dismiss, so it still sees
            // the dialog showing. A view with any other id does nothing while a listener is set.
            if (v.getId() == R.id.tv_dialog_common_confirm) {
                listener.onOKClick(CommonDialog.this);
                dismiss();
            } else if (v.getId() == R.id.tv_dialog_common_cancel) {
                listener.onCancelClick(CommonDialog.this);
                dismiss();
            }
        } else {
            dismiss();
        }

    }

    //监听用户点击和取消事件
    public interface CommonDialogClickListener {
        void onOKClick(CommonDialog dialog);

        void onCancelClick(CommonDialog dialog);
    }
}
