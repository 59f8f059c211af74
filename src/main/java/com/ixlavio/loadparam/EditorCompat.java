package com.ixlavio.loadparam;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Contains helper methods for Editors across different versions of the Android
 * platform.
 */
public final class EditorCompat {

    /**
     * Looked up once, when the class is loaded, and reused for every save.
     */
    private final static Method applyMethod = findApplyMethod();

    /**
     * Finds an "apply" method on the {@link SharedPreferences.Editor} class. If found,
     * instances of the class have a method that works in the background. Otherwise
     * returns null.
     *
     * @return Method for the apply() method on {@link SharedPreferences.Editor}, if
     * present, otherwise null.
     */
    private static Method findApplyMethod() {
        try {
            Class<SharedPreferences.Editor> cls = SharedPreferences.Editor.class;
            return cls.getMethod("apply");
        } catch (NoSuchMethodException unused) {
            // fall through
        }

        return null;
    }

    /**
     * Saves the editor in the background, if possible, otherwise waits for the
     * editor to commit.
     *
     * @param editor The {@link SharedPreferences.Editor} to save.
     */
    public static void saveEditor(SharedPreferences.Editor editor) {
        // apply() queues the write and returns at once. Any reflection failure falls back to
        // commit().
        if (applyMethod != null) {
            try {
                applyMethod.invoke(editor);
                return;
            } catch (IllegalArgumentException ignored) {
                // fall through
            } catch (IllegalAccessException ignored) {
                // fall through
            } catch (InvocationTargetException ignored) {
                // fall through
            }
        }
        // commit() writes synchronously and blocks the calling thread until the write is done.
        editor.commit();
    }

    private EditorCompat() {
        // non-instantiable helper class.
    }
}
