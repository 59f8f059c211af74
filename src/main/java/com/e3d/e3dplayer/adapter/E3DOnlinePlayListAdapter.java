/*
 * Binds VideoFile items into grid cells that show a rounded image, loaded from the item's display
 * name, and its name text, with each cell's height derived from the screen width and the column
 * count passed in as rowNum.
 */
package com.e3d.e3dplayer.adapter;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.greendao.bean.VideoFile;
import com.pelvevik.base.glide.GlideUtils;
import com.pelvevik.base.utitls.SizeUtils;

public class E3DOnlinePlayListAdapter extends BaseQuickAdapter<VideoFile, BaseViewHolder> {
    private int  rowNum;

    public E3DOnlinePlayListAdapter(int rowNum) {
        super(R.layout.item_online_play_list);
        this.rowNum = rowNum;
    }

    @Override
    protected void convert(BaseViewHolder holder, VideoFile videoFile) {
        RelativeLayout rlView = holder.getView(R.id.rl_view);
        ImageView ivImg = holder.getView(R.id.iv_img);
        GlideUtils.loadRoundCircleImage(getContext(), videoFile.getDisplayName(), ivImg, SizeUtils.dp2px(getContext(), 10));
        holder.setText(R.id.tv_name, videoFile.getName());
        //设置其父布局高度
        int itemHeight = (int) ((SizeUtils.getScreenWidth(getContext()) - SizeUtils.dp2px(getContext(), 70)) / rowNum / 1.666666667f);
        // The height is recomputed on each bind: screen width minus 70dp, integer-divided by
        // rowNum, then divided by about 1.667. A 1080px screen with 70dp as 210px and rowNum 3
        // gives 870 / 3 = 290, then 174px; a rowNum of 0 throws.
        ViewGroup.LayoutParams layoutParams = rlView.getLayoutParams();
        layoutParams.height = itemHeight;
        rlView.setLayoutParams(layoutParams);
    }
}
