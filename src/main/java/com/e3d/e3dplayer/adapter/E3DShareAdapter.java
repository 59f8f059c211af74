/*
 * Binds VideoFile items into share list rows with a rounded thumbnail from the file path, the
 * name, the size, and an mm:ss duration that is hidden when the duration is not positive. getTime
 * splits milliseconds into minutes and seconds, and getType pads each to two digits.
 */
package com.e3d.e3dplayer.adapter;

import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.greendao.bean.VideoFile;
import com.pelvevik.base.glide.GlideUtils;
import com.pelvevik.base.utitls.FileUtils;
import com.pelvevik.base.utitls.SizeUtils;

public class E3DShareAdapter extends BaseQuickAdapter<VideoFile, BaseViewHolder> {
    public E3DShareAdapter() {
        super(R.layout.item_share_list);
    }

    @Override
    protected void convert(BaseViewHolder holder, VideoFile videoFile) {
        ImageView ivImg = holder.getView(R.id.iv_img);
        GlideUtils.loadRoundCircleImage(getContext(), videoFile.getPath(), ivImg, SizeUtils.dp2px(getContext(), 10));
        holder.setText(R.id.tv_name, videoFile.getName());
        // Visibility is set in both branches so a recycled row does not keep a duration label from
        // a previous file.
        if ((int) videoFile.getDuration() > 0) {
            holder.getView(R.id.tv_duration).setVisibility(View.VISIBLE);
            String time = getTime((int) videoFile.getDuration());
            holder.setText(R.id.tv_duration, time);
        } else {
            holder.getView(R.id.tv_duration).setVisibility(View.GONE);
        }
        holder.setText(R.id.tv_size, FileUtils.getFormatSize(videoFile.getSize()));
        videoFile.getDisplayName();
    }

    /**
     * 59999 ms truncates to 59 s and shows 00:59. Minutes are not capped, so a 75-minute file
     * shows 75:00.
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
