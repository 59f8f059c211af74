/*
 * A dialog that shows update notes in a scrollable text view, with a cancel button and an update
 * button. Cancel closes the dialog itself, while update only calls the listener set through
 * setOnItemClick, which then decides whether to dismiss. The constructor stores the notes, and
 * initAfter puts them into the view; setMsg can replace them later.
 */
package com.e3d.e3dplayer.appupdate;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.e3d.e3dplayer.R;
import com.pelvevik.base.base.BaseDialogBuild;

public class AppVersionUpdateDialog extends BaseDialogBuild {
    private String content;
    private OnItemClick listener;

    TextView btn_cancel;
    TextView btn_update;
    TextView tv_msg;

    public AppVersionUpdateDialog(Context context, String content) {
        super(context);
        this.content = content;
    }

    @Override
    public void bindView(View view) {
        btn_cancel = view.findViewById(R.id.btn_update_cancel);
        btn_update = view.findViewById(R.id.btn_update_sure);
        tv_msg = view.findViewById(R.id.tv_update_content);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btn_cancel(view);
            }
        });
        btn_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btn_update(view);
            }
        });
    }

    @Override
    public void initAfter() {
        super.initAfter();
        tv_msg.setText(content);
        // Lets long notes scroll inside the fixed-size text view instead of stretching the dialog.
        tv_msg.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_app_update;
    }


    /**
     * With no listener set, pressing update does nothing and the dialog stays open.
     */
    public void btn_update(View view) {
        if (listener != null) {
            listener.onClick();
        }
    }

    public void btn_cancel(View view) {
        dismiss();
    }

    public void setOnItemClick(OnItemClick listener) {
        this.listener = listener;
    }

    /**
     * Depends on bindView having assigned tv_msg first; called earlier, tv_msg is still null.
     */
    public void setMsg(String content) {
        tv_msg.setText(content);
    }

    /**
     * 接口
     */
    public interface OnItemClick {
        /**
         * 执行方法
         */
        void onClick();
    }

}
