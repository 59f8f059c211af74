/*
 * Binds each SampleFileBean to a row with its name, formatted size, type label, rounded cover
 * image and selection checkbox. Type 2 is shown as a video with an mm:ss duration, and any other
 * type is shown as a picture with no duration.
 */
package com.e3d.e3dplayer.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.bean.SampleFileBean;
import com.e3d.e3dplayer.utils.FileTool;
import com.e3d.e3dplayer.utils.LanguageUtils;
import com.pelvevik.base.glide.GlideUtils;

public class DownloadListAdapter extends BaseQuickAdapter<SampleFileBean, BaseViewHolder> {

    public DownloadListAdapter() {
        super(R.layout.item_sample_file_list);
    }

    @Override
    protected void convert(BaseViewHolder helper, SampleFileBean data) {
        ImageView iv_check = helper.getView(R.id.iv_checkbox);
        ImageView img = helper.getView(R.id.iv_img);
        TextView tv_type = helper.getView(R.id.tv_type);
        TextView tv_name = helper.getView(R.id.tv_name);
        TextView tv_size = helper.getView(R.id.tv_size);
        TextView tv_duration = helper.getView(R.id.tv_duration);
        tv_name.setText(data.getName());

        // The duration is cleared first because rows are recycled, so a picture row must not keep
        // an earlier video's duration.
        tv_duration.setText("");
        tv_size.setText(LanguageUtils.getString(getContext(), R.string.size) + ":" + FileTool.getFormatSize(data.getSize()));

        if (data.getType() == 2) {
            tv_duration.setText(LanguageUtils.getString(getContext(), R.string.duration) + ":" + getTime((int) data.getDuration()));
            tv_type.setText(LanguageUtils.getString(getContext(), R.string.video));
            GlideUtils.loadRoundCircleImage(getContext(), data.getCoverUrl(), img, 25);
        } else {
            GlideUtils.loadRoundCircleImage(getContext(), data.getCoverUrl(), img, 25);
            tv_type.setText(LanguageUtils.getString(getContext(), R.string.picture));
            tv_duration.setText("");
        }

        // The check icon follows the bean's isSelect flag, so selection changes appear only after
        // the row is rebound.
        if (data.isSelect()) {
            iv_check.setImageResource(R.mipmap.circle_check_icon);
        } else {
            iv_check.setImageResource(R.mipmap.circle_uncheck_icon);
        }
    }

    /**
     * Turns milliseconds into minutes:seconds. For example, 125000 gives second 125 and minute 2,
     * so the result is "02:05". Minutes are not wrapped at 60, so 3725000 gives "62:05".
     */
    private String getTime(int duration) {
        int second = duration / 1000;
        int minute = second / 60;
        return getType(minute) + ":" + getType(second % 60);
    }

    /**
     * Pads values below 10 with a leading zero, so 5 becomes "05" and 42 stays "42".
     */
    private String getType(int time) {
        return time < 10 ? "0" + time : String.valueOf(time);
    }
}
