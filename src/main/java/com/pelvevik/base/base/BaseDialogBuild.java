package com.pelvevik.base.base;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.pelvevik.base.R;

/**
 * Base of the app's dialogs: the subclass names its layout and looks its views up in bindView;
 * the dialog is built in the constructor, so setCancelable works right after super(...).
 */
public abstract class BaseDialogBuild {
    public Context context;
    public Context mContext;
    private final Dialog mDialog;

    public BaseDialogBuild(Context context) {
        this(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public BaseDialogBuild(Context context, int width, int height) {
        this.context = context;
        this.mContext = context;
        mDialog = new Dialog(context, R.style.DialogStyle);
        View rootView = LayoutInflater.from(context).inflate(getLayoutRes(), null);
        bindView(rootView);
        mDialog.setContentView(rootView);
        Window window = mDialog.getWindow();
        if (window != null) {
            window.setLayout(width, height);
        }
    }

    public abstract int getLayoutRes();

    public abstract void bindView(View rootView);

    /**
     * Runs after the dialog has been shown.
     */
    public void initAfter() {
    }

    public void show() {
        mDialog.show();
        initAfter();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public boolean isShow() {
        return mDialog.isShowing();
    }

    public void setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        mDialog.setCanceledOnTouchOutside(cancel);
    }

    public Dialog getDialog() {
        return mDialog;
    }

    public Dialog getmDialog() {
        return mDialog;
    }
}
