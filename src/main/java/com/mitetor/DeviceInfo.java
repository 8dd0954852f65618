/*
 * Reads device facts for the SDK: the locale's language and country, the first non-loopback
 * address across the network interfaces, the screen size in pixels, and one manifest meta-data
 * value as text. The address and meta-data lookups swallow their errors and return "" or null.
 */
package com.mitetor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/**
 * 设备信息
 */
public class DeviceInfo {

    public static String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // For example "en-US". A locale with no country gives "en-".
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    /**
     * 设备的 IP 地址（第一个非回环地址）
     */
    public static String getIpAddress(Context context) {
        try {
            // Interfaces and addresses are taken in the order the system lists them, so the first
            // non-loopback address may be IPv6. Any exception, including a null interface list,
            // ends in "".
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    /**
     * manifest 中 meta-data 的文本，数字也转为文本
     */
    public static String getMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A manifest with no meta-data, or without this name, gives null; an integer value of
            // 123 gives "123".
            Object value = info.metaData == null ? null : info.metaData.get(name);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
