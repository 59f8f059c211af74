/*
 * Stores key-value data in a private SharedPreferences file named by FILE_NAME, choosing the typed
 * putter or getter from the runtime class of the value or of the default. Every write goes through
 * the nested compat helper, which uses apply when the reflected method was found and falls back to
 * commit otherwise. The four calibration helpers at the end keep landscape and portrait strings
 * under two fixed keys. They read them back with an empty-string default, so callers get "" rather
 * than null when nothing was saved.
 */
package com.e3d.e3dplayer.params;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class E3DParamSPUtils {

    public static final String FILE_NAME = "QasLoadCalibration";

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
            // Any other type, such as Double, is saved as its toString text, so reading it back
            // needs a String default; a null object reaches toString here and throws.
            editor.putString(key, object.toString());
        }
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * 获取数据的方法，不管想获取什么类型的数据都会进行相应的类型转换
     */
    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // The class of the default picks the getter and so fixes the return type; if the key holds
        // a value of a different type, SharedPreferences throws ClassCastException.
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

        // Reached for a null default or an unsupported class such as Double, even when the key
        // exists in the file.
        return null;
    }

    /**
     * 移除一组数据
     */
    public static void remove(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * 清除所有数据
     */
    public static void clear(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * 查找是否存在这组数据
     */
    public static boolean contains(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.contains(key);
    }

    /**
     * 获取所有的数据
     */
    public static Map<String, ?> getAll(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.getAll();
    }

    /**
     * SharedPreferences的Compat的辅助类，来保持各版本的兼容性
     */
    private static class SharedPreferencesCompat {
        /**
         * Looked up once, when the nested class is first used, and then shared by every apply
         * call; it is null when Editor has no public apply method.
         */
        private static final Method sApplyMethod = findApplyMethod();

        private static Method findApplyMethod() {
            try {
                Class<SharedPreferences.Editor> clz = SharedPreferences.Editor.class;
                return clz.getMethod("apply");
            } catch (NoSuchMethodException e) {
                // ignore
            }
            return null;
        }

        /**
         * Invokes apply when it was found, which writes to disk in the background and returns at
         * once.
         */
        public static void apply(SharedPreferences.Editor editor) {
            try {
                if (sApplyMethod != null) {
                    sApplyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException e) {
                // ignore
            } catch (IllegalAccessException e) {
                // ignore
            } catch (InvocationTargetException e) {
                // ignore
            }
            // Reached when apply is missing or its reflective call threw, so the edits are still
            // written, synchronously, instead of being lost.
            editor.commit();
        }
    }


    /**
     * @param context
     * @param load
     * @desc 横屏校准参数的保存
     */
    public static void saveCalibrationL(Context context, String load) {
        put(context, "qas_calibration", load);
    }

    /**
     * @param context
     * @return 获取横屏保存的加载数据
     * @desc 获取横屏校准参数
     */
    public static String getCalibrationL(Context context) {
        // The empty-string default makes get return a String, so the cast holds unless this key
        // was stored as another type.
        return (String) get(context, "qas_calibration", "");
    }

    /**
     * @param context
     * @param load
     * @desc 竖屏校准参数的保存
     */
    public static void saveCalibrationP(Context context, String load) {
        put(context, "qas_calibration_p", load);
    }

    /**
     * @param context
     * @return 获取竖屏保存的加载数据
     * @desc 获取竖屏校准参数
     */
    public static String getCalibrationP(Context context) {
        // Same key scheme as the landscape pair, with the "_p" suffix keeping the two orientations
        // apart in one file.
        return (String) get(context, "qas_calibration_p", "");
    }
}
