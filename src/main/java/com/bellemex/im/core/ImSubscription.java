/*
 * Handle for a subscription that can be cancelled or checked.
 */
package com.bellemex.im.core;

/** 可取消的订阅句柄。 */
public interface ImSubscription {
    void cancel();
    boolean isCancelled();
}
