package com.ixlavio.loadparam;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * All keys live in the private preference file "QasLoadCalibration". clearPrefs also removes both
 * calibration params.
 */
public final class CalibrationPrefs {
    public static final String PREFS_NAME = "QasLoadCalibration";

    /**
     * Clears all of the preferences.
     */
    public static void clearPrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        EditorCompat.saveEditor(editor);
    }

    /**
     * Gets all of the preferences.
     *
     * @return All of the preferences.
     */
    public static Map<String, ?> getAllPrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getAll();
    }

    /**
     * Gets the calibration_param from the preferences.
     *
     * @return The value of the preference, or an empty string if it is missing.
     */
    public static String getCalibrationParam(Context context) {
        // SharedPreferences.getString throws ClassCastException if this key holds a non-String
        // value.
        return (String) getPref(context, "qas_calibration", "");
    }

    /**
     * Gets the portrait calibration_param from the preferences.
     *
     * @return The value of the preference, or an empty string if it is missing.
     */
    public static String getCalibrationParamP(Context context) {
        return (String) getPref(context, "qas_calibration_p", "");
    }

    /**
     * Returns <code>true</code> if a value already exists with the preference key.
     *
     * @return <code>true</code> if a value already exists with the preference key.
     */
    public static boolean containsPref(Context context, String prefKey) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.contains(prefKey);
    }

    /**
     * Saves a preference. Values of other types than String, int, boolean, float or long
     * are saved as their string form.
     *
     * @param prefKey The key.
     * @param value   The value.
     */
    public static void putPref(Context context, String prefKey, Object value) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The type of the value picks the typed setter. A null value falls through to
        // value.toString() and throws NullPointerException.
        if (value instanceof String) {
            editor.putString(prefKey, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(prefKey, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(prefKey, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(prefKey, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(prefKey, (Long) value);
        } else {
            editor.putString(prefKey, value.toString());
        }
        EditorCompat.saveEditor(editor);
    }

    /**
     * Saves the calibration_param preference.
     *
     * @param value The value.
     */
    public static void setCalibrationParam(Context context, String value) {
        putPref(context, "qas_calibration", value);
    }

    /**
     * Saves the portrait calibration_param preference.
     *
     * @param value The value.
     */
    public static void setCalibrationParamP(Context context, String value) {
        putPref(context, "qas_calibration_p", value);
    }

    /**
     * Removes the preference.
     *
     * @param prefKey Removes the preference.
     */
    public static void removePref(Context context, String prefKey) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(prefKey);
        EditorCompat.saveEditor(editor);
    }

    /**
     * Retrieves the preference.
     *
     * @param prefKey      The key retrieve a value for.
     * @param defaultValue The default value to return in case the value is missing.
     * @return The value, or <Code>null</Code> if defaultValue is <Code>null</Code> or of another type than
     * String, int, float, long or boolean.
     */
    public static Object getPref(Context context, String prefKey, Object defaultValue) {
        // The type of defaultValue picks the typed getter. A null default, or one of any other
        // type, returns null without reading the file.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (defaultValue instanceof String) {
            return prefs.getString(prefKey, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return prefs.getInt(prefKey, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return prefs.getBoolean(prefKey, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return prefs.getFloat(prefKey, (Float) defaultValue);
        } else if (defaultValue instanceof Long) {
            return prefs.getLong(prefKey, (Long) defaultValue);
        } else {
            return null;
        }
    }
}
