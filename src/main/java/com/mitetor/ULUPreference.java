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
        prefs = context.getSharedPreferences(prefsName, context.MODE_PRIVATE);
    }

    public void putString2(final String key, final String value) {
        prefs.edit().putString(key, value).apply();
    }

    public String getString(final String key) {
        return prefs.getString(key, "");
    }

    public void putBoolean2(final String key, final boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(final String key, boolean ret) {
        return prefs.getBoolean(key, ret);
    }

    public void putInt2(final String key, final int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public int getInt(final String key) {
        return prefs.getInt(key, 0);
    }

}
