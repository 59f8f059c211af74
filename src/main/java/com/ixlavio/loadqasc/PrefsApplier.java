/*
 * Saves SharedPreferences edits by calling Editor.apply() through reflection when the runtime has
 * it, and Editor.commit() otherwise.
 */
package com.ixlavio.loadqasc;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class PrefsApplier {
    /**
     * Looked up once when the class loads. A null value means apply() does not exist, and every
     * call then goes to commit().
     */
    private static final Method applyMethod = lookupApplyMethod();

    private PrefsApplier() {
    }

    // Prefers the asynchronous apply() when available, otherwise falls back to commit().
    public static void applyChanges(SharedPreferences.Editor edit) {
        try {
            if (applyMethod != null) {
                applyMethod.invoke(edit);
                return;
            }
        } catch (IllegalAccessException e) {
            // fall through
        } catch (IllegalArgumentException e) {
            // fall through
        } catch (InvocationTargetException e) {
            // fall through
        }
        // Reached when apply() is absent or its reflective call failed, so the edit is still
        // committed.
        edit.commit();
    }

    private static Method lookupApplyMethod() {
        try {
            return SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException e) {
            // fall through
        }
        return null;
    }
}
