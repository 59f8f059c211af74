/*
 * A dialog listing the user's stored diaphragm entries in a RecyclerView. The dialog is sized to
 * the width from SizeUtils.getDialogWidthHeight and to the height of its content. Tapping an entry
 * passes its position to AuthDeviceUtils.updateDiaphragm. On success the dialog closes and the
 * listener's onOKClick fires, and on failure a toast appears and the dialog stays open. The
 * confirm button instead opens UnAuthDiaphragmActivity and closes the dialog, and the cancel
 * button only closes it.
 */
package com.e3d.e3dplayer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.activity.UnAuthDiaphragmActivity;
import com.e3d.e3dplayer.adapter.SelectDiaphragmListAdapter;
import com.e3d.e3dplayer.authdevice.AuthDeviceUtils;
import com.e3d.e3dplayer.bean.UserDiaphragmBean;
import com.e3d.e3dplayer.user.UserUtils;
import com.e3d.e3dplayer.utils.ToastUtil;
import com.e3d.e3dplayer.widget.Divider;
import com.pelvevik.base.base.BaseDialogBuild;
import com.pelvevik.base.utitls.SizeUtils;

import java.util.List;

public class SelectDiaphragmDialog extends BaseDialogBuild {
    private RecyclerView recyclerView;
    /**
     * This is final but may be null, and the item-click handler checks for that before calling it.
     */
    private final ClickListener listener;
    private SelectDiaphragmListAdapter selectDiaphragmAdapter;

    public SelectDiaphragmDialog(Context context, ClickListener listener) {
        // Index 0 of the returned pair is the width. The height is WRAP_CONTENT, so the dialog
        // grows with the list.
        super(context, SizeUtils.getDialogWidthHeight(context)[0], LinearLayout.LayoutParams.WRAP_CONTENT);
        this.listener = listener;
    }

    @Override
    public void bindView(View rootView) {
        recyclerView = rootView.findViewById(R.id.recyclerView);
        // This opens UnAuthDiaphragmActivity and closes the dialog without notifying the listener.
        rootView.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, UnAuthDiaphragmActivity.class);
                mContext.startActivity(intent);
                dismiss();
            }
        });
        rootView.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // The list is filled from inside bindView, once recyclerView has been found, so it
        // reflects the user info as it stands when the view is built.
        initStorageAdapter();
    }

    public void initStorageAdapter() {
        // The layout manager must be set before the adapter, or the RecyclerView has nothing to
        // lay its rows out with.
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        selectDiaphragmAdapter = new SelectDiaphragmListAdapter();
        recyclerView.setAdapter(selectDiaphragmAdapter);
        // Rows are separated by a 10dp vertical gap with zero width. Colour 0 is fully transparent
        // in Android's ARGB ints, so the divider shows only as space.
        Divider decoration = Divider.builder().height(SizeUtils.dp2px(mContext, 10.0F)).width(SizeUtils.dp2px(mContext, 0.0F)).color(0).build();
        recyclerView.addItemDecoration(decoration);

        // The adapter positions follow this list's order, so the position passed to
        // updateDiaphragm indexes the same list.
        List<UserDiaphragmBean> userDiaphragmBeanList = UserUtils.getUserInfo().getUserDiaphragmBeanList();
        selectDiaphragmAdapter.setNewInstance(userDiaphragmBeanList);
        selectDiaphragmAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                // A false result keeps the dialog open so the user can pick another entry.
                boolean result = AuthDeviceUtils.updateDiaphragm(position);
                if (result) {
                    dismiss();
                    if (listener != null) {
                        // The listener takes no arguments. It learns only that an update
                        // succeeded, after the dialog has already been dismissed.
                        listener.onOKClick();
                    }
                } else {
                    // The failure message comes from the activate_bind_devcie_matching string
                    // resource.
                    ToastUtil.showShortTimeMsg(mContext.getResources().getString(R.string.activate_bind_devcie_matching));
                }
            }
        });

    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_select_diaphragm;
    }

    public interface ClickListener {
        void onOKClick();
    }

    /**
     * 返回键监听事件
     */
    public interface BackListener {
        /**
         * The dialog to act on is passed in as the argument, so one implementation can serve
         * several dialogs.
         */
        void back(Dialog dialog);
    }
}
