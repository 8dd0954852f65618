/*
 * Thin wrapper over the private SharedPreferences file named "ULU". Each put opens an editor and
 * saves one value with apply, and each get reads it back with a fixed default of "" for strings
 * and 0 for ints, while booleans take the caller's default.
 */
package com.mitetor;

import android.content.Context;
import android.content.SharedPreferences;

public class ULUPreference {

    private SharedPreferences prefs;
    private String prefsName = "ULU";
    private Context context;
    private SharedPreferences.Editor editor;

    public ULUPreference(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public void putString(final String key, final String value) {
        // apply updates the in-memory values at once, so a following get already sees the new
        // value, while the disk write happens in the background.
        prefs.edit().putString(key, value).apply();
    }

    public String getString(final String key) {
        return prefs.getString(key, "");
    }

    public void putBoolean(final String key, final boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(final String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void putInt(final String key, final int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public int getInt(final String key) {
        return prefs.getInt(key, 0);
    }

}
