/*
 * Reads and writes config values in one private preferences file, choosing the typed accessor from
 * the runtime class of the value. getParam chooses by the default's type, so the caller must pass
 * a default of the type that was stored. Example: asking with a String default for a key saved as
 * an Integer makes SharedPreferences throw ClassCastException.
 */
package com.garvabex.configCenter;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The config center's SharedPreferences, read and written by the type of the value given.
 */
public class PreferencesHelper {
    private static final String FILE_NAME = "ht_config_center";
    private static final PreferencesHelper instance = new PreferencesHelper();

    public static PreferencesHelper getInstance() {
        return instance;
    }

    public Object getParam(Context context, String key, Object defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        }
        // Any other default type, such as Double, is read as a string, and a null default returns
        // null when the key is absent.
        return sp.getString(key, defaultValue == null ? null : defaultValue.toString());
    }

    public void setParam(Context context, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Values of any other type are saved through toString, so they read back only as
            // strings.
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply writes to disk in the background, but a read that follows at once already sees the
        // new value in memory.
        editor.apply();
    }
}
