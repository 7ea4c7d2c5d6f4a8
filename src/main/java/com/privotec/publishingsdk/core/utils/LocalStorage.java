/*
 * Thin wrapper over one private SharedPreferences file. The setters use apply, which updates the
 * in-memory values at once and writes to disk in the background, so a getter called right after a
 * setter sees the new value.
 */
package com.privotec.publishingsdk.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalStorage {
    private final SharedPreferences mPrefs;

    public LocalStorage(Context context) {
        this.mPrefs = context.getSharedPreferences("psdkLocalStorage", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return this.mPrefs.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        this.mPrefs.edit().putBoolean(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return this.mPrefs.getLong(key, defaultValue);
    }

    public void setLong(String key, long value) {
        this.mPrefs.edit().putLong(key, value).apply();
    }

    public String getString(String key) {
        // Null when the key was never set.
        return this.mPrefs.getString(key, null);
    }

    public void setString(String key, String value) {
        this.mPrefs.edit().putString(key, value).apply();
    }
}
