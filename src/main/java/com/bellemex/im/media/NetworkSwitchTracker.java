/*
 * Reports true only when the network object really changes: the first non-null network just
 * initializes, repeats that are equal return false, and losing the current network clears it.
 */
package com.bellemex.im.media;

/**
 * 网络切换判定：同一张网的重复回调不算切换；只有网络确实变了才返回 true。
 */
public final class NetworkSwitchTracker {
    private boolean initialized;
    private Object current;

    public boolean onAvailable(Object network) {
        if (network == null) return false;
        if (!initialized) {
            initialized = true;
            current = network;
            return false;
        }
        if (network.equals(current)) return false;
        current = network;
        return true;
    }

    public boolean onLost(Object network) {
        // After a loss, current is null and initialized stays true, so the next available network
        // counts as a switch.
        if (network == null || !network.equals(current)) return false;
        current = null;
        initialized = true;
        return true;
    }
}
