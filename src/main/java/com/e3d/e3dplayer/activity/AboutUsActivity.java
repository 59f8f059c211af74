/*
 * Shows the about page: it fills in a fixed SDK version label and the app name with its version
 * name, and its public click handlers each open another page. The agreement and privacy handlers
 * open the same ProtocolWebActivity and differ only in the integer extra "type".
 */
package com.e3d.e3dplayer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.databinding.ActivityAboutUsBinding;
import com.e3d.e3dplayer.device.E3DDeviceUtils;
import com.pelvevik.base.base.BaseActivity;
import com.pelvevik.base.bus.EventModel;

/**
 * 关于我们
 */
public class AboutUsActivity extends BaseActivity<ActivityAboutUsBinding> {

    @Override
    protected void initView() {
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        binding.tvSdkVersion.setText("SDK:0.20.225_2to3");
        // The label reads the app name, a space, "V", then the version name from E3DDeviceUtils.
        // For version name 2.1 it ends in " V2.1".
        binding.tvAppNameVersion.setText(getResources().getString(R.string.app_name) + " V" + E3DDeviceUtils.getVersionName(this));
    }

    @Override
    protected void onEventBus(EventModel eventModel) {

    }

    public void onResume() {
        super.onResume();
    }

    //返回键
    public void onClickBack(View view) {
        finish();
    }

    //平台使用协议
    public void onClickAgreement(View view) {
        Intent intent_lpwurl = new Intent(AboutUsActivity.this, ProtocolWebActivity.class);
        // type 1 asks ProtocolWebActivity for the usage agreement, and onClickPrivacy passes 0 for
        // the privacy policy.
        intent_lpwurl.putExtra("type", 1);
        startActivity(intent_lpwurl);
    }

    //隐私政策
    public void onClickPrivacy(View view) {
        Intent intent_lpwurl = new Intent(AboutUsActivity.this, ProtocolWebActivity.class);
        intent_lpwurl.putExtra("type", 0);
        startActivity(intent_lpwurl);
    }

    //产品介绍
    public void onClickPoduectIntroduce(View view) {
        startActivity(new Intent(AboutUsActivity.this, PoduectIntroduceActivity.class));
    }

    //公司介绍
    public void onClickCompanyIntroduce(View view) {
        startActivity(new Intent(AboutUsActivity.this, CompanyIntroduceActivity.class));
    }

    //关于Constant E3D AI
    public void onClickConstantAbout(View view) {
        startActivity(new Intent(AboutUsActivity.this, ConstantE3DAboutUsActivity.class));
    }
}
