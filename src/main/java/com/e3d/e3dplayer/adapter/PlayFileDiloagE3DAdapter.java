/*
 * Binds StorageFolderFileBean entries into a file picker list. Folders show a folder icon with
 * blank details; files show a thumbnail, the size and a video or picture label. Only entries of
 * type 2 count as video, and their duration is read from the file on each bind. The checkbox image
 * follows isSelect, and taps on it go to the child click listener registered in the constructor.
 */
package com.e3d.e3dplayer.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.storage.StorageFolderFileBean;
import com.e3d.e3dplayer.utils.FileTool;
import com.e3d.e3dplayer.utils.LanguageUtils;
import com.pelvevik.base.glide.GlideUtils;
import com.pelvevik.base.utitls.SizeUtils;

public class PlayFileDiloagE3DAdapter extends BaseQuickAdapter<StorageFolderFileBean, BaseViewHolder> {

    public PlayFileDiloagE3DAdapter() {
        super(R.layout.item_select_add_file);
        addChildClickViewIds(R.id.iv_checkbox);
    }

    @Override
    protected void convert(BaseViewHolder holder, StorageFolderFileBean folderFileBean) {
        ImageView ivCheckbox = holder.getView(R.id.iv_checkbox);
        ImageView ivImg = holder.getView(R.id.iv_img);
        TextView tvType = holder.getView(R.id.tv_type);
        TextView tvName = holder.getView(R.id.tv_name);
        TextView tvSize = holder.getView(R.id.tv_size);
        TextView tvDuration = holder.getView(R.id.tv_duration);
        tvName.setText(folderFileBean.getName());
        // The duration field is cleared first because a recycled row would otherwise keep the
        // value from an earlier entry.
        tvDuration.setText("");
        tvName.setText(folderFileBean.getName());
        tvDuration.setText("");
        // Folders blank every detail field, so nothing from a previous file row remains.
        if (folderFileBean.isFolder()) {
            ivImg.setImageResource(R.mipmap.icon_file);
            tvSize.setText("");
            tvType.setText("");
            tvDuration.setText("");
        } else {
            tvSize.setText(LanguageUtils.getString(getContext(), R.string.size) + ":" + FileTool.getFormatSize(folderFileBean.getSize()));
            // Type 2 selects the video branch; every other type value is shown as a picture with
            // no duration.
            if (folderFileBean.getType() == 2) {
                // The duration is read from the file each time the row binds and then formatted by
                // getTime, so 90500 ms becomes 01:30.
                tvDuration.setText(LanguageUtils.getString(getContext(), R.string.duration) + ":" + getTime(FileTool.getLocalVideoDuration(folderFileBean.getPath())));
                tvType.setText(LanguageUtils.getString(getContext(), R.string.video));
                GlideUtils.loadRoundCircleImage(getContext(), folderFileBean.getPath(), ivImg, SizeUtils.dp2px(getContext(), 10));
            } else {
                GlideUtils.loadRoundCircleImage(getContext(), folderFileBean.getPath(), ivImg, SizeUtils.dp2px(getContext(), 10));
                tvType.setText(LanguageUtils.getString(getContext(), R.string.picture));
                tvDuration.setText("");
            }
        }
        // The selection image applies to files and folders alike.
        if (folderFileBean.isSelect()) {
            ivCheckbox.setImageResource(R.mipmap.check_pr);
        } else {
            ivCheckbox.setImageResource(R.mipmap.check_un);
        }
    }

    /**
     * Milliseconds are truncated to whole seconds, and minutes grow past 59 with no hour part.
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
