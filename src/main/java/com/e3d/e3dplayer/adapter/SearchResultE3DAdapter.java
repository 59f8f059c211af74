/*
 * Binds VideoFile search results with a rounded thumbnail from the file path, the name and an
 * mm:ss duration, and registers the more button for child click events.
 */
package com.e3d.e3dplayer.adapter;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.greendao.bean.VideoFile;
import com.pelvevik.base.glide.GlideUtils;
import com.pelvevik.base.utitls.SizeUtils;

public class SearchResultE3DAdapter extends BaseQuickAdapter<VideoFile, BaseViewHolder> {
    public SearchResultE3DAdapter() {
        super(R.layout.item_search_result);
        addChildClickViewIds(R.id.tv_more);
    }

    @Override
    protected void convert(BaseViewHolder holder, VideoFile videoFile) {
        ImageView bgItem = holder.getView(R.id.iv_bg);
        GlideUtils.loadRoundCircleImage(getContext(), videoFile.getPath(), bgItem, SizeUtils.dp2px(getContext(), 10));
        holder.setText(R.id.tv_name, videoFile.getName());

        // The duration is always shown here, so a zero value appears as 00:00 rather than being
        // hidden.
        holder.setText(R.id.tv_duration, getTime((int) videoFile.getDuration()));

    }

    /**
     * 3725000 ms is 3725 s, which gives 62 minutes and 5 seconds, shown as 62:05.
     */
    private String getTime(int millis) {
        int seconds = millis / 1000; // 转换为秒

        int minutes = seconds / 60; // 计算分钟
        seconds = seconds % 60; // 剩余的秒
        return getType(minutes) + ":" + getType(seconds);
    }

    private String getType(int m) {
        return m < 10 ? ("0" + m) : String.valueOf(m);
    }
}
