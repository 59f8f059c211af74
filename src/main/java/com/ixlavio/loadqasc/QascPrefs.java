/*
 * Wraps one private SharedPreferences file of typed key/value pairs, including the two encrypted
 * strings the loader reads under qas_qasc and qas_qasc_p. Writes, removals and clearing go through
 * PrefsApplier. Typed reads pick the getter from the runtime type of the default value.
 */
package com.ixlavio.loadqasc;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public final class QascPrefs {
    /**
     * Name of the preferences file that every method opens in MODE_PRIVATE.
     */
    public static final String PREFS_NAME = "QasLoadQasc";

    public static void clearPrefs(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = prefs.edit();
        // Removes every key in this file, including both stored display strings.
        edit.clear();
        PrefsApplier.applyChanges(edit);
    }

    public static Map<String, ?> getAllPrefs(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getAll();
    }

    public static String getQasc(final Context context) {
        // Returns the empty string when the key is absent. The cast holds because a String default
        // selects getString.
        return (String) getValue(context, "qas_qasc", "");
    }

    public static String getQascPort(final Context context) {
        return (String) getValue(context, "qas_qasc_p", "");
    }

    public static boolean hasKey(final Context context, final String key) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.contains(key);
    }

    /**
     * The branch follows the runtime type of value. Any other type is stored as its toString()
     * text, so reading it back needs a String default. A null value matches no instanceof test and
     * throws NullPointerException at toString().
     */
    public static void putValue(final Context context, final String key, final Object value) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = prefs.edit();
        if (value instanceof String) {
            final String value2 = (String) value;
            edit.putString(key, value2);
        } else if (value instanceof Integer) {
            final Integer value3 = (Integer) value;
            edit.putInt(key, value3);
        } else if (value instanceof Boolean) {
            final Boolean value4 = (Boolean) value;
            edit.putBoolean(key, value4);
        } else if (value instanceof Float) {
            final Float value5 = (Float) value;
            edit.putFloat(key, value5);
        } else if (value instanceof Long) {
            final Long value6 = (Long) value;
            edit.putLong(key, value6);
        } else {
            edit.putString(key, value.toString());
        }
        PrefsApplier.applyChanges(edit);
    }

    public static void setQasc(final Context context, final String value) {
        putValue(context, "qas_qasc", value);
    }

    public static void setQascPort(final Context context, final String value) {
        putValue(context, "qas_qasc_p", value);
    }

    /**
     * The default's type picks the getter: for example, a default of 0 calls getInt and a default
     * of "" calls getString. A null default, or a default of any other type, leaves ret as null.
     * Android's typed getters throw ClassCastException when the stored value has a different type,
     * for example an int stored under a key read with a String default.
     */
    public static Object getValue(final Context context, final String key, final Object defaultValue) {
        Object ret = null;

        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (defaultValue instanceof String) {
            final String check = (String) defaultValue;
            ret = prefs.getString(key, check);
        } else if (defaultValue instanceof Integer) {
            final Integer check = (Integer) defaultValue;
            ret = prefs.getInt(key, check);
        } else if (defaultValue instanceof Boolean) {
            final Boolean check = (Boolean) defaultValue;
            ret = prefs.getBoolean(key, check);
        } else if (defaultValue instanceof Float) {
            final Float check = (Float) defaultValue;
            ret = prefs.getFloat(key, check);
        } else if (defaultValue instanceof Long) {
            final Long check = (Long) defaultValue;
            ret = prefs.getLong(key, check);
        }
        return ret;
    }

    public static void removeKey(final Context context, final String key) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = prefs.edit();
        edit.remove(key);
        PrefsApplier.applyChanges(edit);
    }
}
