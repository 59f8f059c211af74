/*
 * Shows one row per UserDiaphragmBean with three texts (the diaphragm serial number, the device
 * name and the device model) and registers no click views.
 */
package com.e3d.e3dplayer.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.bean.UserDiaphragmBean;

/**
 * @description: 设备列表的适配器
 */
public class SelectDiaphragmListAdapter extends BaseQuickAdapter<UserDiaphragmBean, BaseViewHolder> {
    public SelectDiaphragmListAdapter() {
        super(R.layout.item_select_diaphragm_list);
    }

    @Override
    protected void convert(BaseViewHolder holder, UserDiaphragmBean Bean) {
        holder.setText(R.id.tv_mopian_code, Bean.getDiaphragmSn());
        holder.setText(R.id.tv_activate_device, Bean.getDeviceName());
        holder.setText(R.id.tv_activate_model, Bean.getDeviceModel());
    }
}
