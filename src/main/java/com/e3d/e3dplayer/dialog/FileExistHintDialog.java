/*
 * A hint dialog that shows a caller-supplied message with a cancel button and a delete-all button.
 * The message is stored in the constructor and copied into tv_content in initAfter. Delete-all
 * notifies the listener through onDelete and closes. Cancel just closes.
 */
package com.e3d.e3dplayer.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.e3d.e3dplayer.R;
import com.pelvevik.base.base.BaseDialogBuild;

public class FileExistHintDialog extends BaseDialogBuild implements View.OnClickListener {
    private Context context;
    private String msg;
    private TextView tv_content;
    private ClickListener listener;
    private ClickCancelListener cancelListener;
    private TextView tvDeleteAll,tvCancel;

    public FileExistHintDialog(Context context, String msg, ClickListener listener ) {
        super(context);
        this.context = context;
        this.msg = msg;
        this.listener = listener;
    }

    @Override
    public void bindView(View rootView) {
        // The views found here are used later by initAfter, so bindView must have run before it.
        tv_content = rootView.findViewById(R.id.tv_content);
        tvCancel = rootView.findViewById(R.id.tv_cancel);
        tvDeleteAll = rootView.findViewById(R.id.tv_delete_all);

        tvDeleteAll.setOnClickListener(this);
        tvCancel.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Both buttons are gated on the listener, so with a null listener even cancel does not
        // close the dialog.
        if(null != listener){
            if(v.getId()==R.id.tv_cancel){
                dismiss();
            }else if(v.getId()==R.id.tv_delete_all){
                // onDelete runs before dismiss(), so the listener gets a still-showing dialog.
                listener.onDelete(this);
                dismiss();
            }
        }
    }

    @Override
    public void initAfter() {
        super.initAfter();
        // The constructor's msg is set here rather than in bindView. It can be null, which
        // TextView shows as empty.
        tv_content.setText(msg);
    }


    @Override
    public int getLayoutRes() {
        return R.layout.dialog_file_exist_hint;
    }

    public interface ClickListener {
        void onDelete(FileExistHintDialog dialog);
    }

    public interface ClickCancelListener {

    }
}
