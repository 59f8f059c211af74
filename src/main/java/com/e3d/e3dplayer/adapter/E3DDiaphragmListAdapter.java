/*
 * Lists the user's diaphragm entries with their serial, device name and model, marking one row as
 * chosen. The chosen row is the one whose position equals the "UserDiaphragmIndex" stored through
 * SPUtils. That index is read when the adapter is created and read again by setSelect.
 */
package com.e3d.e3dplayer.adapter;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.bean.UserDiaphragmBean;
import com.pelvevik.base.utitls.SPUtils;

public class E3DDiaphragmListAdapter extends BaseQuickAdapter<UserDiaphragmBean, BaseViewHolder> {

    /**
     * Cached copy of the stored index; -1, the default, matches no row, so nothing is checked.
     */
    private int userDiaphragmIndex;

    public E3DDiaphragmListAdapter() {
        super(R.layout.item_diaphragm_list);
        addChildClickViewIds(R.id.iv_edit);
        userDiaphragmIndex = (int) SPUtils.get(AppE3D.getInstance(), "UserDiaphragmIndex", -1);
    }

    @Override
    protected void convert(BaseViewHolder helper, UserDiaphragmBean item) {
        helper.setText(R.id.tv_mopian_code, item.getDiaphragmSn());
        helper.setText(R.id.tv_activate_device, item.getDeviceName());
        helper.setText(R.id.tv_activate_model, item.getDeviceModel());
        ImageView ivCheck = (ImageView) helper.getView(R.id.iv_check);
        // getItemPosition gives the item's index in the adapter's data, so the check follows list
        // position rather than any field of the bean.
        if(userDiaphragmIndex==getItemPosition(item)){
            ivCheck.setImageResource(R.mipmap.check_pr);
        }else{
            ivCheck.setImageResource(R.mipmap.check_un);
        }
    }

    /**
     * Call this after changing the stored index; it reloads the index and rebinds every row so the
     * check mark moves.
     */
    public void setSelect() {
        userDiaphragmIndex = (int) SPUtils.get(AppE3D.getInstance(), "UserDiaphragmIndex", -1);
        notifyDataSetChanged();
    }
}
