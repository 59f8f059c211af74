// Stand-in for EasyHttp's OnUpdateListener (com.hjq.http.listener): an upload listener with progress.
package com.hjq.http.listener;

import com.hjq.http.config.IRequestApi;

/**
 * Routes each generic HTTP callback by default to its matching upload callback.
 */
public interface OnUpdateListener<T> extends OnHttpListener<T> {

    void onUpdateStart(IRequestApi api);

    void onUpdateProgressChange(int progress);

    void onUpdateSuccess(T result);

    void onUpdateFail(Throwable throwable);

    void onUpdateEnd(IRequestApi api);

    @Override
    default void onHttpStart(IRequestApi api) {
        onUpdateStart(api);
    }

    @Override
    default void onHttpSuccess(T result) {
        onUpdateSuccess(result);
    }

    @Override
    default void onHttpFail(Throwable throwable) {
        onUpdateFail(throwable);
    }

    @Override
    default void onHttpEnd(IRequestApi api) {
        onUpdateEnd(api);
    }
}
