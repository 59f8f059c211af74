/*
 * Binds each string of a settings drop-down to the tv_name text of one item_setting_select_pop
 * row, showing the string exactly as given.
 */
package com.e3d.e3dplayer.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.e3d.e3dplayer.R;

/**
 * The choices of a settings drop-down, one text row each.
 */
public class E3DSettingSelectPopAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    public E3DSettingSelectPopAdapter() {
        super(R.layout.item_setting_select_pop);
    }

    @Override
    protected void convert(BaseViewHolder holder, String item) {
        holder.setText(R.id.tv_name, item);
    }
}
