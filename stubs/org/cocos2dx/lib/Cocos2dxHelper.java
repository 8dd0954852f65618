// Stand-in for the Cocos2d-x engine helper: engine preferences in the engine's shared preferences.
package org.cocos2dx.lib;

public class Cocos2dxHelper {
    public static final String PREFS_NAME = "Cocos2dxPrefsFile";

    public static void setBoolForKey(String key, boolean value) {
        Cocos2dxActivity.getContext().getSharedPreferences(PREFS_NAME, 0).edit().putBoolean(key, value).apply();
    }
}
