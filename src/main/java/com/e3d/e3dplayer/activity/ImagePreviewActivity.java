/*
 * Shows one image full screen, loaded with Glide from a URL passed in the launching Intent, and
 * closes when the user taps.
 */
package com.e3d.e3dplayer.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.bumptech.glide.Glide;
import com.e3d.e3dplayer.databinding.ActivityImagePreviewBinding;
import com.pelvevik.base.base.BaseActivity;
import com.pelvevik.base.bus.EventModel;

public class ImagePreviewActivity extends BaseActivity<ActivityImagePreviewBinding> {
    private static final String EXTRA_IMAGE_URL = "image_url";

    /**
     * Launching through this helper puts the URL under the same extra key that initData reads
     * back.
     */
    public static void start(Context context, String imageUrl) {
        Intent intent = new Intent(context, ImagePreviewActivity.class);
        intent.putExtra(EXTRA_IMAGE_URL, imageUrl);
        context.startActivity(intent);
    }

    @Override
    protected void initView() {
        // 设置全屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Tapping either the close icon or the image itself dismisses the preview.
        binding.ivClose.setOnClickListener(view -> finish());
        binding.ivPreview.setOnClickListener(view -> finish());
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        String imageUrl = getIntent().getStringExtra(EXTRA_IMAGE_URL);
        // Without the extra, nothing is passed to Glide and the image view stays empty.
        if (imageUrl != null) {
            Glide.with(this).load(imageUrl).into(binding.ivPreview);
        }
    }

    @Override
    protected void onEventBus(EventModel event) {

    }
}
