/*
 * Wraps one SharedPreferences file, opened by name in private mode. Reads return the given default
 * when the key is absent. Each put opens its own editor and saves it either synchronously or in
 * the background.
 */
package com.belvomex.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named SharedPreferences file of the application.
 */
public final class SktPreferences {
    private final SharedPreferences preferences;

    public SktPreferences(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    /**
     * commitNow writes before returning; otherwise the write is applied in the background.
     */
    public void put(String key, String value, boolean commitNow) {
        save(preferences.edit().putString(key, value), commitNow);
    }

    public void put(String key, int value, boolean commitNow) {
        save(preferences.edit().putInt(key, value), commitNow);
    }

    private static void save(SharedPreferences.Editor editor, boolean commitNow) {
        if (commitNow) {
            editor.commit();
        } else {
            // apply updates the in-memory values at once, so a following get sees the new value,
            // and writes to disk later.
            editor.apply();
        }
    }
}
