/*
 * Shows a text-entry dialog that hands the typed string to the listener on confirm, and keeps
 * asking for the soft keyboard for et_password. Three routes lead to showSoftKeyboard: initAfter
 * focuses the field after 300 ms, a tap on the field requests focus, and gaining focus calls it.
 * showSoftKeyboard waits 200 ms and shows the keyboard only if the field still has focus. show
 * also sets the window's soft-input mode to always visible, with resize.
 */
package com.e3d.e3dplayer.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.e3d.e3dplayer.R;
import com.pelvevik.base.base.BaseDialogBuild;

public class ShowImportPasswrodDialog extends BaseDialogBuild implements View.OnClickListener {

    private Context context;
    private EditText et_password;
    private TextView tvConfirm;
    private TextView tvCancel;
    private CommonDialogClickListener listener;

    /**
     * content is the field's raw text, which may be empty. Confirm leaves the dialog open, so the
     * listener decides whether to dismiss, for example after checking the text.
     */
    public interface CommonDialogClickListener {
        void onOKClick(ShowImportPasswrodDialog dialog, String content);
        void onCancelClick(ShowImportPasswrodDialog dialog);
    }

    public ShowImportPasswrodDialog(Context context, CommonDialogClickListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_import_password;
    }

    @Override
    public void bindView(View v) {
        et_password = v.findViewById(R.id.et_password);
        tvConfirm = v.findViewById(R.id.tv_dialog_common_confirm);
        tvCancel = v.findViewById(R.id.tv_dialog_common_cancel);

        tvConfirm.setOnClickListener(this);
        tvCancel.setOnClickListener(this);

        // 确保输入框可以获取焦点并弹出键盘
        et_password.setClickable(true);
        et_password.setFocusable(true);
        et_password.setFocusableInTouchMode(true);

        // 添加点击监听器，确保点击输入框时弹出键盘
        et_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 确保输入框获取焦点
                et_password.requestFocus();
                // 手动触发键盘显示
                showSoftKeyboard();
            }
        });

        // 添加焦点变化监听器
        et_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // 获得焦点时手动显示键盘
                    showSoftKeyboard();
                }
            }
        });
    }

    /**
     * 手动显示软键盘
     */
    private void showSoftKeyboard() {
        if (et_password != null && context != null) {
            // 延迟显示键盘，确保输入框已经获得焦点
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (et_password != null && et_password.hasFocus()) {
                        InputMethodManager imm =
                            (InputMethodManager) context.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            // SHOW_IMPLICIT is a non-forced request, so the system may decline to
                            // show the keyboard.
                            imm.showSoftInput(et_password, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                }
            }, 200);
        }
    }

    @Override
    public void initAfter() {
        super.initAfter();

        // 在弹窗显示后，延迟一点时间，然后自动获取焦点并显示键盘
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (et_password != null) {
                    et_password.requestFocus();
                    showSoftKeyboard();
                }
            }
        }, 300);
    }

    @Override
    public void show() {
        super.show();
        // 在显示对话框时设置窗口标志
        Window window = getDialog().getWindow();
        if (window != null) {
            // ADJUST_RESIZE makes the window shrink when the keyboard opens, so the dialog content
            // is resized rather than covered.
            window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                    android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public void onClick(View v) {
        // With a null listener neither button does anything, including closing the dialog.
        if (listener == null) return;
        if (v.getId() == R.id.tv_dialog_common_confirm) {
            listener.onOKClick(this,et_password.getText().toString());
        } else if (v.getId() == R.id.tv_dialog_common_cancel) {
            dismiss();
            listener.onCancelClick(this);
        }
    }

    
}
