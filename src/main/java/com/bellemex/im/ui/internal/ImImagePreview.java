/*
 * Shows one image url in a full-screen black dialog. Glide loads the image asynchronously into an
 * ImageView scaled with FIT_CENTER, and a tap on the image dismisses the dialog. A null or empty
 * url shows nothing.
 */
package com.bellemex.im.ui.internal;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

/** 图片消息全屏预览：全屏 Dialog + Glide 等比显示，点一下关闭。 */
public final class ImImagePreview {

    private ImImagePreview() {}

    public static void show(@NonNull Context context, String url) {
        if (TextUtils.isEmpty(url)) return;
        Dialog d = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView image = new ImageView(context);
        image.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The listener captures the dialog, which exists before the click can fire.
        image.setOnClickListener(v -> d.dismiss());
        // Glide.with(context) ties the load to that context's lifecycle.
        Glide.with(context).load(url).into(image);
        d.setContentView(image);
        d.show();
    }
}
