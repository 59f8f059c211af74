package com.pelvevik.base.base;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

/**
 * View model base that keeps the application context. initData fills a subclass's fields; it is
 * not called from this constructor, because a subclass's fields are not built yet at that point.
 */
public abstract class BaseViewModel extends AndroidViewModel {

    protected Context mContext;

    public BaseViewModel(@NonNull Application application) {
        super(application);
        mContext = application;
    }

    protected abstract void initData();
}
