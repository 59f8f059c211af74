/*
 * Lists files by name only, one row per File, with no other detail read from it.
 */
package com.e3d.e3dplayer.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.e3d.e3dplayer.R;

import java.io.File;

public class E3DCarchLogAdapter extends BaseQuickAdapter<File, BaseViewHolder> {

    public E3DCarchLogAdapter() {
        super(R.layout.item_carch_log_list);
    }

    @Override
    protected void convert(BaseViewHolder helper, File file) {
        helper.setText(R.id.tv_name, file.getName());
    }
}
