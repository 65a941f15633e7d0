package me.altedor.tools;

import android.content.SharedPreferences;

/**
 * String values kept in SharedPreferences; Kotlin reads sheet[key, default] and writes sheet[key] = value.
 */
public class PropertiesSheet {
    protected final SharedPreferences mPrefs;

    public PropertiesSheet(SharedPreferences prefs) {
        mPrefs = prefs;
    }

    public String get(String key) {
        return mPrefs.getString(key, null);
    }

    public String get(String key, String defaultValue) {
        return mPrefs.getString(key, defaultValue);
    }

    public boolean put(String key, String value) {
        return mPrefs.edit().putString(key, value).commit();
    }

    public void set(String key, String value) {
        put(key, value);
    }
}
