/*
 * Binds conversion records to rows showing a cover, size, type, status text, days left before
 * expiry, and download, delete and selection controls. Statuses 3 and 6 first get an expiry
 * countdown that decides whether download or delete is shown. A long if-chain then sets the status
 * text and the visibility of the bottom bar and of the buttons for every status. The isEdit flag
 * controls whether the selection checkbox appears, and setEdit rebinds every row when that flag
 * changes.
 */
package com.e3d.e3dplayer.adapter;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.bean.E3DConvertListV0;
import com.e3d.e3dplayer.utils.FormatterUtils;
import com.pelvevik.base.glide.GlideUtils;

import java.util.Calendar;

public class E3DConvertRecordAdapter extends BaseQuickAdapter<E3DConvertListV0, BaseViewHolder> {
    /**
     * When true, each row shows a checkbox reflecting the entity's isSelect flag.
     */
    private boolean isEdit;

    public E3DConvertRecordAdapter(boolean isEdit) {
        super(R.layout.item_convert_record_list);
        this.isEdit = isEdit;
        // These ids are registered so the base adapter's child click listeners receive taps on
        // them; ll_content also reports long presses.
        addChildClickViewIds(R.id.iv_check, R.id.iv_delete, R.id.iv_download, R.id.ll_content, R.id.iv_img);
        addChildLongClickViewIds(R.id.ll_content);
    }

    @Override
    protected void convert(BaseViewHolder helper, E3DConvertListV0 entity) {
        GlideUtils.loadImage(getContext(), entity.getCoverUrl(), (ImageView) helper.getView(R.id.iv_img));
        // Resets the download icon to grey on every bind, so a recycled row does not keep the
        // active icon; the expiry block below swaps in the active icon only when days remain.
        helper.setImageResource(R.id.iv_download, R.mipmap.download_gary_icon);

        helper.setText(R.id.tv_file_size, FormatterUtils.formatFileSize(getContext(), entity.getFileSize()));
        helper.setText(R.id.tv_file_type, entity.getFileType() == 1 ? getContext().getString(R.string.picture) : getContext().getString(R.string.video));

        // For statuses 3 and 6 the later chain does not touch the download or delete buttons, so
        // the choice made here stands. If days remain, download is shown, with the countdown in
        // red at 3 or fewer days. At 0, delete is shown and the row is marked past due.
        if (entity.getStatus() == 3 || entity.getStatus() == 6) {
            int shixiao = getDaysRemaining(entity.getExpiryDate());
            if (shixiao > 0) {
                helper.setText(R.id.tv_convert_shixiao, shixiao + getContext().getString(R.string.tian));
                if (shixiao <= 3) {
                    helper.setImageResource(R.id.iv_day_icon, R.mipmap.day_red_icon);
                    helper.setTextColor(R.id.tv_convert_shixiao, getContext().getColor(R.color.red_color));
                } else {
                    helper.setImageResource(R.id.iv_day_icon, R.mipmap.day_7);
                    helper.setTextColor(R.id.tv_convert_shixiao, getContext().getColor(R.color.text_main));
                }
                helper.setVisible(R.id.iv_download, true);
                helper.setVisible(R.id.iv_delete, false);
                helper.setImageResource(R.id.iv_download, R.mipmap.download_icon);
            } else {
                helper.setVisible(R.id.iv_download, false);
                helper.setVisible(R.id.iv_delete, true);
                helper.setImageResource(R.id.iv_day_icon, R.mipmap.day_red_icon);
                helper.setTextColor(R.id.tv_convert_shixiao, getContext().getColor(R.color.red_color));
                helper.setText(R.id.tv_convert_shixiao, getContext().getString(R.string.yet_past_due));
            }
        }
        // setGone(id, true) hides a view and setGone(id, false) shows it. In each branch the
        // status text is picked, and then the bottom bar, download and delete are shown or hidden.
        if (entity.getStatus() == 0) {
            helper.setGone(R.id.ll_bottom_view, true);
            helper.setText(R.id.tv_convert_status, getContext().getString(R.string.convert_status_waite_update));
            helper.setGone(R.id.iv_download, true);
            helper.setGone(R.id.iv_delete, false);
        } else if (entity.getStatus() == 1) {
            helper.setGone(R.id.ll_bottom_view, true);
            helper.setText(R.id.tv_convert_status, getContext().getString(R.string.convert_status_waite_conver));
            helper.setGone(R.id.iv_download, false);
            helper.setGone(R.id.iv_delete, true);
        } else if (entity.getStatus() == 2) {
            helper.setGone(R.id.ll_bottom_view, true);
            helper.setText(R.id.tv_convert_status, getContext().getString(R.string.convert_status_start_conver));
            helper.setGone(R.id.iv_download, false);
            helper.setGone(R.id.iv_delete, true);
        } else if (entity.getStatus() == 3) {
            helper.setGone(R.id.ll_bottom_view, false);
            helper.setText(R.id.tv_convert_status, getContext().getString(R.string.convert_status_conver_success));
        } else if (entity.getStatus() == 4) {
            helper.setGone(R.id.ll_bottom_view, true);
            helper.setText(R.id.tv_convert_status, getContext().getString(R.string.convert_status_conver_failer));
            helper.setGone(R.id.iv_download, true);
            helper.setGone(R.id.iv_delete, false);
        } else if (entity.getStatus() == 6) {
            helper.setGone(R.id.ll_bottom_view, false);
            helper.setText(R.id.tv_convert_status, getContext().getString(R.string.convert_status_file_delete));
        } else if (entity.getStatus() == 7) {
            helper.setGone(R.id.ll_bottom_view, true);
            helper.setText(R.id.tv_convert_status, getContext().getString(R.string.convert_status_nukonw_error));
            helper.setGone(R.id.iv_download, true);
            helper.setGone(R.id.iv_delete, false);
        } else if (entity.getStatus() == 8) {
            helper.setGone(R.id.ll_bottom_view, true);
            helper.setText(R.id.tv_convert_status, getContext().getString(R.string.convert_status_api_shix));
            helper.setGone(R.id.iv_download, true);
            helper.setGone(R.id.iv_delete, false);
        } else if (entity.getStatus() == 9) {
            helper.setGone(R.id.ll_bottom_view, true);
            helper.setText(R.id.tv_convert_status, getContext().getString(R.string.convert_status_param_error));
            helper.setGone(R.id.iv_download, true);
            helper.setGone(R.id.iv_delete, false);
        } else if (entity.getStatus() == 10) {
            helper.setGone(R.id.ll_bottom_view, true);
            helper.setText(R.id.tv_convert_status, getContext().getString(R.string.convert_status_geshi_unsuport));
            helper.setGone(R.id.iv_download, true);
            helper.setGone(R.id.iv_delete, false);
        } else if (entity.getStatus() == 12) {
            helper.setGone(R.id.ll_bottom_view, true);
            helper.setText(R.id.tv_convert_status, getContext().getString(R.string.convert_status_file_type_error));
            helper.setGone(R.id.iv_download, true);
            helper.setGone(R.id.iv_delete, false);
        } else if (entity.getStatus() == 13) {
            helper.setGone(R.id.ll_bottom_view, true);
            helper.setText(R.id.tv_convert_status, getContext().getString(R.string.convert_status_file_error));
            helper.setGone(R.id.iv_download, true);
            helper.setGone(R.id.iv_delete, false);
        }
        else if (entity.getStatus() == 14) {
            helper.setGone(R.id.ll_bottom_view, true);
            helper.setText(R.id.tv_convert_status, getContext().getString(R.string.convert_status_feifa_file));
            helper.setGone(R.id.iv_download, true);
            helper.setGone(R.id.iv_delete, false);
        }
        else if (entity.getStatus() == 15) {
            helper.setGone(R.id.ll_bottom_view, true);
            helper.setText(R.id.tv_convert_status, getContext().getString(R.string.convert_status_video_length));
            helper.setGone(R.id.iv_download, true);
            helper.setGone(R.id.iv_delete, false);
        }
        else if (entity.getStatus() == 16) {
            helper.setGone(R.id.ll_bottom_view, true);
            helper.setText(R.id.tv_convert_status, getContext().getString(R.string.convert_status_file_size_big));
            helper.setGone(R.id.iv_download, true);
            helper.setGone(R.id.iv_delete, false);
        }
        else if (entity.getStatus() == 17) {
            helper.setGone(R.id.ll_bottom_view, true);
            helper.setText(R.id.tv_convert_status, getContext().getString(R.string.convert_status_video_d_short));
            helper.setGone(R.id.iv_download, true);
            helper.setGone(R.id.iv_delete, false);
        }
        else {
            helper.setGone(R.id.ll_bottom_view, true);
            helper.setText(R.id.tv_convert_status, "");
            helper.setGone(R.id.iv_download, true);
            helper.setGone(R.id.iv_delete, false);
        }

        if (isEdit) {
            helper.setImageResource(R.id.iv_check, entity.isSelect() ? R.mipmap.circle_check_icon : R.mipmap.circle_uncheck_icon);
            helper.setGone(R.id.iv_check, false);
        } else {
            helper.setGone(R.id.iv_check, true);
        }
    }

    /**
     * Both dates are cut to local midnight before subtracting, so the time of day is ignored. For
     * example, if the expiry is at 15:00 tomorrow, the difference is 86400000 ms, which gives 1.
     * An expiry earlier today, or any past date, returns 0.
     */
    public int getDaysRemaining(long expiryDate) {
        Calendar calendar = Calendar.getInstance();
        Calendar calendarExpiryDate = Calendar.getInstance();
        calendarExpiryDate.setTimeInMillis(expiryDate);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendarExpiryDate.set(Calendar.HOUR_OF_DAY, 0);
        calendarExpiryDate.set(Calendar.MINUTE, 0);
        calendarExpiryDate.set(Calendar.SECOND, 0);
        calendarExpiryDate.set(Calendar.MILLISECOND, 0);
        long timeDifferenceMillis = calendarExpiryDate.getTimeInMillis() - calendar.getTimeInMillis();
        if (timeDifferenceMillis <= 0) {
            return 0; // 已经过期或今天就是过期日
        }
        // 计算天数并转换为整数
        return (int) (timeDifferenceMillis / (1000L * 60 * 60 * 24));

    }

    /**
     * Rebinds every row so that checkboxes appear or disappear on all visible items at once.
     */
    public void setEdit(boolean edit) {
        isEdit = edit;
        notifyDataSetChanged();
    }
}
