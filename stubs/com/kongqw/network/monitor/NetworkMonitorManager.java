// Stand-in for kongqw's NetworkMonitorManager (com.kongqw.network.monitor), which no registry serves:
// follows the default network through ConnectivityManager and calls the @NetworkMonitor methods of
// the registered objects on the main thread.
package com.kongqw.network.monitor;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import com.kongqw.network.monitor.enums.NetworkState;
import com.kongqw.network.monitor.interfaces.NetworkMonitor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class NetworkMonitorManager {

    private static final NetworkMonitorManager INSTANCE = new NetworkMonitorManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Object> targets = new ArrayList<>();

    private NetworkMonitorManager() {
    }

    public static NetworkMonitorManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                notifyTargets(stateOf(caps));
            }

            @Override
            public void onLost(Network network) {
                notifyTargets(NetworkState.NONE);
            }
        });
    }

    public void register(Object target) {
        mainHandler.post(() -> {
            if (!targets.contains(target)) {
                targets.add(target);
            }
        });
    }

    public void unregister(Object target) {
        mainHandler.post(() -> targets.remove(target));
    }

    private static NetworkState stateOf(NetworkCapabilities caps) {
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return NetworkState.WIFI;
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return NetworkState.CELLULAR;
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return NetworkState.ETHERNET;
        }
        return NetworkState.OTHER;
    }

    private void notifyTargets(NetworkState state) {
        mainHandler.post(() -> {
            for (Object target : new ArrayList<>(targets)) {
                for (Method method : target.getClass().getMethods()) {
                    if (method.isAnnotationPresent(NetworkMonitor.class) && method.getParameterTypes().length == 1
                            && method.getParameterTypes()[0] == NetworkState.class) {
                        try {
                            method.invoke(target, state);
                        } catch (IllegalAccessException | InvocationTargetException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        });
    }
}
