/*
 * Base of the app's screens: it inflates the view binding named by the subclass's type argument,
 * then runs initView and then initData. It registers with the default EventBus so that EventModel
 * posts reach onEventBus on the main thread. It also owns one loading dialog and one reused toast,
 * and the lifecycle callbacks below release or cancel them.
 */
package com.pelvevik.base.base;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewbinding.ViewBinding;

import com.pelvevik.base.R;
import com.pelvevik.base.bus.EventModel;
import com.pelvevik.base.view.LoadingDialog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity<T extends ViewBinding> extends AppCompatActivity {

    /**
     * Set by initViewBinding before initView runs, so subclasses can use it from initView onward;
     * it is null before that.
     */
    public T binding;
    private Toast toast;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化进度条
        loadingDialog = new LoadingDialog(this);
        // The dialog exists before initView and initData, so subclasses can call showProgressBar
        // from them; cancelable lets the back key close it.
        loadingDialog.setCancelable(true);
        initViewBinding();
        initView();
        initData(savedInstanceState);
        // Registration comes after initData, so events posted during setup are not delivered here;
        // the check keeps EventBus from refusing a second registration of the same object.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Inflates the binding named by the subclass's type argument and makes its root the content
     * view; also called again after a configuration change to pick the new layout variant.
     */
    protected void initViewBinding() {
        // The subclass must extend BaseActivity directly with a concrete binding class as the type
        // argument.
        Class<T> clazz = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        try {
            // View binding classes declare a static inflate(LayoutInflater), so it is invoked with
            // a null target.
            Method method = clazz.getDeclaredMethod("inflate", LayoutInflater.class);
            binding = (T) method.invoke(null, getLayoutInflater());
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // Any reflection failure stops onCreate with an unchecked exception instead of leaving
            // binding null.
            throw new IllegalStateException(e);
        }
        View root = binding.getRoot();
        setContentView(root);
        if (useSystemBarsPadding()) {
            // Pads the root by the system bar insets each time insets are dispatched, and returns
            // them unconsumed so child views still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            });
        }
    }

    /**
     * Whether the content is kept clear of the status and navigation bars; full-screen players
     * return false.
     */
    protected boolean useSystemBarsPadding() {
        return true;
    }

    //初始化页面操作
    protected abstract void initView();

    //初始化数据
    protected abstract void initData(Bundle savedInstanceState);

    /**
     * EventBus delivers EventModel posts here on the main thread, and this forwards them to the
     * subclass hook, so subclasses need no annotation of their own.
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
    public void showProgressBar(boolean bool) {
        // loadingDialog is nulled in onDestroy, so calls that arrive after destruction do nothing.
        if (loadingDialog == null) {
            return;
        }
        if (bool) {
            loadingDialog.show();
        } else {
            // hide keeps the dialog for the next show; it is dismissed only in onDestroy.
            loadingDialog.hide();
        }
    }

    public void showProgressBar(boolean bool, String text) {
        if (loadingDialog == null) {
            return;
        }
        if (bool) {
            loadingDialog.show();
            loadingDialog.setText(text);
        } else {
            loadingDialog.hide();
        }
    }

    /**
     * 自定义 ErrorToast
     *
     * @param msg 消息体
     */
    public void showErrorToast(final String msg) {
        // Posts to the UI thread so callers on any thread can use it; a null or empty message
        // shows nothing.
        runOnUiThread(() -> {
            if (TextUtils.isEmpty(msg)) {
                return;
            }
            View layout = getLayoutInflater().inflate(R.layout.dialog_error_hint, null);
            TextView text = layout.findViewById(R.id.tv_text);
            text.setText(msg);
            // A toast of its own: setText on a custom-view toast would throw in showToast.
            Toast errorToast = new Toast(this);
            errorToast.setDuration(Toast.LENGTH_SHORT);
            errorToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            errorToast.setView(layout);
            errorToast.show();
        });
    }

    public void showToast(String message) {
        // One toast is reused, so a new message replaces the text of the one on screen instead of
        // queueing another toast.
        if (toast == null) {
            toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
        } else {
            toast.setText(message);
        }
        toast.show();
    }

    public void showToast(int resId) {
        showToast(getResources().getString(resId));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the shared toast is cancelled; error toasts run out on their own.
        if (toast != null) {
            toast.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed and dropped so the dialog does not outlive the window and later
        // showProgressBar calls do nothing.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        // Unregistered before super.onDestroy, matching the registration made in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
