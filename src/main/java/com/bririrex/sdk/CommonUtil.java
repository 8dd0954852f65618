/*
 * Reads device facts from Android: the Android ID from secure settings, the Wi-Fi MAC address from
 * WifiManager's current connection info, and the screen size in pixels.
 */
package com.bririrex.sdk;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.DisplayMetrics;

/**
 * 手机信息
 */
public class CommonUtil {

    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getMacID(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi.getConnectionInfo().getMacAddress();
    }

    public static String getResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Width comes first, for example 1080x1920.
        return dm.widthPixels + "x" + dm.heightPixels;
    }
}
