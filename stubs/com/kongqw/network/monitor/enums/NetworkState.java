// Stand-in for kongqw network monitor's NetworkState (com.kongqw.network.monitor.enums).
package com.kongqw.network.monitor.enums;

public enum NetworkState {
    NONE, WIFI, CELLULAR, ETHERNET, OTHER
}
