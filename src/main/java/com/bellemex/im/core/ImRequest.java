/*
 * Handle for an asynchronous request that can be cancelled or polled.
 */
package com.bellemex.im.core;

/** 可取消的异步请求句柄。 */
public interface ImRequest {
    void cancel();
    boolean isDone();
}
