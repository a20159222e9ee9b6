/*
 * Thin static wrappers that save and read int, String and boolean values by key in one private
 * SharedPreferences file. Each call fetches the preferences by name, so no instance or setup step
 * is needed before use.
 */
package com.lanveria.android.push.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * sharedprenferce封装类
 */

public class PrefsStore {
    /**
     * All values live in the private preferences file "LanveriaAndroidPush". apply() updates
     * memory at once and writes to disk in the background.
     */
    public static void saveInt(Context context, String tag, int value) {
        SharedPreferences preferences = context.getSharedPreferences("LanveriaAndroidPush", Context.MODE_PRIVATE);
        preferences.edit().putInt(tag, value).apply();
    }

    public static void saveString(Context context, String tag, String value) {
        SharedPreferences preferences = context.getSharedPreferences("LanveriaAndroidPush", Context.MODE_PRIVATE);
        // Passing null as value removes the key, after which getString returns the caller's
        // default.
        preferences.edit().putString(tag, value).apply();
    }


    public static void saveBoolean(Context context, String tag, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences("LanveriaAndroidPush", Context.MODE_PRIVATE);
        preferences.edit().putBoolean(tag, value).apply();
    }


    /**
     * Returns the given default when the key is absent; a key stored under a different type makes
     * SharedPreferences throw ClassCastException.
     */
    public static int getInt(Context context, String tag, int value) {
        SharedPreferences preferences = context.getSharedPreferences("LanveriaAndroidPush", Context.MODE_PRIVATE);

        return preferences.getInt(tag, value);
    }

    public static String getString(Context context, String tag, String value) {
        SharedPreferences preferences = context.getSharedPreferences("LanveriaAndroidPush", Context.MODE_PRIVATE);

        return preferences.getString(tag, value);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return context.getSharedPreferences("LanveriaAndroidPush", Context.MODE_PRIVATE).getBoolean(key, defValue);
    }
}
