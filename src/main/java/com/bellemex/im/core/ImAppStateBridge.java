/*
 * Sends process-level foreground and background changes to the WKConnection singleton: install()
 * registers one observer on the ProcessLifecycleOwner lifecycle, which then reports true from
 * onStart and false from onStop.
 */
package com.bellemex.im.core;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.bellemex.im.wukong.message.WKConnection;

/** 在进程级前后台切换时通知 WKConnection。 */
public final class ImAppStateBridge implements DefaultLifecycleObserver {
    private static volatile boolean installed;

    private ImAppStateBridge() {}

    public static void install() {
        // Later calls return at once, so one observer is registered per process.
        if (installed) return;
        installed = true;
        Runnable reg = () -> ProcessLifecycleOwner.get().getLifecycle()
                .addObserver(new ImAppStateBridge());
        // Lifecycle observers must be added on the main thread; from another thread the
        // registration is posted there and happens later.
        if (Looper.myLooper() == Looper.getMainLooper()) reg.run();
        else new Handler(Looper.getMainLooper()).post(reg);
    }

    @Override public void onStart(@NonNull LifecycleOwner owner) {
        WKConnection.getInstance().onForegroundChanged(true);
    }

    @Override public void onStop(@NonNull LifecycleOwner owner) {
        WKConnection.getInstance().onForegroundChanged(false);
    }
}
