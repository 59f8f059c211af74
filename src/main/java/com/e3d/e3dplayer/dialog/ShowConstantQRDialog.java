/*
 * Shows a dialog whose save button decodes the bundled chen_qr image and saves it to the gallery
 * through BitmapUtils under the name contact_us_qrcode. It then shows a long save-success toast
 * and closes the dialog.
 */
package com.e3d.e3dplayer.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.utils.BitmapUtils;
import com.e3d.e3dplayer.utils.ToastUtil;
import com.pelvevik.base.base.BaseDialogBuild;

public class ShowConstantQRDialog extends BaseDialogBuild {

    public ShowConstantQRDialog(Context context) {
        super(context);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_show_qr;
    }

    @Override
    public void bindView(View v) {
        v.findViewById(R.id.bt_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bitmap is decoded on every click rather than kept in a field, so each save
                // decodes the resource again.
                Bitmap bitmap= BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.chen_qr);
                BitmapUtils.saveBitmapToGallery(mContext,bitmap,"contact_us_qrcode");
                ToastUtil.showLongTimeMsg(mContext.getResources().getString(R.string.save_success));
                dismiss();
            }
        });

    }

}
