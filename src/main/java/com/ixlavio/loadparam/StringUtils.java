/*
 * Joins two strings with +, so a null operand appears as "null".
 */
package com.ixlavio.loadparam;

public abstract class StringUtils {
    public static String concat(String prefix, String suffix) {
        return prefix + suffix;
    }
}
