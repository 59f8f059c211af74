/*
 * Holds a process-wide volatile log level, initially 0; the class cannot be instantiated from
 * outside.
 */
package com.bellemex.eyez.internal;

public final class EyezLog {
    public static volatile int level = 0;

    private EyezLog() {}
}
