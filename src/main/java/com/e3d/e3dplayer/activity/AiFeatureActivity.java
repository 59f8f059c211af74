/*
 * Hosts one of three AI feature fragments, picked by the integer "feature" extra, and shows the
 * matching title. It also passes an edit (multi-select) state between the fragment and the header.
 * The fragment calls isShowEdit through EditModeHost to show the delete bar and turn on a
 * back-press callback. The back key, the exit-edit icon or exitEdit then hide the bar and tell
 * E3DPlayFragment to leave edit mode. Delete and exit-edit reach only E3DPlayFragment, and the
 * other two fragments are not told. The fragment field is set in initData, either newly created or
 * looked up after recreation.
 */
package com.e3d.e3dplayer.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.databinding.ActivityAiFeatureBinding;
import com.e3d.e3dplayer.fragment.E3DConvertServiceFragment;
import com.e3d.e3dplayer.fragment.E3DOnlineVideoFragment;
import com.e3d.e3dplayer.fragment.E3DPlayFragment;
import com.pelvevik.base.base.BaseActivity;
import com.pelvevik.base.bus.EventModel;
import com.pelvevik.base.statusbar.StatusBarUtil;

/**
 * AI 功能的统一容器。
 *
 * <p>根据启动参数 {@code feature} 承载实时 2D 转 3D（{@link E3DPlayFragment}）、
 * 网页视频（{@link E3DOnlineVideoFragment}）、转换服务（{@link E3DConvertServiceFragment}）之一。
 */
public class AiFeatureActivity extends BaseActivity<ActivityAiFeatureBinding>
        implements EditModeHost {
    private static final String EXTRA_FEATURE = "feature";

    /** 实时 2D 转 3D。 */
    public static final int FEATURE_REALTIME_2TO3 = 0;
    /** 网页视频。 */
    public static final int FEATURE_WEB = 1;
    /** 转换服务。 */
    public static final int FEATURE_CONVERT = 2;

    /**
     * Null until initData runs. After recreation it holds whatever sits in R.id.content, and the
     * instanceof checks skip anything that is not an E3DPlayFragment.
     */
    private Fragment fragment;

    /**
     * Starts disabled, so back keeps its default behaviour. While isShowEdit(true) has it enabled,
     * it takes the back press and leaves edit mode instead.
     */
    private final OnBackPressedCallback exitEditCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            exitEdit();
        }
    };

    /** 启动指定功能页面。 */
    public static void start(Context context, int feature) {
        // An unknown feature value falls back to the realtime page in both createFragment and
        // titleOf. For example, 7 gives E3DPlayFragment and the realtime title.
        context.startActivity(new Intent(context, AiFeatureActivity.class).putExtra(EXTRA_FEATURE, feature));
    }

    @Override
    protected void initView() {
        // 顶栏让出状态栏高度
        binding.headerContainer.setPadding(
                binding.headerContainer.getPaddingLeft(),
                StatusBarUtil.getStatusBarHeight(this),
                binding.headerContainer.getPaddingRight(),
                binding.headerContainer.getPaddingBottom());
        // Goes through the dispatcher rather than calling finish, so an enabled exitEditCallback
        // gets the first chance to leave edit mode.
        binding.ivBack.setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        binding.ivExitEdit.setOnClickListener(v -> exitEdit());
        binding.ivDelete.setOnClickListener(v -> {
            if (fragment instanceof E3DPlayFragment) {
                ((E3DPlayFragment) fragment).deleteDatas();
            }
        });
        // Registered with this activity as lifecycle owner, so the callback only acts while the
        // activity is started and is dropped when it is destroyed.
        getOnBackPressedDispatcher().addCallback(this, exitEditCallback);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // A missing extra defaults to FEATURE_REALTIME_2TO3 (0).
        int feature = getIntent().getIntExtra(EXTRA_FEATURE, FEATURE_REALTIME_2TO3);
        binding.tvTitle.setText(titleOf(feature));
        if (savedInstanceState != null) {
            // 重建时 FragmentManager 会自动恢复 Fragment，这里只取回引用，不做 replace
            fragment = getSupportFragmentManager().findFragmentById(R.id.content);
            return;
        }
        // 通过 arguments 传入 type / isSBS
        fragment = createFragment(feature);
        // Every feature gets the same arguments: an empty "type" and isSBS false.
        Bundle args = new Bundle();
        args.putString("type", "");
        args.putBoolean("isSBS", false);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, fragment)
                .commit();
    }

    @Override
    protected void onEventBus(EventModel messageEvent) {

    }

    private static Fragment createFragment(int feature) {
        switch (feature) {
            case FEATURE_WEB:
                return new E3DOnlineVideoFragment();
            case FEATURE_CONVERT:
                return new E3DConvertServiceFragment();
            case FEATURE_REALTIME_2TO3:
            default:
                return E3DPlayFragment.getInstance(false);
        }
    }

    /**
     * Fragment 层告诉 Activity 是否进入编辑态（多选模式）。
     *
     * <ul>
     *     <li>{@code true}：显示删除栏并启用返回键拦截</li>
     *     <li>{@code false}：隐藏删除栏并关闭 {@link OnBackPressedCallback}，让返回键回到默认行为</li>
     * </ul>
     */
    @Override
    public void isShowEdit(boolean isShow) {
        binding.llDeleteCmd.setVisibility(isShow ? View.VISIBLE : View.GONE);
        exitEditCallback.setEnabled(isShow);
    }

    private void exitEdit() {
        // Hides the bar and disables the callback before telling the fragment, so the next back
        // press goes to the default handling again.
        isShowEdit(false);
        if (fragment instanceof E3DPlayFragment) {
            ((E3DPlayFragment) fragment).exitEdit();
        }
    }

    private static int titleOf(int feature) {
        switch (feature) {
            case FEATURE_WEB:
                return R.string.ai_center_web_title;
            case FEATURE_CONVERT:
                return R.string.ai_center_make_title;
            case FEATURE_REALTIME_2TO3:
            default:
                return R.string.ai_center_realtime_title;
        }
    }
}
