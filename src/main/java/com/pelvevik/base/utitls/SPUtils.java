/*
 * Writes and reads one value per key, choosing the SharedPreferences accessor by the runtime type
 * of the value given to put or of the default given to get. A read must therefore pass a default
 * of the type that was written.
 */
package com.pelvevik.base.utitls;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide key/value store; every method opens the same private preferences file, FILE_NAME.
 */
public class SPUtils {

    public static final String FILE_NAME = "share_data";

    /**
     * 保存数据的方法，不管存入的数据是什么类型
     */
    public static void put(Context context, String key, Object object) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            // Other types are kept as their toString text, so they come back only through a String
            // default; null is passed on as a null string.
            editor.putString(key, object == null ? null : object.toString());
        }
        // apply returns at once and writes in the background, so no success result is available to
        // the caller.
        editor.apply();
    }

    /**
     * 获取数据的方法，不管想获取什么类型的数据都会进行相应的类型转换
     */
    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if (defaultObject instanceof String) {
            return sp.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }
        // A null default, or a type other than the five above, reads nothing and yields null.
        return null;
    }
}
