/*
 * Fills a playback record row straight from a PlayDataRecordBean with its format, type, formatted
 * duration, parameter text and time.
 */
package com.e3d.e3dplayer.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.bean.PlayDataRecordBean;
import com.e3d.e3dplayer.utils.DataUtils;

public class E3DPlayDataRecordAdapter extends BaseQuickAdapter<PlayDataRecordBean, BaseViewHolder> {
    public E3DPlayDataRecordAdapter() {
        super(R.layout.item_play_data_record_list);
    }

    @Override
    protected void convert(BaseViewHolder holder, PlayDataRecordBean recordBean) {
        holder.setText(R.id.tv_format, recordBean.getFormat());
        holder.setText(R.id.tv_type, recordBean.getType());
        holder.setText(R.id.tv_duration, DataUtils.getTime1Str(recordBean.getDuration()));
        // Each "=" in the parameter string starts a new line labelled P:, so "a=b" shows as "L:a"
        // on one line and "P:b" on the next.
        holder.setText(R.id.tv_param, "L:" + recordBean.getParam().replaceAll("=", "\nP:"));
        holder.setText(R.id.tv_time, recordBean.getTime());

    }
}
