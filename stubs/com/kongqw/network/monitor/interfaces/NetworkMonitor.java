// Stand-in for kongqw network monitor's @NetworkMonitor (com.kongqw.network.monitor.interfaces): marks a
// public method taking one NetworkState, called on the main thread when the network changes.
package com.kongqw.network.monitor.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface NetworkMonitor {
}
