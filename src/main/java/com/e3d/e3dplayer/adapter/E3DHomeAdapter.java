/*
 * Binds VideoFile records into fixed-height grid cells showing a rounded thumbnail, the name, an
 * optional mm:ss duration, the formatted size, the file extension and, in edit mode, a check mark.
 * The constructor works out every size once from the screen width and column count, and convert
 * reuses those values on each bind. Files flagged as missing get a dimmed thumbnail and an overlay
 * whose icon and caption are scaled from the same cell height. setEdit flips the shared isEdit
 * flag and rebinds every row, so check marks appear or vanish together.
 */
package com.e3d.e3dplayer.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.greendao.bean.VideoFile;
import com.pelvevik.base.glide.GlideUtils;
import com.pelvevik.base.utitls.FileUtils;
import com.pelvevik.base.utitls.SizeUtils;

public class E3DHomeAdapter extends BaseQuickAdapter<VideoFile, BaseViewHolder> {
    /**
     * Read by convert on every bind. Assigning it directly does not refresh rows already on
     * screen; setEdit does.
     */
    public boolean isEdit;
    private int itemHeight = 100;
    private int overlayIconSize;
    private int overlayIconPadding;
    private float overlayTextSizeSp;
    private boolean overlayTextVisible;

    /**
     * i is the column count and must be positive, because zero makes the integer division throw.
     * Example: on a 1080px screen where 40dp is 120px, i = 2 gives a 480px cell. The icon is 0.28
     * × 480 = 134px, which lies inside the 28dp–56dp clamp (84–168px at that density), and its
     * padding is 33px. The text size 134 / 3 / 5 ≈ 8.9 is raised to 9sp, and since 480px is more
     * than 140dp (420px), the caption shows.
     */
    public E3DHomeAdapter(Context context, boolean isEdit, int i) {
        super(R.layout.item_select_file_video);
        this.isEdit = isEdit;
        // Taps on the delete icon and the content area reach the adapter's child click listener,
        // not its item click listener.
        addChildClickViewIds(R.id.iv_delete);
        addChildClickViewIds(R.id.ll_content);
        // Screen width minus 40dp, split across i columns
        itemHeight = (SizeUtils.getScreenWidth(context) - SizeUtils.dp2px(context, 40.0f)) / i;

        // Overlay icon size scales with the item height, clamped between 28dp and 56dp
        overlayIconSize = Math.max(
                SizeUtils.dp2px(context, 28.0f),
                Math.min(SizeUtils.dp2px(context, 56.0f), (int) (itemHeight * 0.28f)));
        overlayIconPadding = overlayIconSize / 4;
        
        // Overlay text size clamped between 9sp and 12sp
        overlayTextSizeSp = Math.max(9.0f, Math.min(12.0f, (float) overlayIconSize / context.getResources().getDisplayMetrics().density / 5.0f));

        // The overlay caption appears only when the cell is taller than 140dp; smaller cells show
        // just the icon.
        overlayTextVisible = itemHeight > SizeUtils.dp2px(context, 140.0f);
    }

    @Override
    protected void convert(BaseViewHolder holder, VideoFile videoFile) {
        // The height is set on every bind because a recycled view keeps whatever layout params it
        // had before.
        LinearLayout rlRoot = holder.getView(R.id.rl_root);
        ViewGroup.LayoutParams layoutParams = rlRoot.getLayoutParams();
        layoutParams.height = itemHeight;
        rlRoot.setLayoutParams(layoutParams);

        ImageView ivImg = holder.getView(R.id.iv_img);
        ImageView ivCheck = holder.getView(R.id.iv_check);
        GlideUtils.loadRoundCircleImage(getContext(), videoFile.getPath(), ivImg, 20f);
        holder.setText(R.id.tv_name, videoFile.getName());
        // A label appears only for durations that are positive after the int cast, so 0 hides the
        // field instead of showing 00:00.
        if ((int) videoFile.getDuration() > 0) {
            holder.getView(R.id.tv_duration).setVisibility(View.VISIBLE);
            String time = getTime((int) videoFile.getDuration());
            holder.setText(R.id.tv_duration, time);
        } else {
            holder.getView(R.id.tv_duration).setVisibility(View.GONE);
        }
        holder.setText(R.id.tv_size, FileUtils.getFormatSize(videoFile.getSize()));
        String displayName = videoFile.getDisplayName();
        // If the name has no dot, lastIndexOf returns -1 and substring(0) shows the whole name as
        // the format.
        int format = displayName.lastIndexOf(".");
        String substring = displayName.substring(format + 1);
        holder.setText(R.id.tv_format, getContext().getResources().getString(R.string.format) + ":" + substring);
        if (isEdit) {
            ivCheck.setVisibility(View.VISIBLE);
            if (videoFile.isSelect()) {
                ivCheck.setImageResource(R.mipmap.circle_check_icon);
            } else {
                ivCheck.setImageResource(R.mipmap.circle_uncheck_icon);
            }
        } else {
            ivCheck.setVisibility(View.GONE);
        }

        View deletedOverlayLayout = holder.getView(R.id.ll_deleted_overlay);
        if (videoFile.isMissing()) {
            // The else branch resets alpha to 1.0 because a recycled view may still carry the
            // dimmed value from a missing file.
            ivImg.setAlpha(0.5f);

            ImageView iconOverlay = holder.getView(R.id.iv_deleted_overlay_icon);
            ViewGroup.LayoutParams iconParams = iconOverlay.getLayoutParams();
            iconParams.width = overlayIconSize;
            iconParams.height = overlayIconSize;
            iconOverlay.setLayoutParams(iconParams);
            iconOverlay.setPadding(overlayIconPadding, overlayIconPadding, overlayIconPadding, overlayIconPadding);

            TextView tvOverlayText = holder.getView(R.id.tv_deleted_overlay_text);
            tvOverlayText.setTextSize(overlayTextSizeSp);
            if (overlayTextVisible) {
                tvOverlayText.setVisibility(View.VISIBLE);
            } else {
                tvOverlayText.setVisibility(View.GONE);
            }

            deletedOverlayLayout.setVisibility(View.VISIBLE);
        } else {
            ivImg.setAlpha(1.0f);
            deletedOverlayLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Truncates to whole seconds and never rolls over into hours: 125000 ms gives 02:05, and
     * 6000000 ms gives 100:00.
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

    public boolean isEdit() {
        return isEdit;
    }

    /**
     * Rebinds all rows so each visible cell picks up the new check mark visibility.
     */
    public void setEdit(boolean edit) {
        isEdit = edit;
        notifyDataSetChanged();
    }
}
