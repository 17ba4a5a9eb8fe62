/*
 * Calls SharedPreferences.Editor.apply() through reflection when that method can be found, and
 * otherwise calls commit(). The reflective lookup runs once, when the class loads, and its result
 * is cached in a static field.
 */
package com.app.connectme.multiuploading;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Utility class to use new apply() if possible.
 */
public class SharedPreferencesCompat {
    /**
     * Stays null when the lookup fails, which sends every apply() call to commit().
     */
    private static final Method sApplyMethod = findApplyMethod();

    private static Method findApplyMethod() {
        try {
            Class cls = SharedPreferences.Editor.class;
            return cls.getMethod("apply");
        } catch (NoSuchMethodException unused) {
        }
        return null;
    }

    public static void apply(SharedPreferences.Editor editor) {
        if (sApplyMethod != null) {
            try {
                // Invoke or access exceptions are swallowed here, so control falls through to
                // commit() and the edits still get written.
                sApplyMethod.invoke(editor);
                return;
            } catch (InvocationTargetException unused) {
            } catch (IllegalAccessException unused2) {
            }
        }
        editor.commit();
    }
}
