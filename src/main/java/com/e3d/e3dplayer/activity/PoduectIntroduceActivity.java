/*
 * Hosts a layout through BaseActivity with no setup of its own; its one action, onClickBack,
 * closes the screen.
 */
package com.e3d.e3dplayer.activity;

import android.os.Bundle;
import android.view.View;

import com.e3d.e3dplayer.databinding.ActivityProdectIntroduceBinding;
import com.pelvevik.base.base.BaseActivity;
import com.pelvevik.base.bus.EventModel;

public class PoduectIntroduceActivity extends BaseActivity<ActivityProdectIntroduceBinding> {
    @Override
    protected void initView() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {


    }

    @Override
    protected void onEventBus(EventModel eventModel) {

    }
    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Public with a single View parameter, the signature Android needs for an onClick handler
     * named in layout XML.
     */
    public void onClickBack(View view){
        finish();
    }
}
