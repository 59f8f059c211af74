/*
 * Shows six feature cards. Each card gets its icon, title, description and a launch action through
 * bindCard, and a debounced click listener runs that action. initView records the orientation the
 * layout was built for. When the configuration changes to a different orientation, the fragment
 * detaches and reattaches itself so its view is inflated again for the new orientation.
 */
package com.e3d.e3dplayer.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.activity.AiFeatureActivity;
import com.e3d.e3dplayer.appto3d.AppTo3DActivity;
import com.e3d.e3dplayer.databinding.FragmentAiCenterBinding;
import com.e3d.e3dplayer.databinding.ItemAiCenterCardBinding;
import com.e3d.e3dplayer.im.ImEntryLauncher;
import com.pelvevik.base.base.BaseFragment;
import com.pelvevik.base.bus.EventModel;
import com.pelvevik.base.utitls.FastDoubleUtils;

/**
 * AI 中心：6 个 AI 功能入口卡片。
 */
public class E3DAiCenterFragment extends BaseFragment<FragmentAiCenterBinding> {

    /**
     * Starts as UNDEFINED and is set each time initView runs. onConfigurationChanged compares
     * against it to decide whether a rebuild is needed.
     */
    private int inflatedOrientation = Configuration.ORIENTATION_UNDEFINED;

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    @Override
    protected void onEventBus(EventModel event) {
    }

    @Override
    protected void initView(View rootView) {
        inflatedOrientation = getResources().getConfiguration().orientation;

        // Three cards open AiFeatureActivity with indices 0, 1 and 2. The others start
        // AppTo3DActivity, ImEntryLauncher.open or ImEntryLauncher.openLive.
        bindCard(
                binding.cardRealtime,
                R.mipmap.ai_center_ic_realtime,
                R.string.ai_center_realtime_title,
                R.string.ai_center_realtime_desc,
                () -> AiFeatureActivity.start(myActivity, 0)
        );
        bindCard(
                binding.cardApp,
                R.mipmap.ai_center_ic_app,
                R.string.ai_center_app_title,
                R.string.ai_center_app_desc,
                () -> startActivity(new Intent(myActivity, AppTo3DActivity.class))
        );
        bindCard(
                binding.cardWeb,
                R.mipmap.ai_center_ic_web,
                R.string.ai_center_web_title,
                R.string.ai_center_web_desc,
                () -> AiFeatureActivity.start(myActivity, 1)
        );
        bindCard(
                binding.cardCall,
                R.mipmap.ai_center_ic_call,
                R.string.ai_center_call_title,
                R.string.ai_center_call_desc,
                () -> ImEntryLauncher.open(myActivity)
        );
        bindCard(
                binding.cardMake,
                R.mipmap.ai_center_ic_make,
                R.string.ai_center_make_title,
                R.string.ai_center_make_desc,
                () -> AiFeatureActivity.start(myActivity, 2)
        );
        bindCard(
                binding.cardLive,
                R.mipmap.ai_center_ic_live,
                R.string.ai_center_live_title,
                R.string.ai_center_live_desc,
                () -> ImEntryLauncher.openLive(myActivity)
        );
    }

    /**
     * 设置卡片的图标、标题、描述，点击时（防连点）执行 action。
     */
    private void bindCard(@NonNull ItemAiCenterCardBinding cell,
                          @DrawableRes int iconRes,
                          @StringRes int titleRes,
                          @StringRes int descRes,
                          @NonNull Runnable action) {
        cell.ivIcon.setImageResource(iconRes);
        cell.tvTitle.setText(titleRes);
        cell.tvDesc.setText(descRes);
        cell.getRoot().setOnClickListener(v -> {
            // A tap that FastDoubleUtils judges too close to a previous one is dropped, so a quick
            // double tap cannot launch the same screen twice.
            if (FastDoubleUtils.isFastDoubleClick()) {
                return;
            }
            action.run();
        });
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // With no view yet created there is no layout to rebuild.
        if (getView() == null) {
            return;
        }
        // 屏幕方向变化时重新 detach/attach 以按新方向重建布局
        if (newConfig.orientation != inflatedOrientation && !isStateSaved()) {
            // commitNow runs synchronously, so the detach fully tears down the view before the
            // attach recreates it from the layout matching the new orientation.
            getParentFragmentManager().beginTransaction().detach(this).commitNow();
            getParentFragmentManager().beginTransaction().attach(this).commitNow();
        }
    }
}
