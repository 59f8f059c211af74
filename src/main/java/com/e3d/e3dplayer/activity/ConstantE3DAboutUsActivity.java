/*
 * Shows a static about-us layout. Its only behavior is onClickBack, which finishes the activity.
 */
package com.e3d.e3dplayer.activity;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.e3d.e3dplayer.databinding.ActivityConstantAboutUsBinding;
import com.pelvevik.base.base.BaseActivity;
import com.pelvevik.base.bus.EventModel;

public class ConstantE3DAboutUsActivity extends BaseActivity<ActivityConstantAboutUsBinding> {


    @Override
    protected void initView() {

    }

    @Override
    protected void onEventBus(EventModel event) {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Public and taking a View, the signature a layout click attribute needs.
     */
    public void onClickBack(View view){
        finish();
    }

    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {

    }
}
