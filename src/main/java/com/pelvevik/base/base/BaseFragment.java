/*
 * Provides an abstract fragment base that inflates a view binding by reflection, runs subclass
 * hooks to set up views and data, and subscribes to the default EventBus. onCreateView builds the
 * loading dialog and the binding and keeps the root view. onActivityCreated then calls initView
 * with that root and initData with the saved state, and registers last, so events reach onEventBus
 * only after setup. The top-bar helpers look up the header inside the root view, so they need
 * onCreateView to have run first. The toast helpers share one toast field, and onPause and
 * onDestroy cancel the toast, dismiss the dialog and unregister.
 */
package com.pelvevik.base.base;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewbinding.ViewBinding;

import com.pelvevik.base.R;
import com.pelvevik.base.bus.EventModel;
import com.pelvevik.base.headerlayout.HeaderLayout;
import com.pelvevik.base.headerlayout.HeaderLayout.HeaderStyle;
import com.pelvevik.base.headerlayout.HeaderLayout.onLeftImageButtonClickListener;
import com.pelvevik.base.headerlayout.HeaderLayout.onRightImageButtonClickListener;
import com.pelvevik.base.view.LoadingDialog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseFragment<T extends ViewBinding> extends Fragment {

    /**
     * Set in onCreateView by calling the generated static inflate method of T; subclasses reach
     * their views through it.
     */
    public T binding;
    private View rootView;
    public FragmentActivity myActivity;
    public HeaderLayout mHeaderLayout;
    /**
     * Shared by showToast and showErrorToast; isCustomToast records that the current toast was
     * built with a custom layout, so showToast builds a fresh text toast instead of calling
     * setText, which Toast rejects for toasts not made by makeText.
     */
    private Toast toast;
    private boolean isCustomToast;
    private InputMethodManager inputMethodManager;
    private LoadingDialog loadingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myActivity = getActivity();
        // 初始化进度条
        loadingDialog = new LoadingDialog(myActivity);
        loadingDialog.setCancelable(true);
        // Reads the first type argument of the direct superclass, so a subclass must extend
        // BaseFragment directly with a concrete binding class; for HomeFragment extends
        // BaseFragment<FragmentHomeBinding> this yields FragmentHomeBinding.
        Class<T> clazz = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        try {
            // Generated bindings expose a static inflate(LayoutInflater, ViewGroup, boolean);
            // invoke gets null as the receiver because the method is static, and false leaves
            // attaching the root to the fragment manager.
            Method method = clazz.getDeclaredMethod("inflate", LayoutInflater.class, ViewGroup.class, boolean.class);
            binding = (T) method.invoke(null, getLayoutInflater(), container, false);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        rootView = binding.getRoot();
        return rootView;
    }

    //初始化页面操作
    protected abstract void initView(View view);

    //初始化数据
    protected abstract void initData(Bundle onSaveInstanceState);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // initView runs before initData so that data can be written into views already looked up;
        // both work on the rootView kept by onCreateView.
        initView(rootView);
        initData(savedInstanceState);
        // The isRegistered check keeps a second onActivityCreated call from registering twice,
        // which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Receives every EventModel posted to the default bus, whatever its type argument, on the main
     * thread so onEventBus may touch views; subclasses tell events apart by getEventCode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventModel event) {
        onEventBus(event);
    }

    protected abstract void onEventBus(EventModel event);

    /**
     * 进度条
     *
     * @param bool 布尔值，显示隐藏
     */
    protected void showProgressBar(boolean bool) {
        // loadingDialog is null only after onDestroy, so calls that arrive later are ignored.
        if (loadingDialog == null) {
            return;
        }
        if (bool) {
            loadingDialog.show();
        } else {
            // hide keeps the dialog for reuse; only onDestroy dismisses it.
            loadingDialog.hide();
        }
    }

    /**
     * 进度条
     *
     * @param bool 布尔值，显示隐藏
     * @param text 展示文字
     */
    protected void showProgressBar(boolean bool, String text) {
        if (loadingDialog == null) {
            return;
        }
        if (bool) {
            loadingDialog.show();
            // The text is set after show, replacing any text left over from an earlier call.
            setShowText(text);
        } else {
            loadingDialog.hide();
        }
    }

    /**
     * 设置加载框文字
     *
     * @param text 文字
     */
    protected void setShowText(String text) {
        if (loadingDialog == null) {
            return;
        }
        loadingDialog.setText(text);
    }

    /**
     * 自定义 ErrorToast
     *
     * @param msg 消息体
     */
    public void showErrorToast(final String msg) {
        // 在UI中更新
        myActivity.runOnUiThread(() -> {
            // This runs on the UI thread, so callers on worker threads may use it; a null or empty
            // message shows nothing.
            if (TextUtils.isEmpty(msg)) {
                return;
            }
            View layout = getLayoutInflater().inflate(R.layout.dialog_error_hint, null);
            TextView text = layout.findViewById(R.id.tv_text);
            text.setText(msg);

            // A new toast is built on each call because a toast with a custom view cannot take new
            // text through setText.
            toast = new Toast(myActivity);
            isCustomToast = true;
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setView(layout);
            toast.show();
        });
    }

    public void showToast(String message) {
        // Reuses the last text toast so quick calls update one toast instead of queuing several;
        // showToast("a") then showToast("b") sets "b" on the same toast.
        if (toast == null || isCustomToast) {
            toast = Toast.makeText(myActivity, message, Toast.LENGTH_LONG);
            isCustomToast = false;
            toast.setGravity(Gravity.BOTTOM, 0, 0);
        } else {
            toast.setText(message);
        }
        toast.show();
    }

    public void showToast(int resId) {
        if (toast == null || isCustomToast) {
            toast = Toast.makeText(myActivity, getResources().getString(resId), Toast.LENGTH_LONG);
            isCustomToast = false;
            toast.setGravity(Gravity.BOTTOM, 0, 0);
        } else {
            toast.setText(getResources().getString(resId));
        }
        toast.show();
    }

    public void initTopBarForOnlyTitle(String titleName) {
        // Requires the layout to contain a HeaderLayout with id common_actionbar; call it after
        // onCreateView, such as from initView.
        mHeaderLayout = (HeaderLayout) rootView.findViewById(R.id.common_actionbar);
        mHeaderLayout.init(HeaderStyle.DEFAULT_TITLE);
        mHeaderLayout.setDefaultTitle(titleName);
    }


    public void initTopBarForBoth(String titleName, int resId, onRightImageButtonClickListener listener) {
        mHeaderLayout = (HeaderLayout) rootView.findViewById(R.id.common_actionbar);
        mHeaderLayout.init(HeaderStyle.TITLE_DOUBLE_IMAGEBUTTON);
        // Without a caller-supplied left listener, the left button finishes the host activity.
        mHeaderLayout.setTitleAndLeftImageButton(titleName, R.drawable.base_action_bar_back_bg_selector,
                new OnLeftButtonClickListener());
        mHeaderLayout.setTitleAndRightImageButton(titleName, resId, listener);
    }


    public void initTopBarForBoth(String titleName, int resId, onRightImageButtonClickListener rightlistener, onLeftImageButtonClickListener leftlistener) {
        mHeaderLayout = (HeaderLayout) rootView.findViewById(R.id.common_actionbar);
        mHeaderLayout.init(HeaderStyle.TITLE_DOUBLE_IMAGEBUTTON);
        mHeaderLayout.setTitleAndLeftImageButton(titleName, R.drawable.base_action_bar_back_bg_selector,
                leftlistener);
        mHeaderLayout.setTitleAndRightImageButton(titleName, resId, rightlistener);
    }

    public void initTopBarForLeft(String titleName) {
        mHeaderLayout = (HeaderLayout) rootView.findViewById(R.id.common_actionbar);
        mHeaderLayout.init(HeaderStyle.TITLE_LIFT_IMAGEBUTTON);
        mHeaderLayout.setTitleAndLeftImageButton(titleName,
                R.drawable.base_action_bar_back_bg_selector, new OnLeftButtonClickListener());

    }

    public void initTopBarForRight(String titleName, int resId, onRightImageButtonClickListener listener) {
        mHeaderLayout = (HeaderLayout) rootView.findViewById(R.id.common_actionbar);
        mHeaderLayout.init(HeaderStyle.TITLE_RIGHT_IMAGEBUTTON);
        mHeaderLayout.setTitleAndRightImageButton(titleName, resId, listener);
    }

    public class OnLeftButtonClickListener implements onLeftImageButtonClickListener {
        @Override
        public void onClick() {
            // finishAfterTransition finishes the host activity and runs its exit transition where
            // the platform supports it.
            ActivityCompat.finishAfterTransition(myActivity);
        }
    }

    /**
     * 隐藏toast
     */
    private void hideToast() {
        if (toast != null) {
            toast.cancel();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the toast so it does not stay on screen after the fragment is paused.
        hideToast();
    }


    @Override
    public void onDestroy() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            // Nulling the dialog turns the progress and text methods into no-ops from here on.
            loadingDialog = null;
        }
        // Pairs with the register call in onActivityCreated.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

}
