/*
 * Wraps one private SharedPreferences file with typed getters that fall back to a given default
 * and setters that each save a single value. Subclasses choose the file name and can reach the
 * stored context.
 */
package com.welrovan.smart.android.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed access to one SharedPreferences file.
 */
public class AppSettingsBase {
    protected final Context _context;
    private final SharedPreferences _prefs;

    public AppSettingsBase(Context context, String prefsName) {
        // The application context is kept when there is one, so a long-lived settings object does
        // not hold on to an activity.
        _context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        _prefs = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public boolean getBool(String key, boolean defaultValue) {
        return _prefs.getBoolean(key, defaultValue);
    }

    public void setBool(String key, boolean value) {
        // apply makes the value visible to later reads at once and writes it to disk in the
        // background; the other setters work the same way.
        _prefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return _prefs.getInt(key, defaultValue);
    }

    public void setInt(String key, int value) {
        _prefs.edit().putInt(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return _prefs.getString(key, defaultValue);
    }

    public void setString(String key, String value) {
        _prefs.edit().putString(key, value).apply();
    }
}
