package com.bellemex.im.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 异步操作回调。
 *
 * @param <T> 成功时携带的结果类型；无返回值的操作用 {@link Void}。
 */
public interface ImCallback<T> {
    /** 操作成功，result 为业务结果（可能为 null）。 */
    void onSuccess(@Nullable T result);

    /** 操作失败。分类见 {@link ImException}。 */
    void onError(@NonNull ImException error);

    /** 适配器：只关心成功或失败其中一个时，继承它减少样板。 */
    class Adapter<T> implements ImCallback<T> {
        /**
         * Both methods are no-ops, so a subclass overrides only the side it needs. An error is
         * dropped unless onError is overridden.
         */
        @Override public void onSuccess(@Nullable T result) {}
        @Override public void onError(@NonNull ImException error) {}
    }
}
