/*
 * A dialog that collects a name and an address through two text fields. It hands them to the
 * listener on confirm, and on cancel it closes and notifies. Confirm does not dismiss, so the
 * caller decides when the dialog closes, for example after checking the input. The title can be
 * replaced after the views are bound.
 */
package com.e3d.e3dplayer.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.e3d.e3dplayer.R;
import com.pelvevik.base.base.BaseDialogBuild;

public class E3DShowAddWebUrlDialog extends BaseDialogBuild implements View.OnClickListener {
    private TextView tv_title,tvCancel,tvConfirm;
    private EditText et_name,et_address;
    private CommonDialogClickListener listener;
    private Context context;

    public E3DShowAddWebUrlDialog(Context context, CommonDialogClickListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void bindView(View rootView) {
        et_name = rootView.findViewById(R.id.et_name);
        et_address = rootView.findViewById(R.id.et_address);
        tv_title = rootView.findViewById(R.id.tv_title);
        tvConfirm = rootView.findViewById(R.id.tv_dialog_common_confirm);
        tvCancel = rootView.findViewById(R.id.tv_dialog_common_cancel);
        tvConfirm.setOnClickListener(this);
        tvCancel.setOnClickListener(this);

    }

    /**
     * This must be called after bindView, since tv_title is assigned there. A null or empty name
     * keeps the layout's own title.
     */
    public void setTitleName(String name) {
        if (!TextUtils.isEmpty(name)) {
            tv_title.setText(name);
        }
    }

    @Override
    public void onClick(View v) {
        // There is no fast double-click filter here, so repeated confirm taps each reach the
        // listener.
        if(null != listener){
            if(v.getId()==R.id.tv_dialog_common_confirm){
                // The text is trimmed, so "  abc " arrives as "abc". An all-blank field arrives as
                // an empty string, and no validation happens here.
                String name = et_name.getText().toString().trim();
                String address = et_address.getText().toString().trim();
                // The dialog stays open after confirm, so the listener must dismiss it if needed.
                listener.onOKClick(this, name, address);
            }else if(v.getId()==R.id.tv_dialog_common_cancel){
                // Here the dismiss comes before the callback, the reverse of the delete dialogs.
                dismiss();
                listener.onCancelClick(this);
            }
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_add_web_url;
    }

    public interface CommonDialogClickListener {
        void onOKClick(E3DShowAddWebUrlDialog dialog, String name, String address);
        void onCancelClick(E3DShowAddWebUrlDialog dialog);
    }

}
