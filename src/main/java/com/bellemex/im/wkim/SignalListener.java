package com.bellemex.im.wkim;

import androidx.annotation.NonNull;

import com.bellemex.im.signal.Signal;

/**
 * 信令监听。
 */
public interface SignalListener {

    /**
     * 收到一条信令。
     */
    void onSignal(@NonNull Signal signal);
}
